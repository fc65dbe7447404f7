package de.norratia.cyclassics.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that pans on drag and zooms on pinch by changing its image matrix.
 */
public class ScalingImageView extends NetworkImageView {

  private GestureDetectorCompat mGestureDetectorCompat;
  private ScaleGestureDetector mScaleGestureDetector;

  public ScalingImageView(Context context) {
    super(context);
    initView(context);
  }

  public ScalingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  private void initView(Context context) {
    ImageGestureListener imageGestureListener = new ImageGestureListener();
    mGestureDetectorCompat = new GestureDetectorCompat(context, imageGestureListener);
    mScaleGestureDetector = new ScaleGestureDetector(context, imageGestureListener);

    // Starts from an identity matrix; all panning and zooming accumulate in it.
    setImageMatrix(new Matrix());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The scale detector is fed first so that its isInProgress is already current when onScroll
    // runs for the same event.
    mScaleGestureDetector.onTouchEvent(event);
    mGestureDetectorCompat.onTouchEvent(event);
    // Always consumes the event so the following move and up events keep arriving at this view.
    return true;
  }

  private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {


    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true here is needed for the gesture detector to report the scrolls that follow.
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      boolean ret = true;
      if (mScaleGestureDetector.isInProgress()) {
        // Dont scroll image if scaling is currently in progress
        ret = false;
      } else {
        // Scroll distances are the old minus the new position, so they are negated to move the
        // image with the finger. The drawn matrix is copied, moved and set back as the image
        // matrix, which the view draws only in MATRIX scale type.
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(-distanceX, -distanceY);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
      }
      return ret;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Do not intercept touch events while scaling
      getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float scale = detector.getScaleFactor();
      boolean ret = true;
      // A NaN or infinite factor would corrupt the matrix for all later drawing, so such a step is
      // skipped.
      if (Float.isNaN(scale) || Float.isInfinite(scale)) {
        ret = false;
      } else {
        // Scales around the pinch focus so the point between the fingers stays in place; the
        // matrix is set back as in onScroll.
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
      }
      return ret;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
  }
}
