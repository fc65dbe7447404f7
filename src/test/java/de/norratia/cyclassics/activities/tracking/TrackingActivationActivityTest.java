/*
 * Tests the tracking sign-up screen together with GPSTrackingService. The first test answers the
 * GPS prompt, checks the registration read from preferences, and toggles sending on. It then
 * starts the service by hand from the recorded intent, feeds it a fix and reads that fix back
 * through a DriverMapOverlay. Finally a low-battery broadcast stops tracking, and destroying the
 * service removes its notification and ends its listener thread. The second test toggles sending
 * off, then resets the registration and reopens the screen to a gray dot with a disabled toggle.
 * The helpers confirm dialogs, read the notification with id 123456, check the status dots and
 * idle named handler threads.
 */
package de.norratia.cyclassics.activities.tracking;

import static de.norratia.cyclassics.Screens.open;
import static de.norratia.cyclassics.Screens.prefs;
import static de.norratia.cyclassics.Screens.tap;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static de.norratia.cyclassics.TestSupport.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.google.android.maps.MapView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.activities.main.MainActivity;
import de.norratia.cyclassics.activities.map.DriverMapOverlay;
import de.norratia.cyclassics.utils.tracking.GPSListenerHandler;
import de.norratia.cyclassics.utils.tracking.GPSTrackingService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the location manager lets the tests switch providers, see registered listeners
	 * and inject fixes.
	 */
	private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void trackingSendsFixesSeenOnTheRaceMapUntilTheBatteryRunsLow() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With GPS off, opening the screen must prompt to turn it on.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The registration is stored before the screen opens; the screen shows these values.
		prefs().edit().putString("TRACKING_START_NO", "8").putString("TRACKING_FIRSTNAME", "Lars")
				.putString("TRACKING_LASTNAME", "Nielsen").putString("IDENTIFIER_COUNTER", "1").commit();
		MainActivity main = Screens.main();
		TrackingActivationActivity a = open(TrackingActivationActivity.class, tap(main, "Tracking-Anmeldung"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Um diese Funktion zu nutzen, wird GPS benötigt, möchten Sie es aktivieren?", shadowOf(prompt).getMessage().toString());
		// Confirming the prompt opens the location settings; GPS is then switched on as if the
		// user had done it.
		click(prompt);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		assertEquals("8", text(a, R.id.tv_tracking_startnummer));
		assertEquals("Nielsen", text(a, R.id.tv_tracking_name));
		assertEquals("Lars", text(a, R.id.tv_tracking_vorname));
		assertDots(a, R.id.imageView_tracking_red);

		a.findViewById(R.id.toggleButton_tracking_send).performClick();
		assertTrue(prefs().getBoolean("TRACKING_IS_TRACKING", false));
		// Robolectric only records startService, so the service is built from the recorded intent;
		// startCommand passes flags 0 and start id 1.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<GPSTrackingService> service = Robolectric.buildService(GPSTrackingService.class, start).create()
				.startCommand(0, 1);
		assertEquals("GPS Tracking gestartet", notification().tickerText.toString());
		assertEquals("sende Position für Startnummer 8", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertDots(a, R.id.imageView_tracking_green);

		// The fix may only be injected once the service's listener has registered.
		idleUntil(() -> gps.getLocationUpdateListeners().stream().anyMatch(l -> l instanceof GPSListenerHandler));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.7);
		fix.setLongitude(9.8);
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		gps.simulateGnssStatusFirstFix(1000);
		// The listener thread handles the fix and the first-fix status; the main looper is then
		// advanced past the send delay, and both service threads are idled so the position reaches
		// the server.
		idle("GPSListener");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the service sends after 10 s of fixes
		idle("GPSListener");
		idle("GPSSender");
		MapView map = new MapView(app, null);
		// A separate riders overlay watching start number 8 reads the sent position back from the
		// server.
		DriverMapOverlay riders = new DriverMapOverlay(app, map, 0, new ArrayList<>(Collections.singletonList(8)), null, null);
		riders.startUpdate();
		idleUntil(() -> riders.size() == 1);
		riders.stopUpdate();
		assertEquals("Startnummer: 8", riders.getItem(0).getTitle());
		// The stored position matches the fix in microdegrees: 53.7° gives 53_700_000.
		assertEquals(53_700_000, riders.getItem(0).getPoint().getLatitudeE6());
		assertEquals(9_800_000, riders.getItem(0).getPoint().getLongitudeE6());

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Akku schwach, Tracking gestoppt", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(prefs().getBoolean("TRACKING_IS_TRACKING", true));
		// The listener thread is taken before destroy, because thread returns the newest thread of
		// that name.
		HandlerThread listener = thread("GPSListener");
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(123456));
		// Waits at most 5 s for the thread to end after the service is destroyed.
		listener.join(5000);
		assertFalse(listener.isAlive());
	}

	@Test
	public void toggleOffStopsTheServiceAndResetClearsTheRegistration() {
		// A registration with tracking on and active, so the screen opens in the sending state.
		prefs().edit().putString("TRACKING_START_NO", "8").putBoolean("TRACKING_ON", true).putBoolean("TRACKING_IS_TRACKING", true)
				.putString("TRACKING_LASTNAME", "Nielsen").commit();
		TrackingActivationActivity a = Robolectric.buildActivity(TrackingActivationActivity.class).setup().get();
		a.findViewById(R.id.toggleButton_tracking_send).performClick();
		assertFalse(prefs().getBoolean("TRACKING_ON", true));
		assertDots(a, R.id.imageView_tracking_red);
		// Toggling off stops the service, which Robolectric records as a stopped service.
		assertEquals(GPSTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		a.findViewById(R.id.button_tracking_reset).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.tracking_activation_reset), shadowOf(ask).getMessage().toString());
		click(ask);
		assertTrue(a.isFinishing());
		// Reset removes the registration keys from the preferences.
		assertFalse(prefs().contains("TRACKING_START_NO") || prefs().contains("TRACKING_LASTNAME"));
		TrackingActivationActivity again = Robolectric.buildActivity(TrackingActivationActivity.class).setup().get();
		// Without a start number the screen shows the gray dot and the send toggle is disabled.
		assertDots(again, R.id.imageView_tracking_gray);
		assertFalse(again.findViewById(R.id.toggleButton_tracking_send).isEnabled());
	}

	private static void click(AlertDialog d) {
		// The main looper is idled so the button's effects, such as starting an activity or
		// finishing, happen before the caller's asserts.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf(notifications).getNotification(123456);
	}

	private static String text(TrackingActivationActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Only the given status dot is shown. */
	private static void assertDots(TrackingActivationActivity a, int shown) {
		// Each dot is either visible or GONE, never INVISIBLE.
		for (int dot : new int[] { R.id.imageView_tracking_gray, R.id.imageView_tracking_red, R.id.imageView_tracking_green })
			assertEquals(dot == shown ? View.VISIBLE : View.GONE, a.findViewById(dot).getVisibility());
	}

	/** Runs what is due on the service's handler thread of this name (the newest). */
	private static void idle(String thread) {
		// Runs every message already due on that thread's looper, in order.
		shadowOf(thread(thread).getLooper()).idle();
	}
}
