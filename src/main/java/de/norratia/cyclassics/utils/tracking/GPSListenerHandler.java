/*
 * Runs GPS tracking in cycles on a handler thread. A START message takes a partial wake lock,
 * registers for GPS status and starts location updates; the first fix arms a timer that, after
 * GPS_TIME, sends the latest location to a GPSSenderHandler on its own background thread and stops
 * updates. When GPS then reports stopped, a wait timer restarts updates after WAIT_TIME if
 * tracking is still on. STOP clears tracking, unregisters and releases the wake lock.
 */
package de.norratia.cyclassics.utils.tracking;

import android.app.Service;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

public class GPSListenerHandler extends Handler implements GpsStatus.Listener, LocationListener {

	/**
	 * WAIT_TIME starts at this default and is overwritten from the server reply by
	 * GPSSenderHandler; its value is read each time a wait timer is armed.
	 */
	public static final int DEFAULT_WAIT_TIME = 30*1000;
	private static final int GPS_TIME = 10*1000;
	
	public static int WAIT_TIME = DEFAULT_WAIT_TIME; 
	
	private LocationManager locationManager;
	/**
	 * Latest fix from onLocationChanged; the GPS timer sends whatever is here when it fires.
	 */
	private Location location;
	
	/**
	 * Keeps startLogging from requesting updates a second time while they are already running.
	 */
	private boolean running;
	protected boolean tracking;
	/**
	 * Each is true while its timer is pending, so repeated status events do not stack duplicate
	 * timers.
	 */
	protected boolean gps_timer;
	protected boolean wait_timer;

	private String deviceId;

	private PowerManager.WakeLock wakeLock;

	private Looper mGPSSenderLooper;

	private GPSSenderHandler mGPSSenderHandler;

	public GPSListenerHandler(Looper l, Service s) {
		super(l);
		locationManager = (LocationManager) s.getSystemService(Context.LOCATION_SERVICE);
		
		// Network sending runs on its own background thread so a slow request does not hold up
		// this handler's queue.
		HandlerThread senderThread = new HandlerThread("GPSSender", Process.THREAD_PRIORITY_BACKGROUND);
		senderThread.start();
		mGPSSenderLooper = senderThread.getLooper();
		mGPSSenderHandler = new GPSSenderHandler(mGPSSenderLooper);
		
		deviceId = Settings.Secure.getString(s.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		PowerManager powerManager = (PowerManager) s.getSystemService(Context.POWER_SERVICE);		
		// A partial wake lock keeps the CPU running with the screen off while tracking.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GPSListener");		
		
	}
	
	@Override
	public void handleMessage(Message msg) {		
		if (msg.arg1==GPSTrackingService.START) {
			wakeLock.acquire();
			tracking = true;
			locationManager.addGpsStatusListener(this);
			startLogging();										
		} else if (msg.arg1==GPSTrackingService.STOP) {
			tracking = false;
			locationManager.removeGpsStatusListener(this);			
			stopLogging();
			// The isHeld check avoids releasing a lock that was never acquired, e.g. STOP without
			// a prior START.
			if(wakeLock.isHeld()) wakeLock.release();
		}
	}
	
	private void startWaitTimer() {
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				wait_timer = false;				
				// Tracking is re-checked because a STOP may have arrived during the wait.
				if (tracking) {
					startLogging();
				}
			}
		};	
		
		wait_timer = true;		
		postDelayed(r, WAIT_TIME);
	}

	private void startGPSTimer() {
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				gps_timer = false;
				sendLoacation();
				// Stopping updates ends the GPS session, whose stopped event then arms the wait
				// timer for the next cycle.
				stopLogging();								
			}
		};
		
		gps_timer = true;		
		postDelayed(r, GPS_TIME);
	}
	
	public void startLogging() {
		if(!running) {
			running = true;
			// Zero minimum time and distance report every fix, delivered on this handler's looper.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					0,
					0,	
					this,
					getLooper());				
		}			
	}

	public void stopLogging() {
		locationManager.removeUpdates(this);
		running = false;		
	}

	private void sendLoacation() {
		Bundle data = new Bundle();
		data.putDouble("latitude", location.getLatitude());
		data.putDouble("longitude", location.getLongitude());
		data.putDouble("altitude", location.getAltitude());
		data.putLong("timestamp", location.getTime() / 1000);
		data.putString("deviceId", deviceId);
		Message msg = mGPSSenderHandler.obtainMessage();
		msg.setData(data);
		mGPSSenderHandler.sendMessage(msg);
	}
		
	@Override
	public void onGpsStatusChanged(int event) {
		if (tracking) {
			// Timers are armed only while tracking, and at most one of each kind is pending.
			if (event==GpsStatus.GPS_EVENT_FIRST_FIX && !gps_timer) {
				startGPSTimer();
			} else if (event==GpsStatus.GPS_EVENT_STOPPED && !wait_timer ) {
				startWaitTimer();
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
