/*
 * Robolectric tests of the main screen's start-up loading and its hotline button. The first test
 * lets the screen fetch its menus, parameters, route files and news, and waits until all of them
 * are stored. It then checks the rebuilt menu and places a call through the confirmed hotline. The
 * second test serves the metadata queue answers the test can swap, and checks that the button is
 * enabled for one answer and disabled for three others: a different window, a missing start, and a
 * non-numeric end.
 */
package de.norratia.cyclassics.activities.main;

import static de.norratia.cyclassics.Screens.prefs;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.model.db.NewsItem;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsCmsMenuStoresItsDataAndDownloadsRoutes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network lets the screen load at start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ContentResolver resolver = app.getContentResolver();
		// Deleting all news rows first means the count of four below comes from this start.
		resolver.delete(NewsItem.CONTENT_URI, null, null);

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		BooleanSupplier stored = () -> {
			for (String k : new String[] { "JSON_MAIN_MENU", "JSON_INFO_MENU", "JSON_RENNEN_MENU", "JSON_PARAMETER" })
				if (!prefs().contains(k))
					return false;
			for (int n = 1; n <= 4; n++)
				if (new File(app.getFilesDir(), "strecke" + n + "_1.kml").length() == 0)
					return false;
			return news(resolver) == 4;
		};
		idleUntil(stored);
		// Restates the wait's condition so that a timeout fails with a message.
		assertTrue("menus, parameters, routes and news stored", stored.getAsBoolean());
		assertTrue(prefs().getString("JSON_MAIN_MENU", "").contains("Live-Ticker"));
		assertTrue(prefs().getString("JSON_RENNEN_MENU", "").contains("Teilnehmerinfo"));
		assertTrue(prefs().getString("JSON_INFO_MENU", "").contains("Veranstalter"));
		assertTrue(prefs().getString("JSON_PARAMETER", "").contains("040123456"));

		// Resuming rebuilds the menu from the stored JSON.
		c.pause().resume();
		List<String> rows = Screens.titles(c.get());
		// Fourteen rows, the last of which comes from the CMS main menu.
		assertEquals(14, rows.size());
		assertEquals("Live-Ticker", rows.get(13));
		assertFalse(rows.contains("Mein Ergebnis"));

		Button hotline = (Button) c.get().findViewById(R.id.button_main_notruf);
		assertTrue(hotline.isEnabled());
		hotline.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.notruf_confirm), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = Screens.started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the one from the stored parameters.
		assertEquals("tel:040123456", call.getDataString());
	}

	@Test
	public void hotlineOnlyInsideItsWindow() throws Exception {
		// A one-element array lets the request handler see each answer the test swaps in.
		String[] answer = { "{\"notrufNummer\":\"040123456\",\"notrufStart\":\"1\",\"notrufEnde\":\"4102444800\"}" };
		String inside = answer[0];
		Screens.network("mMetadataRequestQueue", r -> {
			// Only the request ending in id=310 gets an answer; every other metadata request fails
			// as offline.
			if (!r.getUrl().endsWith("id=310"))
				throw new NoConnectionError();
			return new NetworkResponse(answer[0].getBytes(StandardCharsets.UTF_8));
		});
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Button hotline = (Button) c.get().findViewById(R.id.button_main_notruf);
		String[] off = { "{\"notrufNummer\":\"040123456\",\"notrufStart\":\"1000000000\",\"notrufEnde\":\"1000086400\"}",
				"{\"notrufNummer\":\"040123456\",\"notrufEnde\":\"4102444800\"}",
				"{\"notrufNummer\":\"040123456\",\"notrufStart\":\"1\",\"notrufEnde\":\"Sonntag\"}" };
		awaitParameter(inside);
		for (String o : off) {
			assertTrue(hotline.isEnabled());
			answer[0] = o;
			// Each resume fetches the parameters again, so the swapped answer gets stored.
			c.pause().resume();
			awaitParameter(o);
			assertFalse(o, hotline.isEnabled());
			// Restoring the first answer re-enables the button for the next case.
			answer[0] = inside;
			c.pause().resume();
			awaitParameter(inside);
		}
	}

	private static void awaitParameter(String json) throws Exception {
		// The screen stores the answer re-serialized, so the expected text is normalized the same
		// way before comparing.
		String stored = new JSONObject(json).toString();
		idleUntil(() -> stored.equals(prefs().getString("JSON_PARAMETER", null)));
		assertEquals(stored, prefs().getString("JSON_PARAMETER", null));
	}

	private static int news(ContentResolver resolver) {
		// The cursor is closed by try-with-resources once the rows are counted.
		try (Cursor cur = resolver.query(NewsItem.CONTENT_URI, null, null, null, null)) {
			return cur.getCount();
		}
	}
}
