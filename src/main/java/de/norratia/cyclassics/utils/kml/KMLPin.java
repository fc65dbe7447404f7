/*
 * Mutable holder for a map pin's name, description, icon URL and GeoPoint position; the getters
 * and setters do no checks, so each field stays null until its setter runs.
 */
package de.norratia.cyclassics.utils.kml;

import com.google.android.maps.GeoPoint;

public class KMLPin {

	private String		name;
	private String		description;
	private String		iconUrl;
	private GeoPoint	point;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

}
