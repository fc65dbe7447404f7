/*
 * Measures the ground distance covered by the scale bar image's width across the map's vertical
 * middle, and reports it to a ZoomLevelListener when the rounded value changes. The measurement
 * runs on the non-shadow pass, after which drawing is left to Overlay.
 */
package de.norratia.cyclassics.activities.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.norratia.cyclassics.R;

public class ScaleMapOverlay extends Overlay {

	private int oldScale;
	private int width;

	private ZoomLevelListener zoomLevelListener;

	public ScaleMapOverlay(Context context) {
		Drawable img = context.getResources().getDrawable(
				R.drawable.massstab);
		// Intrinsic pixel width of the scale bar drawable; the distance is measured across exactly
		// this many pixels.
		width = img.getIntrinsicWidth();
	}

	public interface ZoomLevelListener {
		public void onZoomLevelChanged(int scale, String unit);
	}

	public void setOnZoomLevelListener(ZoomLevelListener listener) {
		this.zoomLevelListener = listener;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		if (!shadow) {
			Projection proj = mapView.getProjection();
			GeoPoint p1 = proj.fromPixels(0, mapView.getHeight() / 2);
			GeoPoint p2 = proj.fromPixels(width, mapView.getHeight() / 2);

			Location l1 = new Location("GPS");
			l1.setLatitude(((double) p1.getLatitudeE6()) / 1E6);
			l1.setLongitude(((double) p1.getLongitudeE6()) / 1E6);

			Location l2 = new Location("GPS");
			l2.setLatitude(((double) p2.getLatitudeE6()) / 1E6);
			l2.setLongitude(((double) p2.getLongitudeE6()) / 1E6);

			// Distances over 1000 m are reported in whole kilometres by integer division, e.g.
			// 2500 m gives 2 "km"; exactly 1000 m stays 1000 "m".
			int m = (int) l1.distanceTo(l2);
			int scale = m>1000? m / 1000 : m;
			// oldScale starts at 0, so the first non-zero reading notifies; the listener has to be
			// set before the first draw.
			if (scale != oldScale) {
				zoomLevelListener.onZoomLevelChanged(scale, m > 1000 ? "km" : "m");
				oldScale = scale;
			}
		}
		return super.draw(canvas, mapView, shadow, when);
	}
}
