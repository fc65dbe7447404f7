/*
 * Polls a tracking server from a background HandlerThread and keeps one balloon pin per tracker on
 * the map. startUpdate clears the pins and posts the work runnable, which replaces any running
 * PositionParser. Each parser builds its query from race and startNos and hands every usable
 * position to the UI thread, where addItem swaps it in. In its finally block the parser posts work
 * again after DELAY, as long as doIt is set and the parser was not cancelled. DELAY is static, so
 * an interval sent by the server changes the polling rate of every instance.
 */
package de.norratia.cyclassics.activities.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.model.db.FavouriteItem;
import de.norratia.cyclassics.utils.CyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows live tracker positions as balloon pins. A HandlerThread schedules polling, each poll
 * downloads positions in a PositionParser task, and each position replaces the earlier pin for the same
 * tracker.
 */
public class DriverMapOverlay extends BalloonItemizedOverlay<OverlayItem> {
	/**
	 * Milliseconds between polls, since postDelayed takes milliseconds: 30000 is 30 s. The parser
	 * overwrites it with any positive timeNextRequest.
	 */
	private static int DELAY = 30000;
	/**
	 * The parser reads this on its worker thread when it finishes. Clearing it does not remove a
	 * queued run; it only stops the chain after the poll in progress.
	 */
	private boolean doIt;
	private final Context mContext;
	private final ArrayList<OverlayItem> mOverlays;
	private final MapView mMapView;
	private final Handler mHandler;
	private final Looper mLooper;
	/**
	 * Runs on the HandlerThread. Each run cancels the previous parser before starting a new one,
	 * so at most one parser reschedules.
	 */
	private final Runnable work;
	private int race;
	protected PositionParser parser;
	private ArrayList<Integer> startNos;
	private String track;
	private final WeakReference<DriverMapOverlayListener> mRefFinishListener;
	private final WeakReference<TrackListener> mRefTrackListener;

	public interface DriverMapOverlayListener {
		public void setMeterToFinish(int meterToFinish);
	}

	public interface TrackListener {
		public void onTrackClick(String track);
	}

