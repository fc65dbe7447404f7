// Stand-in for the Google Maps add-on (v1): the own position from the GPS provider, drawn as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay {

	private final LocationManager manager;
	private final MapView mapView;
	private final ArrayList<Runnable> onFirstFix = new ArrayList<Runnable>();
	private Location fix;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			fix = location;
			ArrayList<Runnable> run = new ArrayList<Runnable>(onFirstFix);
			onFirstFix.clear();
			for (Runnable r : run)
				r.run();
			mapView.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Listens to the GPS provider; false if that is not possible. */
	public boolean enableMyLocation() {
		if (enabled)
			return true;
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
			enabled = true;
		} catch (SecurityException e) {
			enabled = false;
		} catch (IllegalArgumentException e) {
			enabled = false;
		}
		return enabled;
	}

	/** Stops listening and forgets the fix. */
	public void disableMyLocation() {
		manager.removeUpdates(listener);
		enabled = false;
		fix = null;
		mapView.postInvalidate();
	}

	/** Runs r on the first fix, at once if there is one already; true if it ran at once. */
	public boolean runOnFirstFix(Runnable r) {
		if (fix != null) {
			r.run();
			return true;
		}
		onFirstFix.add(r);
		return false;
	}

	public GeoPoint getMyLocation() {
		if (fix == null)
			return null;
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (shadow || me == null)
			return;
		Projection proj = mapView.getProjection();
		Point p = proj.toPixels(me, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (fix.hasAccuracy()) {
			// the accuracy as radius: that many metres northwards, in pixels
			Point q = proj.toPixels(new GeoPoint(me.getLatitudeE6()
					+ (int) (fix.getAccuracy() / 111320.0 * 1E6), me.getLongitudeE6()), null);
			paint.setColor(Color.argb(48, 30, 110, 230));
			canvas.drawCircle(p.x, p.y, p.y - q.y, paint);
		}
		paint.setColor(Color.rgb(30, 110, 230));
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
