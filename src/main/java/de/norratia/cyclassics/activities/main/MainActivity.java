/*
 * Drives the start screen by first restoring the info, race and main menus and a parameter object
 * from shared preferences, falling back to bundled JSON assets, and then firing Volley requests
 * whose responses overwrite those fields and their cached copies. Each resume refetches the
 * parameter object. Its response is mapped by Gson onto mParam230 and then re-runs initUI and
 * initKml. initUI enables the emergency-call button only inside its time window, and initKml
 * downloads any missing route KML files. The menu view is handed mMainMenu on each resume, and its
 * repeating task runs between onResume and onPause.
 */
package de.norratia.cyclassics.activities.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.smartadserver.android.library.SASInterstitialView;

import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.introduction.IntroductionActivity;
import de.norratia.cyclassics.model.json.Parameter230;
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.utils.JSONHelper;
import de.norratia.cyclassics.utils.KmlHelper;
import de.norratia.cyclassics.volley.requests.NewsFeedRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	
	private TextView mMainHeaderTextView;
	private LinearLayout mBottom_fragment;
	private SASInterstitialView mInterstitialView;
	/**
	 * Each of these menus is first filled by refreshStrings from the cache or an asset, then
	 * replaced by its refresh response; a cached string that fails to parse, or an asset that
	 * cannot be read, leaves it null.
	 */
	protected JSONArray mInfoMenu;
	protected JSONArray mRennenMenu;
	protected JSONArray mMainMenu;
	protected JSONObject mParameter;
	/**
	 * Typed view of mParameter, set only in the parameter response handler; until then it is null,
	 * so initUI disables the hotline button and initKml downloads nothing.
	 */
	protected Parameter230 mParam230;
	private CyclassicsMenu mMenuGenerator;
	private ImageView mDotImageView;

	private JSONArray mJSONArray;
	private String adTargetUrl;
	/**
	 * Mirrors the debugMode preference and is reread on every onResume.
	 */
	private boolean testMode;
	Handler mTrackingHandler = new Handler();
	/**
	 * Ten seconds in milliseconds (1000 * 10 = 10000).
	 */
	private static final int INTERVAL = 1000 * 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");
		setContentView(R.layout.menu_main);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);

		mMainHeaderTextView = (TextView) findViewById(R.id.tv_main_header);

		// The cached or bundled data is loaded synchronously before the refresh requests are
		// queued, so the fields hold usable values at once and the network responses, delivered
		// later, replace them.
		refreshStrings();
		refreshInfoMenu();
		refreshRennenMenu();
		refreshMainMenu();

		// The news feed is requested only on Wi-Fi; on any other connection it is skipped for this
		// creation.
		if (ConnectionUtil.isWifi(getApplicationContext())) {
			loadNews();
		}

		mBottom_fragment = (LinearLayout) findViewById(R.id.bottom_fragment);

		// SmartAdServer site and page ids
		mInterstitialView = new SASInterstitialView(this);
		// Loaded once per creation; key-up events and destruction are forwarded to this view
		// below.
		mInterstitialView.loadAd(0, "MAIN_PAGE_ID", 26095, true, "");

		mMenuGenerator = (CyclassicsMenu) findViewById(R.id.linearLayout_mainmenu_content);

		// Runs while mParam230 is still null, so the hotline button starts disabled; the parameter
		// response calls initUI again with real data.
		initUI();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() entered...");
		
		// Retreive app settings
		SharedPreferences settings = getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);
		
		// Read with false as the default, so a missing preference means test mode is off.
		testMode = settings.getBoolean("debugMode", false);
		
		// Setup UI
		refreshParameter();
		// Uses whatever mMainMenu holds now (cached, asset or an earlier response); a main menu
		// response that arrives later is stored but reaches the view only on the next resume.
		mMenuGenerator.initUI(mMainMenu);
		// Runs with the previous mParam230, which is null on the first resume; the parameter
		// response calls initKml again with fresh values.
		initKml();

                // Paired with stopRepeatingTask in onPause, so the task runs only while the
                // activity is in the foreground.
                mMenuGenerator.startRepeatingTask();
	}

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            mInterstitialView.handleKeyUpEvent(keyCode, event);
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mInterstitialView.onDestroy();
        }

    /**
     * Called from onCreate and again after every parameter response; setOnClickListener replaces
     * the earlier listener, so repeated calls do not stack handlers.
     */
    private void initUI() {

		/*
		 * Hotline button handling
		 */
		Button notrufButton = (Button) findViewById(R.id.button_main_notruf);
		ImageView logo = (ImageView) findViewById(R.id.imageView_main_logo);		
		
		if (notrufButton != null) {
			if (mParam230 != null) {
				// The call listener is attached only when a hotline number exists; without one the
				// button is disabled further down.
				if (mParam230.notrufNummer != null
						&& mParam230.notrufNummer.length() > 0) {

					// Attach the listener to the (now, maybe activated) button
					notrufButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainActivity.this);
							builder.setTitle(MainActivity.this
									.getString(R.string.warning));
							builder.setMessage(MainActivity.this
									.getString(R.string.notruf_confirm));
							builder.setNegativeButton(R.string.cancel, null);
							builder.setPositiveButton(
									MainActivity.this.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// ACTION_CALL places the call directly without a
											// dialer step, which is why a confirmation dialog
											// comes first.
											Intent callIntent = new Intent(
													Intent.ACTION_CALL);
											// mParam230 is read at click time, so a newer
											// parameter response changes the dialled number
											// without re-wiring the button.
											callIntent.setData(Uri
													.parse("tel:"
															+ MainActivity.this.mParam230.notrufNummer));
											startActivity(callIntent);
											dialog.cancel();
										}
									});

							builder.show();
						}
					});				
					
				}
			}
		}

		// We'll check, if the hotline is activable (e.g. because it's
		// between the race dates)
		if (mParam230 != null) {
			// The button is enabled only when the number, start and end are all non-empty and the
			// current time lies strictly inside the window; every other path disables it.
			if (mParam230.notrufNummer != null
					&& mParam230.notrufNummer.length() > 0) {
				if (mParam230.notrufStart != null
						&& mParam230.notrufStart.length() > 0) {
					if (mParam230.notrufEnde != null
							&& mParam230.notrufEnde.length() > 0) {
						try {

							// Start and end are strings of seconds since the epoch, scaled by 1000
							// to compare with currentTimeMillis; for example start "1000" and end
							// "2000" enable the button only strictly between 1,000,000 and
							// 2,000,000 ms.
							if ((1000 * Long.valueOf(mParam230.notrufStart) < System
									.currentTimeMillis())
									&& (System.currentTimeMillis() < 1000 * Long
											.valueOf(mParam230.notrufEnde))) {
								notrufButton.setEnabled(true);

							} else {
								notrufButton.setEnabled(false);
							}

						} catch (NumberFormatException e) {
							// Something with the input parameters has gone
							// wrong => Disable Button
							notrufButton.setEnabled(false);
						}
					} else {
						// notrufEnde has not been set => Disable button
						notrufButton.setEnabled(false);
					}
				} else {
					// notrufStart has not been set => Disable button
					notrufButton.setEnabled(false);
				}
			} else {
				notrufButton.setEnabled(false);
			}
		} else {
			// Parameter is null => Disable the button
			notrufButton.setEnabled(false);
		}

		// Asks for confirmation before handing a web address to ACTION_VIEW, which opens it
		// outside the app.
		logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("Hinweis!");
				builder.setMessage("Möchtest Du diese APP verlassen, um auf die Beispielfirma Webseite zu gelangen?");
				builder.setNegativeButton("Abbrechen",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				builder.setPositiveButton("Ja, weiter",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Intent i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setData(Uri.parse("http://www.beispielfirma.example/"));

								startActivity(i);
							}
						});

				builder.show();

			}
		});
	}

	/* ################################################### */
	/* ################### KML ########################### */
	/* ################################################### */
	private void initKml() {
		// Each of the four route blocks downloads its KML only when no file named by
		// KmlHelper.getKmlFileIdentifier(version, route name) exists in internal storage, so an
		// already stored file for that identifier is never fetched again.
		boolean needToDownload = false;
		KmlHelper kmlDownloaader;
		File file;
		int version;
		String link;
		String fileIdentifier;
		// Without parameters no route is checked or downloaded.
		if (mParam230 != null) {
			// Strecke1 KML
			if (mParam230.strecke1kml != null) {
				// Reset at the start of each block so one route's result cannot carry into the
				// next.
				needToDownload = false;
				version = mParam230.strecke1kml.version;
				link = mParam230.strecke1kml.link;
				fileIdentifier = KmlHelper.getKmlFileIdentifier(version,
						"strecke1");
				file = new File(getFilesDir(), fileIdentifier);
				if (!file.exists()) {
					needToDownload = true;
				}
				if (needToDownload) {
					kmlDownloaader = new KmlHelper(this);
					// A fresh helper per route is given the source link and the target file name.
					kmlDownloaader.execute(link, fileIdentifier);
				}
			}
			// Strecke2 KML
			if (mParam230.strecke2kml != null) {
				needToDownload = false;
				version = mParam230.strecke2kml.version;
				link = mParam230.strecke2kml.link;
				fileIdentifier = KmlHelper.getKmlFileIdentifier(version,
						"strecke2");
				file = new File(getFilesDir(), fileIdentifier);
				if (!file.exists()) {
					needToDownload = true;
				}
				if (needToDownload) {
					kmlDownloaader = new KmlHelper(this);
					kmlDownloaader.execute(link, fileIdentifier);
				}
			}
			// Strecke3 KML
			if (mParam230.strecke3kml != null) {
				needToDownload = false;
				version = mParam230.strecke3kml.version;
				link = mParam230.strecke3kml.link;
				fileIdentifier = KmlHelper.getKmlFileIdentifier(version,
						"strecke3");
				file = new File(getFilesDir(), fileIdentifier);
				if (!file.exists()) {
					needToDownload = true;
				}
				if (needToDownload) {
					kmlDownloaader = new KmlHelper(this);
					kmlDownloaader.execute(link, fileIdentifier);
				}
			}
			// Strecke4 KML
			if (mParam230.strecke4kml != null) {
				needToDownload = false;
				version = mParam230.strecke4kml.version;
				link = mParam230.strecke4kml.link;
				fileIdentifier = KmlHelper.getKmlFileIdentifier(version,
						"strecke4");
				file = new File(getFilesDir(), fileIdentifier);
				if (!file.exists()) {
					needToDownload = true;
				}
				if (needToDownload) {
					kmlDownloaader = new KmlHelper(this);
					kmlDownloaader.execute(link, fileIdentifier);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent introduction;

		// Only the info item starts an activity here; every item, including that one, still passes
		// through to the superclass.
		switch (item.getItemId()) {

			case R.id.menu_info:
				introduction = new Intent(getApplicationContext(),
						IntroductionActivity.class);
				startActivity(introduction);
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees the visible period of this
		// activity.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void loadNews() {
		CyApp cyApp = CyApp.getInstance();

		// Send the request via the RequestQueue
		RequestQueue requestQueue = cyApp.getRequestQueue();
		NewsFeedRequest request;

		request = new NewsFeedRequest(getApplicationContext(), null, null);

		requestQueue.add(request);
	}

	private void refreshStrings() {

		// Reads the four keys that the refresh handlers write. A missing or empty value falls back
		// to a bundled asset, while a cached value that fails to parse leaves the field as it was,
		// which is null on the first call.
		SharedPreferences settings = getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);

		String infoMenuStr = settings.getString("JSON_INFO_MENU", null);
		String rennenMenuStr = settings.getString("JSON_RENNEN_MENU", null);
		String parameterStr = settings.getString("JSON_PARAMETER", null);
		String mainMenuStr = settings.getString("JSON_MAIN_MENU", null);

		if (TextUtils.isEmpty(infoMenuStr)) {
			// get default infoMenu
			mInfoMenu = getDefaultJSONArray("json/infoMenu.json");
		} else {
			try {
				mInfoMenu = new JSONArray(infoMenuStr);
			} catch (JSONException e) {
			}
		}

		if (TextUtils.isEmpty(rennenMenuStr)) {
			// get default rennenMenu
			mRennenMenu = getDefaultJSONArray("json/rennenMenu.json");
		} else {
			try {
				mRennenMenu = new JSONArray(rennenMenuStr);
			} catch (JSONException e) {
			}
		}

		if (TextUtils.isEmpty(parameterStr)) {
			// get default parameter
			mParameter = getDefaultJSONObject("json/parameter.json");
		} else {
			try {
				mParameter = new JSONObject(parameterStr);
			} catch (JSONException e) {
			}
		}

		if (TextUtils.isEmpty(mainMenuStr)) {
			// get default mainMenu
			mMainMenu = getDefaultJSONArray("json/mainMenu.json");
		} else {
			try {
				mMainMenu = new JSONArray(mainMenuStr);
			} catch (JSONException e) {
			}
		}

	}

	private void refreshMainMenu() {

		CyApp cyApp = CyApp.getInstance();
		// Send the request via the RequestQueue
		RequestQueue requestQueue = cyApp.getMetadataRequestQueue();
		JsonArrayRequest jsonArrayRequest;

		String url = "http://cms.example/cms/?id=311?version=62";

		jsonArrayRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

						// Only the field and cache change here; the menu view picks up this array
						// on the next onResume.
						mMainMenu = response;

						SharedPreferences settings = getSharedPreferences(
								"Cyclassics2012_PREF",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

						// Stored under the key that refreshStrings reads, so the next launch
						// starts from this response even without a network.
						editor.putString("JSON_MAIN_MENU", response.toString());
						// Commit the edits!
						editor.commit();

					}
				}, null);

		// The error listener is null, so a failed request leaves the current menu and its cache
		// untouched.
		requestQueue.add(jsonArrayRequest);

	}

	private void refreshInfoMenu() {

		CyApp cyApp = CyApp.getInstance();
		// Send the request via the RequestQueue
		RequestQueue requestQueue = cyApp.getMetadataRequestQueue();
		JsonArrayRequest jsonArrayRequest;

		String url = "http://cms.example/cms/?id=282";

		jsonArrayRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

						// Replaces the info menu in memory and in the cache; no view is refreshed
						// from here.
						mInfoMenu = response;

						SharedPreferences settings = getSharedPreferences(
								"Cyclassics2012_PREF",
								Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("JSON_INFO_MENU", response.toString());
						// Commit the edits!
						editor.commit();

					}
				}, null);

		requestQueue.add(jsonArrayRequest);

	}

	private void refreshRennenMenu() {

		String url = "http://cms.example/cms/?id=245";

		CyApp cyApp = CyApp.getInstance();
		// Send the request via the RequestQueue
		RequestQueue requestQueue = cyApp.getMetadataRequestQueue();
		JsonArrayRequest jsonArrayRequest;

		jsonArrayRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {

						// Replaces the race menu in memory and in the cache, under the key
						// refreshStrings reads.
						mRennenMenu = response;

						SharedPreferences settings = getSharedPreferences(
								"Cyclassics2012_PREF",
								Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("JSON_RENNEN_MENU",
								response.toString());
						// Commit the edits!
						editor.commit();

					}
				}, null);

		requestQueue.add(jsonArrayRequest);

	}

	private void refreshParameter() {

		String url = "http://cms.example/cms/?id=310";

		CyApp cyApp = CyApp.getInstance();
		// Send the request via the RequestQueue
		RequestQueue requestQueue = cyApp.getMetadataRequestQueue();
		JsonObjectRequest objectRequest;

		objectRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						// The raw JSON is cached first; a cleaned copy is then mapped by Gson onto
						// Parameter230 for typed access.
						mParameter = response;

						SharedPreferences settings = getSharedPreferences(
								"Cyclassics2012_PREF",
								Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("JSON_PARAMETER", response.toString());
						// Commit the edits!
						editor.commit();

						String responseStringified = response.toString();
						Gson gson = new Gson();
						// The cleaned string, not the raw response, is what Gson parses, so
						// mParam230 and the cached mParameter can differ in content.
						mParam230 = gson.fromJson(
								JSONHelper.cleanJson(responseStringified),
								Parameter230.class);

						// Refresh the UI
						initUI();
						initKml();

					}
				}, null);

		requestQueue.add(objectRequest);

	}

	/**
	 * Reads a bundled asset as UTF-8 one character at a time and parses the result as a JSON
	 * array; any I/O or parse error is printed and the method returns null.
	 */
	private JSONArray getDefaultJSONArray(String jsonname) {

		JSONArray returnArray = null;
		InputStream is;
		try {
			is = getResources().getAssets().open(jsonname);
			int c;

			StringBuffer sb = new StringBuffer("");
			// read as UTF-8 characters, not single bytes
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");

			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
			// Closing the InputStreamReader also closes the asset stream underneath it.
			reader.close();

			returnArray = new JSONArray(sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnArray;
	}

	/**
	 * Same reading as getDefaultJSONArray but parses a JSON object; it returns null on any I/O or
	 * parse error.
	 */
	private JSONObject getDefaultJSONObject(String jsonObjectname) {

		JSONObject returnObject = null;
		InputStream is;
		try {
			is = getResources().getAssets().open(jsonObjectname);
			int c;

			StringBuffer sb = new StringBuffer("");
			// read as UTF-8 characters, not single bytes
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");

			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
			reader.close();

			returnObject = new JSONObject(sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnObject;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the task started in onResume, so it never runs while the activity is paused.
		mMenuGenerator.stopRepeatingTask();

	}

}
