/*
 * Background service that runs GPS tracking while the shared preferences say tracking is on and a
 * start number is set. onCreate starts a handler thread with a GPSListenerHandler; each start
 * command reads the preferences and either sends START to that handler, registers for low-battery
 * broadcasts and shows an ongoing notification, or stops itself. A low-battery broadcast switches
 * tracking off in the preferences, sends STOP and replaces the notification. onDestroy sends STOP,
 * quits the thread after it, and removes receiver and notification.
 */
package de.norratia.cyclassics.utils.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.tracking.TrackingActivationActivity;
import de.norratia.cyclassics.utils.BatterieObserver;

public class GPSTrackingService extends Service implements BatterieObserver.Listener {
	
	/**
	 * Values of Message.arg1 that GPSListenerHandler.handleMessage switches on.
	 */
	public static final int START = 0;
	public static final int STOP  = 1;
		
	/**
	 * Static so GPSSenderHandler can read it on its own thread; reloaded from the preferences on
	 * every start command.
	 */
	public static String startNo;
	
	private BatterieObserver batterieObserver;
	
	private GPSListenerHandler mGPSTrackerHandler;

	private Looper mGPSTrackerLooper;

	private static final int NOTIFICATION_ID = 123456;
	
	@Override
	public void onCreate() {
		HandlerThread trackerThread = new HandlerThread("GPSListener", Process.THREAD_PRIORITY_BACKGROUND);
		trackerThread.start();

		mGPSTrackerLooper = trackerThread.getLooper();
		mGPSTrackerHandler = new GPSListenerHandler(mGPSTrackerLooper, this);					
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// MODE_MULTI_PROCESS makes the preferences re-read values another process may have
		// written.
		SharedPreferences pref = getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);		
		startNo     = pref.getString("TRACKING_START_NO", null);
		boolean tracking_on = pref.getBoolean("TRACKING_ON", false);
		
		if(tracking_on && !TextUtils.isEmpty(startNo)) {
			startLogging();				
			registerBatterieReceiver();
			createNotification();
			// START_STICKY lets the system recreate the service after killing it; the next start
			// command reads the preferences again.
			return START_STICKY;
		} else {
			// stopSelf leads to onDestroy, which sends STOP and quits the listener thread.
			stopSelf();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopLogging();
		// ends the listener thread once the stop has run there
		mGPSTrackerHandler.post(new Runnable() {
			@Override
			public void run() {
				mGPSTrackerLooper.quit();
			}
		});
		unregisterBatterieReceiver();
		destroyNotification();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void handleBatterieMessage(Intent intent) {											 
		// Only ACTION_BATTERY_LOW is registered, so this branch is the one expected to run.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_LOW)) {				
			// stop tracking when the battery runs low
			SharedPreferences pref = getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			// Writing TRACKING_ON false makes a later start command stop the service instead of
			// resuming tracking.
			editor.putBoolean("TRACKING_ON", false);
			editor.putBoolean("TRACKING_IS_TRACKING", false);
			editor.commit();
			stopLogging();
			// The replacement uses the same notification id and drops the ongoing and no-clear
			// flags, so the user can dismiss it.
			changeNotification();
		}		
	} 
	
	private void startLogging() {
		Message msg = mGPSTrackerHandler.obtainMessage();
		msg.arg1 = START;
		mGPSTrackerHandler.sendMessage(msg);
	}

	private void stopLogging() {
		Message msg = mGPSTrackerHandler.obtainMessage();
		msg.arg1 = STOP;
		mGPSTrackerHandler.sendMessage(msg);
	}

	private void registerBatterieReceiver() {
		// An existing observer is reused; unregistering nulls it, so a second unregister call does
		// nothing.
		if(batterieObserver==null) {
			batterieObserver = new BatterieObserver(this);			
		}
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		registerReceiver(batterieObserver, iFilter);				
	}
	
	private void unregisterBatterieReceiver() {
		if(batterieObserver!=null) {
			unregisterReceiver(batterieObserver);
			batterieObserver = null;			
		}		
	}

	private void createNotification(){		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, TrackingActivationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, and the task flags open the
		// activation screen in a fresh task.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
		String msg = String.format("sende Position für Startnummer %s", startNo);
		Notification notif = new Notification(R.drawable.ic_launcher, "GPS Tracking gestartet", System.currentTimeMillis());
		notif.setLatestEventInfo(this, "Cyclassics 2012 GPS Tracking", msg, contentIntent);
		// Ongoing and no-clear keep the notification shown until destroyNotification cancels it.
		notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		nm.notify(NOTIFICATION_ID, notif);		
	}

	private void changeNotification(){		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, TrackingActivationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif = new Notification(R.drawable.ic_launcher, "GPS Tracking gestoppt", System.currentTimeMillis());
		notif.setLatestEventInfo(this, "Cyclassics 2012 GPS Tracking", "Akku schwach, Tracking gestoppt", contentIntent);
		notif.flags = Notification.FLAG_INSISTENT;
		nm.notify(NOTIFICATION_ID, notif);
	}

	private void destroyNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID );		
	}

}
