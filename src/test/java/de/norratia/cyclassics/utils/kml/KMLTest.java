/*
 * Parses small KML documents from memory with KML.newInstance. Point placemarks become pins, which
 * take the icon of the Style their styleUrl names. LineString placemarks become paths, which
 * collect their points as E6 integers and keep a bounding box.
 */
package de.norratia.cyclassics.utils.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KMLTest {

	@Test
	public void pinsTakeTheirStylesIconAndPathsTheirPointsAndBounds() {
		// styleUrl "#WC" must find the style with id "wc", and the href is read without its
		// surrounding spaces. "#keiner" matches no style, so that pin has no icon.
		String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
				+ "<Style id=\"wc\"><IconStyle><Icon><href> http://cms.example/images/icon_wc.png </href></Icon></IconStyle></Style>\n"
				+ "<Placemark><name>Toiletten</name><description>am Start</description><styleUrl>#WC</styleUrl>"
				+ "<Point><coordinates>9.988,53.554,0</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Ohne Stil</name><styleUrl>#keiner</styleUrl><Point><coordinates>10.5,54.25,0</coordinates></Point></Placemark>\n"
				+ "<Placemark><name>Runde</name><LineString><coordinates>\n9.5,53.5,0\n10.25,53.75,0\nkaputt,53.9,0\n9.25,53.625,0\n"
				+ "</coordinates></LineString></Placemark>\n</Document></kml>";
		KML kml = KML.newInstance(new ByteArrayInputStream(x.getBytes(StandardCharsets.UTF_8)));

		assertEquals(2, kml.getPins().size());
		KMLPin wc = kml.getPins().get(0);
		assertEquals("Toiletten", wc.getName());
		assertEquals("am Start", wc.getDescription());
		assertEquals("http://cms.example/images/icon_wc.png", wc.getIconUrl());
		// Coordinates are longitude,latitude,altitude, each scaled by 1,000,000: 53.554 becomes
		// 53554000.
		assertEquals(53_554_000, wc.getPoint().getLatitudeE6());
		assertEquals(9_988_000, wc.getPoint().getLongitudeE6());
		assertNull(kml.getPins().get(1).getIconUrl());
		assertNull(kml.getPins().get(1).getDescription());

		assertEquals(1, kml.getPaths().size());
		KMLPath path = kml.getPaths().get(0);
		assertEquals("Runde", path.getName());
		assertEquals(3, path.getPoints().size()); // the line that is no coordinate is left out
		// With the broken line skipped, the third point is 9.25,53.625.
		assertEquals(53_625_000, path.getPoints().get(2).getLatitudeE6());
		// The box spans latitudes 53.5 to 53.75 and longitudes 9.25 to 10.25. The skipped line's
		// 53.9 does not raise top.
		assertEquals(53_750_000, path.top);
		assertEquals(53_500_000, path.bottom);
		assertEquals(9_250_000, path.left);
		assertEquals(10_250_000, path.right);
	}

	@Test
	public void aPathMayListItsPointsOnOneLine() {
		// The points are separated by spaces, one of them doubled, instead of by line breaks.
		String x = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><LineString><coordinates>"
				+ "9.5,53.5,0 10.25,53.75,0  9.25,53.625,0</coordinates></LineString></Placemark></kml>";
		KMLPath path = KML.newInstance(new ByteArrayInputStream(x.getBytes(StandardCharsets.UTF_8))).getPaths().get(0);
		assertEquals(3, path.getPoints().size());
		assertEquals(53_750_000, path.top);
	}
}
