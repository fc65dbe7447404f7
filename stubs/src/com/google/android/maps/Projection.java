// Stand-in for the Google Maps add-on (v1): Web-Mercator projection (256 px tiles) around the
// MapView's centre and zoom level over the view's size.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A concrete class that turns points into pixels from the MapView's centre, zoom and size, unlike
 * the Maps add-on, where Projection is an interface.
 */
public class Projection {

	private static final double MAX_LAT = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double worldSize(int zoom) {
		return 256.0 * (1L << zoom);
	}

	static double mercatorX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	static double mercatorY(double lat, double world) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0 * world;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = mapView.getCenter();
		double world = worldSize(mapView.getZoom());
		out.x = (int) Math.round(mercatorX(in.getLongitudeE6() / 1E6, world)
				- mercatorX(c.getLongitudeE6() / 1E6, world) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(mercatorY(in.getLatitudeE6() / 1E6, world)
				- mercatorY(c.getLatitudeE6() / 1E6, world) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getCenter();
		double world = worldSize(mapView.getZoom());
		double mx = mercatorX(c.getLongitudeE6() / 1E6, world) + x - mapView.getWidth() / 2.0;
		double my = mercatorY(c.getLatitudeE6() / 1E6, world) + y - mapView.getHeight() / 2.0;
		double lon = mx / world * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * my / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
