/*
 * Loads a KML route file on a background AsyncTask, then centres and zooms the map on its first
 * path and draws it as a coloured line with filled triangles at preset kilometre marks. loadPath
 * picks the mark table, cancels any running parse and hides the current route. The parse result
 * reaches changePath on the UI thread, which resets the cached corner so the next draw rebuilds.
 * draw renders the route into an offscreen bitmap only when the visible corners change, and
 * otherwise reuses the stored bitmap. Each rebuild hands start and finish pins to the activity's
 * extra overlay, but only when the FavMapActivity constructor was used.
 */
package de.norratia.cyclassics.activities.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.kml.KML;
import de.norratia.cyclassics.utils.kml.KMLPath;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Draws the first path of a loaded KML route plus kilometre triangles, caching the rendered route
 * as a bitmap that is reused while the visible map corners stay the same and no new route arrives.
 */
public class PathMapOverlay extends Overlay {

	/**
	 * Identity matrix: it is created once and never altered, so the cached bitmap is drawn
	 * unscaled at the canvas origin.
	 */
	private Matrix drwMatrix;
	/**
	 * Offscreen rendering of the route for the view held in topLeft and bottomRight; it is
	 * replaced whenever those corners change.
	 */
	private Bitmap drwCache;

	private MapView map;
	private Context context;
	/**
	 * Set only by the FavMapActivity constructor; while it is null, no start or finish pins are
	 * added.
	 */
	private FavMapActivity mapActivity;

	private KML kml;
	private KMLParser parser;

	/**
	 * Kilometre marks for the current route, chosen in loadPath from dist; each is multiplied by
	 * 1000 and compared with the accumulated distance in metres.
	 */
	private double[] trianglePos;

	/**
	 * Geographic corners of the view the cache was drawn for; changePath nulls topLeft to force a
	 * rebuild.
	 */
	private GeoPoint topLeft;
	private GeoPoint bottomRight;

	/**
	 * Route key set by loadPath; it selects both the mark table and the start pin drawable.
	 */
	private int dist;

	public PathMapOverlay(Context context, MapView mapView) {
		this.context = context.getApplicationContext();
		this.map = mapView;
		this.drwMatrix = new Matrix();
	}

	public PathMapOverlay(FavMapActivity context, MapView mapView) {
		this.context = context.getApplicationContext();
		this.mapActivity = context;
		this.map = mapView;
		this.drwMatrix = new Matrix();
	}

	/**
	 * Reads the KML file off the UI thread and hands the result back through changePath, holding
	 * the overlay only through a weak reference.
	 */
	public class KMLParser extends AsyncTask<String, Void, KML> {

		private WeakReference<PathMapOverlay> ref;

		public boolean stop;

		public KMLParser(PathMapOverlay overlay) {
			this.ref = new WeakReference<PathMapOverlay>(overlay);
		}

		@Override
		protected KML doInBackground(String... params) {

			String path = params[0];

			InputStream in = null;
			KML kml = null;

			// openFileInput opens a file in the app's private storage; a missing file is logged
			// and yields a null result, which changePath treats as no route.
			try {
				in = context.openFileInput(path);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (in == null) {
				kml = null;
			} else {
				kml = KML.newInstance(in);
			}

			return kml;
		}

		/**
		 * Runs on the UI thread; AsyncTask calls onCancelled instead of this method for a
		 * cancelled task, so a superseded parse cannot replace the newer route.
		 */
		@Override
		protected void onPostExecute(KML result) {
			super.onPostExecute(result);
			ref.get().changePath(result);
		}
	}

