/*
 * Checks the fixed race catalogue: three races in order with their names and titles. Lookup by
 * name ignores case ("pro" finds "Pro") and returns null for an unknown or null name.
 */
package de.norratia.cyclassics.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import org.junit.Test;

public class RaceTest {

	@Test
	public void catalogueAndLookupByName() {
		ArrayList<Race> races = Race.getRaces();
		assertEquals(3, races.size());
		String[][] expected = { { "60", "60 km" }, { "120", "120 km" }, { "Pro", "ProRace" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], races.get(i).name);
			assertEquals(expected[i][1], races.get(i).title);
		}
		assertSame(races.get(2), Race.getRace("pro"));
		assertSame(races.get(0), Race.getRace("60"));
		assertNull(Race.getRace("100"));
		assertNull(Race.getRace(null));
	}
}