	public DriverMapOverlay(Context context, MapView mapView, int race,
			ArrayList<Integer> startNos,
			DriverMapOverlayListener finishListener, TrackListener rackListener) {
		// The gray dot is only the default marker; each DriverPin returns its own drawable from
		// getMarker.
		super(boundCenterBottom(context.getResources().getDrawable(
				R.drawable.pin_dot_gray)), mapView);

		mContext = context;
		mRefFinishListener = new WeakReference<DriverMapOverlayListener>(
				finishListener);
		mRefTrackListener = new WeakReference<TrackListener>(
				rackListener);
		mMapView = mapView;
		mOverlays = new ArrayList<OverlayItem>();

		// Populates the still empty list, so the overlay starts with zero items before the first
		// poll delivers pins.
		populate();

		HandlerThread thread = new HandlerThread("GeoPosUpdate",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();
		mHandler = new Handler(mLooper);

		work = new Runnable() {
			@Override
			public void run() {
				if (parser != null) {
					parser.cancel(true);
				}
				parser = new PositionParser(DriverMapOverlay.this);
				// From API 11 a plain execute runs tasks one after another on a shared serial
				// executor, so the thread pool is chosen explicitly there.
				if (Build.VERSION.SDK_INT >= 11)
					parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					parser.execute();
			}
		};

		setRace(race);
		setStartNos(startNos);
	}

	public void startUpdate() {
		// Dropping the pending run and cancelling the running parser leaves only the chain started
		// below. The cancelled parser's finally block sees isCancelled and does not post again.
		mHandler.removeCallbacks(work);
		if (parser != null) {
			parser.cancel(true);
		}
		if (mOverlays != null) {
			mOverlays.clear();
		}
		doIt = true;
		mHandler.postDelayed(work, 0);
	}

	public void stopUpdate() {
		doIt = false;
	}

	@Override
	protected void onTrackClick(int index, OverlayItem item) {
		// The title is the tracking key; addItem compares later pins' titles to it, ignoring case.
		track = item.getTitle();
		if (mRefTrackListener != null)
			mRefTrackListener.get().onTrackClick(track);
	}

	public void resetTracking() {
		// With track null, addItem no longer moves the map.
		track = null;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public void addItem(DriverPin overlay) {
		// contains and remove use DriverPin.equals, which compares startnummer, identifier and
		// identityCounter. A fresh position for the same tracker therefore replaces the old pin,
		// and the new pin goes to the end of the list.
		if (mOverlays.contains(overlay)) {
			mOverlays.remove(overlay);
		}

		// Removing the old pin shifts the indices, so the open balloon is hidden and the focus is
		// reset before populate rebuilds the items.
		hideBalloon();
		mOverlays.add(overlay);
		setLastFocusedIndex(-1);
		populate();

		// keep the map centred on the tracked rider
		if (track != null && overlay.getTitle().equalsIgnoreCase(track)) {
			mMapView.getController().animateTo(overlay.getPoint());
		}

	}
    
	@Override
	public int size() {
		return mOverlays.size();
	}

	/**
	 * doInBackground runs on a pool thread and reaches the overlay's fields through the weak
	 * reference. onProgressUpdate runs on the UI thread, so pins enter mOverlays only there.
	 */
	public class PositionParser extends AsyncTask<String, DriverPin, Void> {

		private final WeakReference<DriverMapOverlay> ref;

		public PositionParser(DriverMapOverlay overlay) {
			ref = new WeakReference<DriverMapOverlay>(overlay);
		}

		@Override
		protected Void doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			try {
				// Each start number gets a key from its list index: startNos [12, 345] gives
				// {"startnummer_0":12,"startnummer_1":345}. An empty list adds no ppos parameter.
				JSONObject ppos = new JSONObject();
				int count = ref.get().startNos.size();
				for (int i = 0; i < count; i++) {
					ppos.put(String.format("startnummer_%d", i), ref.get().startNos.get(i));
				}
				
				String strUrl = "http://tracker.example/positions/get/?";
				// With startNos [12] and race 100 the query becomes
				// ppos={"startnummer_0":12}&rennen=100. A race of 0 leaves out rennen.
				if (ppos.length() > 0)
					strUrl = strUrl.concat("ppos=").concat(ppos.toString()).concat("&");
				if (ref.get().race != 0)
					strUrl = strUrl.concat("rennen=").concat(String.valueOf(ref.get().race));

				URL url = new URL(strUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				// A connect or read that takes longer than 15 s throws SocketTimeoutException,
				// which lands in the catch below; the finally block still reschedules.
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				Reader reader = new BufferedReader(new InputStreamReader(in,
						"UTF-8"));
				Writer writer = new StringWriter();
				// Reads the whole body in 1024-char chunks before parsing it as one JSON object.
				char[] ca = new char[1024];
				int n;
				while ((n = reader.read(ca)) != -1) {
					writer.write(ca, 0, n);
				}
				String requestResult = writer.toString();
				JSONObject json = new JSONObject(requestResult);

				CyLog.i("strUrl", strUrl);
				CyLog.i("json", json.toString(2));

				// Each top-level value is one tracker object; the key itself is not used.
				Iterator<?> iter = json.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					JSONObject obj;

					obj = json.getJSONObject(key);

					double _lat, _lng;

					// isNull is also true for an absent key. Then -1.0 marks a missing coordinate,
					// and such an entry gets no pin at the check further down.
					_lat = obj.isNull("latitude") ? -1.0	: obj.getDouble("latitude");
					_lng = obj.isNull("longitude") ? -1.0 : obj.getDouble("longitude");

					String startNo = obj.isNull("startnummer") ? ""	: obj.getString("startnummer");
					String identifier = obj.isNull("identifier") ? ""	: obj.getString("identifier");
					int identityCounter = obj.isNull("identityCounter") ? 1 : obj.getInt("identityCounter");
					boolean isUpToDate = obj.isNull("isUpToDate") ? false : obj.getBoolean("isUpToDate");
					// The server sends seconds and they are scaled to milliseconds. A missing
					// stamp falls back to the current time.
					long tstamp = obj.isNull("tstamp") ? System.currentTimeMillis() : obj.getLong("tstamp") * 1000L;
					// Seconds become milliseconds, so 20 gives 20000. -1 leaves DELAY unchanged.
					int timeNextRequest = obj.isNull("timeNextRequest") ? -1 : obj.getInt("timeNextRequest") * 1000;
					int metertofinish = obj.isNull("metertofinish") ? -1 : obj.getInt("metertofinish");

					SimpleDateFormat sdf;
					sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN);

					// The snippet shows either "Stand" or "Inaktiv seit" before the formatted
					// time, depending on isUpToDate.
					String _snippet = String.format("%s %s", (isUpToDate ? "Stand" : "Inaktiv seit"), sdf.format(new Date(tstamp)));
					int _drw = -1;
					String _title = null;

					// Vehicle pins take a drawable chosen by race. A race other than 55, 100, 155
					// or 210 leaves _drw at -1, so no pin is published.
					if (startNo.equalsIgnoreCase("fuehrungsfahrzeug")) {
						switch (ref.get().race) {
						case 55:
							_drw = R.drawable.pin_f055;
							break;
						case 100:
							_drw = R.drawable.pin_f100;
							break;
						case 155:
							_drw = R.drawable.pin_f155;
							break;
						case 210:
							_drw = R.drawable.pin_f210;
							break;
						}
						_title = "Führungsfahrzeug";
					} else if (startNo.equalsIgnoreCase("besenwagen")) {
						switch (ref.get().race) {
						case 55:
							_drw = R.drawable.pin_b055;
							break;
						case 100:
							_drw = R.drawable.pin_b100;
							break;
						case 155:
							_drw = R.drawable.pin_b155;
							break;
						case 210:
							_drw = R.drawable.pin_b210;
							break;
						}
						_title = "Besenwagen";
					} else {
						_drw = (isUpToDate ? R.drawable.pin_dot_orange
								: R.drawable.pin_dot_gray);

						// use the rider's name if the start number is a stored favourite
						String[] projection = { "name", "vorname" };
						// Looks up the start number among the stored favourites and reads name and
						// vorname from the first matching row.
						Cursor c = ref.get().mContext.getContentResolver()
								.query(FavouriteItem.CONTENT_URI, projection,
										"startnummer = ?",
										new String[] { startNo }, null);

						String name = null;
						String forname = null;

						if (c != null && c.moveToFirst()) {
							name = c.getString(0);
							forname = c.getString(1);
						}

						// Without a favourite name, start number 123 with identityCounter 2 gives
						// "Startnummer: 123  // 2", and with counter 1 the trailing space is
						// trimmed to "Startnummer: 123". With a name, counter 1 leaves just
						// "vorname name".
						if (!TextUtils.isEmpty(name)
								&& !TextUtils.isEmpty(forname))
							_title = String.format("%s %s %s", forname, name,
									(identityCounter == 1 ? ""
											: identityCounter)).trim();
						else
							_title = String
									.format("Startnummer: %s %s",
											startNo,
											(identityCounter == 1 ? ""
													: " // " + identityCounter))
									.trim();
						if (c != null)
							c.close();
					}

					if (_lat != -1.0 && _lng != -1.0 && _drw != -1) {
						// GeoPoint takes microdegrees: 53.55 becomes 53550000, and the cast
						// truncates any remaining fraction.
						GeoPoint p = new GeoPoint((int) (_lat * 1E6),
								(int) (_lng * 1E6));

						Drawable drw;
						int h = 0;

						// Vehicle markers are anchored bottom-centre, and their height h becomes
						// the pin's balloon bottom offset. Rider dots are centred and keep offset
						// 0.
						if (startNo.equalsIgnoreCase("fuehrungsfahrzeug")
								|| startNo.equalsIgnoreCase("besenwagen")) {
							// Renaming the start number here also changes the pin's equality key,
							// so this pin replaces earlier pins with the same new key.
							if (startNo.equalsIgnoreCase("fuehrungsfahrzeug")
									&& ref.get().race == 210)
								startNo = _title = "Spitzengruppe";

							drw = boundCenterBottom(ref.get().mContext
									.getResources().getDrawable(_drw));
							h = drw.getBounds().height();
						} else
							drw = boundCenter(ref.get().mContext.getResources()
									.getDrawable(_drw));

						DriverPin pin = new DriverPin(p, _title, _snippet,
								startNo, isUpToDate, identifier,
								identityCounter, tstamp, drw, h);

						// Passes the pin to onProgressUpdate on the UI thread.
						publishProgress(pin);
					}
					
					// the server decides when to poll next
					if (timeNextRequest > 0)
						DELAY = timeNextRequest;
					
					// The listener is called on this worker thread, not on the UI thread.
					if (metertofinish != -1 && ref.get().mRefFinishListener != null)
						ref.get().mRefFinishListener.get().setMeterToFinish(metertofinish);

				}

			} catch (SocketTimeoutException e) {
				// Errors are only printed. Pins published before the failure stay on the map.
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();

				// Reschedules after success and failure alike, so a failed request is retried
				// after DELAY. A cancelled request's chain has been replaced, so it ends here.
				if (ref.get().doIt && !isCancelled()) {
					ref.get().mHandler.postDelayed(ref.get().work, DELAY);
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(DriverPin... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call carries one pin, so only the first value is read.
			ref.get().addItem(values[0]);
		}
	}

	/**
	 * The new race is used from the next poll on, because the query is rebuilt for every request.
	 */
	public void setRace(int race) {
		if (mOverlays != null) {
			mOverlays.clear();
		}
		this.race = race;
	}

	/**
	 * The list is kept as given and read again by every later parser, so later changes to it reach
	 * the next query.
	 */
	public void setStartNos(ArrayList<Integer> startNos) {
		if (mOverlays != null) {
			mOverlays.clear();
		}
		this.startNos = startNos;
	}

}