	/**
	 * Does nothing for a null file name; otherwise records dist, picks the mark table, stops the
	 * earlier parser, hides the old route at once and starts a fresh parse.
	 */
	@SuppressLint("NewApi")
	public void loadPath(String kmlFileName, int dist) {
		if (kmlFileName != null) {
			this.dist = dist;

			// Only the keys 55, 100, 155 and 210 have tables.
			switch (this.dist) {
			case 55:
				this.trianglePos = new double[]{9,17,30,40,50};
				break;
			case 100:
				this.trianglePos = new double[]{10,17,30,40,50,60,69,78,85};
				break;
			case 155:
				this.trianglePos = new double[]{10,17,30,40,50,62,76,85,102,112,122,130,140,150};
				break;
			case 210:
				this.trianglePos = new double[]{10,17,30,40,52,64,76,84,102,115,130,138,150,166,172.5};
				break;
			}

			// kill old loading threads
			if (parser != null) {
				parser.stop = true;
				parser.cancel(true);
			}

			clear();

			parser = new KMLParser(this);

			// From Honeycomb on, plain execute runs tasks one at a time on a shared thread, so the
			// thread pool is requested explicitly to keep the parse from waiting behind other
			// tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				parser.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, kmlFileName);
			} else {
				parser.execute(kmlFileName);
			}
		}
	}

	private void changePath(KML kml) {
		this.kml = kml;
		// Nulling topLeft makes the next draw miss the cache check and rebuild, even when the view
		// has not moved.
		topLeft = null;

		centerMap();
	}

