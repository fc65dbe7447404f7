package de.norratia.cyclassics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import de.norratia.cyclassics.activities.main.MainActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Screens opened the way the app opens them: the launcher, its menu rows, the recorded intents. */
public final class Screens {

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cyclassics2012_PREF", Context.MODE_PRIVATE);
	}

	public static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The next screen, built from the intent the app recorded; it must be of class cls. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the menu row titled title and returns the intent it started (null if none). */
	public static Intent tap(Activity a, String title) {
		row(a, title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return started();
	}

	public static View row(Activity a, String title) {
		ViewGroup menu = menu(a);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (title.equals(text(menu.getChildAt(i))))
				return menu.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	public static List<String> titles(Activity a) {
		List<String> t = new ArrayList<>();
		ViewGroup menu = menu(a);
		for (int i = 0; i < menu.getChildCount(); i++)
			t.add(text(menu.getChildAt(i)));
		return t;
	}

	private static ViewGroup menu(Activity a) {
		View v = a.findViewById(R.id.linearLayout_mainmenu_content);
		return (ViewGroup) (v != null ? v : a.findViewById(R.id.linearLayout_menubuilder_content));
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.tv_indicator)).getText().toString();
	}

	/** Gives CyApp's queue (field mRequestQueue or mMetadataRequestQueue) another network. */
	public static void network(String queue, Network network) throws Exception {
		RequestQueue q = new RequestQueue(new NoCache(), network);
		q.start();
		Field f = CyApp.class.getDeclaredField(queue);
		f.setAccessible(true);
		f.set(CyApp.getInstance(), q);
	}
}
