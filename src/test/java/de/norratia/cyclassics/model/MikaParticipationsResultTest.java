/*
 * Tests the rider result model's sort order and its derived texts: arrival time, the summary, the
 * age-group label and the average speed. Each test fills an instance through setters and compares
 * getter output with fixed German text.
 */
package de.norratia.cyclassics.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MikaParticipationsResultTest {

	/**
	 * Sets only the last name and the place, the two fields the ordering reads.
	 */
	private static MikaParticipationsResult result(String lastname, int place) {
		MikaParticipationsResult r = new MikaParticipationsResult();
		r.setLastname(lastname);
		r.setPlace(place);
		return r;
	}

	@Test
	public void sortsByPlaceThenLastNameUnplacedFirst() {
		// Place -1 counts as unplaced and sorts before 1. The two riders on place 2 fall back to
		// last name, Becker before Weber, and 10 follows 2, so places compare as numbers.
		List<MikaParticipationsResult> list = new ArrayList<>(Arrays.asList(result("Weber", 2), result("Müller", 1),
				result("Schröder", -1), result("Becker", 2), result("Jansen", 10)));
		Collections.sort(list);
		List<String> names = new ArrayList<>();
		for (MikaParticipationsResult r : list)
			names.add(r.getLastname());
		assertEquals(Arrays.asList("Schröder", "Müller", "Becker", "Weber", "Jansen"), names);
	}

	@Test
	public void arrivalTimeIsStartPlusGrossTime() {
		MikaParticipationsResult r = new MikaParticipationsResult();
		r.setStartTime("07:30:00");
		// 18715 s is 5 h 11 min 55 s; added to 07:30:00 that gives 12:41:55.
		r.setFinishTimeGrossSeconds(18715);
		assertEquals("12:41:55 Uhr", r.getAnkunftsZeit());
		r.setStartTime("22:45:30");
		r.setFinishTimeGrossSeconds(5400);
		// 22:45:30 plus 5400 s (1 h 30 min) gives 24:15:30, so hours are not wrapped at midnight.
		assertEquals("24:15:30 Uhr", r.getAnkunftsZeit());
		r.setStartTime("");
		assertEquals("", r.getAnkunftsZeit());
	}

	@Test
	public void summaryListsTheResultLinesWithSprintBeforeClimb() {
		MikaParticipationsResult r = result("Jansen", 2);
		r.setFirstname("Maria");
		r.setNationality("NED");
		r.setClub("Team Elbe");
		r.setAgeGroup("WFrau");
		r.setStartNo("1002");
		r.setEventTitle("155 km");
		// A place of -1 prints as nothing, which leaves "Platz (AK):" followed by two spaces.
		r.setPlaceAgeGroup(-1);
		r.setPlaceNoSex(4);
		r.setFinishTimeNet("5:05:40");
		r.setStartTime("07:30:00");
		r.setFinishTimeGrossSeconds(18715);
		r.setTotalKmPerHour(30.86);
		r.setKey_09_label("Bergwertung");
		r.setKey_09_platz("3");
		r.setKey_09_zeit("1:32:34");
		r.setKey_10_label("Sprint");
		r.setKey_10_platz("2");
		r.setKey_10_zeit("3:18:49");
		// Places end with a period and times with " h"; the sprint block (key 10) comes before the
		// climb block (key 9).
		assertEquals("Name: Maria Jansen (NED) \nTeam: Team Elbe \nAltersklasse: Frauen \nStartnummer: 1002 \n"
				+ "Wertung: 155 km \nPlatz (MW): 2. \nPlatz (AK):  \nPlatz (Gesamt): 4. \nZielzeit (Netto): 5:05:40 h \n"
				+ "Zielankunft: 12:41:55 Uhr \nDurchschnitt: 30.86 km/h \nSprint \nPlatz: 2. \nZeit: 3:18:49 h \n"
				+ "Bergwertung \nPlatz: 3. \nZeit: 1:32:34 h \n", r.getErgebnisSummary());
		// An empty or a null label drops its whole block, so with both gone the summary ends at
		// the average.
		r.setKey_09_label("");
		r.setKey_10_label(null);
		assertTrue(r.getErgebnisSummary().endsWith("Durchschnitt: 30.86 km/h \n"));
	}

	@Test
	public void ageGroupLabelsIgnoreSexAndCase() {
		// The sex letter and letter case are ignored; Sen7 and an empty code give an empty label.
		String[][] cases = { { "MJug", "Jugend" }, { "wjun", "Junioren" }, { "MHerr", "Männer" }, { "WFrau", "Frauen" },
				{ "MSen1", "Senioren 1" }, { "WSen2", "Senioren 2" }, { "MSen3", "Senioren 3" }, { "WSen4", "Senioren 4" },
				{ "MSen5", "Senioren 5" }, { "wsen6", "Senioren 6" }, { "MSen7", "" }, { "", "" } };
		MikaParticipationsResult r = new MikaParticipationsResult();
		for (String[] c : cases) {
			r.setAgeGroup(c[0]);
			assertEquals(c[0], c[1], r.getAgeGroupLabel());
		}
	}

	@Test
	public void speedFromGivenFigureElseFromDistanceAndNetTime() {
		MikaParticipationsResult r = new MikaParticipationsResult();
		r.setTotalKmPerHour(30.857);
		r.setDist(100);
		r.setFinishTimeNetSeconds(12600);
		// A given figure takes precedence over distance and time and is rounded to two decimals.
		assertEquals("30.86 km/h", r.getGeschwindigkeitFormatted());
		r.setTotalKmPerHour(0);
		// A figure of 0 makes the getter derive the speed from dist and the net seconds.
		assertEquals("29.31 km/h", r.getGeschwindigkeitFormatted());
		assertEquals("16.29 km/h", speed(r, 55, 12600));
		assertEquals("44.91 km/h", speed(r, 155, 12600));
		assertEquals("61.86 km/h", speed(r, 210, 12600));
		// A negative distance or zero net seconds gives empty text instead of a speed.
		assertEquals("", speed(r, -1, 12600));
		assertEquals("", speed(r, 100, 0));
	}

	private static String speed(MikaParticipationsResult r, int dist, long net) {
		r.setDist(dist);
		r.setFinishTimeNetSeconds(net);
		return r.getGeschwindigkeitFormatted();
	}
}