	private void clear() {
		this.kml = null;
		map.invalidate();
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Fits the map to the first path's bounding box: the spans are the absolute top-bottom and
	 * left-right differences and the centre is their midpoint, e.g. top 200 and bottom 100 give a
	 * span of 100 and a centre of 150.
	 */
	public void centerMap() {
		if (kml != null) {
			ArrayList<KMLPath> kmlpaths = kml.getPaths();

			// wenn wir eine path haben, aktualiseren wir die map
			// position
			if (kmlpaths.size() > 0) {
				KMLPath path = kmlpaths.get(0);
				map.getController().zoomToSpan(
						Math.abs(path.top - path.bottom),
						Math.abs(path.left - path.right));
				map.getController().animateTo(
						new GeoPoint((path.top + path.bottom) / 2,
								(path.left + path.right) / 2));
			}
		}
		map.invalidate();
	}

	/**
	 * A point exactly on an edge counts as outside. Latitude falls down the screen, so the point
	 * must lie below the top and above the bottom, while longitude grows to the right.
	 */
	private boolean isInMap(Projection proj, GeoPoint p) {
		GeoPoint topleft = proj.fromPixels(0, 0);
		GeoPoint bottumright = proj.fromPixels(map.getWidth() - 1,
				map.getHeight() - 1);

		int py = p.getLatitudeE6();
		int px = p.getLongitudeE6();
		int topleftY = topleft.getLatitudeE6();
		int topleftX = topleft.getLongitudeE6();
		int bottumrightY = bottumright.getLatitudeE6();
		int bottumrightX = bottumright.getLongitudeE6();

		return (topleftY > py && py > bottumrightY && topleftX < px && px < bottumrightX);
	}
	
	/**
	 * Left empty; all rendering happens in the four-argument draw, which does not call this one.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {}

	/**
	 * Returns false, so no extra redraw is requested; the shadow pass draws nothing.
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		if (kml != null) {
			if (!shadow) {
				Paint strokePaint = new Paint();
				strokePaint.setAntiAlias(true);
				strokePaint.setDither(true);

				strokePaint.setColor(context.getResources().getColor(
						R.color.map_path));
				strokePaint.setStyle(Style.STROKE);

				strokePaint.setStrokeJoin(Join.ROUND);
				strokePaint.setStrokeCap(Cap.ROUND);
				strokePaint.setStrokeWidth(7);

				Paint fillPaint = new Paint();
				fillPaint.setAntiAlias(true);
				fillPaint.setDither(true);

				fillPaint.setColor(context.getResources().getColor(
						R.color.map_path));
				fillPaint.setStyle(Style.FILL);

				fillPaint.setStrokeJoin(Join.ROUND);
				fillPaint.setStrokeCap(Cap.ROUND);
				fillPaint.setStrokeWidth(7);

				Paint linePaint = new Paint();
				linePaint.setAntiAlias(true);
				linePaint.setDither(true);

				linePaint.setColor(Color.WHITE);
				linePaint.setStyle(Style.STROKE);

				linePaint.setStrokeJoin(Join.ROUND);
				linePaint.setStrokeCap(Cap.ROUND);
				linePaint.setStrokeWidth(2);

				Projection proj = mapView.getProjection();

				GeoPoint tmpTopLeft = proj.fromPixels(0, 0);
				GeoPoint tmpBottomRight = proj.fromPixels(map.getWidth() - 1,
						map.getHeight() - 1);

				// prüfe ob wir keine neue cache bild brauchen
				if (topLeft != null
						&& bottomRight != null
						&& topLeft.getLatitudeE6() == tmpTopLeft
								.getLatitudeE6()
						&& bottomRight.getLatitudeE6() == tmpBottomRight
								.getLatitudeE6()
						&& topLeft.getLongitudeE6() == tmpTopLeft
								.getLongitudeE6()
						&& bottomRight.getLongitudeE6() == tmpBottomRight
								.getLongitudeE6()) {
					canvas.drawBitmap(drwCache, drwMatrix, strokePaint);
				} else {
					topLeft = tmpTopLeft;
					bottomRight = tmpBottomRight;

					// erstelle neue cache bild
					drwCache = Bitmap.createBitmap(canvas.getWidth(),
							canvas.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas mapCanvas = new Canvas(drwCache);

					ArrayList<Path> paths = new ArrayList<Path>();
					ArrayList<Path> triangles = new ArrayList<Path>();
					Path path = null;

					// firstPoint means the next visible point starts a new Path; lastPoint keeps
					// the previous point's pixels even when that point is off-screen.
					boolean firstPoint = true;
					Point lastPoint = null;
						
					GeoPoint startPoint = null;
					GeoPoint zielPoint = null;
					
					// This dist shadows the field and sums metres between consecutive points;
					// dist_index is the next mark to reach, or -1 once every mark is passed.
					Location oldLoc = null;
					double dist = 0;
					int dist_index = 0;
					ArrayList<KMLPath> kmlpaths = kml.getPaths();
					if (kmlpaths.size() == 0) return false;
					ArrayList<GeoPoint> points = kmlpaths.get(0).getPoints();
					int points_count = points.size();
					for (int i = 0; i < points_count; i++) {
						GeoPoint p = points.get(i);
						Location loc = new Location("KML");
						loc.setLatitude((double) p.getLatitudeE6() / 1E6);
						loc.setLongitude((double) p.getLongitudeE6() / 1E6);

						Point pp = new Point();
						proj.toPixels(p, pp);

						if (isInMap(proj, p)) {
							if (i==0) startPoint = p;
							else if (i==points_count-1) zielPoint = p;
							
							// A new segment starts at the previous, possibly off-screen, point, so
							// the line enters from the view edge.
							if (firstPoint) {
								path = new Path();
								paths.add(path);

								if (lastPoint != null) {
									path.moveTo(lastPoint.x, lastPoint.y);
									path.lineTo(pp.x, pp.y);
								} else {
									path.moveTo(pp.x, pp.y);
								}
								firstPoint = false;
							} else {
								path.lineTo(pp.x, pp.y);
							}
							
							if (dist_index != -1) {
								if (oldLoc == null) {
									oldLoc = loc;
								} else {
									// Distance grows over every point, visible or not, so mark
									// positions do not depend on the view. With marks {9,17,...},
									// once the sum first exceeds 9000 m a triangle is placed at
									// that point and the next target becomes 17000 m.
									dist += oldLoc.distanceTo(loc);
									if (dist <= trianglePos[dist_index]*1000) {
										oldLoc = loc;
									} else {
										// Latitude is negated because screen y grows downward.
										// Going north: deltaX 0 and deltaY negative give atan2 =
										// -π/2, abs gives π/2 = 90°, and rotating by -90 turns the
										// tip direction (1,0) into (0,-1), up the screen. Going
										// east gives 0, so 2π = 360° is used, which leaves the tip
										// pointing east.
										double deltaX = loc.getLongitude() - oldLoc.getLongitude();
										double deltaY = -(loc.getLatitude() - oldLoc.getLatitude());
										double inRads = Math.atan2(deltaY, deltaX);

										if (inRads < 0)
											inRads = Math.abs(inRads);
										else
											inRads = 2 * Math.PI - inRads;

										float pathDegrees = (float) Math
												.toDegrees(inRads);
										// The tip sits on the route point and the base lies 22 px
										// behind it, 20 px wide.
										float[] trianglePoints = new float[] { 0,
												0, -22, 10, -22, -10 };
										float[] trianglePointsDist = new float[6];

										Matrix triangleMatrix = new Matrix();
										triangleMatrix.setRotate(-pathDegrees);
										triangleMatrix.mapPoints(
												trianglePointsDist,
												trianglePoints);

										Path trianglePath = new Path();

										trianglePath.moveTo(pp.x
												+ trianglePointsDist[0], pp.y
												+ trianglePointsDist[1]);
										trianglePath.lineTo(pp.x
												+ trianglePointsDist[2], pp.y
												+ trianglePointsDist[3]);
										trianglePath.lineTo(pp.x
												+ trianglePointsDist[4], pp.y
												+ trianglePointsDist[5]);
										trianglePath.close();
										triangles.add(trianglePath);

										dist_index++;
										if (dist_index >= trianglePos.length)
											dist_index = -1; // ab jetzt gibt
																// es keine
																// dreicke mehr


										oldLoc = loc;
									}
								}
							}
						} else {
							// Leaving the view: the current segment is extended to this off-screen
							// point so the line reaches the edge, and then it is ended.
							if (path != null) {
								if (firstPoint) {
									path.moveTo(pp.x, pp.y);
								} else {
									path.lineTo(pp.x, pp.y);
								}
								path = null;
								firstPoint = true;
							}
							
							// Off-screen points still advance the distance and step past marks,
							// but they add no triangle.
							if (dist_index != -1) {
								if (oldLoc == null) {
									oldLoc = loc;
								} else {
									dist += oldLoc.distanceTo(loc);
									if (dist <= trianglePos[dist_index]*1000) {
										oldLoc = loc;
									} else {
										dist_index++;
										if (dist_index >= trianglePos.length)
											dist_index = -1;

										oldLoc = loc;
									}
								}
							}
						}
						lastPoint = pp;
					}

					// Lines are drawn first so triangles sit on top; each triangle is filled in
					// the route colour, then outlined in white.
					int paths_count = paths.size();
					for (int i = 0; i < paths_count; i++) {
						Path p = paths.get(i);
						mapCanvas.drawPath(p, strokePaint);
					}

					int triangles_count = triangles.size();
					for (int i = 0; i < triangles_count; i++) {
						Path p = triangles.get(i);
						mapCanvas.drawPath(p, fillPaint);
						mapCanvas.drawPath(p, linePaint);
					}

					// startPoint and zielPoint are set only when the route's first or last point
					// is visible, and the pins are added again on every cache rebuild.
					if (mapActivity != null) {
						PathExtraMapOverlay o = mapActivity
								.getPathExtraMapOverlay();
						if (o != null) {
							Drawable m = null;
							if (startPoint != null) {
								switch (this.dist) {
									case 55:
										m = context.getResources().getDrawable(
												R.drawable.pin_s055);
										break;
									case 100:
										m = context.getResources().getDrawable(
												R.drawable.pin_s100);
										break;
									case 155:
										m = context.getResources().getDrawable(
												R.drawable.pin_s155);
										break;
									case 210:
										m = context.getResources().getDrawable(
												R.drawable.pin_s210);
										break;
								}
								o.addPathPin(startPoint, "Start",	"", m);
							}
							if (zielPoint != null) {
								m = context.getResources().getDrawable(
										R.drawable.pin_ziel);
								o.addPathPin(zielPoint, "Ziel", "", m);
							}

						}
					}
					canvas.drawBitmap(drwCache, drwMatrix, strokePaint);
				}
			}
		}
		return false;
	}
}
