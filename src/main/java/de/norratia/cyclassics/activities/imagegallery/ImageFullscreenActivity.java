/*
 * Shows gallery images as fullscreen pages on a black ViewPager. ImagePagerAdapter turns the JSON
 * string into an array and builds one ScalingImageView per page on demand, loading it through the
 * ImageLoader shared from CyApp. It removes each page view again when the pager discards it.
 * Analytics tracking starts and stops with the activity's visible lifetime.
 */
package de.norratia.cyclassics.activities.imagegallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.utils.ScalingImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Zeigt die Bilder der Galerie ("images", JSON-Array der URLs) im Vollbild, beginnend bei
 * "position"; blaettern per Wischen, verschieben und zoomen per ScalingImageView.
 */
public class ImageFullscreenActivity extends ActionBarActivity {

	static public final String TAG = ImageFullscreenActivity.class.getSimpleName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");

		// fullscreen without action bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The fullscreen flag hides only the status bar, so the action bar is hidden separately;
		// getSupportActionBar returns null when the theme has none.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		String images = null;
		int position = 0;
		// Without extras, images stays null and position 0, which gives an adapter with no pages.
		Bundle bundleExtras = getIntent().getExtras();
		if (bundleExtras != null) {
			images = bundleExtras.getString("images");
			position = bundleExtras.getInt("position", 0);
		}

		ViewPager viewPager = new ViewPager(this);
		viewPager.setBackgroundColor(Color.BLACK);
		viewPager.setAdapter(new ImagePagerAdapter(this, images));
		// Set after setAdapter so the pager knows the page count when it moves to the start page.
		viewPager.setCurrentItem(position);
		setContentView(viewPager);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Google analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Google analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	static public class ImagePagerAdapter extends PagerAdapter {

		private final Context mContext;
		private final ImageLoader mImageLoader;
		/**
		 * Never null: it starts empty and is replaced only by an array that parsed without error.
		 */
		private JSONArray mImages;

		public ImagePagerAdapter(Context context, String JSONImages) {
			this.mContext = context;

			// Save images URLs as JSON array
			this.mImages = new JSONArray();
			// Null, empty or unparsable input all leave the empty array, so getCount returns 0
			// instead of throwing.
			if (!TextUtils.isEmpty(JSONImages)) {
				try {
					this.mImages = new JSONArray(JSONImages);
				} catch (JSONException e) {
					// catch json error -> empty images array
				}
			}

			// Relies on CyApp.onCreate having stored the instance; the loader and its bitmap cache
			// are shared with the rest of the app.
			this.mImageLoader = CyApp.getInstance().getImageLoader();
		}

		@Override
		public int getCount() {
			return this.mImages.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Default scale type (fit center): the view pans and zooms the matrix it computes
			ScalingImageView imageView = new ScalingImageView(this.mContext);
			// optString with a null fallback gives null for an index outside the array, so
			// setImageUrl gets null rather than an exception.
			imageView.setImageUrl(this.mImages.optString(position, null), this.mImageLoader);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view instantiateItem added, so the container keeps only the pages the
			// pager still holds.
			container.removeView((View) object);
		}
	}
}
