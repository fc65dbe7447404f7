/*
 * Robolectric test of the introduction screen, opened from the main screen's info menu item. It
 * waits for the web view to receive its page, then simulates shakes with a fake accelerometer.
 * Each shake opens a "Code" dialog: the right code switches debug mode on and shows a toast, while
 * a wrong one leaves everything as it was. Closing the screen goes back to the main screen.
 */
package de.norratia.cyclassics.activities.introduction;

import static de.norratia.cyclassics.Screens.prefs;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.activities.main.MainActivity;
import de.norratia.cyclassics.utils.Constants;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

	/**
	 * One manager and one sensor per test instance.
	 */
	private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Test
	public void pageShownAndShakeCodeTogglesDebugMode() throws Exception {
		// Added before any screen is built, so the introduction screen finds an accelerometer to
		// listen to.
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = Screens.main();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		IntroductionActivity intro = Screens.open(IntroductionActivity.class, Screens.started());
		WebView page = (WebView) intro.findViewById(R.id.webView_introduction_content);
		// The page arrives through loadDataWithBaseURL, so the wait ends once that call has been
		// recorded.
		idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Die Norratia Cyclassics"));
		assertEquals(View.GONE, intro.findViewById(R.id.progressBar_introduction).getVisibility());

		// The unlock constant is passed as text, as a user would type it.
		enterCode(String.valueOf(Constants.SECRET_UNLOCK_STRING));
		assertTrue(prefs().getBoolean("debugMode", false));
		assertEquals("Debug Mode:  true", ShadowToast.getTextOfLatestToast());

		// One second of main-looper time passes before the next shake.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		enterCode("geheim");
		assertTrue(prefs().getBoolean("debugMode", false));
		// The wrong code leaves the flag set and adds no second toast.
		assertEquals(1, ShadowToast.shownToastCount());

		intro.findViewById(R.id.button_introduction_close).performClick();
		assertEquals(MainActivity.class.getName(), Screens.started().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	private void enterCode(String code) {
		// Clearing earlier alert dialogs makes the latest one the dialog this shake opens.
		ShadowAlertDialog.reset();
		// A single reading of 30 along x, with gravity on z, is what this test sends as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 30f, 0f, 9.81f }).setTimestamp(1).build());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Code", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming closes the dialog once the looper has run.
		assertFalse(dialog.isShowing());
	}
}
