/*
 * Plain data holder pairing a link string with an int version.
 */
package de.norratia.cyclassics.model.json;

public class StreckeKml {
	public String link;
	public int version;
}
