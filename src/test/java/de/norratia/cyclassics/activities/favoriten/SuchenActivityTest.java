/*
 * Robolectric tests of the results search. The setup opens the search through a one-row menu built
 * from JSON, so the screen gets whatever extras that menu action puts on its intent, and each test
 * gets a fresh screen. Helpers pick list items from the dialogs the fields open, type text, start
 * the search, and build the result screen from the recorded intent before reading its rows back as
 * strings. The tests check which rows come back and in what order, the empty-result dialog, the
 * loading-error and offline dialogs, and the title when no extras are given.
 */
package de.norratia.cyclassics.activities.favoriten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.TestSupport;
import de.norratia.cyclassics.activities.main.MenuBuilderActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SuchenActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt by openFromMenu before each test, so picks and typed text carry over only within one
	 * test.
	 */
	private SuchenActivity search;

	/** The results search as the menu's "Ergebnisse" row opens it. */
	@Before
	public void openFromMenu() throws InterruptedException {
		host.AppLauncher.awaitServers();
		Intent menu = new Intent(app, MenuBuilderActivity.class).putExtra("MENU_JSON",
				"[{\"title\":\"Ergebnisse\",\"appAction\":\"appActionShowErgebnisse\"}]");
		MenuBuilderActivity m = Robolectric.buildActivity(MenuBuilderActivity.class, menu).setup().get();
		((ViewGroup) m.findViewById(R.id.linearLayout_menubuilder_content)).getChildAt(0).performClick();
		// getNextStartedActivity returns the intent the click recorded, so the search screen is
		// built with the extras the menu action set.
		search = Robolectric.buildActivity(SuchenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicking a field opens a list dialog, which becomes the latest alert dialog; item is the
	 * zero-based row clicked in it.
	 */
	private void pick(int field, int item) {
		search.findViewById(field).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private void type(int field, String text) {
		((EditText) search.findViewById(field)).setText(text);
	}

	/** Starts the search and builds the result screen from the recorded intent, waiting for its load. */
	private SuchenErgebnisActivity results() throws InterruptedException {
		search.findViewById(R.id.button_fav_search).performClick();
		// Taking the next started intent consumes it, so each call sees only the start caused by
		// its own click.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SuchenErgebnisActivity.class.getName(), intent.getComponent().getClassName());
		SuchenErgebnisActivity result = Robolectric.buildActivity(SuchenErgebnisActivity.class, intent).setup().get();
		// Waits until the result screen has finished itself or no ProgressDialog is still showing;
		// isShowing is checked because getShownDialogs also lists dialogs shown earlier.
		TestSupport.idleUntil(() -> result.isFinishing()
				|| ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return result;
	}

	/** Each row as shown: "name, first name[ place time]". */
	private static List<String> rows(SuchenErgebnisActivity result) {
		// The list fragment fills the activity's content view, so it is looked up by
		// android.R.id.content.
		ListFragment list = (ListFragment) result.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListAdapter adapter = list.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = adapter.getView(i, null, list.getListView());
			TextView place = row.findViewById(R.id.textView_favourite_item_place);
			// Place and time are appended only when the place view is visible: "Hansen, Ole" with
			// place "1." and time "03:01:10" gives "Hansen, Ole 1. 03:01:10", while a row with a
			// hidden place stays "Schröder, Michael".
			rows.add(((TextView) row.findViewById(R.id.textView_favourite_item_title)).getText()
					+ (place.getVisibility() == View.VISIBLE
							? " " + place.getText() + " " + ((TextView) row.findViewById(R.id.textView_favourite_item_time)).getText()
							: ""));
		}
		return rows;
	}

	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		// Idling the main looper first lets a pending fragment transaction add the dialog
		// fragment, so the lookup by tag can find it.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void searchListsMatchesByPlaceThenNameOrNotifiesNone() throws Exception {
		// Items 0, 2 and 0 of the year, course and sex lists show as 2015, 100 km and
		// Männer/Frauen, as checked below.
		pick(R.id.editText_fav_search_jahr, 0);
		pick(R.id.editText_fav_search_strecke, 2);
		pick(R.id.editText_fav_search_geschlecht, 0);
		assertEquals("2015 100 km Männer/Frauen", ((TextView) search.findViewById(R.id.editText_fav_search_jahr)).getText() + " "
				+ ((TextView) search.findViewById(R.id.editText_fav_search_strecke)).getText() + " "
				+ ((TextView) search.findViewById(R.id.editText_fav_search_geschlecht)).getText());
		// The row with no place comes first, then rows by place ascending, and within place 1 and
		// within place 2 by name ascending.
		assertEquals(Arrays.asList("Schröder, Michael", "Hansen, Ole 1. 03:01:10", "Meyer, Katrin 1. 03:30:30",
				"Krüger, Sabine 2. 03:39:40", "Müller, Thomas 2. 03:06:45"), rows(results()));

		type(R.id.editText_fav_search_name, "Zander");
		// No row matches the name Zander, so the test expects the result screen to finish instead
		// of listing.
		SuchenErgebnisActivity none = results();
		assertTrue(none.isFinishing());
		// The finished screen's result code is handed to the search screen through receiveResult,
		// with an intent naming the result screen, because the test built that screen separately.
		shadowOf(search).receiveResult(new Intent(app, SuchenErgebnisActivity.class), shadowOf(none).getResultCode(), null);
		assertEquals(app.getString(R.string.ergebnisse_no_results),
				shadowOf(dialog(search, "SearchEmpty")).getMessage().toString());
	}

	@Test
	public void searchSendsYearSexAndNames() throws Exception {
		pick(R.id.editText_fav_search_strecke, 3);
		pick(R.id.editText_fav_search_geschlecht, 2);
		// The same course with sex item 2 and then item 1 gives two different pairs, showing that
		// the sex choice reaches the query.
		assertEquals(Arrays.asList("Weber, Julia 1. 04:53:30", "Jansen, Maria 2. 05:05:40"), rows(results()));
		pick(R.id.editText_fav_search_geschlecht, 1);
		assertEquals(Arrays.asList("Müller, Stefan 1. 04:33:40", "Petersen, Jan 2. 04:44:10"), rows(results()));
		pick(R.id.editText_fav_search_strecke, 0);
		pick(R.id.editText_fav_search_geschlecht, 0);
		// A lower-case name with surrounding spaces still matches Müller, and the first-name
		// fragment "th" leaves only Thomas on this course.
		type(R.id.editText_fav_search_name, " müller ");
		type(R.id.editText_fav_search_vorname, "th");
		assertEquals(Arrays.asList("Müller, Thomas 2. 03:06:45"), rows(results()));
		pick(R.id.editText_fav_search_jahr, 1);
		// Year item 1 keeps every other choice and gives the same rider a different place and
		// time.
		assertEquals(Arrays.asList("Müller, Thomas 1. 03:12:10"), rows(results()));
	}

	@Test
	public void serverErrorAndOfflineShowTheirDialogs() throws Exception {
		// 2012 is no meeting of the results server, which answers 404
		pick(R.id.editText_fav_search_jahr, 3);
		// results() waits only for the progress dialog to go away, so the error dialog is looked
		// up afterwards.
		SuchenErgebnisActivity failed = results();
		AlertDialog error = dialog(failed, "LoadingError");
		assertEquals(app.getString(R.string.dialog_loadingerror_msg), shadowOf(error).getMessage().toString());
		// The neutral button closes the error dialog, and once the looper has run the result
		// screen is finishing.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failed.isFinishing());

		// With no active network the next search shows the offline dialog instead of loading; the
		// year 2012 picked above still stands.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlertDialog offline = dialog(results(), "NoINetConnection");
		assertEquals(app.getString(R.string.dialog_noconerror_msg), shadowOf(offline).getMessage().toString());
	}

	@Test
	public void opensWithoutExtrasAsFavouriteSearch() {
		// An intent without the menu's extras opens the screen in favourite-search mode, which the
		// title shows.
		SuchenActivity bare = Robolectric.buildActivity(SuchenActivity.class, new Intent(app, SuchenActivity.class)).setup().get();
		assertEquals(app.getString(R.string.favourite_search_title), bare.getTitle().toString());
	}
}
