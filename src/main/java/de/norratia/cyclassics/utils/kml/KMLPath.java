/*
 * Holds one KML line path: name, description, icon URL and its points in insertion order, plus a
 * bounding box in microdegrees kept current as points are added.
 */
package de.norratia.cyclassics.utils.kml;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class KMLPath {

	private String					name;
	private String					description;
	private String					iconUrl;
	private ArrayList<GeoPoint>		points			= new ArrayList<GeoPoint>();

	/**
	 * Edges in microdegrees: left and right are minimum and maximum longitude, top and bottom
	 * maximum and minimum latitude; all 0 until the first point.
	 */
	public int left;
	public int right;
	
	public int top;
	public int bottom;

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

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}

	public void addPoint(GeoPoint geoPoint) {
		int lat = geoPoint.getLatitudeE6();
		int lng = geoPoint.getLongitudeE6();
		// The first point seeds all four edges and later points only widen them; longitudes 10, 12
		// and 11 give left 10 and right 12.
		if(points.size()==0) {
			right = lng;
			left  = lng;
			bottom = lat;
			top = lat;
		} else {
			if(lng<left)  {
				left  = lng;
			} else if(right<lng) {
				right  = lng;			
			}
			if(top<lat) {
				top    = lat;			
			} else if(lat<bottom) {
				bottom = lat;
			}							
		}
		points.add(geoPoint);
	}

	@Override
	public String toString() {
		return "KMLPath [name=" + name +
			   ", description=" + description +
			   ", iconUrl=" + iconUrl +
			   ", points=" + points.size() +
			   "]";
	}

}
