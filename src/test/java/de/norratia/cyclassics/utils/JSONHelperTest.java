/*
 * Loads the bundled parameter asset and runs it through org.json and then JSONHelper.cleanJson. It
 * checks that Gson can then fill Parameter230, including the emergency number, its end value and
 * four route links, each at version 1.
 */
package de.norratia.cyclassics.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import de.norratia.cyclassics.model.json.Parameter230;
import de.norratia.cyclassics.model.json.StreckeKml;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

	@Test
	public void cleanedParametersFillParameter230() throws Exception {
		String json;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("json/parameter.json")) {
			// Parsing and re-serialising through JSONObject gives the compact form the cleaner
			// receives.
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toString();
		}
		Parameter230 p = new Gson().fromJson(JSONHelper.cleanJson(json), Parameter230.class);
		assertEquals("040123456", p.notrufNummer);
		assertEquals("2051222400", p.notrufEnde);
		StreckeKml[] routes = { p.strecke1kml, p.strecke2kml, p.strecke3kml, p.strecke4kml };
		for (int n = 1; n <= 4; n++) {
			assertEquals("http://tracker.example/kml/strecke" + n + ".kml", routes[n - 1].link);
			assertEquals(1, routes[n - 1].version);
		}
	}
}
