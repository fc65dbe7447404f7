// Stand-in for the map balloon library: a MapView that hands a single tap that hit no item to
// its OnSingleTapListener.
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {

	private OnSingleTapListener singleTapListener;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	@Override
	protected boolean onSingleTap(MotionEvent e) {
		if (super.onSingleTap(e))
			return true;
		return singleTapListener != null && singleTapListener.onSingleTap(e);
	}
}
