/*
 * Robolectric test that tapping the main menu's Rennen row, which has elements of its own, opens
 * them as a titled submenu of three rows in order.
 */
package de.norratia.cyclassics.activities.main;

import static org.junit.Assert.assertEquals;

import de.norratia.cyclassics.Screens;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuBuilderActivityTest {

	@Test
	public void rowWithElementsOpensThemAsMenu() {
		MenuBuilderActivity sub = Screens.open(MenuBuilderActivity.class, Screens.tap(Screens.main(), "Rennen"));
		assertEquals("Rennen", sub.getTitle().toString());
		assertEquals(Arrays.asList("Strecken", "Profirennen", "Startzeiten"), Screens.titles(sub));
	}
}
