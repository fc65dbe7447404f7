/*
 * Follows the path from the favourites search to a result's detail screen. It checks the texts the
 * detail shows and its share intent, then adds the favourite and removes it again through the
 * content provider. The data comes from the test's replacement servers, so each step waits with
 * TestSupport.idleUntil until the expected name or row count appears. The favourites helper counts
 * the stored rows and checks the first row's fields.
 */
package de.norratia.cyclassics.activities.favoriten;

import static de.norratia.cyclassics.activities.favoriten.FavoritenListActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.TestSupport;
import de.norratia.cyclassics.model.db.FavouriteItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FavoritenDetailActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts without favourites (the app keeps one database helper for the whole run). Each task runs on
	 * its own thread at once, before its caller goes on: a load started before its request is complete
	 * then fails every time rather than now and then.
	 */
	@Before
	public void setUp() throws InterruptedException {
		// Blocks until the replacement servers are up, before any activity sends a request.
		host.AppLauncher.awaitServers();
		// A null selection deletes every favourite row.
		app.getContentResolver().delete(FavouriteItem.CONTENT_URI, null, null);
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				// An interrupted join is rethrown unchecked, so the test fails rather than going
				// on with a half-run task.
				throw new IllegalStateException(e);
			}
		});
	}

	private static String text(FavoritenDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private FavoritenDetailActivity detail(Intent intent) throws InterruptedException {
		FavoritenDetailActivity a = Robolectric.buildActivity(FavoritenDetailActivity.class, intent).setup().get();
		// Waits until the name field reads "Jansen", the surname served for start number 1002,
		// which marks the detail load as finished.
		TestSupport.idleUntil(() -> text(a, R.id.textView_fav_name).equals("Jansen"));
		return a;
	}

	private int favourites() {
		// The projection fixes the column indices: 0 startnummer, 1 mika_id, 2 name, 3 strecke.
		try (Cursor c = app.getContentResolver().query(FavouriteItem.CONTENT_URI, new String[] { "startnummer", "mika_id", "name", "strecke" },
				null, null, null)) {
			// Only the first row is checked, joined with spaces, e.g. "1002 2015-1002 Jansen
			// 155km"; with an empty cursor the check is skipped and 0 is returned.
			if (c.moveToFirst())
				assertEquals("1002 2015-1002 Jansen 155km", c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
			return c.getCount();
		}
	}

	@Test
	public void resultDetailSharesAddsAndRemovesFavourite() throws Exception {
		// the search as the favourites list's add action opens it
		Intent open = new Intent(app, SuchenActivity.class).putExtra("showFav", true).putExtra("showMap", true)
				.putExtra("year", 2015).putExtra("ergebnisse", false);
		// The extras mark a favourites search for year 2015 in the start-list mode (ergebnisse
		// false).
		SuchenActivity search = Robolectric.buildActivity(SuchenActivity.class, open).setup().get();
		((EditText) search.findViewById(R.id.editText_fav_search_startnummer)).setText("1002");
		// The search records the SuchenErgebnisActivity intent, which next() checks and the
		// following line builds.
		search.findViewById(R.id.button_fav_search).performClick();
		SuchenErgebnisActivity result = Robolectric.buildActivity(SuchenErgebnisActivity.class, next(SuchenErgebnisActivity.class))
				.setup().get();
		// Idling the main looper lets the result list load before its first row is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment list = (ListFragment) result.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// getView builds row 0 and performClick runs its listener, which records the detail
		// intent.
		list.getListAdapter().getView(0, null, list.getListView()).performClick();
		// Kept so the detail screen can be opened twice: before the favourite is added and after.
		Intent show = next(FavoritenDetailActivity.class);

		FavoritenDetailActivity a = detail(show);
		// shown[i] is the expected text of fields[i]; both arrays must keep the same length and
		// order, e.g. "Maria" for textView_fav_vorname.
		String[] shown = { "Maria", "1002", "NED", "Team Elbe", "Frauen", "Rennergebnisse 2015", "155 km", "157.2 km",
				"Kärnten Bergwertung Waseberg", "1:32:34 h", "2.", "Kärnten Sprint Wedel", "3:18:49 h", "2.", "5:05:40 h",
				"12:41:55 Uhr", "30.86 km/h", "2.", "2.", "4." };
		int[] fields = { R.id.textView_fav_vorname, R.id.textView_fav_startno, R.id.textView_fav_nation, R.id.textView_fav_team,
				R.id.textView_fav_altersklasse, R.id.textView_fav_results_title, R.id.textView_fav_strecke,
				R.id.textView_fav_length_total, R.id.textView_fav_splits_09_label, R.id.textView_fav_splits_09_zeit,
				R.id.textView_fav_splits_09_platz, R.id.textView_fav_splits_10_label, R.id.textView_fav_splits_10_zeit,
				R.id.textView_fav_splits_10_platz, R.id.textView_fav_zielzeit, R.id.textView_fav_ankunft, R.id.textView_fav_gesch,
				R.id.textView_fav_platz_mw, R.id.textView_fav_platz_ak, R.id.textView_fav_platz };
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], text(a, fields[i]));
		// A result not yet stored as a favourite shows no remove button.
		assertEquals(View.GONE, a.findViewById(R.id.button_fav_remove).getVisibility());

		shadowOf(a).clickMenuItem(R.id.menu_share);
		// The share menu starts a chooser; the text to send sits in the chooser's EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Name: Maria Jansen (NED) \nTeam: Team Elbe \n"));

		a.findViewById(R.id.button_fav_add).performClick();
		// Waits until the provider holds one row; favourites() also checks that row's fields.
		TestSupport.idleUntil(() -> favourites() == 1);
		assertEquals(1, favourites());
		// Adding then opens the favourites list with showFav true.
		assertTrue(next(FavoritenListActivity.class).getBooleanExtra("showFav", false));

		// The same intent now finds the stored favourite, so the add button is gone.
		FavoritenDetailActivity again = detail(show);
		assertEquals(View.GONE, again.findViewById(R.id.button_fav_add).getVisibility());
		again.findViewById(R.id.button_fav_remove).performClick();
		// Removing first asks for confirmation; the row count stays 1 until the positive button is
		// pressed.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Möchtest Du Maria Jansen aus Deinen Favoriten entfernen?", shadowOf(ask).getMessage().toString());
		assertEquals(1, favourites());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> favourites() == 0);
		assertEquals(0, favourites());
		// Removal also opens the favourites list, which next() asserts by class.
		next(FavoritenListActivity.class);
	}
}
