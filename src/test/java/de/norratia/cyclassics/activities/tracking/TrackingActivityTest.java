/*
 * Robolectric tests of the tracking sign-up screen. Each test types a start number and a birth
 * year into the screen's two fields and presses send. It then checks when the send button is
 * enabled, which dialog appears once the server has answered, what rider data lands in the shared
 * preferences and whether the activation screen is started. Two helpers are shared: enter fills
 * both fields, and dialog idles until a non-progress alert with the given message is showing. The
 * expected names and messages depend on the server's data for start numbers 7, 9 and 999999.
 */
package de.norratia.cyclassics.activities.tracking;

import static de.norratia.cyclassics.Screens.open;
import static de.norratia.cyclassics.Screens.prefs;
import static de.norratia.cyclassics.Screens.tap;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

	@Test
	public void registrationStoresTheRiderAndOpensTheActivation() throws Exception {
		// Reaches the screen through the main menu row labelled "Tracking-Anmeldung", using the
		// Screens helpers, rather than building the activity directly.
		TrackingActivity a = open(TrackingActivity.class, tap(Screens.main(), "Tracking-Anmeldung"));
		enter(a, "9", "1993");
		a.findViewById(R.id.button_tracking_send).performClick();
		// Number 9 with 1993 matches a rider, so the answer is a question naming that rider; the
		// positive button accepts it.
		AlertDialog confirm = dialog("Bist Du Tim Schneider?");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The next screen is started only after the confirmation is handled, so the test idles
		// until an intent is queued.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TrackingActivationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("9", prefs().getString("TRACKING_START_NO", null));
		assertEquals("Tim", prefs().getString("TRACKING_FIRSTNAME", null));
		assertEquals("Schneider", prefs().getString("TRACKING_LASTNAME", null));
		assertEquals("1", prefs().getString("IDENTIFIER_COUNTER", null)); // the first device for this number
		// The preference is read with default true, so false proves that registration wrote false
		// itself.
		assertFalse(prefs().getBoolean("TRACKING_ON", true));
	}

	@Test
	public void sendNeedsAStartNumberOfOneToSixCharactersAndA19xxOr20xxBirthYear() {
		TrackingActivity a = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		// Each row holds a start number, a birth year and the expected enabled state. "2100" fails
		// because it starts with 21, "199" is too short, and "19x0" is not all digits.
		String[][] cases = { { "1", "1990", "true" }, { "123456", "2009", "true" }, { "", "1990", "false" },
				{ "1234567", "1990", "false" }, { "7", "1899", "false" }, { "7", "2100", "false" }, { "7", "199", "false" },
				{ "7", "19x0", "false" } };
		for (String[] c : cases) {
			// One activity is reused, so the button state must follow every change of the text,
			// not just the first one.
			enter(a, c[0], c[1]);
			assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]), a.findViewById(R.id.button_tracking_send).isEnabled());
		}
	}

	@Test
	public void aWrongBirthYearOrAnUnknownNumberOnlyShowsADialog() throws Exception {
		TrackingActivity a = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		// Number 7 exists but 1991 is not its birth year, so the birth-year error is shown under
		// the error title.
		enter(a, "7", "1991");
		a.findViewById(R.id.button_tracking_send).performClick();
		dialog(a.getString(R.string.tracking_error_gebjahr));
		assertEquals(a.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		enter(a, "999999", "1990");
		a.findViewById(R.id.button_tracking_send).performClick();
		dialog("Zur angegebenen Startnummer wurden keine Daten gefunden. Bitte prüfe deine Eingabe!");
		// Neither failure stores the start number or opens another screen.
		assertFalse(prefs().contains("TRACKING_START_NO"));
		assertTrue(shadowOf(a).peekNextStartedActivity() == null);
	}

	@Test
	public void validInputKeepsSendEnabledAfterLeavingAndReturning() {
		ActivityController<TrackingActivity> c = Robolectric.buildActivity(TrackingActivity.class).setup();
		EditText no = (EditText) c.get().findViewById(R.id.editText_tracking_startnummer);
		// Counts the watchers before the lifecycle round trip, so the later check proves that
		// resuming adds no second set.
		int watchers = shadowOf(no).getWatchers().size();
		enter(c.get(), "9", "1993");
		c.pause().stop().restart().start().resume();
		assertTrue(c.get().findViewById(R.id.button_tracking_send).isEnabled());
		assertEquals(watchers, shadowOf(no).getWatchers().size());
		c.recreate(); // turned
		// After recreation the restored field text must enable send again.
		assertTrue(c.get().findViewById(R.id.button_tracking_send).isEnabled());
	}

	@Test
	public void anAnswerAfterTheScreenIsLeftShowsNothing() throws Exception {
		ActivityController<TrackingActivity> c = Robolectric.buildActivity(TrackingActivity.class).setup();
		enter(c.get(), "7", "1991");
		// Builds the search task directly so the test can wait on its status after the screen is
		// gone; 7 with 1991 would answer with an error.
		TrackingActivity.SearchRequest search = new TrackingActivity.SearchRequest(c.get());
		search.execute("7");
		// The activity is finished and destroyed while the request is still running.
		c.get().finish();
		c.pause().stop().destroy();
		idleUntil(() -> search.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no error dialog
	}

	/**
	 * setText fires the fields' watchers, which update the send button before the method returns.
	 */
	private static void enter(TrackingActivity a, String startNo, String year) {
		((EditText) a.findViewById(R.id.editText_tracking_startnummer)).setText(startNo);
		((EditText) a.findViewById(R.id.editText_tracking_gebjahr)).setText(year);
	}

	/** Waits for the dialog with this message once the server has answered. */
	private static AlertDialog dialog(String message) throws InterruptedException {
		// While a request runs, the latest alert is a progress dialog, so progress dialogs are
		// skipped and only a showing dialog with exactly this message ends the wait.
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing()
					&& message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		return d;
	}
}
