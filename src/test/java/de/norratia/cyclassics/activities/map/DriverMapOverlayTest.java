/*
 * Robolectric tests of the map overlay that polls the tracker for positions. Each poll runs a
 * fresh PositionParser to completion, and send first posts a fix the way the tracking service
 * does, so the next poll sees it. The tests check the pins and icons for start numbers, devices
 * and race vehicles, and the meters to finish reported through the finish listener. They also
 * check that a request cancelled by a restart leaves no extra poll queued. The pin helpers come
 * from FavMapActivityTest.
 */
package de.norratia.cyclassics.activities.map;

import static de.norratia.cyclassics.TestSupport.idleUntil;
import static de.norratia.cyclassics.TestSupport.thread;
import static de.norratia.cyclassics.activities.map.FavMapActivityTest.favourite;
import static de.norratia.cyclassics.activities.map.FavMapActivityTest.icon;
import static de.norratia.cyclassics.activities.map.FavMapActivityTest.pin;
import static de.norratia.cyclassics.activities.map.FavMapActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import com.google.android.maps.MapView;
import de.norratia.cyclassics.R;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class DriverMapOverlayTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects each value the finish listener receives.
	 */
	private final List<Integer> meters = new ArrayList<>();
	// the overlay holds its listeners weakly
	private final DriverMapOverlay.DriverMapOverlayListener finish = meters::add;
	private final DriverMapOverlay.TrackListener track = no -> {
	};

	@Test
	public void aNewFixMovesTheDevicesPinAndAnotherDeviceGetsItsOwn() throws Exception {
		// Race 0, watching start numbers 3003 and 3002.
		DriverMapOverlay o = overlay(0, 3003, 3002);
		send("3003", "geraet-a", 53.60, 9.90);
		poll(o);
		assertEquals(new HashSet<>(Arrays.asList("Startnummer: 3003", "Startnummer: 3002")), titles(o));
		assertEquals(R.drawable.pin_dot_orange, icon(o, "Startnummer: 3003"));
		assertTrue(pin(o, "Startnummer: 3003").getSnippet().startsWith("Stand "));
		assertEquals(R.drawable.pin_dot_gray, icon(o, "Startnummer: 3002")); // its fix is an hour old
		assertTrue(pin(o, "Startnummer: 3002").getSnippet().startsWith("Inaktiv seit "));

		send("3003", "geraet-a", 53.61, 9.91);
		poll(o);
		// A second fix from the same device moves its pin instead of adding another.
		assertEquals(2, o.size());
		// 53.61 degrees, given in millionths of a degree.
		assertEquals(53_610_000, pin(o, "Startnummer: 3003").getPoint().getLatitudeE6());

		// With 3003 registered as a favourite, the new device's pin is titled with the favourite's
		// name, while the first device keeps its start-number pin.
		favourite("3003", "Hoffmann", "Lena", "55km");
		send("3003", "geraet-b", 53.62, 9.92);
		poll(o);
		assertEquals(new HashSet<>(Arrays.asList("Startnummer: 3003", "Lena Hoffmann 2", "Startnummer: 3002")), titles(o));
		assertEquals(53_620_000, pin(o, "Lena Hoffmann 2").getPoint().getLatitudeE6());
	}

	@Test
	public void vehiclesShowTheIconsOfTheirRaceAndOnlyTheProRaceReportsMetersToFinish() throws Exception {
		// With race 0 and no start numbers, a poll shows nothing.
		DriverMapOverlay o = overlay(0);
		poll(o);
		assertEquals(0, o.size());
		int[][] races = { { 55, R.drawable.pin_f055, R.drawable.pin_b055 }, { 100, R.drawable.pin_f100, R.drawable.pin_b100 },
				{ 155, R.drawable.pin_f155, R.drawable.pin_b155 }, { 210, R.drawable.pin_f210, R.drawable.pin_b210 } };
		for (int[] r : races) {
			// Cleared so that each race's count stands alone.
			meters.clear();
			o.setRace(r[0]);
			poll(o);
			String lead = r[0] == 210 ? "Spitzengruppe" : "Führungsfahrzeug";
			assertEquals(new HashSet<>(Arrays.asList(lead, "Besenwagen")), titles(o));
			assertEquals(r[1], icon(o, lead));
			assertEquals(r[2], icon(o, "Besenwagen"));
			// The test expects only race 210 to report, twice per poll.
			assertEquals(r[0] == 210 ? 2 : 0, meters.size());
		}
		// The values left over are those of race 210, and both must be positive.
		assertTrue(meters.get(0) > 0 && meters.get(1) > 0);
	}

	@Test
	public void aRequestCancelledByARestartSchedulesNoSecondPoll() throws Exception {
		DriverMapOverlay o = overlay(0);
		// A parser marked as the one in flight, not yet run.
		DriverMapOverlay.PositionParser inFlight = o.new PositionParser(o);
		o.parser = inFlight;
		o.startUpdate(); // cancels the request in flight and polls at once
		inFlight.doInBackground(); // the cancelled request ends after that
		// Waits until the restart's own poll has replaced the field and finished.
		idleUntil(() -> o.parser != inFlight && o.parser.getStatus() == AsyncTask.Status.FINISHED);
		o.stopUpdate();
		ShadowPausedMessageQueue polls = Shadow.extract(thread("GeoPosUpdate").getLooper().getQueue());
		// The test requires exactly one queued message; a poll scheduled by the cancelled request
		// would add a second.
		assertEquals(1, polls.internalGetSize());
	}

	private DriverMapOverlay overlay(int race, Integer... startNos) {
		// The start numbers go into a mutable list.
		return new DriverMapOverlay(app, new MapView(app, null), race, new ArrayList<>(Arrays.asList(startNos)), finish, track);
	}

	/** One request to the tracker, as the overlay's polling makes it. */
	private static void poll(DriverMapOverlay o) throws InterruptedException {
		// An AsyncTask runs only once, so each poll builds a new parser.
		DriverMapOverlay.PositionParser p = o.new PositionParser(o);
		p.execute();
		idleUntil(() -> p.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** A device's fix, sent to the tracker as the tracking service sends it. */
	private static void send(String no, String device, double lat, double lon) throws Exception {
		// Latitude and longitude go as strings inside the JSON, which is then URL-encoded into the
		// pos parameter.
		String pos = new JSONObject().put("startnummer", no).put("identifier", device).put("latitude", String.valueOf(lat))
				.put("longitude", String.valueOf(lon)).toString();
		try (InputStream in = new URL("http://race-tracker.example/positions/send/?pos=" + URLEncoder.encode(pos, "UTF-8")).openStream()) {
			// Reading the whole answer makes sure the tracker has stored the fix before the next
			// poll.
			in.readAllBytes();
		}
	}
}
