/*
 * Tests the favourites content provider through the application's ContentResolver. It covers
 * insertion keyed by start number, a races URI that groups rows by route, item URIs for query,
 * update and delete, MIME types, and IllegalArgumentException for URIs the provider does not
 * serve. Each test starts and ends with an empty table.
 */
package de.norratia.cyclassics.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavouriteProviderTest {

	/**
	 * The grouped-by-route view is served at the collection URI plus "/races".
	 */
	private static final Uri RACES = Uri.parse(FavouriteItem.CONTENT_URI + "/races");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** The app keeps one database helper for the whole run: start and end without favourites. */
	@Before
	@After
	public void noFavourites() {
		// The collection URI with no selection deletes every favourite.
		resolver.delete(FavouriteItem.CONTENT_URI, null, null);
	}

	private Uri insert(int startNo, String name, String raceId, String strecke) {
		ContentValues v = new ContentValues();
		v.put("startnummer", startNo);
		// mika_id is built from the start number, so every number gets its own id.
		v.put("mika_id", "2015-" + startNo);
		v.put("race_id", raceId);
		v.put("name", name);
		v.put("vorname", "V");
		v.put("strecke", strecke);
		return resolver.insert(FavouriteItem.CONTENT_URI, v);
	}

	private List<String> column(Uri uri, String column, String sortOrder) {
		List<String> values = new ArrayList<>();
		try (Cursor c = resolver.query(uri, new String[] { column }, null, null, sortOrder)) {
			while (c.moveToNext())
				values.add(c.getString(0));
		}
		return values;
	}

	@Test
	public void oneRowPerStartNumberAndRacesGroupedByRoute() {
		Uri jansen = insert(1002, "Jansen", "R2015155", "155km");
		insert(2001, "Meyer", "R2015100", "100km");
		insert(1004, "Weber", "R2015155", "155km");
		// A second insert for start number 1002 returns Jansen's URI. The listing still shows
		// "Jansen", so the insert neither replaced the row nor added one.
		assertEquals(jansen, insert(1002, "Andere", "R2015100", "100km"));
		assertEquals(Arrays.asList("Jansen", "Meyer", "Weber"), column(FavouriteItem.CONTENT_URI, "name", null));
		// Three favourites over two routes give two rows; sorting by race_id puts R2015100 before
		// R2015155.
		assertEquals(Arrays.asList("100km", "155km"), column(RACES, "strecke", "race_id ASC"));
	}

	@Test
	public void itemUrisTypesAndUnknownUris() {
		Uri jansen = insert(1002, "Jansen", "R2015155", "155km");
		Uri weber = insert(1004, "Weber", "R2015155", "155km");
		assertNotEquals(jansen, weber);
		// An item URI restricts the query to that single row.
		assertEquals(Arrays.asList("Weber"), column(weber, "name", null));
		ContentValues v = new ContentValues();
		v.put("vorname", "Julia");
		// The selection is combined with the item id: "Jansen" matches nothing in Weber's row, so
		// 0 rows change.
		assertEquals(0, resolver.update(weber, v, "name = ?", new String[] { "Jansen" }));
		assertEquals(1, resolver.update(weber, v, "name = ?", new String[] { "Weber" }));
		assertEquals(Arrays.asList("Julia"), column(weber, "vorname", null));
		assertEquals(1, resolver.delete(jansen, null, null));
		assertEquals(Arrays.asList("Weber"), column(FavouriteItem.CONTENT_URI, "name", null));

		assertEquals(FavouriteItem.CONTENT_TYPE, resolver.getType(FavouriteItem.CONTENT_URI));
		assertEquals(FavouriteItem.CONTENT_ITEM_TYPE, resolver.getType(weber));
		Uri unknown = Uri.parse("content://" + FavouriteItem.AUTHORITY + "/news");
		// Each call must throw IllegalArgumentException: the races URI has no type and cannot be
		// updated, "/news" is not served, and an item URI accepts no inserts.
		for (Runnable r : new Runnable[] { () -> resolver.getType(RACES), () -> resolver.getType(unknown),
				() -> resolver.query(unknown, null, null, null, null), () -> insert(weber),
				() -> resolver.delete(unknown, null, null), () -> resolver.update(RACES, v, null, null) })
			try {
				r.run();
				fail("unknown URI accepted");
			} catch (IllegalArgumentException expected) {
			}
	}

	/**
	 * Puts a minimal row to any URI; it is used to show that item URIs refuse inserts.
	 */
	private void insert(Uri uri) {
		ContentValues v = new ContentValues();
		v.put("startnummer", 9);
		resolver.insert(uri, v);
	}
}
