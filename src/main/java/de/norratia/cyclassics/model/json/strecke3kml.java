package de.norratia.cyclassics.model.json;

/**
 * Has the same fields as strecke1kml: a link and an int version.
 */
public class strecke3kml {
	public String link;
	public int version;
}
