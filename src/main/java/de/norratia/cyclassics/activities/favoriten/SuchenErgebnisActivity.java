/*
 * Shows search results for the criteria bundle passed by SuchenActivity. onCreate takes that
 * bundle from saved state on recreation, otherwise from the intent. It attaches a new
 * SearchResultAdapter to a list fragment filling the content area and copies the display flags to
 * it. It then runs SearchRequestErgebnisTask with the bundle. The task receives this activity,
 * which offers showProgressDialog and showLoadingError as public methods.
 */
package de.norratia.cyclassics.activities.favoriten;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.adapter.SearchResultAdapter;
import de.norratia.cyclassics.fragment.SearchResultListFragment;
import de.norratia.cyclassics.task.SearchRequestErgebnisTask;
import de.norratia.cyclassics.utils.ConnectionUtil;

public class SuchenErgebnisActivity extends ActionBarActivity {
	
	public final static String TAG = SuchenErgebnisActivity.class.getSimpleName();
	
	/**
	 * SuchenActivity checks for this result code to show its no-results notice.
	 */
	public static final int RESULT_SEARCH_EMPTY = 759;
	
	private int dialog_count;
	private ProgressDialog dialog;
	private Bundle extras;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() entered...");
        
        if (savedInstanceState != null) {
        	// Reusing the saved bundle makes a recreated screen repeat the search with the same
        	// criteria; onSaveInstanceState stores it.
        	extras = savedInstanceState.getBundle("extras");
        } else {
        	extras = getIntent().getExtras();
        }
        
        setTitle(getResources().getString(R.string.favourite_search_results_title));
                
        // Disable the app icon
        getSupportActionBar().setDisplayShowHomeEnabled(false);   
		
        // Set up the adapter and attach it to the list fragment.
		final SearchResultAdapter adapter = new SearchResultAdapter(this);
		// After recreation the fragment manager already holds the fragment, so it is reused rather
		// than added twice; a fresh adapter is set on it either way.
		SearchResultListFragment list = (SearchResultListFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (list == null) {
			list = new SearchResultListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}
		list.setAdapter(adapter);

		if (extras != null) {
			adapter.showFav = extras.getBoolean("showFav", false);
			adapter.showMap = extras.getBoolean("showMap", false);
			adapter.year = extras.getInt("year", -1);
		}
		
		// The search runs on every onCreate, including after recreation.
		search(extras, adapter);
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putBundle("extras", extras);
	}
	
	@SuppressLint("NewApi")
	private void search(Bundle extras, final SearchResultAdapter adapter) {
		// When offline, no task is started and only the no-connection dialog appears.
		if (!ConnectionUtil.isOnline(getApplicationContext())) {
    		ConnectionUtil.showNoConnectionDialog(this);
    	} else {
    		SearchRequestErgebnisTask request = new SearchRequestErgebnisTask(this, adapter);
    		// From Honeycomb on, the thread pool executor runs the task in parallel with other
    		// AsyncTasks instead of queuing it on the serial default.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
    		} else {
    			request.execute(extras);
    		}	
    	}
	}
	
	public void showProgressDialog(boolean show) {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}
		if (show) {
			// Counting lets overlapping requests share one dialog: show, show, hide leaves the
			// count at 1 and the dialog visible; the second hide brings it to 0 and dismisses it.
			dialog_count++;
		} else {
			dialog_count--;
		}
		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
    }
	
	public void showLoadingError() {
		DialogInterface.OnClickListener suchenFehlgeschlagenDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming the loading-error dialog closes this results screen.
				finish();
			}
		};
		ConnectionUtil.showLoadingErrorDialog(this, suchenFehlgeschlagenDialogListener);
    }
}
