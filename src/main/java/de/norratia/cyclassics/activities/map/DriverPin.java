/*
 * A map pin for one tracker that carries its own marker, point and balloon offset. Equality and
 * hashing use only startnummer, identifier and identityCounter, so a newer position of the same
 * tracker equals the old pin and can replace it in a list.
 */
package de.norratia.cyclassics.activities.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class DriverPin extends OverlayItem {
	/**
	 * getMarker and getPoint return these fields instead of the superclass's values, so setPoint
	 * can move the pin.
	 */
	private Drawable drw;
	private GeoPoint point;
	private int balloonBottomOffset;

	public String startnummer;
	public boolean isUpToDate;
	public String identifier;
	public int identityCounter;
	public long tstamp;

	public DriverPin(GeoPoint point, String title, String snippet,
			String startnummer, boolean isUpToDate, String identifier,
			int identityCounter, long tstamp, Drawable drw,
			int balloonBottomOffset) {
		super(point, title, snippet);

		this.startnummer = startnummer;
		this.isUpToDate = isUpToDate;
		this.identifier = identifier;
		this.identityCounter = identityCounter;
		this.tstamp = tstamp;
		this.drw = drw;
		this.point = point;
		this.balloonBottomOffset = balloonBottomOffset;
	}

	@Override
	public Drawable getMarker(int drawableState) {
		return drw;
	}

	/**
	 * DriverMapOverlay passes the marker height for vehicle pins and 0 for rider dots.
	 */
	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}
	
	public void setPoint(GeoPoint point) {
		this.point = point;
	}
	@Override
	public GeoPoint getPoint() {
		return point;
	}

	public String getKey() {
		// Start number "123", identifier "a" and counter 2 give "123a2".
		return startnummer.concat(identifier).concat(String.valueOf(identityCounter));
	}

	/**
	 * Covers the same three fields as equals. Title, snippet, point and tstamp are left out, so
	 * two positions of one tracker hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + identityCounter;
		result = prime * result
				+ ((startnummer == null) ? 0 : startnummer.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a DriverPin.
		if (getClass() != obj.getClass())
			return false;
		DriverPin other = (DriverPin) obj;
		if (identifier == null) {
			if (other.identifier != null)
				return false;
		} else if (!identifier.equals(other.identifier))
			return false;
		if (identityCounter != other.identityCounter)
			return false;
		if (startnummer == null) {
			if (other.startnummer != null)
				return false;
		} else if (!startnummer.equals(other.startnummer))
			return false;
		return true;
	}
}
