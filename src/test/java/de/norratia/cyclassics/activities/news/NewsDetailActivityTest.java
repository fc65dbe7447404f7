/*
 * Tests the news detail screen in two ways. First it is opened from the first row of the list, and
 * the test checks its title, date and text, that only item 104 is marked read, and the share,
 * website and email intents. Then it is built from extras and recreated, and afterwards a banner
 * answer arrives after the screen is destroyed; that test passes as long as nothing throws.
 */
package de.norratia.cyclassics.activities.news;

import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.smartadserver.android.library.model.SASAdElement;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.model.db.NewsItem;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

	/**
	 * The link expected for the newest item; the second test passes it as the link extra.
	 */
	private static final String LINK = "http://cyclassics.example/news/?id=104&type=1";

	@Test
	public void detailShownMarkedReadAndShared() throws Exception {
		// Clears the table so newsList finds exactly the four feed items.
		RuntimeEnvironment.getApplication().getContentResolver().delete(NewsItem.CONTENT_URI, null, null);
		ListView list = NewsActivityTest.newsList();
		list.getAdapter().getView(0, null, list).performClick();
		NewsDetailActivity detail = Screens.open(NewsDetailActivity.class, Screens.started());
		assertEquals("Live-Tracking freigeschaltet", text(detail, R.id.textView_news_detail_title));
		assertEquals(new SimpleDateFormat("dd. MMMM yyyy | HH:mm").format(new Date(1439546400000L)),
				text(detail, R.id.textView_news_detail_date));
		assertTrue(text(detail, R.id.textView_news_detail_text).startsWith("Ab sofort könnt Ihr Eure Favoriten"));
		// The read flag is written in the background, so the test waits for it; the older item 103
		// must stay unread.
		idleUntil(() -> readed(104) == 1);
		assertEquals(1, readed(104));
		assertEquals(0, readed(103));

		shadowOf(detail).clickMenuItem(R.id.menu_share);
		// The share intent is wrapped in a chooser, which carries the real intent in EXTRA_INTENT.
		Intent share = Screens.started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Live-Tracking freigeschaltet", share.getStringExtra(Intent.EXTRA_SUBJECT));
		detail.findViewById(R.id.button_news_detail_website).performClick();
		assertEquals(LINK, Screens.started().getDataString());
		detail.findViewById(R.id.button_news_detail_email).performClick();
		Intent mail = Screens.started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail text ends with the item's HTML, a blank line and then the link.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("</p>\n\n" + LINK));
	}

	@Test
	public void detailOutlivesRotationAndLateBanner() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
				.putExtra("title", "Titel").putExtra("content", "Text").putExtra("link", LINK);
		ActivityController<NewsDetailActivity> c = Robolectric.buildActivity(NewsDetailActivity.class, open).setup();
		// Recreation stands in for a rotation: the title and link must come back from the extras.
		NewsDetailActivity detail = c.recreate().get();
		assertEquals("Titel", text(detail, R.id.textView_news_detail_title));
		detail.findViewById(R.id.button_news_detail_website).performClick();
		assertEquals(LINK, Screens.started().getDataString());

		// the banner's answer comes after the screen is left
		NewsDetailActivity.NewsFragment news = (NewsDetailActivity.NewsFragment) detail.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// The banner handler is taken from the fragment before the screen is destroyed, then
		// called afterwards.
		c.pause().stop().destroy();
		news.bannerResponseHandler.adLoadingCompleted(new SASAdElement());
		// Runs whatever the late callback posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(NewsDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the readed column of the row with this guid; the row must exist, and
	 * try-with-resources closes the cursor.
	 */
	private static int readed(int guid) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NewsItem.CONTENT_URI,
				new String[] { "readed" }, "guid = ?", new String[] { String.valueOf(guid) }, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
