/*
 * Tests the route KML downloader and how stored route files are found in the app's files
 * directory. Files are named strecke<route>_<version>.kml. getLatestLocalFilePath picks a route's
 * highest version, and the old-JSON variant first maps an old link name to a route. Downloads run
 * KmlHelper as an AsyncTask and idle until it has finished.
 */
package de.norratia.cyclassics.utils;

import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KmlHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aCleanedLinkIsStoredUnderTheRoutesFileIdentifierAndAFailedOneNot() throws Exception {
		// Version 3 of route 1 gives "strecke1_3.kml".
		String id = KmlHelper.getKmlFileIdentifier(3, KmlHelper.STRECKE1);
		assertEquals("strecke1_3.kml", id);
		download("http://tracker.example/kml/strecke1kml", id); // the link as the parameters' cleaning leaves it
		assertTrue(Files.readString(new File(app.getFilesDir(), id).toPath()).contains("<name>55 km</name>"));
		assertEquals(id, KmlHelper.getLatestLocalFilePath(app, KmlHelper.STRECKE1));

		// A link the server does not serve leaves no file behind.
		download("http://tracker.example/kml/strecke9.kml", "strecke2_1.kml");
		assertFalse(new File(app.getFilesDir(), "strecke2_1.kml").exists());
	}

	@Test
	public void theNewestLocalVersionServesARouteAndItsOldLink() throws Exception {
		for (String f : new String[] { "strecke1_2.kml", "strecke2_3.kml", "strecke2_12.kml", "strecke2_1.kml", "strecke3_0.kml",
				"strecke4_5.kml" })
			assertTrue(new File(app.getFilesDir(), f).createNewFile());
		// 12 beats 3 and 1, so versions compare as numbers; as text, "3" would sort after "12".
		assertEquals("strecke2_12.kml", KmlHelper.getLatestLocalFilePath(app, KmlHelper.STRECKE2));
		assertNull(KmlHelper.getLatestLocalFilePath(app, KmlHelper.STRECKE3)); // version 0 never counts
		// The old link names 55, 100 and Elite map to routes 1, 2 and 4; Sprint maps to no route.
		assertEquals("strecke1_2.kml", KmlHelper.getLatestLocalFilePathFromOldJsonKml(app, "http://tracker.example/kml/55.kml"));
		assertEquals("strecke2_12.kml", KmlHelper.getLatestLocalFilePathFromOldJsonKml(app, "http://tracker.example/kml/100.kml"));
		assertEquals("strecke4_5.kml", KmlHelper.getLatestLocalFilePathFromOldJsonKml(app, "http://tracker.example/kml/Elite.kml"));
		assertNull(KmlHelper.getLatestLocalFilePathFromOldJsonKml(app, "http://tracker.example/kml/Sprint.kml"));
		assertTrue(new File(app.getFilesDir(), "strecke3_2.kml").createNewFile());
		// 155 maps to route 3, which is found only once a version above 0 exists.
		assertEquals("strecke3_2.kml", KmlHelper.getLatestLocalFilePathFromOldJsonKml(app, "http://tracker.example/kml/155.kml"));
	}

	private void download(String link, String file) throws InterruptedException {
		KmlHelper h = new KmlHelper(app);
		h.execute(link, file);
		idleUntil(() -> h.getStatus() == AsyncTask.Status.FINISHED);
	}
}
