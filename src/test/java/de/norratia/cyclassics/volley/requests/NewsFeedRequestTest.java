/*
 * Stores two news rows, guid 102 marked read and 999 unread, and runs NewsFeedRequest on the app's
 * Volley queue. After either callback it reads guid and read flag back from the provider. The
 * result must hold feed items 101 to 104, with 102 still read and 999 removed.
 */
package de.norratia.cyclassics.volley.requests;

import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.model.db.NewsItem;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedRequestTest {

	@Test
	public void keepsReadFlagsAndDeletesItemsGoneFromFeed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		resolver.delete(NewsItem.CONTENT_URI, null, null);
		store(resolver, 102, 1);
		store(resolver, 999, 0);
		// The one-element array lets the lambdas report back; either the response or the error
		// ends the wait.
		String[] feed = { null };
		CyApp.getInstance().getRequestQueue().add(new NewsFeedRequest(app, r -> feed[0] = r, e -> feed[0] = e.toString()));
		idleUntil(() -> feed[0] != null);

		// The TreeMap sorts by guid, so the map prints in a fixed order.
		Map<Integer, Integer> readed = new TreeMap<>();
		try (Cursor c = resolver.query(NewsItem.CONTENT_URI, new String[] { "guid", "readed" }, null, null, null)) {
			while (c.moveToNext())
				readed.put(c.getInt(0), c.getInt(1));
		}
		assertEquals("{101=0, 102=1, 103=0, 104=0}", readed.toString());
	}

	private static void store(ContentResolver resolver, int guid, int read) {
		ContentValues v = new ContentValues();
		v.put("guid", guid);
		v.put("readed", read);
		resolver.insert(NewsItem.CONTENT_URI, v);
	}
}
