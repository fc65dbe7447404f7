package de.norratia.cyclassics.model.json;

/**
 * Parameter230 uses this type for all four of its route fields.
 */
public class strecke1kml {
	public String link;
	public int version;
}
