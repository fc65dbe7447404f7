package de.norratia.cyclassics.activities.web;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Zeigt eine CMS-Seite ("url") unter dem Titel ("title") des Menuepunkts.
 */
public class WebActivity extends ActionBarActivity {

	public static final String TAG = WebActivity.class.getSimpleName();

	private WebView mWebView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");

		mWebView = new WebView(this);
		mWebView.setBackgroundColor(Color.WHITE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links der Seite in dieser WebView oeffnen, nicht im Browser
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		// get rid of home-button in action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("title"));
		String url = extras.getString("url");
		Log.d(TAG, "lade " + url);
		mWebView.loadUrl(url);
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
}
