/*
 * Robolectric tests of the news list: it fills from the feed newest first, follows deletes in the
 * content provider and refills from the refresh menu item. A failed load shows a dialog tagged
 * "LoadingError", keeps the stored rows and survives recreation. Leaving and returning while a
 * load is running leaves the activity's runningActions counter at zero. The @Before method clears
 * the news table so each test starts empty; newsList is static so the detail test can open the
 * list the same way.
 */
package de.norratia.cyclassics.activities.news;

import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.model.db.NewsItem;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void noNews() {
		resolver.delete(NewsItem.CONTENT_URI, null, null);
	}

	/** Opens the news from the main menu and waits for the feed's rows. */
	static ListView newsList() throws Exception {
		NewsActivity news = Screens.open(NewsActivity.class, Screens.tap(Screens.main(), "News"));
		ListView list = (ListView) news.findViewById(android.R.id.list);
		// The feed the tests receive has four items, as the four descriptions checked below show.
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals(4, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void feedListedNewestFirstAndRefreshed() throws Exception {
		ListView list = newsList();
		String[] newestFirst = { "Verfolgt Eure Favoriten live auf der Karte.", "Sonne und 24 Grad sind angesagt.",
				"Wegen einer Baustelle wird die Abfahrt verlegt.", "Die Startunterlagen gibt es ab Donnerstag in der Messehalle." };
		for (int i = 0; i < 4; i++)
			assertEquals(newestFirst[i], text(list, i, R.id.textView_new_item_description));
		// Formatted with the default locale and time zone, so the test holds wherever it runs.
		assertEquals(new SimpleDateFormat("dd. MMMM yyyy | HH:mm").format(new Date(1439546400000L)),
				text(list, 0, R.id.textView_news_item_date));

		// The list follows the provider: deleting the rows empties it without reopening the
		// screen.
		resolver.delete(NewsItem.CONTENT_URI, null, null);
		idleUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		shadowOf((NewsActivity) list.getContext()).clickMenuItem(R.id.menu_refresh);
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void failedLoadShowsLoadingErrorAndKeepsNews() throws Exception {
		ContentValues old = new ContentValues();
		// A stored row must stay listed when the load fails.
		old.put("guid", 1);
		old.put("description", "Alt");
		resolver.insert(NewsItem.CONTENT_URI, old);
		byte[] emptyFeed = "<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8);
		// Every request now answers with a 404 and an empty but well-formed feed.
		Screens.network("mRequestQueue", r -> new NetworkResponse(404, emptyFeed, false, 0, Collections.<Header>emptyList()));
		ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class).setup();
		NewsActivity news = c.get();
		ListView list = (ListView) news.findViewById(android.R.id.list);
		// Waits for both the error dialog and the one stored row, which are shown independently.
		idleUntil(() -> news.getSupportFragmentManager().findFragmentByTag("LoadingError") != null
				&& list.getAdapter().getCount() == 1);
		DialogFragment error = (DialogFragment) news.getSupportFragmentManager().findFragmentByTag("LoadingError");
		assertEquals(news.getString(R.string.dialog_loadingerror_title), shadowOf(error.getDialog()).getTitle().toString());
		assertEquals(1, list.getAdapter().getCount());

		// rotated: the system restores the dialog with its title
		error = (DialogFragment) c.recreate().get().getSupportFragmentManager().findFragmentByTag("LoadingError");
		assertEquals(news.getString(R.string.dialog_loadingerror_title), shadowOf(error.getDialog()).getTitle().toString());
	}

	@Test
	public void leftWhileLoadingThenBackEndsEveryRunningAction() throws Exception {
		// The latch holds the network answer until after the pause and resume, so the load is
		// still running while the screen is left.
		CountDownLatch answer = new CountDownLatch(1);
		Screens.network("mRequestQueue", r -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			// A 404 with no body makes the load fail once it is released.
			return new NetworkResponse(404, new byte[0], false, 0, Collections.<Header>emptyList());
		});
		ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class).setup();
		c.pause().resume();
		answer.countDown();
		idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("LoadingError") != null);
		// The activity counts its running actions in a private field; zero means every started
		// action has ended.
		assertEquals(0, (int) ReflectionHelpers.getField(c.get(), "runningActions"));
	}

	private static String text(ListView list, int row, int id) {
		// A null convertView makes the adapter build a fresh row for the given position.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
