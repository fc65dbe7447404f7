/*
 * Robolectric tests drive the favourites map screen through four cases: the pro route with
 * favourite riders, vehicles and following a rider; the event map with its info pins, their list,
 * the layer choice and locate-me; the event map when every request fails; and the meters-to-finish
 * label. Tests either reach the screen through the main menu helpers or build the activity from an
 * Intent with extras. They then wait with idleUntil for the background loads and assert on
 * overlays taken from the MapView. The static helpers find overlays, pins and their titles or
 * icons, read the map's centre, send taps, and count the points of each path the route overlay
 * draws.
 */
package de.norratia.cyclassics.activities.map;

import static de.norratia.cyclassics.Screens.open;
import static de.norratia.cyclassics.Screens.tap;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.activities.main.MainActivity;
import de.norratia.cyclassics.activities.main.MenuBuilderActivity;
import de.norratia.cyclassics.model.db.FavouriteItem;
import de.norratia.cyclassics.utils.KmlHelper;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavMapActivityTest {

	/**
	 * Robolectric's application for the running test, used for intents, the content resolver,
	 * system services and the files directory.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void proRouteMapShowsRouteRidersVehiclesAndFollowsARider() throws Exception {
		// Favourites are stored before the main screen opens, one for the pro route and one for
		// the 100 km route; each route's map later shows only its own favourite among the pins
		// (asserted at the two titles checks).
		favourite("7", "Rossi", "Marco", "Profirennen");
		favourite("2001", "Meyer", "Katrin", "100km");
		MainActivity main = Screens.main(); // downloads the route files named by the CMS parameters
		// Both route files must be on disk and complete before the map is opened, because the map
		// draws its route from them; downloaded treats a file as complete once it holds the
		// closing kml tag.
		idleUntil(() -> downloaded("strecke4") && downloaded("strecke2"));
		Intent intent = tap(open(MenuBuilderActivity.class, tap(main, "Rennen")), "Profirennen");
		// The controller is kept so the test can pause and resume the same activity later to
		// trigger a new poll.
		ActivityController<FavMapActivity> c = Robolectric.buildActivity(FavMapActivity.class, intent).setup();
		FavMapActivity a = c.get();
		MapView map = a.findViewById(R.id.mapview_fav_map);
		DriverMapOverlay riders = find(map, DriverMapOverlay.class);
		TextView meters = a.findViewById(R.id.textView_fav_map_metersToFinish_text);
		// Three things load independently: the pins (one favourite plus two vehicles), the
		// distance label, and the move of the map onto the route, where latitude is in
		// microdegrees, so 53_000_000 means 53°.
		idleUntil(() -> riders.size() == 3 && meters.length() > 0 && centre(map).getLatitudeE6() > 53_000_000);
		assertEquals(set("Marco Rossi", "Besenwagen", "Spitzengruppe"), titles(riders));
		assertTrue(meters.isShown() && meters.getText().toString().matches("Ziel in \\d+ km"));

		// The scale label and the route overlay's picture are checked only after the whole map has
		// been drawn once into an offscreen bitmap.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// Accepts for example "500 m" or "2 km".
		assertTrue(text(a, R.id.textView_fav_map_massstab_text).matches("\\d+ k?m"));
		List<Integer> paths = routePaths(map);
		// The first drawn path is the route line itself; its point count identifies which route
		// file was used.
		assertEquals(59, (int) paths.get(0)); // every point of route 4 ...
		assertEquals(2 * 15, Collections.frequency(paths, 3)); // ... and a km triangle a mark, filled and outlined
		// A list, not a set, so the order Start before Ziel is checked too.
		assertEquals(Arrays.asList("Start", "Ziel"), titles(a.getPathExtraMapOverlay().getOverlays()));
		assertEquals(R.drawable.pin_s210, icon(a.getPathExtraMapOverlay(), "Start"));

		// The rider's geo point is kept to check later that the map is centred on it.
		GeoPoint rossi = pin(riders, "Marco Rossi").getPoint();
		Point p = map.getProjection().toPixels(rossi, null);
		// A tap just below the pin's projected point opens its popup, which holds the rider's
		// name.
		touch(map, p.x, p.y + 2);
		assertTrue(shownTexts(map).contains("Marco Rossi"));
		// The popup's follow button is found by its view tag.
		map.findViewWithTag("Verfolgen").performClick();
		assertEquals("Marco Rossi", text(a, R.id.textView_fav_map_tracking_info));
		// A tap near the bottom-left corner, away from every pin, closes the popup.
		touch(map, 2, map.getHeight() - 2);
		assertFalse(shownTexts(map).contains("Marco Rossi"));
		// Moving the map away from the rider first makes the re-centring after the next poll
		// observable.
		map.getController().animateTo(new GeoPoint(53_550_000, 10_000_000));
		c.pause().resume(); // polls again: the followed rider's new pin centres the map
		idleUntil(() -> riders.size() == 3);
		// Following means the rider's point projects exactly onto the middle pixel of the map.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.getProjection().toPixels(rossi, null));

		// The old centre is recorded so the wait below can tell that the route switch has moved
		// the map.
		int before = centre(map).getLatitudeE6();
		a.findViewById(R.id.radio_fav_map_mapselector_100km).performClick();
		// Waiting on the new favourite alone is not enough: the pin count and the map move finish
		// separately.
		idleUntil(() -> titles(riders).contains("Katrin Meyer") && riders.size() == 3 && centre(map).getLatitudeE6() != before);
		assertEquals(set("Katrin Meyer", "Besenwagen", "Führungsfahrzeug"), titles(riders));
		assertEquals(R.drawable.pin_f100, icon(riders, "Führungsfahrzeug"));
		assertEquals(33, (int) routePaths(map).get(0));
		assertEquals(R.drawable.pin_s100, icon(a.getPathExtraMapOverlay(), "Start"));
		// The distance label is hidden off the pro route.
		assertFalse(meters.isShown());
	}

	@Test
	public void eventMapShowsInfoPinsTheirListAndTheMapChoices() throws Exception {
		// Location permission is granted up front so locate-me can register for fixes later in the
		// test.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		FavMapActivity a = open(FavMapActivity.class, tap(Screens.main(), "Eventkarte"));
		MapView map = a.findViewById(R.id.mapview_fav_map);
		EventinfoMapOverlay info = find(map, EventinfoMapOverlay.class);
		// Five info pins, and the map moved onto the event area (latitude above 53°).
		idleUntil(() -> info.size() == 5 && centre(map).getLatitudeE6() > 53_000_000);
		List<String> names = Arrays.asList("Info-Punkt", "Toiletten", "Verpflegung", "Sanitäter", "Zielbereich");
		assertEquals(names, titles(info.getOverlays()));
		// The event map has no route selector.
		assertFalse(a.findViewById(R.id.radioGroup_fav_map_mapselector).isShown());

		a.findViewById(R.id.imageButton_fav_map_info).performClick();
		ViewGroup list = a.findViewById(R.id.linearLayout_fav_map_info_content);
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++) {
			View row = list.getChildAt(i);
			assertEquals(names.get(i), ((TextView) row.findViewById(R.id.textView_info_item_title)).getText().toString());
			// Each row of the info list mirrors the pin at the same index: title, snippet and an
			// image.
			assertEquals(info.getOverlays().get(i).getSnippet(), ((TextView) row.findViewById(R.id.textView_info_item_text)).getText());
			assertNotNull(((ImageView) row.findViewById(R.id.imageView_info_item_image)).getDrawable());
		}
		assertEquals("Erste Hilfe", info.getOverlays().get(3).getSnippet());
		a.findViewById(R.id.button_fav_map_info_close).performClick();
		assertFalse(list.isShown());

		a.findViewById(R.id.imageButton_fav_map_layers).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The layer dialog offers two choices; clickOnItem(1) picks the second.
		assertEquals(Arrays.asList("Karte", "Satellit"), Arrays.asList(shadowOf(choice).getItems()));
		shadowOf(choice).clickOnItem(1);
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		// The shadow bitmap records drawing calls as text, so the satellite layer is detected by a
		// draw-colour call with this colour.
		assertTrue(shadowOf(drawn).getDescription().contains("draw color " + Color.rgb(60, 80, 50)));

		a.findViewById(R.id.checkBox_fav_map_locateme).performClick();
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(53.56);
		me.setLongitude(9.99);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		// The map follows the simulated fix: within 10 microdegrees of 53.56°.
		idleUntil(() -> Math.abs(centre(map).getLatitudeE6() - 53_560_000) < 10);
		assertEquals(9_990_000, centre(map).getLongitudeE6(), 10);
		// The activity came from open, not from a controller, so pause and resume go through the
		// instrumentation.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // locate-me is still checked
		// A second fix after the resume only reaches the location overlay if the resume registered
		// for updates again.
		me.setLatitude(53.57);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		// The fix is delivered on the main looper, so it is idled before the overlay is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(53_570_000, find(map, MyLocationOverlay.class).getMyLocation().getLatitudeE6());
	}

	@Test
	public void eventInfoThatCannotLoadLeavesTheMapAsItWas() throws Exception {
		ProxySelector net = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); // no answer: every request fails
		try {
			// AsyncTask's shared pool counts finished tasks; the count before the screen opens is
			// the baseline.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			long done = pool.getCompletedTaskCount();
			Intent info = new Intent(app, FavMapActivity.class).putExtra("show_eventinfo", true);
			MapView map = Robolectric.buildActivity(FavMapActivity.class, info).setup().get().findViewById(R.id.mapview_fav_map);
			// Two more finished tasks with none still active means both loads have failed and
			// returned.
			idleUntil(() -> pool.getCompletedTaskCount() >= done + 2 && pool.getActiveCount() == 0); // event info and riders
			assertTrue(map.getProjection().fromPixels(0, 0).getLatitudeE6() > 1_000_000); // not zoomed in on 0° 0°
		} finally {
			// The default proxy selector is restored even on failure, so later tests in the same
			// JVM reach the network.
			ProxySelector.setDefault(net);
		}
	}

	@Test
	public void metersToFinishShowAsKmAboveOneKmAndOnlyOnTheProRoute() throws Exception {
		// Opens the pro route (path 210) directly with the route selector shown.
		Intent pro = new Intent(app, FavMapActivity.class).putExtra("show_path", 210).putExtra("show_path_selector", true);
		FavMapActivity a = Robolectric.buildActivity(FavMapActivity.class, pro).setup().get();
		DriverMapOverlay riders = find(a.findViewById(R.id.mapview_fav_map), DriverMapOverlay.class);
		// The riders' parser task must have finished first, so no running load changes the label
		// while the cases are checked.
		idleUntil(() -> riders.parser != null && riders.parser.getStatus() == AsyncTask.Status.FINISHED);
		// 1500 m gives "1 km" while exactly 1000 m still gives "1000 m": kilometres are shown only
		// above 1000 m.
		String[][] cases = { { "1500", "Ziel in 1 km" }, { "1000", "Ziel in 1000 m" }, { "999", "Ziel in 999 m" } };
		for (String[] m : cases) {
			a.setMeterToFinish(Integer.parseInt(m[0]));
			// Runs anything setMeterToFinish posted to the main looper before the label is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(m[1], text(a, R.id.textView_fav_map_metersToFinish_text));
		}
		// After switching to the 55 km route, a new distance is ignored: the container is hidden
		// and the label keeps its last text.
		a.findViewById(R.id.radio_fav_map_mapselector_55km).performClick();
		a.setMeterToFinish(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.findViewById(R.id.linearLayout_fav_map_metersToFinish_container).isShown());
		assertEquals("Ziel in 999 m", text(a, R.id.textView_fav_map_metersToFinish_text));
	}

	/**
	 * Inserts one favourite rider through the app's content provider; package-visible and static.
	 */
	static void favourite(String no, String name, String first, String route) {
		ContentValues v = new ContentValues();
		v.put(FavouriteItem.STARTNUMMER, no);
		v.put(FavouriteItem.NAME, name);
		v.put(FavouriteItem.VORNAME, first);
		v.put(FavouriteItem.STRECKE, route);
		RuntimeEnvironment.getApplication().getContentResolver().insert(FavouriteItem.CONTENT_URI, v);
	}

	/**
	 * Returns false when no local file is known, when it cannot be read, or when it is still
	 * incomplete, so idleUntil keeps polling.
	 */
	private boolean downloaded(String route) {
		String f = KmlHelper.getLatestLocalFilePath(app, route);
		try {
			// The stored path is relative to the app's files directory.
			return f != null && Files.readString(new File(app.getFilesDir(), f).toPath()).contains("</kml>");
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * Returns the first overlay of the given type in the map's overlay list and fails the test if
	 * there is none.
	 */
	static <T extends Overlay> T find(MapView map, Class<T> cls) {
		for (Overlay o : map.getOverlays())
			if (cls.isInstance(o))
				return cls.cast(o);
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/**
	 * A set: order and duplicate titles are ignored.
	 */
	static Set<String> titles(ItemizedOverlay<?> o) {
		Set<String> t = new HashSet<>();
		for (int i = 0; i < o.size(); i++)
			t.add(o.getItem(i).getTitle());
		return t;
	}

	/**
	 * A list: keeps the overlay's order and any duplicates.
	 */
	private static List<String> titles(List<? extends OverlayItem> items) {
		List<String> t = new ArrayList<>();
		for (OverlayItem i : items)
			t.add(i.getTitle());
		return t;
	}

	private static Set<String> set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}

	/**
	 * Returns the first item with this exact title and fails the test if none matches.
	 */
	static OverlayItem pin(ItemizedOverlay<?> o, String title) {
		for (int i = 0; i < o.size(); i++)
			if (o.getItem(i).getTitle().equals(title))
				return o.getItem(i);
		throw new AssertionError("no pin " + title);
	}

	/** The drawable resource of the pin's marker. */
	static int icon(ItemizedOverlay<?> o, String title) {
		// State 0 of getMarker is the marker's plain state; the shadow drawable remembers which
		// resource it was loaded from.
		return shadowOf(pin(o, title).getMarker(0)).getCreatedFromResId();
	}

	/**
	 * Projects the middle pixel back to a geo point, so the result depends on the map's current
	 * zoom and position.
	 */
	private static GeoPoint centre(MapView map) {
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	private static String text(FavMapActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A down and an up at the same spot 50 ms apart make a tap.
	 */
	private static void touch(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Walks the view tree depth first and collects the text of every TextView that is currently
	 * shown.
	 */
	private static List<String> shownTexts(View v) {
		List<String> t = new ArrayList<>();
		if (v instanceof TextView && v.isShown())
			t.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				t.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
		return t;
	}

	/** The number of points of each path the route overlay drew into its picture of the route. */
	private static List<Integer> routePaths(MapView map) {
		// A one-element array lets the anonymous canvas below hand the bitmap back.
		Bitmap[] picture = new Bitmap[1];
		// The route overlay paints its route into its own bitmap and then draws that bitmap with a
		// matrix; this canvas keeps the bitmap instead of drawing it, and the last such call wins.
		Canvas c = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, Matrix m, Paint p) {
				picture[0] = b;
			}
		};
		// Called with shadow false and time 0, the way MapView calls an overlay's draw.
		find(map, PathMapOverlay.class).draw(c, map, false, 0);
		List<Integer> points = new ArrayList<>();
		// Each "Path" line of the shadow description lists its points as Point(...); splitting on
		// "Point(" gives one piece more than the points, so "Path Point(1,2) Point(3,4)" gives 3 -
		// 1 = 2.
		for (String line : shadowOf(picture[0]).getDescription().split("\n"))
			if (line.startsWith("Path "))
				points.add(line.split("Point\\(").length - 1);
		return points;
	}
}
