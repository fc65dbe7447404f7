// Stand-in for the Google Maps add-on (v1): draws each item's marker at its point and hit-tests
// taps against the markers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		}
		return d;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem(0 .. size()-1); draw and tap use these until the next call. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++)
			items.add(createItem(i));
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected int getPopulatedCount() {
		return items.size();
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	/** The item's marker, or the default marker when the item has none. */
	protected Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : defaultMarker;
	}

	/** Indices in drawing order: list order, the focused item last so it lies on top. */
	private int[] order() {
		int n = items.size(), k = 0;
		int[] order = new int[n];
		for (int i = 0; i < n; i++)
			if (i != lastFocusedIndex)
				order[k++] = i;
		if (k < n)
			order[k] = lastFocusedIndex;
		return order;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (int i : order()) {
			Item item = items.get(i);
			Drawable d = item == null ? null : markerOf(item);
			if (d == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint g, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(g, null);
		Point p = new Point();
		int[] order = order();
		for (int k = order.length - 1; k >= 0; k--) {
			int i = order[k];
			Item item = items.get(i);
			Drawable d = item == null ? null : markerOf(item);
			if (d == null)
				continue;
			proj.toPixels(item.getPoint(), p);
			if (d.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				lastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
