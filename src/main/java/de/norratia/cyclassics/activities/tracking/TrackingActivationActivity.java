/*
 * Shows the rider's stored tracking registration (start number and names) from shared preferences,
 * lets the rider switch a GPS tracking background service on or off or reset the registration, and
 * shows their position on a map. Each resume rebuilds the screen from preferences and starts a
 * handler task that repeats every 10 seconds and picks one of three indicator dots: gray without a
 * start number, green when tracking with internet and GPS available, red otherwise. The toggle and
 * the reset write the same preference keys that the task reads, so the indicator follows them on
 * its next run. onPause stops the location overlay and removes the pending task.
 */
package de.norratia.cyclassics.activities.tracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.map.MapBaseActivity;
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.utils.tracking.GPSTrackingService;

public class TrackingActivationActivity extends MapBaseActivity {

	public static final String TAG = TrackingActivationActivity.class.getSimpleName();

	/**
	 * The dot currently chosen as the visible indicator; its tag, "green" or "red", is read on
	 * each refresh to detect a change from green to red. The gray dot is never given a tag.
	 */
	private ImageView mDotImageView;
	/**
	 * Created once and reused across resumes; location updates are enabled in initUI and disabled
	 * in onPause.
	 */
	private MyLocationOverlay myLocOverlay;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");
		setContentView(R.layout.tracking_activation);
		setTitle(getResources().getString(R.string.tracking_activation_title));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Must run before startRepeatingTask, because the task's dot updates only happen once
		// initUI has set mDotImageView.
		initUI();

		// starts the indicator updater, which reschedules itself
		startRepeatingTask();

		checkGPS(true,
				"Um diese Funktion zu nutzen, wird GPS benötigt, möchten Sie es aktivieren?");

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when the screen becomes visible and
		// hidden.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void initUI() {

		// get shared Prefs.
		SharedPreferences pref = getSharedPreferences("Cyclassics2012_PREF",
				MODE_MULTI_PROCESS);
		// A null default means "not registered"; TextUtils.isEmpty treats null and "" alike, so
		// both lead to the gray dot and a disabled toggle.
		String start_no = pref.getString("TRACKING_START_NO",
				null);
		boolean tracking_is_tracking = pref.getBoolean(
				"TRACKING_IS_TRACKING", false);
		String idCounter = pref.getString("IDENTIFIER_COUNTER", "");
		
		// A counter of "1" is hidden; e.g. lastname "Meier" with counter "2" gives "Meier 2",
		// while counter "1" or none gives "Meier" once trim removes the trailing space.
		if(idCounter.equalsIgnoreCase("1")){
			idCounter = "";
		}
		String lastname = String.format("%s %s", pref.getString("TRACKING_LASTNAME", ""), idCounter).trim();
				
		String firstname = pref.getString("TRACKING_FIRSTNAME",
				null);

		// get View's
		TextView tv_start_no = (TextView) findViewById(R.id.tv_tracking_startnummer);
		TextView tv_lastname = (TextView) findViewById(R.id.tv_tracking_name);
		TextView tv_firstname = (TextView) findViewById(R.id.tv_tracking_vorname);
		ImageView dot_gray = (ImageView) findViewById(R.id.imageView_tracking_gray);
		ImageView dot_red = (ImageView) findViewById(R.id.imageView_tracking_red);
		ImageView dot_green = (ImageView) findViewById(R.id.imageView_tracking_green);
		ToggleButton btn_senden = (ToggleButton) findViewById(R.id.toggleButton_tracking_send);
		Button btn_reset = (Button) findViewById(R.id.button_tracking_reset);
		MapView map = (MapView) findViewById(R.id.mapview_tracking_map);

		// set content to View's
		if (tv_start_no != null && !TextUtils.isEmpty(start_no)) {
			tv_start_no.setText(start_no);
		}

		if (tv_lastname != null && !TextUtils.isEmpty(lastname)) {
			tv_lastname.setText(lastname);
		}

		if (tv_firstname != null && !TextUtils.isEmpty(firstname)) {
			tv_firstname.setText(firstname);
		}

