/*
 * Holds route pins on the map, each shown with a balloon and a navi action that starts navigation
 * to the pin. Pins live in the overlays list, which createItem and size read by index after each
 * populate call.
 */
package de.norratia.cyclassics.activities.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.norratia.cyclassics.R;

import java.util.ArrayList;

public class PathExtraMapOverlay extends BalloonItemizedOverlay<OverlayItem> {
    public final static String TAG = PathExtraMapOverlay.class.getSimpleName();

	private MapView mapView;
	private Activity activity;
	private ArrayList<OverlayItem> overlays;
	
	public int top;
	public int left;
	public int bottom;
	public int right;
	
	public PathExtraMapOverlay(Activity context, MapView map) {
		// The default marker is anchored at its bottom centre, so the pin tip sits on the point.
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.pin_dot_gray)), map);
	    Log.d(TAG, "onCreate() entered...");
		activity = context;
		mapView = map;

		overlays = new ArrayList<OverlayItem>();
		// Populating the empty list readies the overlay for drawing before any pin is added.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

    @Override
    protected boolean onBalloonTap(int index, OverlayItem item) {
        return true;
    }

    @Override
	protected void onNaviClick(int index, OverlayItem item) {
    	GeoPoint point = item.getPoint();
        // E6 coordinates are divided by 1E6, so 53550000 becomes 53.55. Latitude and longitude are
        // joined by a comma in the query.
        Uri uri = Uri.parse("google.navigation:q=" + (point.getLatitudeE6() / 1E6) + "," + (point.getLongitudeE6() / 1E6) + "&mode=w");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri); 
        activity.startActivity(intent);							
    }
    
	public void addPathPin(GeoPoint point, String title, String snippet, Drawable drw) {
		drw = boundCenterBottom(drw);
		PathPin pathPin = new PathPin(point, title, snippet, drw, null);

		addItem(pathPin);
	}
	
	private void addItem(OverlayItem overlay) {
		// An item already in the list is removed and added again, so it moves to the end.
		if (overlays.contains(overlay)) {
			overlays.remove(overlay);
		}
		overlays.add(overlay);
		// Clearing the focused index before populate keeps focus from pointing at an index the
		// changed list may now use for another pin.
		setLastFocusedIndex(-1);
		populate();
		mapView.invalidate();
	}

	public ArrayList<OverlayItem> getOverlays() {
		return overlays;
	}
	
    public int size() {
    	return overlays.size();
    }
}
