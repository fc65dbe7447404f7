// Stand-in for the Google Maps add-on (v1): a map without tiles. It draws its overlays in list
// order, offers single taps to them from the top and places child views at their GeoPoint.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final GestureDetector gestures;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	// span asked for by zoomToSpan; kept (and refitted on a new centre or size) until setZoom
	private int spanLatE6 = -1, spanLonE6 = -1;
	private boolean satellite;

	/** A child placed with its bottom centre on point, moved up or down by y pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int y) {
			super(width, height);
			this.point = point;
			this.y = y;
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onSingleTap(e);
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/** This stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		if (spanLatE6 >= 0)
			fitSpan();
		moved();
	}

	int setZoom(int zoomLevel) {
		spanLatE6 = spanLonE6 = -1;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		moved();
		return zoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		spanLatE6 = Math.abs(latSpanE6);
		spanLonE6 = Math.abs(lonSpanE6);
		fitSpan();
		moved();
	}

	/** The highest zoom level at which the span around the centre fits the view. */
	private void fitSpan() {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0)
			return;
		double lat = center.getLatitudeE6() / 1E6, dLat = spanLatE6 / 2E6;
		int z = MAX_ZOOM;
		for (; z > MIN_ZOOM; z--) {
			double world = Projection.worldSize(z);
			double px = spanLonE6 / 360E6 * world;
			double py = Projection.mercatorY(lat - dLat, world) - Projection.mercatorY(lat + dLat, world);
			if (px <= w && py <= h)
				break;
		}
		zoom = z;
	}

	private void moved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (spanLatE6 >= 0)
			fitSpan();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams
					&& ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				child.layout(p.x - w / 2, p.y + lp.y - h, p.x - w / 2 + w, p.y + lp.y);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 50) : Color.rgb(236, 232, 223));
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			again |= o.draw(canvas, this, true, when);
			again |= o.draw(canvas, this, false, when);
		}
		if (again)
			postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		gestures.onTouchEvent(event);
		return true;
	}

	/** Offers the tap to the overlays from the top; true if one took it. */
	protected boolean onSingleTap(MotionEvent e) {
		GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTap(p, this))
				return true;
		}
		return false;
	}
}
