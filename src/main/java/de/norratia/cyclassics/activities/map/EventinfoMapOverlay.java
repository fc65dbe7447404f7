/*
 * Downloads a KML file on a background task, fetches each pin's icon and adds one PathPin per
 * placemark while tracking their bounding box. When the task succeeds, onPostExecute zooms to that
 * box and opens a balloon: the first title containing selectItem, or a random pin when nothing is
 * selected. A non-empty selectItem also filters which pins are added. The navigation action sends
 * the tapped pin's coordinates as a view intent.
 */
package de.norratia.cyclassics.activities.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.kml.KML;
import de.norratia.cyclassics.utils.kml.KMLPin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class EventinfoMapOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays;
	private Activity activity;
    private MapView mapView;
    private String selectItem;
    /**
     * When false, pins get a null snippet instead of the KML description.
     */
    private boolean snippet;
    
	public EventinfoMapOverlay(Activity activity, MapView mapView) {
		this(activity, mapView, null, true);
	}
	
	/**
	 * executeOnExecutor is guarded by the SDK check below, which is why the API-level lint warning
	 * is suppressed.
	 */
	@SuppressLint("NewApi")
    public EventinfoMapOverlay(Activity activity, MapView mapView, String item, boolean snippet) {
		super(boundCenterBottom(activity.getResources().getDrawable(
				R.drawable.pin_dot_gray)), mapView);

		this.activity = activity;
		this.mapView = mapView;
        this.selectItem = item;
        this.snippet = snippet;
        
		overlays = new ArrayList<OverlayItem>();
        
		populate();

		// The download starts as soon as the overlay is constructed.
		KMLParser parser = new KMLParser(this);
		if (Build.VERSION.SDK_INT >= 11)
			parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			parser.execute();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// An index past the end yields null instead of throwing.
		return (i >= overlays.size() ? null : overlays.get(i));
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// Reports every balloon tap as handled without doing anything else.
		return true;
	}

	@Override
	protected void onNaviClick(int index, OverlayItem item) {
		GeoPoint geopoint= item.getPoint();
		// Microdegrees are divided back to degrees: 53550000 becomes 53.55.
		Uri uri = Uri.parse("google.navigation:q=" + 
				(geopoint.getLatitudeE6()/1e6) + "," + 
				(geopoint.getLongitudeE6()/1e6) + "&mode=w");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(i);
	}
    
	public void addItem(OverlayItem overlay) {
        // when an item is preselected, only matching pins are shown
        if(!TextUtils.isEmpty(selectItem) && !overlay.getTitle().contains(selectItem))
            return;
        
        if (overlays.contains(overlay)) {
			overlays.remove(overlay);
		}
		// invalidate below redraws the map so each pin shows up as it arrives.
		overlays.add(overlay);
		setLastFocusedIndex(-1);
		populate();
		mapView.invalidate();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<OverlayItem> getOverlays() {
		return overlays;
	}
    
    private void tapItem() {
        // With an empty selectItem every title contains it, so the first pin is opened. A null
        // selectItem opens nothing here.
        if(overlays == null || selectItem == null)
            return;
        
        int count = overlays.size();
        for (int index = 0; index < count; index++) {
            OverlayItem item = overlays.get(index);
            if(item.getTitle().contains(selectItem)) {
                onTap(index);
                return;
            }
        }
    }
    private void openRandomItem() {
        // Runs only when selectItem is null. With 5 pins, Math.random() * 5 truncates to an index
        // from 0 to 4.
        if(overlays == null || selectItem != null)
            return;
        
        int count = overlays.size();
        int index = (int) (Math.random() * count);
        onTap(index);
    }
	@Override
	public int size() {
		return overlays.size();
	}

	/**
	 * Bounding box of all pins in microdegrees, filled in by KMLParser.
	 */
	public int bottom, top, left, right;

	public void centerMap() {
        if(mapView == null)
            return;
        
		// With top 53600000 and bottom 53500000 the latitude span is 100000 and the centre
		// latitude is 53550000. The longitudes are handled the same way.
		mapView.getController().zoomToSpan(Math.abs(top - bottom),
				Math.abs(left - right));
		mapView.getController().animateTo(
				new GeoPoint((top + bottom) / 2, (left + right) / 2));
        
        tapItem();
        mapView.invalidate();
	}

	/**
	 * Runs the download on a pool thread. Pins reach the list through onProgressUpdate on the UI
	 * thread, and onPostExecute runs there after the last pin.
	 */
	public class KMLParser extends AsyncTask<String, PathPin, Void> {

		private WeakReference<EventinfoMapOverlay> ref;

		public KMLParser(EventinfoMapOverlay overlay) {
			ref = new WeakReference<EventinfoMapOverlay>(overlay);
		}

		@Override
		protected Void doInBackground(String... params) {
			HttpURLConnection urlConnection = null, iconConnection = null;
			try {
				URL url = new URL("http://tracker.example/positions/kml/eventinfo.kml");
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				KML kml = KML.newInstance(in);

				ArrayList<KMLPin> pins = kml.getPins();
				int pins_count = pins.size();
				boolean first = true;

				for (int i = 0; i < pins_count; i++) {
					KMLPin pin = pins.get(i);
                    String iconUrl = pin.getIconUrl();
                    // load the density-specific variant of the icon
                    if(iconUrl.endsWith(".png")) {
                        // With a resource prefix "_x", "pin.png" becomes "pin_x.png".
                        iconUrl = iconUrl.substring(0, iconUrl.length() - 4);
                        iconUrl = iconUrl.concat(ref.get().activity.getResources().getString(R.string.icon_prefix)).concat(".png");
                    }
					url = new URL(iconUrl);
					// Only one icon connection is open at a time; the finally block closes the
					// last one.
					if (iconConnection != null)
						iconConnection.disconnect();
					iconConnection = (HttpURLConnection) url.openConnection();
					in = new BufferedInputStream(iconConnection.getInputStream());

					ByteArrayBuffer baf = new ByteArrayBuffer(0);
					int current = 0;
					// Reads the icon one byte at a time into a buffer that grows as needed.
					while ((current = in.read()) != -1) {
						baf.append(current);
					}
					byte[] b = baf.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					BitmapFactory.decodeByteArray(b, 0, b.length, options);

					// A stream can be consumed only once, so each drawable gets its own stream
					// over the same bytes. One copy gets bottom-centre bounds for the map marker;
					// the other keeps no bounds.
					InputStream is = new ByteArrayInputStream(b);
					Drawable drwWithBounds = boundCenterBottom(Drawable
							.createFromStream(is, pin.getName()));

					is = new ByteArrayInputStream(b);
					Drawable drwPlain = Drawable.createFromStream(is,
							pin.getName());

					PathPin ppin = new PathPin(pin.getPoint(), pin.getName(),
							snippet ? pin.getDescription() : null, drwWithBounds, drwPlain);
					publishProgress(ppin);

					// track the bounding box of all pins for centerMap()
					int _lat = pin.getPoint().getLatitudeE6();
					int _lng = pin.getPoint().getLongitudeE6();
					// The first pin seeds all four sides. After that a longitude cannot be both
					// below left and above right, so else-if is enough on each axis.
					if (first) {
						first = false;
						ref.get().left = ref.get().right = _lng;
						ref.get().bottom = ref.get().top = _lat;

					} else {
						if (_lng < ref.get().left)
							ref.get().left = _lng;
						else if (_lng > ref.get().right)
							ref.get().right = _lng;

						if (_lat > ref.get().top)
							ref.get().top = _lat;
						else if (_lat < ref.get().bottom)
							ref.get().bottom = _lat;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				// A failed download neither moves the map nor opens a pin: onPostExecute is skipped.
				cancel(false);
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
				if (iconConnection != null)
					iconConnection.disconnect();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(PathPin... values) {
			super.onProgressUpdate(values);
			ref.get().addItem(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// centerMap opens the selected pin through tapItem; the random pin opens only when no
			// selection exists.
			ref.get().centerMap();
			ref.get().openRandomItem();
		}
	}
}
