// Stand-in for the map balloon library: a tapped item opens a balloon over the map with its title,
// snippet and the buttons switched on.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

/**
 * The balloon is built in code from a LinearLayout and TextViews with fixed labels, where the
 * library inflates its balloon from a layout resource.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private LinearLayout balloon;
	private TextView title, snippet, close, navi, track, disclosure;
	private boolean showClose = true, showNavi, showTrack, showDisclosure, snapToCenter = true;
	private int currentIndex = -1;
	private Item currentItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	public void setShowClose(boolean show) {
		showClose = show;
	}

	public void setShowNavi(boolean show) {
		showNavi = show;
	}

	public void setShowTrack(boolean show) {
		showTrack = show;
	}

	public void setShowDisclosure(boolean show) {
		showDisclosure = show;
	}

	public void setSnapToCenter(boolean snap) {
		snapToCenter = snap;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	protected void onNaviClick(int index, Item item) {
	}

	protected void onTrackClick(int index, Item item) {
	}

	@Override
	protected boolean onTap(int index) {
		if (index < 0 || index >= getPopulatedCount() || getItem(index) == null) {
			hideBalloon();
			return false;
		}
		hideAllBalloons();
		currentIndex = index;
		currentItem = getItem(index);
		if (snapToCenter)
			mapView.getController().animateTo(currentItem.getPoint());
		if (balloon == null)
			createBalloon();
		title.setText(currentItem.getTitle());
		title.setVisibility(TextUtils.isEmpty(currentItem.getTitle()) ? View.GONE : View.VISIBLE);
		snippet.setText(currentItem.getSnippet());
		snippet.setVisibility(TextUtils.isEmpty(currentItem.getSnippet()) ? View.GONE : View.VISIBLE);
		close.setVisibility(showClose ? View.VISIBLE : View.GONE);
		navi.setVisibility(showNavi ? View.VISIBLE : View.GONE);
		track.setVisibility(showTrack ? View.VISIBLE : View.GONE);
		disclosure.setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
		// the balloon's bottom sits on the marker's top edge
		Drawable marker = markerOf(currentItem);
		int y = marker == null ? 0 : marker.getBounds().top;
		if (balloon.getParent() == null)
			mapView.addView(balloon);
		balloon.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, currentItem.getPoint(), y));
		balloon.setVisibility(View.VISIBLE);
		balloon.bringToFront();
		mapView.invalidate();
		return true;
	}

	public void hideBalloon() {
		if (balloon != null)
			balloon.setVisibility(View.GONE);
		currentIndex = -1;
		currentItem = null;
	}

	/** Hides the balloons of every balloon overlay on this overlay's map. */
	public void hideAllBalloons() {
		for (Overlay o : mapView.getOverlays())
			if (o instanceof BalloonItemizedOverlay)
				((BalloonItemizedOverlay<?>) o).hideBalloon();
		hideBalloon();
	}

	private void createBalloon() {
		Context context = mapView.getContext();
		float dp = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * dp);

		balloon = new LinearLayout(context);
		balloon.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setStroke((int) dp, Color.GRAY);
		bg.setCornerRadius(6 * dp);
		balloon.setBackground(bg);
		balloon.setPadding(pad, pad, pad, pad);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		texts.addView(title);
		texts.addView(snippet);
		balloon.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		navi = button(context, "Navi", pad);
		track = button(context, "Verfolgen", pad);
		disclosure = button(context, "\u203a", pad);
		close = button(context, "\u2715", pad);

		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = currentIndex;
				Item item = currentItem;
				if (item == null)
					return;
				if (v == close)
					hideBalloon();
				else if (v == navi)
					onNaviClick(index, item);
				else if (v == track)
					onTrackClick(index, item);
				else
					onBalloonTap(index, item);
			}
		};
		balloon.setOnClickListener(clicks);
		navi.setOnClickListener(clicks);
		track.setOnClickListener(clicks);
		disclosure.setOnClickListener(clicks);
		close.setOnClickListener(clicks);
	}

	private TextView button(Context context, String text, int pad) {
		TextView b = new TextView(context);
		b.setText(text);
		b.setTag(text);
		b.setTextColor(Color.rgb(30, 110, 230));
		b.setPadding(pad, 0, 0, 0);
		balloon.addView(b);
		return b;
	}
}
