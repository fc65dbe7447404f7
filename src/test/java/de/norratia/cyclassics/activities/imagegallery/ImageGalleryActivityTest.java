/*
 * Robolectric tests of the image gallery and its zoomable image view. The first test opens the
 * gallery from the main menu and checks each grid image by the single colour it was drawn in. It
 * then taps the second image to open the full-screen pager and drives a one-finger drag and a
 * two-finger spread through synthetic touch events, reading the results off the image matrix. The
 * second test drags a standalone view. colours waits for the images to load and reads them in
 * reading order, page finds a pager page by its left edge, and touch builds multi-pointer events.
 */
package de.norratia.cyclassics.activities.imagegallery;

import static de.norratia.cyclassics.Screens.open;
import static de.norratia.cyclassics.Screens.tap;
import static de.norratia.cyclassics.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.Screens;
import de.norratia.cyclassics.utils.ScalingImageView;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

	// the one colour of each stored image: bild1.png, bild2.png, bild3.png
	private static final int[] COLOURS = { 0xffc81e1e, 0xff1e78c8, 0xff28a03c };

	@Test
	public void gridOpensTheTappedImageFullScreenToPanZoomAndPage() throws Exception {
		ImageGalleryActivity gallery = open(ImageGalleryActivity.class, tap(Screens.main(), "Bildergalerie"));
		assertEquals("Bildergalerie", gallery.getTitle().toString());
		ViewGroup grid = (ViewGroup) gallery.findViewById(R.id.gridview_imagegallery);
		// Three stored images in stored order, each sampled once it has loaded.
		assertArrayEquals(COLOURS, colours(grid));

		// Child index 1 is the second image, so the pager should open on position 1.
		grid.getChildAt(1).performClick();
		ImageFullscreenActivity full = open(ImageFullscreenActivity.class, shadowOf(gallery).getNextStartedActivity());
		// The pager is the only child of the full-screen activity's content view.
		ViewPager pager = (ViewPager) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		assertArrayEquals(COLOURS, colours(pager)); // the pages either side are there to page to

		// Page 1 is the one shown; the other two are laid out beside it.
		ScalingImageView image = (ScalingImageView) page(pager, 1);
		float[] before = values(image);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 150));
		// The one-finger drag from (100,100) to (130,150) should shift the translation by exactly
		// (30,50).
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 150));
		float[] panned = values(image);
		assertEquals(before[Matrix.MTRANS_X] + 30, panned[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 50, panned[Matrix.MTRANS_Y], 0.01);

		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200));
		// The second finger goes down at x 310, 300 pixels from the first; pointer index 1 is
		// packed into the action's upper bits.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 200, 310, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 400, 200));
		// The fingers spread to 400 and then 600 apart; the expected factor 1.5 is 600 over 400,
		// so the test measures the zoom from the first move and not from the 300 at pointer down.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -100, 200, 500, 200));
		assertEquals(panned[Matrix.MSCALE_X] * 1.5f, values(image)[Matrix.MSCALE_X], 0.01);
	}

	@Test
	public void dragMovesAnImageDrawnWithoutMatrix() {
		ScalingImageView image = new ScalingImageView(RuntimeEnvironment.getApplication());
		// With the MATRIX scale type the view draws through the image matrix that values reads.
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.layout(0, 0, 100, 100);
		image.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)); // after layout, which clears it
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 60));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 60));
		// The matrix starts with no translation, so after the drag from (10,10) to (40,60) it
		// holds exactly (30,50).
		assertEquals(30, values(image)[Matrix.MTRANS_X], 0.01);
		assertEquals(50, values(image)[Matrix.MTRANS_Y], 0.01);
	}

	/** The colour each image view shows once the images have loaded, in reading order. */
	private static int[] colours(ViewGroup g) throws InterruptedException {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the image loader answers in batches
			// A child whose drawable is not yet a BitmapDrawable counts as not loaded, so the wait
			// goes on until every child has its bitmap.
			for (int i = 0; i < g.getChildCount(); i++)
				if (!(((ImageView) g.getChildAt(i)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		});
		View[] v = new View[g.getChildCount()];
		for (int i = 0; i < v.length; i++)
			v[i] = g.getChildAt(i);
		// Sorting by top and then by left gives reading order whatever the child order; pager
		// pages share one top, so they sort by their left edges.
		Arrays.sort(v, Comparator.comparingInt(View::getTop).thenComparingInt(View::getLeft));
		int[] c = new int[v.length];
		for (int i = 0; i < v.length; i++)
			c[i] = ((BitmapDrawable) ((ImageView) v[i]).getDrawable()).getBitmap().getPixel(1, 1);
		return c;
	}

	/** The page the pager shows at this position. */
	private static View page(ViewPager pager, int position) {
		// Pages are laid out side by side, page n starting at n times the pager width; a page that
		// is not laid out makes the lookup fail.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth())
				return pager.getChildAt(i);
		throw new AssertionError("no page " + position);
	}

	private static float[] values(ImageView v) {
		// An Android matrix exposes nine values, indexed by Matrix constants such as MTRANS_X.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m;
	}

	/** A touch event with one pointer per x, y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// Each x, y pair becomes one pointer, with ids counting up from 0; an odd trailing value
		// is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// Down time and event time are 0, both precisions are 1, and the source is the touch
		// screen.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
