/*
 * Lets the user enter a start number and a four-digit year, and enables the send button only while
 * both are valid. Sending runs a background lookup of the participation for that start number. If
 * the returned birth year matches the entered year, the user confirms the shown name. The start
 * number and name are then saved to shared preferences with tracking switched off. A second
 * request stores a counter for this device's ANDROID_ID and opens TrackingActivationActivity. Both
 * tasks hold the activity only weakly and share one counted progress dialog, and every failure
 * path cancels the task so a loading error dialog appears.
 */
package de.norratia.cyclassics.activities.tracking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.utils.CyLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackingActivity extends ActionBarActivity {

	public static final String TAG = TrackingActivity.class.getSimpleName();
	
    // Maximal length for Startnummer
	private static final int MAX_LENGTH_STARTNUMMER = 6; 
    
    /**
     * Created lazily by showProgressDialog on first use and reused by both request tasks.
     */
    private ProgressDialog dialog;	
	/**
	 * Number of requests currently wanting the progress dialog: onPreExecute raises it, and
	 * onPostExecute or onCancelled lowers it.
	 */
	private int dialog_count;
	
	/**
	 * Start number as typed, or null while the field is empty or longer than six characters;
	 * passed as the single parameter to both tasks.
	 */
	private String startNo;	
	/**
	 * Parsed year, or -1 while the field holds no valid 19xx/20xx value; check compares it with
	 * the server's birthYear.
	 */
	private int gebJahr;
	/**
	 * These two flags are read only by checkButton, which enables sending when both are true.
	 */
	private boolean hasStartNo;
	private boolean hasGebJahr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		Log.d(TAG,"onCreate() entered...");
		
		setContentView(R.layout.tracking);
		
		// Title
		setTitle(getResources().getString(R.string.tracking_title));
		
		// ActionBar->AppIcon - Disable Home
		ActionBar actionBar = 	getSupportActionBar(); 
		actionBar.setDisplayShowHomeEnabled(false);
		initUI();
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
	protected void onResume() {
		super.onResume();
	}

	/**
	 * If any of the three views is missing, no listeners are attached and the button keeps its
	 * layout state.
	 */
	private void initUI() {
		
		// Startnummer
		EditText startnummer = (EditText) findViewById(R.id.editText_tracking_startnummer);
		
		// Geburtsjahr 
		EditText gebjahr = (EditText) findViewById(R.id.editText_tracking_gebjahr);
		
		// Senden
		final Button senden = (Button) findViewById(R.id.button_tracking_send);
		
		// Only if all views were found
		if(startnummer != null && gebjahr != null && senden != null) {
			
			// Starts disabled because neither field has been validated yet; only checkButton
			// enables it again.
			senden.setEnabled(false);

			startnummer.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				
					// Only the length is checked: "12345" is accepted, while "" and "1234567"
					// clear the start number.
					if(s.length() >= 1 && s.length() <= MAX_LENGTH_STARTNUMMER) {
						hasStartNo = true;
						startNo = s.toString();
						checkButton(senden);
					} else {
						hasStartNo = false;
						startNo = null;
						checkButton(senden);
					}
				}
				
			});
			
			gebjahr.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					
					String jahr = s.toString();
					
					// The year must be exactly four characters starting with 19 or 20, so "1985"
					// passes and "2105" and "985" fail.
					if(jahr.length() == 4) {
						if(jahr.startsWith("19") || jahr.startsWith("20")) {
							hasGebJahr = true; 
							
							try {
								// A value such as "19ab" passes the prefix check but fails
								// parsing, which clears the flag again.
								gebJahr = Integer.valueOf(s.toString());
							} catch (final NumberFormatException e){
								hasGebJahr = false;
								gebJahr = -1;
							}
							
							checkButton(senden);
						} else {
							hasGebJahr = false;
							gebJahr = -1;
							checkButton(senden);
						}
					} else {
						hasGebJahr = false;
						gebJahr = -1;
						checkButton(senden);
					}
				}
						
			});
			
			// Sending starts step 1, the lookup by start number; step 2 follows only after the
			// user confirms.
			senden.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					search();
				}
			});
		}
	}
	
	/**
	 * Runs after every edit of either field, so the button always reflects the latest state of
	 * both.
	 */
	private void checkButton(Button button) {
		if(hasStartNo && hasGebJahr) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
	}
	
	@SuppressLint("NewApi")
	private void search() {
		// Connectivity is checked first; when offline, only a dialog is shown and no task is
		// started.
		if(!ConnectionUtil.isOnline(getApplicationContext())) {
			ConnectionUtil.showNoConnectionDialog(this);
		} else {
			SearchRequest request = new SearchRequest(this);
			// From API 11 on, execute runs tasks one after another on a single thread, so the
			// thread pool executor is chosen to keep the older parallel behaviour.
			if (Build.VERSION.SDK_INT >= 11) {
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startNo);
			} else {
				request.execute(startNo);
			}	
		}
	}
	
	@SuppressLint("NewApi")
	private void searchIdentifierCounter() {
		if(!ConnectionUtil.isOnline(getApplicationContext())) {
			ConnectionUtil.showNoConnectionDialog(this);
		} else {
			SearchIdentifierCounter request = new SearchIdentifierCounter(this);
			if (Build.VERSION.SDK_INT >= 11) {
				request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startNo);
			} else {
				request.execute(startNo);
			}	
		}
	}
	
	/**
	 * finish removes this screen, so going back from the activation screen does not return here.
	 */
	private void nextView() {
		Intent intent = new Intent(this, TrackingActivationActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void check(final JSONObject result) {
		
		// A null here means only that the lookup succeeded but listed no participation; every
		// failure path cancels the task, which then goes to onCancelled instead.
		if(result == null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Fehler");
			dialog.setMessage("Zur angegebenen Startnummer wurden keine Daten gefunden. Bitte pr\u00fcfe deine Eingabe!");
			dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} else {
	
			try {
				// A missing year maps to -1, and SearchRequest already writes 0 for a null year;
				// neither can equal an accepted year such as 1985.
				int birthYear = result.isNull("birthYear") ? -1 : result.getInt("birthYear");
				
				CyLog.i("TrackingActivity","birthYear: " + birthYear);
				
				// Check birth year
				if(birthYear != gebJahr) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setIcon(R.drawable.alert_no_inet);
					dialog.setTitle(getResources().getString(R.string.error));
					dialog.setMessage(getResources().getString(R.string.tracking_error_gebjahr));
					dialog.setNeutralButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
				    });
					dialog.show();
				} else {
					
					String firstname = result.isNull("firstname") ? "" : result.getString("firstname");
					String lastname = result.isNull("lastname") ? "" : result.getString("lastname");
					// Missing name parts become empty strings, so the confirmation text may
					// contain a stray space.
					final String name = String.format("%s %s", firstname, lastname);
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(getResources().getString(R.string.notice));
					dialog.setMessage(getResources().getString(R.string.tracking_check_name, name));
					dialog.setNegativeButton("Nein", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
				    });
					dialog.setPositiveButton("Ja, weiter", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The values are saved before step 2 starts; choosing "Nein" only
							// closes the dialog and leaves the preferences unchanged.
							try {
								// Save start number and name, switch tracking off
								SharedPreferences pref = getSharedPreferences("Cyclassics2012_PREF",
								Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("TRACKING_START_NO",
										result.isNull("startNo") ? "" : result.getString("startNo"));
								editor.putBoolean("TRACKING_ON", false);
								editor.putString("TRACKING_LASTNAME",
										result.isNull("lastname") ? "" : result.getString("lastname"));
								editor.putString("TRACKING_FIRSTNAME",
										result.isNull("firstname") ? "" : result.getString("firstname"));
								// commit writes synchronously here on the UI thread and returns
								// only after the write.
								editor.commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Step 2
							searchIdentifierCounter();
						}
					});
					dialog.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True when a task's answer can no longer be shown: the activity is gone, finishing or being
	 * recreated.
	 */
	private static boolean isGone(WeakReference<TrackingActivity> ref) {
		TrackingActivity activity = ref.get();
		return activity == null || activity.isFinishing() || activity.isChangingConfigurations();
	}

	public static class SearchRequest extends AsyncTask<String, Void, JSONObject> {

		/**
		 * A weak reference, so a running request does not keep a closed activity in memory.
		 */
		protected WeakReference<TrackingActivity> activityRef;
		
		public SearchRequest(TrackingActivity activity) {
			activityRef = new WeakReference<TrackingActivity>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each increment here is matched by a decrement in onPostExecute or onCancelled,
			// except when isGone makes those return early.
			activityRef.get().showProgressDialog(true);
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {

			// Check params
			if (params == null || params.length < 1) cancel(true);
			
			// Set startnumber
			String startnummer = params[0];
			if (TextUtils.isEmpty(startnummer)) cancel(true);
			
			// pageMaxCount=1 limits the answer to at most one participation for the given start
			// number.
			String url_params = String.format("pageMaxCount=1&startNos=%s", startnummer);
			// The URL template from resources is filled with the meeting id and the query string
			// built above.
			final String url = String.format(activityRef.get().getResources().getString(R.string.mika_url_meeting_participations),
					activityRef.get().getResources().getString(R.string.mika_meeting_id), url_params);
	        CyLog.i("url: ",url);
	 
			AndroidHttpClient client = AndroidHttpClient.newInstance(activityRef.get().getResources().getString(R.string.useragent));
			try {	
				// Timeout of 15 seconds for all calls
				HttpParams httpParams = new BasicHttpParams();
				// Connect and read timeouts are both 15000 ms; a timeout throws IOException and so
				// ends in onCancelled.
				HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
				
				HttpGet get = new HttpGet(url);
				get.addHeader("Accept", "application/json");
				
				// Building auth string
				String auth = String.format("apiVersion=1;apiKey=%s;:", 
						activityRef.get().getResources().getString(R.string.mika_api_key));
				// Base64.DEFAULT appends a line break, which trim removes before the value is used
				// in the header.
				auth = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
				get.addHeader("Authorization", "Basic " + auth);
				
				get.setParams(httpParams);
				
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 cancels the task, so the user sees the loading error
				// rather than the "no data" dialog.
				if (statusCode != 200) {
					cancel(false);
					return null;
				}
	
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					cancel(false);
					return null;	// the response is empty.	
				}
				 
				// Read stream
				final String content = EntityUtils.toString(entity, "UTF-8");
				// The top-level value of the body is read as an object that holds the
				// participations array.
				JSONObject object = (JSONObject) new JSONTokener(content).nextValue();
				
				// Parse participations
				JSONArray results = object.getJSONArray("participations");
				// Only the first entry is used; its four fields are copied with "" or 0 for
				// missing values, so check sees a fixed shape.
				if(results.length() > 0) {
					
					JSONObject result = results.getJSONObject(0);
	
					JSONObject participant = new JSONObject();
					participant.put("firstname", result.isNull("firstname") ? "" : result.getString("firstname"));
					participant.put("lastname", result.isNull("lastname") ? "" : result.getString("lastname"));
					participant.put("startNo", result.isNull("startNo") ? "" : result.getString("startNo"));
					participant.put("birthYear", result.isNull("birthYear") ? 0 : result.getInt("birthYear"));
	
					// Returns before consumeContent is reached; the finally block still closes the
					// client.
					return participant;
				}			
				
				// Consume and close all streams
				entity.consumeContent();
				
			} catch (IOException e) {
	        	e.printStackTrace();
	        	cancel(false); 
	        	return null;
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	cancel(false);
	        } finally {
	        	if (client != null) {
	        		client.close();
	        	}
	        }
			
			// Nothing found at mika
			return null;
		}
	
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// When the activity is gone, neither the dialog nor the result is touched.
			if (isGone(activityRef)) return;
			activityRef.get().showProgressDialog(false);
			activityRef.get().check(result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (isGone(activityRef)) return;
			activityRef.get().showProgressDialog(false);
			activityRef.get().showLoadingError();
		}
	}
	
	/**
	 * Step 2 task: sends the start number and the device's ANDROID_ID, stores the returned
	 * counter, and on success moves to the activation screen.
	 */
	public static class SearchIdentifierCounter extends AsyncTask<String, Void, Void> {

		protected WeakReference<TrackingActivity> activityRef;
		
		public SearchIdentifierCounter(TrackingActivity activity) {
			activityRef = new WeakReference<TrackingActivity>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activityRef.get().showProgressDialog(true);
		}
		
		@Override
		protected Void doInBackground(String... params) {

			// Check params
			if (params == null || params.length < 1) cancel(true);
			
			// Set startnumber
			String startnummer = params[0];
			if (TextUtils.isEmpty(startnummer)) cancel(true);
			
			AndroidHttpClient client = AndroidHttpClient.newInstance(activityRef.get().getResources().getString(R.string.useragent));
			try {	
				// Timeout of 15 seconds for all calls
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
				
				// Build JSON data object
				JSONObject pos = new JSONObject();
				pos.put("startnummer", startnummer);
				pos.put("identifier", Settings.Secure.getString(activityRef.get().getContentResolver(), Settings.Secure.ANDROID_ID));
				
				// url-encoded pos
				String url = String.format("http://cyclassics.example/positions/getidentitycounter/?pos=%s",
						URLEncoder.encode(pos.toString(),"UTF-8"));
				
				CyLog.i("url: ",url);
					
				HttpGet get = new HttpGet(url);
				get.addHeader("Accept", "application/json");
				get.setParams(httpParams);
				
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					cancel(false);
					return null;
				}
	
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					cancel(false);
					return null;	// the response is empty.	
				}
				 
				// Read stream
				final String content = EntityUtils.toString(entity, "UTF-8");
				JSONObject object = (JSONObject) new JSONTokener(content).nextValue();
			
				// Written from the background thread into the same preference file that check
				// uses.
				SharedPreferences pref = activityRef.get().getSharedPreferences("Cyclassics2012_PREF",
						Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("IDENTIFIER_COUNTER",
						object.isNull("counter") ? "" : String.valueOf(object.getInt("counter")));
				editor.commit();
				
				// Consume and close all streams
				entity.consumeContent();
				
			} catch (IOException e) {
	        	e.printStackTrace();
	        	cancel(false); 
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	cancel(false);
	        } finally {
	        	if (client != null) {
	        		client.close();
	        	}
	        }
			
			// Success and failure both return null; only a call to cancel decides between
			// onPostExecute and onCancelled.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isGone(activityRef)) return;
			activityRef.get().showProgressDialog(false);
			// Runs only if no cancel happened, so a failed counter request never opens the
			// activation screen.
			activityRef.get().nextView();
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (isGone(activityRef)) return;
			activityRef.get().showProgressDialog(false);
			activityRef.get().showLoadingError();
		}
	}
		
	private void showProgressDialog(boolean show) {
		// Counts running requests; the dialog stays visible while any is running
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		// Example: step 1's onPostExecute brings the count from 1 to 0 and dismisses the dialog;
		// step 2's onPreExecute brings it back to 1 and shows it again.
		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}
	
	/**
	 * Used by both tasks' onCancelled for every failed request.
	 */
	private void showLoadingError() {
		ConnectionUtil.showLoadingErrorDialog(this);
	}
	
}
