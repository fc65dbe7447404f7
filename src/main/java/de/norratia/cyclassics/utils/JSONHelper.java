/*
 * Swaps the route KML file names in JSON text for dotless forms, and turns them back in links,
 * replacing one first match per route.
 */
package de.norratia.cyclassics.utils;

public class JSONHelper {

	public static String cleanJson(String jsonString) {
		// replaceFirst takes a regex, so the dot matches any character; routes 2 and 3 match only
		// inside quotes, while routes 1 and 4 match anywhere.
		if(jsonString.contains("strecke1.kml"))
			jsonString = jsonString.replaceFirst("strecke1.kml", "strecke1kml");
		
		if (jsonString.contains("\"strecke2.kml\""))
			jsonString = jsonString.replaceFirst(
					"\"strecke2.kml\"", "\"strecke2kml\"");

		if (jsonString.contains("\"strecke3.kml\""))
			jsonString = jsonString.replaceFirst(
					"\"strecke3.kml\"", "\"strecke3kml\"");

		if(jsonString.contains("strecke4.kml"))
			jsonString = jsonString.replaceFirst("strecke4.kml", "strecke4kml");
		
		return jsonString;
	}

	/**
	 * This is the inverse of cleanJson: "strecke2kml" becomes "strecke2.kml".
	 */
	public static String getLink(String link) {
		
		/**
		 * Auslesen der Links
		 */

		if (link.contains("strecke1kml"))
			link = link.replaceFirst("strecke1kml",
					"strecke1.kml");

		if (link.contains("strecke2kml"))
			link = link.replaceFirst("strecke2kml",
					"strecke2.kml");

		if (link.contains("strecke3kml"))
			link = link.replaceFirst("strecke3kml",
					"strecke3.kml");

		if (link.contains("strecke4kml"))
			link = link.replaceFirst("strecke4kml",
					"strecke4.kml");

		return link;

	}

}
