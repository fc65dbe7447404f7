package de.norratia.cyclassics.activities.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.volley.requests.NewsFeedRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsActivity extends ActionBarActivity {

	public static final String TAG = NewsActivity.class.getSimpleName();
	
	/**
	 * News list fragmemt.
	 */
	private NewsListFragment list;
	
	/**
	 * Refresh action menu item running indicator.
	 */
	private int runningActions;
	
	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate() and before any content is set, or the window feature
		// request fails; setRefreshActionItemState() depends on this progress indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");
		// set activity title (shown in the top bar)
		setTitle(getResources().getString(R.string.news_title));
		// hide the action bar application icon
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// check whether the list fragment exists and create it if necessary
		list = (NewsListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		// After recreation the fragment manager has already restored the fragment into the content
		// container, so a second one is added only when none is found.
		if (list == null) {
			list = new NewsListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}
		// Called every time, including for a fragment restored after recreation, so its weak
		// reference points at the current activity rather than a destroyed one.
		list.setRef(this);
	}

	/**
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// make logs from Analytics tracker
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// make logs from Analytics tracker
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// load news options menu
		getMenuInflater().inflate(R.menu.news, menu);
		// The menu is inflated before the superclass call, so the refresh item is already present
		// when the superclass returns.
		boolean ret = super.onCreateOptionsMenu(menu);
		return ret;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle action menu item clicks
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// hande click on the refresh action item
			if (list != null) list.loadNews();
			// The event still falls through to the superclass after the refresh starts.
			break;

		default:
			// not our item...
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	public void setRefreshActionItemState(boolean state) {
		// check if the item was running
		if (state) {
			// A counter rather than a flag, so overlapping refreshes keep the spinner visible
			// until every one has ended. Example: two loads start (2), one finishes (1), and the
			// spinner stays until the second finishes (0).
			runningActions++;
		} else {
			runningActions--;
		}
		
		// update the state of the refresh menu by handling ActionBar.setProgressBarIndeterminate[Visibility]
		setProgressBarIndeterminateVisibility(runningActions > 0);
	}
	
	public void showLoadingError() {
		ConnectionUtil.showLoadingErrorDialog(this);
	}
	
	/**
	 * News message list fragment.
	 */
	public static class NewsListFragment extends ListFragment 
										 implements LoaderManager.LoaderCallbacks<Cursor>, Response.Listener<String>, Response.ErrorListener {
		
		/**
		 * The columns we are interested in from the database
		 */
		protected static final String[] PROJECTION = new String[] {
			"_id", 
			"pubDate", 
			"title", 
			"description", 
			"image_url",
			"content",
			"link",
			"readed"};
		
		/**
		 * Cursor adapter to bind message entries to views and populate the list.
		 */
		protected NewsCursorAdapter adapter;
		
		private NewsFeedRequest mNewsRequest;
				
		/**
		 * Held weakly so the fragment never keeps the activity alive.
		 */
		private WeakReference<NewsActivity> ref;
		
		public ListView mList;
		
		private LinearLayout mBottom_fragment;
		
		// Banner SAS
		private SASInterstitialView mInterstitialView;
		public SASBannerView mBannerView;
		
		/**
		 * Inflate layout and load the banner and interstitial ads.
		 * 
		 * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle) 
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// inflate our view
			View view = inflater.inflate(R.layout.news, null);
			
			mList = (ListView) view.findViewById(android.R.id.list);
			mBottom_fragment = (LinearLayout) view.findViewById(R.id.bottom_fragment);
			// Banner
			mBannerView = (SASBannerView) view.findViewById(R.id.banner);
			
			// The banner reports its result to bannerResponseHandler, which sizes or hides it.
			mBannerView.loadAd(0, "PAGE_ID", 23370, true, "", bannerResponseHandler);
			
			mInterstitialView = new SASInterstitialView(getActivity());
			mInterstitialView.loadAd(0, "PAGE_ID", 26095, true, "");
			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// the ads made in onCreateView are released with the view
			mBannerView.onDestroy();
			mInterstitialView.onDestroy();
		}
	
		/**
		 * Initialize the adapter.
		 * 
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// create news cursor adapter
			adapter = new NewsCursorAdapter(this);
			setListAdapter(adapter);
		}
	
		/**
		 * Now init the news loader.
		 * 
		 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
		 */
		@SuppressLint("NewApi")
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getLoaderManager().initLoader(0, null, this);
		}
		
		/**
		 * Start the loader if it is not running and reload the news.
		 * 
		 * @see android.support.v4.app.Fragment#onResume()
		 */
		@SuppressLint("NewApi")
		@Override
		public void onResume() {
			super.onResume();
			// Loader 0 exists here because onActivityCreated() runs before onResume(); it is
			// restarted because onPause() stops it.
			if (!getLoaderManager().getLoader(0).isStarted()) getLoaderManager().getLoader(0).startLoading();
			
			// Every resume starts a network refresh and raises the activity's running-action count
			// by one.
			loadNews();
		}
	
		/**
		 * Stop the loader and cancel the running news request.
		 * 
		 * @see android.support.v4.app.Fragment#onPause()
		 */
		@SuppressLint("NewApi")
		@Override
		public void onPause() {
			super.onPause();
			getLoaderManager().getLoader(0).stopLoading();
			// Stops the pending feed request when the fragment leaves the foreground; a new one is
			// created on the next resume. A cancelled request calls neither listener, so its running
			// action ends here; an answered one has been cleared by its listener.
			if (mNewsRequest != null) {
				mNewsRequest.cancel();
				if (ref != null && ref.get() != null) ref.get().setRefreshActionItemState(false);
			}
		}

		public void setRef(NewsActivity activity) {
			this.ref = new WeakReference<NewsActivity>(activity);
		}
		
		/**
		 * Create the news adapter cursor loader.
		 * 
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Newest first. Rows reach the adapter only through this loader; onResponse() never
			// touches the adapter.
			return new CursorLoader (getActivity(), NewsItem.CONTENT_URI, PROJECTION, null, null, "pubDate DESC");
		}
		
		/**
		 * Set the cursor in our news adapter when the load is fished.
		 * 
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// changeCursor() closes the previous cursor, so this adapter owns the cursor it is
			// given.
			adapter.changeCursor(data);
			if (!isDetached() && isResumed()) {
			}
		}
		
		/**
		 * Reset the adapter (prepare to be destroyed).
		 * 
		 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor before the loader releases its data, so no view reads a
			// closed cursor.
			adapter.changeCursor(null);
		}
		
		private void loadNews() { 
			// set refresh action item state
			if (ref != null && ref.get() != null) ref.get().setRefreshActionItemState(true);

			// get volley queue and start the request
			CyApp app = CyApp.getInstance();
			RequestQueue requestQueue = app.getRequestQueue();
			// create new newsfeed volley request and add it to the queue for execution
			mNewsRequest = new NewsFeedRequest(getActivity(), this, this);
			requestQueue.add(mNewsRequest);
		}
		
		/**
		 * News loaded successfully.
		 * 
		 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
		 */
		@Override
		public void onResponse(String response) {
			// reset refresh menu item to normal state
			if (ref != null && ref.get() != null) ref.get().setRefreshActionItemState(false);
			mNewsRequest = null;
		}
		
		/**
		 * News loading failed.
		 * 
		 * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
		 */
		@Override
		public void onErrorResponse(VolleyError error) {
			// reset refresh menu item to normal state and show the loading error dialog
			if (ref != null && ref.get() != null) ref.get().setRefreshActionItemState(false);
			// The error dialog appears only while the activity is still reachable.
			if (ref != null && ref.get() != null) ref.get().showLoadingError();
			mNewsRequest = null;
		}

		SASAdView.AdResponseHandler bannerResponseHandler = new SASBannerView.AdResponseHandler() {
			
			@Override
			public void adLoadingCompleted(SASAdElement adElement) {
				// Banners size depends on only specified ad element's size 
			    final SASAdElement _adElement = adElement;
			    
			    // The ad callback may arrive off the main thread, and every step below touches
			    // views, so the work is posted to the UI thread.
			    mBannerView.executeOnUIThread(new Runnable() {	
					@Override
					public void run() {
						try {
							// Hidden while it is being resized, so no frame shows the banner at
							// its old size.
							mBannerView.setVisibility(View.GONE);
							
							// Do not launch external browser when clicking on the ad : this will be
							// done in the activity
							_adElement.setOpenClickInApplication(true);

							int currentOrientation = getResources().getConfiguration().orientation;
							int adWidth, adHeight;
							if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
								adWidth = _adElement.getPortraitWidth();
								adHeight = _adElement.getPortraitHeight();
							} else {
								adWidth = _adElement.getLandscapeWidth();
								adHeight = _adElement.getLandscapeHeight();
							}
							
							// resize the Banner View with appropriate size using current banner width
							double ratio =  (double)adHeight / (double)adWidth;
						  	// Scales the ad to the banner's current width while keeping its aspect
						  	// ratio. Example: a 320x50 ad in a 720 px wide banner gives ratio
						  	// 0.15625 and height round(112.5) = 113.
						  	int bannerHeight = (int) Math.round(mBannerView.getWidth() * ratio);
						  	
							mBannerView.getLayoutParams().height = bannerHeight;
							// Kept one pixel below the banner height, so 112 in the example above.
							mBottom_fragment.getLayoutParams().height = bannerHeight -1;

							ViewGroup.LayoutParams lp = mList.getLayoutParams();
							int currentHeight = mList.getHeight();
							// The list gives up exactly the banner height; the layout params object is
							// changed in place and not set back on the view.
							lp.height = currentHeight - bannerHeight;
							mList . invalidate () ;
							mBannerView.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Log.e(TAG, e.toString());;
						}
					}
				});
			}
			
			@Override
			public void adLoadingFailed(Exception e) {
				mBannerView.executeOnUIThread(new Runnable() {
					@Override
					public void run() {
						mBannerView.setVisibility(View.GONE);
					}
				});
			}
		};
	}
		
	/**
	 * Cursor adapter implementation binding the news cursor to the news list.
	 */
	public static class NewsCursorAdapter extends ResourceCursorAdapter {
	
		/**
		 * Keep date formats.
		 */
		private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy | HH:mm");
		
		
		/**
		 * Our custom view information object.
		 */
		static class ViewHolder {
			public NetworkImageView iv_image;
			public TextView tv_date;
			public TextView tv_description;
		}
		
		/**
		 * Volley image loader wrap.
		 */
		private final ImageLoader mImageLoader;			
		
		/**
		 * Take the fragment and init from there.
		 * 
		 * @param fragment 
		 * the news list fragment.
		 */
		public NewsCursorAdapter(NewsListFragment fragment) {
			// Layout id 0 and no cursor are passed because newView() inflates the row itself and
			// the loader supplies the cursor later. Flags 0 turn off the adapter's own requery and
			// observer.
			super(fragment.getActivity(), 0, null, 0);
			// get volley image loader wrap
			CyApp app = CyApp.getInstance();
			mImageLoader = app.getImageLoader();
		}
		
		/**
		 * Create a new view and attach new view holder .
		 * 
		 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// create new row view and create view holder
			View view = LayoutInflater.from(context).inflate(R.layout.news_table_item, parent, false);				
			ViewHolder holder = new ViewHolder();
			// attach view holder to view
			holder.iv_image = (NetworkImageView) view.findViewById(R.id.imageView_news_item_image);
			holder.tv_date = (TextView) view.findViewById(R.id.textView_news_item_date);
			holder.tv_description = (TextView) view.findViewById(R.id.textView_new_item_description);
			view.setTag(holder);
			return view;
		}





		/**
		 * Bind data to already created view.
		 */
		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {
			// Get the views holder
			final ViewHolder holder = (ViewHolder) view.getTag();
			// NULL columns become 0 for numbers and null for strings; later checks treat 0 and
			// null as "absent".
			final int id = cursor.isNull (cursor.getColumnIndex("_id")) ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
			final long date = cursor.isNull (cursor.getColumnIndex("pubDate")) ? 0 : cursor.getLong(cursor.getColumnIndex("pubDate"));
			final String title = cursor.isNull (cursor.getColumnIndex("title")) ? null : cursor.getString(cursor.getColumnIndex("title"));
			final String description = cursor.isNull (cursor.getColumnIndex("description")) ? null : cursor.getString(cursor.getColumnIndex("description"));
			final String imageUrl = cursor.isNull (cursor.getColumnIndex("image_url")) ? null : cursor.getString(cursor.getColumnIndex("image_url"));
			final String content = cursor.isNull (cursor.getColumnIndex("content")) ? null : cursor.getString(cursor.getColumnIndex("content"));
			final String link = cursor.isNull (cursor.getColumnIndex("link")) ? null : cursor.getString(cursor.getColumnIndex("link"));
			final int readed = cursor.isNull (cursor.getColumnIndex("readed")) ? 0 : cursor.getInt(cursor.getColumnIndex("readed"));
			// then assign the correct data to all views in the holder
			if (null != holder.iv_image) {
				// The default image is shown while the image loads and also when it fails to load.
				holder.iv_image.setDefaultImageResId(R.drawable.news_default);
				holder.iv_image.setErrorImageResId(R.drawable.news_default);
				holder.iv_image.setImageUrl(imageUrl, mImageLoader);
			}
			// pubDate is stored in seconds and Date expects milliseconds. Example: 1400000000
			// becomes 1400000000000. A pubDate of 0 skips setting the text.
			if (null != holder.tv_date && date != 0) holder.tv_date.setText(NewsCursorAdapter.dateFormat.format(new Date(date * 1000)));
			if (null != holder.tv_description && description != null) {
				holder.tv_description.setText(description);
				// readed 0 marks an unread item; any other value selects the read style.
				if (readed == 0) {
					holder.tv_description.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Description);
				} else {
					holder.tv_description.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Description_Readed);
				}
			}
			
			// Position decides which background shape is used, so the top and bottom rows get
			// their own drawables.
			final boolean first = cursor.isFirst();
			final boolean last = cursor.isLast();
			
			// Set others style and onClickListener
			if (first) view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_first));
			else if (last) view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_last));
			else view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_middle));

			// Captured as a final copy so the touch listener can restore the right description
			// style.
			final int readedState = readed;
			
			view.setOnTouchListener(new View.OnTouchListener() {	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (null != holder.tv_date) holder.tv_date.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Date_Inverted);
						if (null != holder.tv_description) holder.tv_description.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Description_Inverted);
						if (first) 
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_first_blue));
						else if (last) 
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_last_blue));
						else
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_middle_blue));
						break;

					case MotionEvent.ACTION_UP:
					// CANCEL restores the normal look too, so a touch that turns into a scroll
					// does not leave the row highlighted.
					case MotionEvent.ACTION_CANCEL:
						if (null != holder.tv_date) holder.tv_date.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Date);
						if (null != holder.tv_description) {
							if (readedState == 0)
								holder.tv_description.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Description);
							else
								holder.tv_description.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_NewsList_Description_Readed);
						}
						if (first) 
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_first_white));
						else if (last) 
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_last_white));
						else
							view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_middle_white));
					break;
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}
			});
			
			view.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent detailViewIntent = new Intent (context, NewsDetailActivity.class);
					// Extra keys match the column names in PROJECTION; description and readed are
					// not passed to the detail screen.
					detailViewIntent.putExtra("_id", id);
					detailViewIntent.putExtra("pubDate", date);
					detailViewIntent.putExtra("title", title);
					detailViewIntent.putExtra("image_url", imageUrl);
					detailViewIntent.putExtra("content", content);
					detailViewIntent.putExtra("link", link);
					context.startActivity(detailViewIntent);
				}
			});		
		}
		
		/**
		 * Return the list item at the given position.
		 * 
		 * @see android.support.v4.widget.CursorAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// get list item and return it's data
			Object item = super.getItem(position);
			return item;
		}
	}
}
