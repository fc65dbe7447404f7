package de.norratia.cyclassics.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.adapter.SearchResultAdapter;

/**
 * List fragment with a banner ad. A loaded banner is given a height, and the list is shortened by
 * that height.
 */
public class SearchResultListFragment extends ListFragment {
	public SASBannerView mBannerView; 
	public ListView mList;
	private LinearLayout mBottom_fragment;
	private SASInterstitialView mInterstitialView;

	public void setAdapter(SearchResultAdapter adapter) {
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout_* attributes on the layout's root are not applied.
		View view = inflater.inflate(R.layout.news, null);
		mList = (ListView) view.findViewById(android.R.id.list);
        mBottom_fragment = (LinearLayout) view.findViewById(R.id.bottom_fragment);
        
		// Find the ad view.
		mBannerView = (SASBannerView) view.findViewById(R.id.banner);
		mBannerView.loadAd(60447, "YOUR_PAGE_ID", 23370, true, "",
				bannerResponseHandler);

		// The interstitial view doesn't need to be added to the view hierarchy,
		// only an activity context is needed for this ad view.
		mInterstitialView = new SASInterstitialView(getActivity());
		mInterstitialView.loadAd(60447, "YOUR_PAGE_ID", 26095, true, "");
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(true);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView makes new ad views; the old ones are released with their view.
		mBannerView.onDestroy();
		mInterstitialView.onDestroy();
	}

	/**
	 * Hooks up the AdResponseHandler to get notification when ad is loaded
	 * (or loading is failed) and to adjust the banner according the
	 * ad dimensions.
	 */
	SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {


		@Override
		public void adLoadingCompleted(final SASAdElement adElement) {
			//Set the new dimensions on the banner view on the UI thread when a banner was loaded
			mBannerView.executeOnUIThread(new Runnable() {
				@Override
				public void run() {
					// The banner stays hidden while its size is recomputed and is shown again only
					// at the end.
					mBannerView.setVisibility(View.GONE);
					//Open ad clicks inside the app
					adElement.setOpenClickInApplication(true);
					
					int baseWidth=0;
					int baseHeight=0;
					int newBannerHeight=0;
					// The current orientation decides which pair of ad dimensions is used. The banner's
					// resources are read, as the fragment may have been detached by now.
					final int orientation = mBannerView.getResources().getConfiguration().orientation;

					if(orientation==Configuration.ORIENTATION_PORTRAIT)
					{
						baseWidth=adElement.getPortraitWidth();
						baseHeight=adElement.getPortraitHeight();         
					}
					else
					{
						baseWidth=adElement.getLandscapeWidth();
						baseHeight=adElement.getLandscapeHeight();  
					}
					// The ad's aspect ratio is kept at the view's width. Example: a 320x50 ad on a
					// 640 px wide view gives ratio 0.15625, a height of 100 px.
					double ratio = (double) baseHeight /  baseWidth;
					newBannerHeight = (int)Math.round(mBannerView.getWidth()*ratio);
					mBannerView.getLayoutParams().height = newBannerHeight;
					// The bottom container is kept one pixel shorter than the banner.
					mBottom_fragment.getLayoutParams().height = newBannerHeight-1;
					ViewGroup.LayoutParams lp = mList.getLayoutParams();
					final int currentHeight = mList.getHeight();
					// This subtracts from the list's current height, so each completed load
					// shortens it again.
					lp.height = currentHeight - newBannerHeight;
					mList.invalidate();
					mBannerView.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void adLoadingFailed(Exception e) {
			//Change the banner visiblity on the UI thread on loading failed
			mBannerView.executeOnUIThread(new Runnable() {
				@Override
				public void run() {
					// When loading fails the banner stays hidden and the list height is left
					// unchanged.
					mBannerView.setVisibility(View.GONE);
				}
			});
		}
	};
}
