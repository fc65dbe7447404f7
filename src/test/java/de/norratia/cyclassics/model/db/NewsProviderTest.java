/*
 * Tests the news content provider. Inserting a guid that is already stored returns the existing
 * item's URI and adds no row. Item URIs narrow updates and deletes to one row, and the provider
 * reports MIME types and throws IllegalArgumentException for URIs it does not serve.
 */
package de.norratia.cyclassics.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void guidsUniqueItemUrisAndTypes() {
		// Clears rows left from earlier tests so the title checks see only these inserts.
		resolver.delete(NewsItem.CONTENT_URI, null, null);
		Uri first = insert(7, "Erste");
		// The repeated guid 7 yields the same URI, and "Zweite" never appears in the titles.
		assertEquals(first, insert(7, "Zweite"));
		Uri other = insert(8, "Andere");
		assertEquals("ErsteAndere", titles(NewsItem.CONTENT_URI));
		assertEquals("Erste", titles(first));
		assertEquals("Andere", titles(other));

		ContentValues read = new ContentValues();
		read.put("readed", 1);
		// The selection "guid = ? OR 1" alone would match every row, yet only one is updated, so
		// the item id limits the update.
		assertEquals(1, resolver.update(other, read, "guid = ? OR 1", new String[] { "7" }));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals("Andere", titles(NewsItem.CONTENT_URI));

		// Type and error checks call the provider object directly, through a local client closed
		// by try-with-resources.
		try (ContentProviderClient client = resolver.acquireContentProviderClient(NewsItem.AUTHORITY)) {
			ContentProvider p = client.getLocalContentProvider();
			assertEquals(NewsItem.CONTENT_TYPE, p.getType(NewsItem.CONTENT_URI));
			assertEquals(NewsItem.CONTENT_ITEM_TYPE, p.getType(other));
			Uri unknown = Uri.parse("content://" + NewsItem.AUTHORITY + "/favourites");
			assertThrows(IllegalArgumentException.class, () -> p.getType(unknown));
			assertThrows(IllegalArgumentException.class, () -> p.query(unknown, null, null, null, null));
			assertThrows(IllegalArgumentException.class, () -> p.insert(other, new ContentValues()));
		}
	}

	private Uri insert(int guid, String title) {
		ContentValues v = new ContentValues();
		v.put("guid", guid);
		v.put("title", title);
		return resolver.insert(NewsItem.CONTENT_URI, v);
	}

	/** The titles at uri, oldest row first, joined. */
	private String titles(Uri uri) {
		StringBuilder b = new StringBuilder();
		// Ordering by _id returns rows in the order they were inserted.
		try (Cursor c = resolver.query(uri, new String[] { "title" }, null, null, "_id")) {
			while (c.moveToNext())
				b.append(c.getString(0));
		}
		return b.toString();
	}
}