		// Initial dot choice: gray without a start number, otherwise green or red from the stored
		// tracking flag; all three views must exist or no dot is chosen.
		if (dot_gray != null && dot_red != null && dot_green != null) {

			if (TextUtils.isEmpty(start_no)) {
				mDotImageView = dot_gray;
				dot_red.setVisibility(View.GONE);
				dot_green.setVisibility(View.GONE);
			} else {
				if (tracking_is_tracking) {
					dot_gray.setVisibility(View.GONE);
					dot_red.setVisibility(View.GONE);
					mDotImageView = dot_green;
					mDotImageView.setTag("green");
				} else {
					dot_gray.setVisibility(View.GONE);
					mDotImageView = dot_red;
					mDotImageView.setTag("red");
					dot_green.setVisibility(View.GONE);
				}
			}
		}// -- dots

		if (btn_senden != null) {
			// Without a start number the toggle is unchecked and disabled, and no listener is
			// attached, so tracking cannot start.
			if (TextUtils.isEmpty(start_no)) {
				btn_senden.setChecked(false);
				btn_senden.setEnabled(false);
			} else {
				// The checked state is restored before the listener is attached, so on the first
				// pass restoring it does not start or stop the service.
				btn_senden.setChecked(tracking_is_tracking);
				btn_senden.setEnabled(true);
				btn_senden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						// get shared Prefs.
						SharedPreferences pref = getSharedPreferences(
								"Cyclassics2012_PREF", MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						// Both flags are written and committed synchronously before the service is
						// started, so the new state is already stored when the timer next reads
						// it.
						if (isChecked && !TextUtils.isEmpty(start_no)) {
							editor.putBoolean("TRACKING_ON",
									true);
							editor.putBoolean(
									"TRACKING_IS_TRACKING", true);
							editor.commit();
							startTracking();
							// The dot turns green at once instead of waiting up to 10 seconds for
							// the next timer run.
							dot_gray.setVisibility(View.GONE);
							dot_red.setVisibility(View.GONE);
							mDotImageView = dot_green;
							mDotImageView.setTag("green");
							mDotImageView.setVisibility(View.VISIBLE);
						} else {
							editor.putBoolean("TRACKING_ON",
									false);
							editor.putBoolean(
									"TRACKING_IS_TRACKING",
									false);
							editor.commit();
							// Unchecking clears both flags and stops the service; the red dot
							// signals "registered but not tracking".
							stopTracking();
							dot_gray.setVisibility(View.GONE);
							mDotImageView = dot_red;
							mDotImageView.setTag("red");
							dot_green.setVisibility(View.GONE);
							mDotImageView.setVisibility(View.VISIBLE);
						}
					}
				});
			}// -- Toggle
		}

		if (btn_reset != null) {
			btn_reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// show diologbox
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TrackingActivationActivity.this);
					builder.setIcon(R.drawable.alert_no_inet);
					builder.setTitle(getResources().getString(
							R.string.warning_lowercase));
					builder.setMessage(getResources().getString(
							R.string.tracking_activation_reset));
					// Not cancelable, so the rider must answer yes or no.
					builder.setCancelable(false);
					builder.setPositiveButton("Ja",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int id) {
									// Stops the service before removing the six registration keys,
									// then closes the screen, so no tracking continues after the
									// data is gone.
									stopTracking();
									SharedPreferences pref = getSharedPreferences(
											"Cyclassics2012_PREF",
											MODE_MULTI_PROCESS);
									SharedPreferences.Editor editor = pref.edit();
									editor.remove("TRACKING_START_NO");
									editor.remove("IDENTIFIER_COUNTER");
									editor.remove("TRACKING_ON");
									editor.remove("TRACKING_IS_TRACKING");
									editor.remove("TRACKING_LASTNAME");
									editor.remove("TRACKING_FIRSTNAME");
									editor.commit();

									finish();
								}
							});
					builder.setNegativeButton("Nein",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			});
		}// -- Reset

		// The map is display-only: no zoom controls, no clicks, street view.
		if (map != null) {
			map.setBuiltInZoomControls(false);
			map.displayZoomControls(false);
			map.setClickable(false);
			map.setSatellite(false);
			// my location
			if (myLocOverlay == null) {
				myLocOverlay = new MyLocationOverlay(getApplicationContext(),
						map);
			}
			myLocOverlay.enableMyLocation();
			// add initial zoom to users location
			myLocOverlay.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					map.getController().animateTo(myLocOverlay.getMyLocation());
					map.getController().setZoom(19);
				}
			});
			map.getOverlays().add(myLocOverlay);
			map.invalidate();
		}

		// Repeats the indicator decision of the timer task so the correct dot is shown while
		// building the screen.
		Log.d(TAG, "listening for indicator changes: tracking="
				+ tracking_is_tracking + " inet="
				+ ConnectionUtil.isOnline(getApplicationContext()) + " GPS="
				+ ConnectionUtil.isGPSavailable(getApplicationContext()));
		if (TextUtils.isEmpty(start_no)) {
			// not startet, grey dot
			if (mDotImageView != null) {
				mDotImageView = dot_gray;
				dot_red.setVisibility(View.GONE);
				dot_green.setVisibility(View.GONE);
			}
		} else {
			// startet
			if (ConnectionUtil.isOnline(getApplicationContext()) && ConnectionUtil.isGPSavailable(getApplicationContext()) && tracking_is_tracking) {
				// inet ok, enabled tracking"
				if (mDotImageView != null) {
					mDotImageView = dot_green;
					mDotImageView.setTag("green");
					dot_gray.setVisibility(View.GONE);
					dot_red.setVisibility(View.GONE);
				}
			} else {
				// red warning
				// show dialog as well, as no negativ message based on timer
				if (mDotImageView != null 
						&& mDotImageView.getTag().toString().equals("green")
						&& tracking_is_tracking
						&& (!ConnectionUtil.isOnline(getApplicationContext()) || !ConnectionUtil.isGPSavailable(getApplicationContext()))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TrackingActivationActivity.this);
					builder.setTitle("Hinweis!");
					StringBuilder msg = new StringBuilder();
					if (!ConnectionUtil.isOnline(getApplicationContext())) {
						msg.append(
								"Bitte stelle eine Verbindung mit dem Internet her");
						// The newline goes in only when both messages appear, so each stands on
						// its own line.
						if (!ConnectionUtil
								.isGPSavailable(getApplicationContext())) {
							msg.append("\n");
						}
					}

					if (!ConnectionUtil
							.isGPSavailable(getApplicationContext())) {
						msg.append(
								"Bitte aktiviere den Standort-Dienst in deinen Einstellungen.");
					}

					builder.setMessage(msg.toString());
					builder.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									// Sets red again on confirmation; the dot was already set red
									// below when the dialog opened.
									if (mDotImageView != null) {
										mDotImageView = dot_red;
										mDotImageView.setTag("red");
										dot_gray.setVisibility(View.GONE);
										dot_green.setVisibility(View.GONE);
									}
									dialog.cancel();
								}
							});
					builder.show();
					
				}
				
				if (mDotImageView != null) {
					mDotImageView = dot_red;
					mDotImageView.setTag("red");
					dot_gray.setVisibility(View.GONE);
					dot_green.setVisibility(View.GONE);
				}
			}
		}// -- gps & inet turned on
		// Makes the chosen dot visible; the other two were hidden in the branches above.
		if (mDotImageView != null) mDotImageView.setVisibility(View.VISIBLE);

	}// --initUI

	private void startTracking() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The service is started whether or not GPS is enabled; when it is off, the alert only
		// offers the location settings.
		boolean gpsEnabled = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsEnabled) {
			// no gps, no tracing
			createGpsDisabledAlert();
		}
		Intent service = new Intent(this,
				GPSTrackingService.class);
		// Stopped again by stopTracking, which uses the same service class in its intent.
		startService(service);
	}

	private void stopTracking() {
		Intent service = new Intent(this,
				GPSTrackingService.class);
		stopService(service);
	}

	/**
	 * Creates an {@link AlertDialog} to inform user to activate the GS sensor.
	 * If he clicks at "Yes" it will shown gps options
	 * 
	 */
	private void createGpsDisabledAlert() {
		// Button labels for the dialog below.
		final String NO = "Nein";
		final String YES = "Ja";

		AlertDialog.Builder builder = new AlertDialog.Builder(
				TrackingActivationActivity.this);
		builder.setIcon(R.drawable.alert_no_inet);
		builder.setTitle(getResources().getString(R.string.notice));
		builder.setMessage(getResources().getString(
				R.string.tracking_warning_gps));
		builder.setCancelable(false);
		builder.setPositiveButton(YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Opens the system location settings; the dialog closes when the button is
				// pressed.
				showGpsOptions();
			}
		});
		builder.setNegativeButton(NO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Shows the gps options for activation
	 * 
	 */
	private void showGpsOptions() {
		// Settings action for the device's location sources, where GPS can be switched on.
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
	
	/**
	 * interval for checks
	 */
	private static final int INTERVAL = 10000; // 10 seconds

	/**
	 * handler for calling ui changes for different indicators
	 */
	Handler mTrackingHandler = new Handler(); // Handler for
												// ui changer
	// thread,
	// should run as
	// long as Activity is visible
	Runnable mHandlerTask = new Runnable() {
		// Reads the preferences afresh on each run, so changes made by the toggle or elsewhere
		// reach the indicator within one interval.
		@Override
		public void run() {
			// get shared Prefs.
			SharedPreferences pref = getSharedPreferences("Cyclassics2012_PREF",
					MODE_MULTI_PROCESS);
			boolean tracking_is_tracking = pref.getBoolean(
					"TRACKING_IS_TRACKING", false);
			String start_no = pref.getString("TRACKING_START_NO",
					null);

			// Views are looked up on each run rather than kept, as only the chosen dot is stored
			// in a field.
			ImageView dot_gray = (ImageView) findViewById(R.id.imageView_tracking_gray);
			ImageView dot_red = (ImageView) findViewById(R.id.imageView_tracking_red);
			ImageView dot_green = (ImageView) findViewById(R.id.imageView_tracking_green);

			Log.d(TAG, "listening for indicator changes: tracking="
					+ tracking_is_tracking + " inet="
					+ ConnectionUtil.isOnline(getApplicationContext()) + " GPS="
					+ ConnectionUtil.isGPSavailable(getApplicationContext()));
			if (TextUtils.isEmpty(start_no)) {
				// not startet, grey dot
				if (mDotImageView != null) {
					mDotImageView = dot_gray;
					dot_red.setVisibility(View.GONE);
					dot_green.setVisibility(View.GONE);
				}
			} else {
				// Green needs all three: internet, GPS and the tracking flag; losing any one gives
				// red while a start number exists.
				if (ConnectionUtil.isOnline(getApplicationContext()) && ConnectionUtil.isGPSavailable(getApplicationContext()) && tracking_is_tracking) {
					// inet ok, enabled tracking"
					if (mDotImageView != null) {
						mDotImageView = dot_green;
						mDotImageView.setTag("green");
						dot_gray.setVisibility(View.GONE);
						dot_red.setVisibility(View.GONE);
					}
				} else {
					// startet
					// red warning
					// show dialog as well, as no negativ message based on timer
					if (mDotImageView != null 
							&& mDotImageView.getTag().toString().equals("green")
							&& tracking_is_tracking
							&& (!ConnectionUtil.isOnline(getApplicationContext()) || !ConnectionUtil.isGPSavailable(getApplicationContext()))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								TrackingActivationActivity.this);
						builder.setTitle("Hinweis!");
						StringBuilder msg = new StringBuilder();
						if (!ConnectionUtil.isOnline(getApplicationContext())) {
							msg.append(
									"Bitte stelle eine Verbindung mit dem Internet her");
							if (!ConnectionUtil
									.isGPSavailable(getApplicationContext())) {
								msg.append("\n");
							}
						}

						if (!ConnectionUtil
								.isGPSavailable(getApplicationContext())) {
							msg.append(
									"Bitte aktiviere den Standort-Dienst in deinen Einstellungen.");
						}

						builder.setMessage(msg.toString());
						builder.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										if (mDotImageView != null) {
											mDotImageView = dot_red;
											mDotImageView.setTag("red");
											dot_gray.setVisibility(View.GONE);
											dot_green.setVisibility(View.GONE);
										}
										dialog.cancel();
									}
								});
						builder.show();
						
					}

					if (mDotImageView != null) {
						mDotImageView = dot_red;
						mDotImageView.setTag("red");
						dot_gray.setVisibility(View.GONE);
						dot_green.setVisibility(View.GONE);
					}
				}
			}// -- enabled ui updater
			if (mDotImageView != null) mDotImageView.setVisibility(View.VISIBLE);

			// Posts the next run 10000 ms later on the main thread; the loop only ends when
			// stopRepeatingTask removes the pending post.
			mTrackingHandler.postDelayed(mHandlerTask, INTERVAL); // continue
																	// the
																	// thread
		}
	};

	void startRepeatingTask() {
		// Runs the first check directly on the calling thread instead of posting it, so the
		// indicator is correct as soon as the screen resumes.
		mHandlerTask.run();

	}

	void stopRepeatingTask() {
		// Removes the pending post; a run already in progress would still post the next one.
		mTrackingHandler.removeCallbacks(mHandlerTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the location updates enabled in initUI while the screen is not visible.
		myLocOverlay.disableMyLocation();

		// Without this the task would keep rescheduling itself and looking up views after the
		// screen is left.
		stopRepeatingTask();
	}
}// --class
