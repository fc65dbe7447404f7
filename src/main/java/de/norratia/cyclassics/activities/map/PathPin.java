/*
 * Map pin with a default and an alternate marker; two pins count as equal when their title and
 * snippet match, whatever their position or markers.
 */
package de.norratia.cyclassics.activities.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PathPin extends OverlayItem {

	private Drawable defaultMarker;
	private Drawable altMarker;
	private String snippet;
        private String title;
	
	public PathPin(GeoPoint point, String title, String snippet,
			Drawable defaultMarker, Drawable altMarker) {
		super(point, title, snippet);
		
		this.title = title;
		this.snippet = snippet;
		this.defaultMarker = defaultMarker;
		this.altMarker = altMarker;
	}
	
	/**
	 * Returns altMarker only for the state value -1; every other state, including 0, gets
	 * defaultMarker.
	 */
	@Override
	public Drawable getMarker(int stateBitset) {
		if (stateBitset == -1)
			return altMarker;
		else
			return defaultMarker;
	}
	
	/**
	 * Uses only snippet and title, matching equals; e.g. both null give 31 * 31 = 961.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = prime + ((snippet == null) ? 0 : snippet.hashCode());
		return (prime * result) + ((title == null) ? 0 : title.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathPin other = (PathPin) obj;
		if (snippet == null) {
			if (other.snippet != null)
				return false;
		} else if (!snippet.equals(other.snippet))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

}
