/*
 * Shows a submenu whose JSON array and title arrive as intent extras and renders it through a
 * CyclassicsMenu view on each resume. It also loads an interstitial and a banner ad. When the
 * banner finishes loading, its response handler resizes the banner to the creative's aspect ratio
 * on the UI thread and repeats the resize one second later through mHandler. The menu's repeating
 * task runs between onResume and onPause.
 */
package de.norratia.cyclassics.activities.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import de.norratia.cyclassics.R;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Show you user a list of parsed menu
 */
public class MenuBuilderActivity extends ActionBarActivity {
	public static final String TAG = MenuBuilderActivity.class.getSimpleName();
	/**
	 * Intent extra keys; callers put the menu as a JSON array string under MENU_JSON and the
	 * screen title under MENU_TITLE.
	 */
	public static final String MENU_JSON = "MENU_JSON";
	public static final String MENU_TITLE = "MENU_TITLE";
	private SASBannerView mBannerView;
	private LinearLayout mBottom_fragment;
	private SASInterstitialView mInterstitialView;

	private JSONArray mJSONArray;
	private RelativeLayout parentLayout;
	private CyclassicsMenu mMenuGenerator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");
		setContentView(R.layout.menu_menubuilder);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String name = extras.getString(MENU_TITLE);
			setTitle(name);
                        
                        getSupportActionBar().setDisplayShowHomeEnabled(false);

			String menu = extras.getString(MENU_JSON);
			// A missing, empty or unparsable menu string leaves mJSONArray null, and that null is
			// still handed to the menu view in onResume.
			if (!TextUtils.isEmpty(menu)) {
				try {
					mJSONArray = new JSONArray(menu);
				} catch (JSONException e) {
				}
			}
		}

		// SmartAdServer site and page ids
		mInterstitialView = new SASInterstitialView(this);
		mInterstitialView.loadAd(0, "MENU_PAGE_ID", 26095, true, "");

		parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
		mBottom_fragment = (LinearLayout) findViewById(R.id.bottom_fragment);

		mBannerView = (SASBannerView) findViewById(R.id.banner);
		mBannerView.loadAd(0, "MENU_PAGE_ID", 23370, true, "",
				bannerResponseHandler);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// initUI is repeated on every resume with the same array parsed in onCreate.
		mMenuGenerator = (CyclassicsMenu) findViewById(R.id.linearLayout_menubuilder_content);
		mMenuGenerator.initUI(mJSONArray);

                mMenuGenerator.startRepeatingTask();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Hides the banner, sets its height to its current width times the creative's height/width
	 * ratio for the current orientation, then shows it again; for example a 320x50 portrait
	 * creative in a 720 px wide banner gives 720*50/320 = 112.5, rounded to 113, and the bottom
	 * container gets 112.
	 */
	public void resizeBannerView() {
		mBannerView.setVisibility(View.GONE);

		// Get original AdElement Sizes or Actual Size for Expandable
		// Variables
		SASAdElement adElement = mBannerView.getCurrentAdElement();

		int adWidth;
		int adHeight;

		// true for portrait and false for landscape
		boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (orientation) {
			adWidth = adElement.getPortraitWidth();
			adHeight = adElement.getPortraitHeight();
		} else {
			adWidth = adElement.getLandscapeWidth();
			adHeight = adElement.getLandscapeHeight();
		}

		// Calculate AdView Aspect ratio
		double aspectRatio = (double) adHeight / adWidth;
		// Set banner Width and Height according to the dimension of the
		// BannerView

		int bannerWidth = mBannerView.getWidth();

		int bannerHeight = (int) Math.round(bannerWidth * aspectRatio);

		mBottom_fragment.getLayoutParams().height = bannerHeight - 1;
		mBannerView.getLayoutParams().height = bannerHeight;

		mBannerView.invalidate();
		mBottom_fragment.invalidate();
		 
		mBannerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	public Handler mHandler = new Handler() {};
	 
	/**
	 * Posted once, 1000 ms after each completed load, to repeat the resize.
	 */
	Runnable r = new Runnable() {

		public void run() {
			resizeBannerView();
		}
	};
	SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {

		public void adLoadingCompleted(SASAdElement adElement) {
			// set some dynamics properties of the banner
			final SASAdElement myAdElement = adElement;
			// View changes go through executeOnUIThread so that they run on the UI thread.
			mBannerView.executeOnUIThread(new Runnable() {
				public void run() {
					// set this to true when touching on the Ad will open
					// the landing page in an action bar of the app.
					myAdElement.setOpenClickInApplication(true);

					resizeBannerView();
					mHandler.postDelayed(r, 1000);

				}
			});

		}

		public void adLoadingFailed(Exception e) {
			// On failure the banner is set to GONE, so it takes no layout space.
			mBannerView.executeOnUIThread(new Runnable() {
				public void run() {
					mBannerView.setVisibility(View.GONE);
				}
			});
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the task started in onResume.
		mMenuGenerator.stopRepeatingTask();

	}

     
}
