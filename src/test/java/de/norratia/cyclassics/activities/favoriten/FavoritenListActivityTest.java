/*
 * Tests the favourites list by inserting rows straight into the content provider and opening the
 * list activity. They read the expandable adapter's group and child views to check grouping by
 * route, order, the unassigned group and view reuse. They also check the intents that clicks and
 * the add menu start. Loading happens off the main thread, so each test waits with
 * TestSupport.idleUntil until the adapter reaches the expected group and child counts. next() is
 * shared with FavoritenDetailActivityTest to take and check one recorded start intent.
 */
package de.norratia.cyclassics.activities.favoriten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.TestSupport;
import de.norratia.cyclassics.activities.map.FavMapActivity;
import de.norratia.cyclassics.model.db.FavouriteItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritenListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The app keeps one database helper for the whole run: start and end without favourites. */
	@Before
	@After
	public void noFavourites() {
		// A null selection deletes all rows; running after each test too keeps rows from reaching
		// other test classes that share the database.
		app.getContentResolver().delete(FavouriteItem.CONTENT_URI, null, null);
	}

	/** Stored as the result detail's add button stores it. */
	private void favourite(int startNo, String vorname, String name, String route) {
		// mika_id and race_id are derived from the arguments: favourite(1004, "Julia", "Weber",
		// "155km") stores mika_id "2015-1004" and race_id "R2015155".
		ContentValues v = new ContentValues();
		v.put("startnummer", startNo);
		v.put("mika_id", "2015-" + startNo);
		v.put("race_id", "R2015" + route.replace("km", ""));
		v.put("name", name);
		v.put("vorname", vorname);
		v.put("strecke", route);
		app.getContentResolver().insert(FavouriteItem.CONTENT_URI, v);
	}

	/** The list as the menu's "Favoriten" row opens it. */
	private FavoritenListActivity open() {
		Intent intent = new Intent(app, FavoritenListActivity.class).putExtra("showFav", true).putExtra("showMap", true);
		return Robolectric.buildActivity(FavoritenListActivity.class, intent).setup().get();
	}

	/** The screen started last, which must be of class cls. */
	static Intent next(Class<?> cls) {
		// Each call consumes one recorded intent, so calls must follow the order in which the
		// screens were started; with none recorded the intent is null and the assertion line
		// fails.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void favouritesGroupedByRouteOpenDetailMapAndSearch() throws Exception {
		// Inserted out of order across two routes: the expected list puts 100km before 155km and
		// 1002 Jansen before 1004 Weber, though Jansen is inserted last.
		favourite(1004, "Julia", "Weber", "155km");
		favourite(2001, "Katrin", "Meyer", "100km");
		favourite(1002, "Maria", "Jansen", "155km");
		FavoritenListActivity list = open();
		ExpandableListView view = ((FavoritenListActivity.FavouriteListFragment) list.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// Waits until both groups exist and group 1 (155km) holds both children.
		TestSupport.idleUntil(() -> adapter.getGroupCount() == 2 && adapter.getChildrenCount(1) == 2);
		List<String> shown = new ArrayList<>();
		// Views are built from the adapter with no recycled view, and their texts are collected in
		// display order: each group header, then its children.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			shown.add(((TextView) adapter.getGroupView(g, true, null, view).findViewById(R.id.textView_fav_table_group_item)).getText().toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				shown.add(((TextView) adapter.getChildView(g, c, false, null, view).findViewById(R.id.textView_fav_table_child_item)).getText().toString());
		}
		assertEquals(Arrays.asList("jetzt auf Karte \"100km\" anzeigen", "Katrin Meyer", "jetzt auf Karte \"155km\" anzeigen",
				"Maria Jansen", "Julia Weber"), shown);

		// Child 1 of group 1 is Julia Weber, start number 1004, so the detail intent carries
		// mika_id "2015-1004", RACE_ID "R2015155" and year 2015.
		adapter.getChildView(1, 1, true, null, view).performClick();
		Intent detail = next(FavoritenDetailActivity.class);
		assertEquals("2015-1004 R2015155 2015", detail.getStringExtra("mika_id") + " " + detail.getStringExtra("RACE_ID") + " "
				+ detail.getIntExtra("year", 0));

		// Clicking the 155km header opens the map with show_path 155 and the route name as the
		// only show_race entry.
		adapter.getGroupView(1, true, null, view).performClick();
		Intent map = next(FavMapActivity.class);
		assertEquals(155, map.getIntExtra("show_path", 0));
		assertArrayEquals(new String[] { "155km" }, map.getStringArrayExtra("show_race"));

		// The add menu opens the favourites search, which has a start-number field but no year
		// field.
		shadowOf(list).clickMenuItem(R.id.menu_addFavourite);
		SuchenActivity search = Robolectric.buildActivity(SuchenActivity.class, next(SuchenActivity.class)).setup().get();
		assertEquals(app.getString(R.string.favourite_search_title), search.getTitle().toString());
		assertNull(search.findViewById(R.id.editText_fav_search_jahr));
		assertNotNull(search.findViewById(R.id.editText_fav_search_startnummer));
	}

	@Test
	public void twentyFavouritesFillTheList() throws Exception {
		// Nineteen favourites still leave room, so the first add-menu click starts the search.
		for (int i = 1; i <= 19; i++)
			favourite(3000 + i, "V" + i, "N" + i, "55km");
		FavoritenListActivity list = open();
		shadowOf(list).clickMenuItem(R.id.menu_addFavourite);
		next(SuchenActivity.class);
		// The twentieth favourite fills the list: the next add-menu click starts no activity and
		// shows the list-full dialog instead.
		favourite(3020, "V20", "N20", "55km");
		shadowOf(list).clickMenuItem(R.id.menu_addFavourite);
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.favourite_list_full_title), shadowOf(full).getTitle().toString());
		assertEquals(app.getString(R.string.favourite_list_full_msg), shadowOf(full).getMessage().toString());
	}

	/** A favourite without a route is listed "nicht zugeordnet"; a hidden "all routes" child lends its view to a shown one. */
	@Test
	public void unassignedGroupOpensMapAndRecycledChildShows() throws Exception {
		String all = "Alle Favoriten alle Strecken";
		favourite(1002, "Maria", "Jansen", "155km");
		// Favourite 9001 gets the all-routes text as both route and, by the update below, race_id.
		favourite(9001, "A", "B", all);
		ContentValues v = new ContentValues();
		v.put("race_id", all);
		app.getContentResolver().update(FavouriteItem.CONTENT_URI, v, "startnummer = 9001", null);
		v = new ContentValues();
		// 9002 has only a start number and a name, no route, which puts it in the unassigned
		// group.
		v.put("startnummer", 9002);
		v.put("name", "Ohne");
		app.getContentResolver().insert(FavouriteItem.CONTENT_URI, v);
		ExpandableListView view = ((FavoritenListActivity.FavouriteListFragment) open().getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// Three groups are expected: the unassigned one at index 0, plus two more; the wait also
		// covers groups 0 and 2 each holding one child.
		TestSupport.idleUntil(() -> adapter.getGroupCount() == 3 && adapter.getChildrenCount(0) == 1 && adapter.getChildrenCount(2) == 1);
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("nicht zugeordnet", ((TextView) adapter.getGroupView(0, true, null, view)
				.findViewById(R.id.textView_fav_table_group_item)).getText().toString());
		adapter.getGroupView(0, true, null, view).performClick();
		// The unassigned header opens the map with show_path 0.
		assertEquals(0, next(FavMapActivity.class).getIntExtra("show_path", 0));
		View hidden = adapter.getChildView(1, 0, false, null, view);
		assertEquals(View.GONE, hidden.getVisibility());
		// Group 1's hidden child view is passed as convertView for group 2's child, so the adapter
		// must make a reused view visible again.
		assertEquals(View.VISIBLE, adapter.getChildView(2, 0, false, hidden, view).getVisibility());
	}
}
