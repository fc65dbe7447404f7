package de.norratia.cyclassics.model.json;

/**
 * Has the same fields as StreckeKml: a link and an int version.
 */
public class strecke3kml {
	public String link;
	public int version;
}
