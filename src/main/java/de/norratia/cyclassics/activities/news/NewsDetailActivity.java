/*
 * Shows one news item on its own screen. The activity hosts a single fragment built from the
 * launching intent's extras, and its share menu reads the same extras. Building the fragment also
 * marks the item as read through a content provider update keyed by "_id". The fragment copies its
 * fields from those arguments in onCreate, then fills the layout and wires the website and email
 * buttons in onCreateView. It also loads a banner and an interstitial ad. When the banner arrives,
 * its height is scaled to the view width and the scroll area shrinks by the same amount; both ads
 * are released in onDestroyView.
 */
package de.norratia.cyclassics.activities.news;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.model.db.NewsItem;
import de.norratia.cyclassics.model.db.ServiceQueryHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsDetailActivity extends ActionBarActivity {
	public static final String TAG = NewsDetailActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");
		this.setTitle(getResources().getString(R.string.news_title));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// The fragment is added only when none sits in the content container yet. After
		// recreation, such as a rotation, the fragment manager restores the old fragment, so
		// adding again would stack a second copy and mark the item read a second time.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			NewsFragment news = NewsFragment.newInstance(getIntent().getExtras(), this);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with the activity's own onStart and onStop, so each
        // visible period of this screen is tracked.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_share:
        	Intent sharingIntent = null;
        	Bundle extras = getIntent().getExtras();
        	// A missing key becomes an empty string rather than null, so the share intent always
        	// carries a subject and a text.
        	String title = extras.containsKey("title") ? extras.getString("title") : "";
        	String content = extras.containsKey("content") ? extras.getString("content") : "";
        	sharingIntent = new Intent(Intent.ACTION_SEND);
        	sharingIntent.setType("text/plain");
        	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        	// The content is converted from HTML to styled text first, so the shared text has no
        	// raw tags.
        	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(content));
        	startActivity(Intent.createChooser(sharingIntent,"Teilen durch:"));
        	break;
        }
        // The share case also falls through to the superclass, whose result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }
	
	public static class NewsFragment extends Fragment {
		/**
		 * The formatter is static and shared by every fragment instance. It gives the day, the
		 * full month name in the default locale and the year, then the time after a bar.
		 */
		private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy | HH:mm");
		private String title, content, link, imageUrl;
		/**
		 * Seconds since the epoch, taken from "pubDate"; 0 means absent and leaves the date view
		 * untouched.
		 */
		private long date;
		
		//SmartAdServer
		public SASBannerView mBannerView;
		/**
		 * Sized to one pixel less than the banner once an ad loads.
		 */
		private LinearLayout mBottom_fragment;
		private SASInterstitialView mInterstitialView;
		private ScrollView newsDetailScrollContainer;
		/**
		 * Create a new instance of this fragment
		 * @param extras
		 * @return new NewsFragment
		 */
		public static NewsFragment newInstance(Bundle extras, Activity activity) {
			NewsFragment fragment = new NewsFragment();
			// The extras are kept as the arguments, which the system restores with the fragment
			// when it recreates it; onCreate reads them.
			fragment.setArguments(extras);
			if(extras != null) {
				// An id of -1 means no "_id" extra, and then no row is updated.
				int id = extras.containsKey("_id") ? extras.getInt("_id") : -1;
				
				if(id != -1) {
					//mark as read
					ServiceQueryHandler queryHandler = new ServiceQueryHandler(activity.getContentResolver());
					ContentValues values = new ContentValues();
					values.put("readed", 1);
					// Sets readed to 1 on the row whose _id matches, passing the id as a string
					// selection argument, with token 0 and no cookie.
					queryHandler.startUpdate(0, null, NewsItem.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(id)});
				}
			}
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle extras = getArguments();
			if(extras != null) {
				// Each absent key falls back to 0 or an empty string. With no arguments at all,
				// the strings stay null, which the null checks in onCreateView cover.
				date = extras.containsKey("pubDate") ? extras.getLong("pubDate") : 0;
				title = extras.containsKey("title") ? extras.getString("title") : "";
				content = extras.containsKey("content") ? extras.getString("content") : "";
				link = extras.containsKey("link") ? extras.getString("link") : "";
				imageUrl = extras.containsKey("image_url") ? extras.getString("image_url") : ""; 
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.news_detail, container, false);
			TextView tv_date = (TextView) v.findViewById(R.id.textView_news_detail_date);
			TextView tv_title = (TextView) v.findViewById(R.id.textView_news_detail_title);
			NetworkImageView iv_image = (NetworkImageView) v.findViewById(R.id.imageView_news_detail_image);
			TextView tv_text = (TextView) v.findViewById(R.id.textView_news_detail_text);
			// Lets links inside the HTML content respond to taps.
			tv_text.setMovementMethod(LinkMovementMethod.getInstance());
			Button btn_website = (Button) v.findViewById(R.id.button_news_detail_website);
			
			Button btn_email = (Button) v.findViewById(R.id.button_news_detail_email);
			
			// SmartAdServer
			newsDetailScrollContainer = (ScrollView) v.findViewById(R.id.newsDetailScrollContainer);
			mBottom_fragment = (LinearLayout) v.findViewById(R.id.bottom_fragment);
			mBannerView = (SASBannerView) v.findViewById(R.id.banner);
			// The banner reports back through bannerResponseHandler, whose callbacks resize the
			// layout. That field is set when the fragment is constructed, so it exists before this
			// call.
			mBannerView.loadAd(60447 /* site Id */, "476636" /* Page Id */, 23370 /* format Id */, true /* Master / Slave mode */, "" /* Keywords */,
					bannerResponseHandler);
			
			mInterstitialView = new SASInterstitialView(getActivity());
			// The interstitial is built on the hosting activity and loaded with its own format id
			// and no response handler.
			mInterstitialView.loadAd(60447 /* site Id */, "476636" /* Page Id */, 26095 /* format Id */, true /* Master / Slave mode */, ""/* keywords */);			
			
			if(tv_date != null && date != 0) {
				// Seconds are multiplied by 1000 because Date expects milliseconds; for example,
				// 1500 becomes 1500000.
				tv_date.setText(dateFormat.format(new Date(date * 1000)));
			}
			if(tv_title != null && title != null) {
				tv_title.setText(title);
			}
			if(iv_image != null) {
				CyApp app = CyApp.getInstance();
	            ImageLoader imageLoader = app.getImageLoader();
	            // Any earlier drawable is cleared, then the image is fetched through the app's
	            // shared Volley ImageLoader.
	            iv_image.setImageDrawable(null);
	            iv_image.setImageUrl(imageUrl, imageLoader);
			}
			if(tv_text != null && content != null) {
				tv_text.setText(Html.fromHtml(content));
			}
			
			if(btn_website != null) {
				btn_website.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The link is parsed only at click time, so the value read in onCreate is
						// used.
						i.setData(Uri.parse(link));
						startActivity(i);
					}
				});
			}
			
			if(btn_email != null) {
				btn_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
						// The email body is the raw content string, not converted from HTML as in
						// the share menu, followed by a blank line and the link.
						i.putExtra(android.content.Intent.EXTRA_TEXT, String.format("%s\n\n%s", content, link));
						startActivity(i);
					}
				});
			}
			return v;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// the ads made in onCreateView are released with the view
			mBannerView.onDestroy();
			mInterstitialView.onDestroy();
		}
		
		SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {

			@Override
			public void adLoadingCompleted(final SASAdElement adElement) {
				// Ad callbacks may not arrive on the UI thread, so all view changes are posted to
				// it.
				mBannerView.executeOnUIThread(new Runnable() {
					@Override
					public void run() {
						// The banner stays hidden while its size changes, and reappears below once
						// the new heights are set.
						mBannerView.setVisibility(View.GONE);

						// allow the click to open another activity
						adElement.setOpenClickInApplication(true);

						// get the orientation (from the banner's resources: the callback may come after the
						// fragment is detached, when the fragment has none)
						final int orientation = mBannerView.getResources().getConfiguration().orientation;
						// get the native width/height
						int creativeWidth, creativeHeight, adHeight;
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							creativeWidth = adElement.getPortraitWidth();
							creativeHeight = adElement.getPortraitHeight();
						} else {
							creativeWidth = adElement.getLandscapeWidth();
							creativeHeight = adElement.getLandscapeHeight();
						}

						// compute the ad height for 100% width
						double ratio = (double) creativeHeight / (double) creativeWidth;
						// For example, a 320 by 50 creative gives a ratio of 0.15625. On a banner
						// 720 pixels wide that is 112.5, which rounds to 113, so the bottom layout
						// gets 112 and the scroll view loses 113.
						adHeight = (int) Math.round(mBannerView.getWidth() * ratio);
						// set the new height
						mBannerView.getLayoutParams().height = adHeight;
						mBottom_fragment.getLayoutParams().height = adHeight - 1;
						
						// my scrollview can be decreased
						ViewGroup.LayoutParams lp = newsDetailScrollContainer.getLayoutParams();
						int currentHeight = newsDetailScrollContainer.getHeight();
						lp.height = currentHeight - adHeight;
						// The height is changed in place on the existing params object, and then a
						// redraw is requested.
						newsDetailScrollContainer.invalidate();
						
						mBannerView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void adLoadingFailed(Exception e) {
				mBannerView.executeOnUIThread(new Runnable() {
					@Override
					public void run() {
						
						// When loading fails, the banner stays gone and no layout sizes are
						// changed.
						mBannerView.setVisibility(View.GONE);
					}
				});
			}
		};
		
	}
}
