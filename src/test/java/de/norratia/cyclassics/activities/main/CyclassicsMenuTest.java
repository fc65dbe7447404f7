/*
 * Robolectric tests of the main menu's actions and its status dots, driven through Screens helpers
 * that build the main screen and tap rows by title. They check which intent or alert each row
 * gives, and how installed apps, stored preferences and debug mode change that. They also check
 * which drawable each dot shows for the tracking, location and network state. Preferences are
 * written with commit so that the next tap or resume reads them.
 */
package de.norratia.cyclassics.activities.main;

import static de.norratia.cyclassics.Screens.prefs;
import static de.norratia.cyclassics.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.google.android.youtube.player.YouTubeIntents;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.activities.favoriten.FavoritenListActivity;
import de.norratia.cyclassics.activities.favoriten.SuchenActivity;
import de.norratia.cyclassics.activities.imagegallery.ImageGalleryActivity;
import de.norratia.cyclassics.activities.map.FavMapActivity;
import de.norratia.cyclassics.activities.news.NewsActivity;
import de.norratia.cyclassics.activities.tracking.TrackingActivationActivity;
import de.norratia.cyclassics.activities.tracking.TrackingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CyclassicsMenuTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void otherMenuActions() {
		MainActivity main = Screens.main();
		// Recommending the app wraps a send intent in a chooser.
		Intent chooser = tap(main, "App empfehlen");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.app_empfehlen_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.app_empfehlen_text), mail.getStringExtra(Intent.EXTRA_TEXT));

		// With no YouTube app to resolve, the row starts nothing and offers to install it instead.
		assertNull(tap(main, "Videos"));
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_youtube_title), shadowOf(install).getTitle().toString());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the YouTube app's store page.
		assertEquals("market://details?id=com.google.android.youtube", Screens.started().getDataString());

		// Outside debug mode the favourites row only shows a notice.
		assertNull(tap(main, "Meine Favoriten"));
		assertEquals("Die Favoriten stehen Dir am Renntag zur Verfügung.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Only rows that carry a tracking state show a dot; News has none.
		assertEquals(View.VISIBLE, dot(main, "Rennen").getVisibility());
		assertEquals(View.VISIBLE, dot(main, "GPS-Tracking").getVisibility());
		assertEquals(View.GONE, dot(main, "News").getVisibility());
	}

	@Test
	public void eachActionOpensItsScreen() {
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.google.android.youtube";
		player.activityInfo.name = "Player";
		// Registering an activity for the playlist intent makes YouTube resolvable, so Videos
		// starts the player instead of showing the install dialog.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(YouTubeIntents.createOpenPlaylistIntent(app, ""), player);
		MainActivity main = Screens.main();
		assertFalse(Screens.titles(main).contains("Mein Ergebnis"));
		opens(main, "News", NewsActivity.class);
		assertTrue(opens(main, "Eventkarte", FavMapActivity.class).getBooleanExtra("show_eventinfo", false));
		Intent search = opens(main, "Ergebnisse", SuchenActivity.class);
		assertTrue(search.getBooleanExtra("ergebnisse", false));
		// The results search opens in results mode for the year 2015.
		assertEquals(2015, search.getIntExtra("year", 0));
		assertTrue(opens(main, "Bildergalerie", ImageGalleryActivity.class).getStringExtra("images").contains("bild3.png"));
		assertTrue(opens(main, "Favoriten", FavoritenListActivity.class).getBooleanExtra("showFav", false));
		// With no start number stored, tracking registration opens the registration screen.
		opens(main, "Tracking-Anmeldung", TrackingActivity.class);
		prefs().edit().putString("TRACKING_START_NO", "4711").commit();
		// Once a start number is stored, the same row opens the activation screen.
		opens(main, "Tracking-Anmeldung", TrackingActivationActivity.class);
		Intent video = tap(main, "Videos");
		assertEquals("com.google.android.youtube", video.getPackage());
		// The video intent targets the YouTube package and ends its data with a playlist id.
		assertTrue(video.getDataString().endsWith("list=PLcpTobcl3Bn1Cmq_02tOpwiS_7fqzmr5V"));
	}

	@Test
	public void debugModeOpensFavouritesAndTrackingInsteadOfAlerts() {
		// Set before the main screen is built, so the menu is built in debug mode.
		prefs().edit().putBoolean("debugMode", true).commit();
		MainActivity main = Screens.main();
		assertTrue(opens(main, "Meine Favoriten", FavoritenListActivity.class).getBooleanExtra("showFav", false));
		opens(main, "GPS-Tracking", TrackingActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dotShowsTrackingState() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched on first, so only the tracking preferences decide the first colours.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Gray while no start number is stored.
		assertEquals(R.drawable.dot_gray, state(c, "Rennen"));

		prefs().edit().putString("TRACKING_START_NO", "4711").putBoolean("TRACKING_IS_TRACKING", true).commit();
		// Green with a start number while tracking is on.
		assertEquals(R.drawable.dot_green, state(c, "Rennen"));
		assertEquals(R.drawable.dot_green, state(c, "GPS-Tracking"));
		prefs().edit().putBoolean("TRACKING_IS_TRACKING", false).commit();
		// Red when a start number is stored but tracking is off, and no alert is shown for that
		// case.
		assertEquals(R.drawable.dot_red, state(c, "Rennen"));
		assertEquals(R.drawable.dot_red, state(c, "GPS-Tracking"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prefs().edit().putBoolean("TRACKING_IS_TRACKING", true).commit();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With tracking on but GPS off, the dot is red and an alert asks the user to enable
		// location.
		assertEquals(R.drawable.dot_red, state(c, "GPS-Tracking"));
		assertEquals("Bitte aktiviere den Standort-Dienst in deinen Einstellungen.", hint());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(R.drawable.dot_red, state(c, "GPS-Tracking"));
		// With the network gone as well, the alert lists the network line first and the location
		// line after it.
		assertEquals("Bitte stelle eine Verbindung mit dem Internet her\n"
				+ "Bitte aktiviere den Standort-Dienst in deinen Einstellungen.", hint());
	}

	private static Intent opens(MainActivity main, String row, Class<?> screen) {
		Intent i = tap(main, row);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static ImageView dot(MainActivity main, String row) {
		return Screens.row(main, row).findViewById(R.id.iv_dot);
	}

	/** The dot's drawable after the screen is shown again. */
	private static int state(ActivityController<MainActivity> c, String row) {
		// Pausing and resuming makes the screen refresh its dots from the current state.
		c.pause().resume();
		// The resource id the dot's drawable was created from tells which colour it shows.
		return shadowOf(dot(c.get(), row).getDrawable()).getCreatedFromResId();
	}

	private static String hint() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
