/*
 * Builds the matrix an ImageView draws through from two parts: baseMatrix fits the drawable,
 * centered, into the view, and zoomMatrix adds the user's zoom and pan on top in view coordinates.
 * Touches go to a ScaleGestureDetector for pinches and a GestureDetector for taps, double taps and
 * drags. Each change is posted into zoomMatrix and then apply runs, which pulls the picture back
 * to the view's edges and sets the combined matrix on the view. update rebuilds the fit and drops
 * any zoom; it runs at construction and again whenever the view's size changes.
 */
package com.fc.share.ui.photoviewer;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Fits the picture of an ImageView to the view and lets the user zoom it (pinch or double tap)
 * and pan it. A single tap goes to the OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Receives single taps that turned out not to be part of a double tap, with coordinates
     * relative to the view.
     */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * Upper bound for pinch zoom, relative to the fitted size; the 2x of a double tap lies within
     * it.
     */
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    /**
     * Fit of the drawable into the padded view; stays identity until both the view and the
     * drawable have a size.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan. Only uniform scales and translations are ever posted into it, so its x
     * scale is the zoom relative to the fit.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Reused scratch matrix holding base followed by zoom; apply hands it to the view.
     */
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // setImageMatrix only takes effect under the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, a double tap goes back to the fit; otherwise it zooms 2x about
                // the tapped point.
                if (getScale() > 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
                }
                apply();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() > 1f) {
                    // The detector's distances run from the new point back to the old one, so they
                    // are negated to move the picture with the finger. At the fit, drags do
                    // nothing here and are left to the parent.
                    zoomMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale() * factor;
                // Clamps the result to 1..MAX_SCALE by replacing the factor. At 2.8, a factor of
                // 1.2 would give 3.36, so the factor becomes 3 / 2.8 and the scale lands on
                // exactly 3.
                if (scale < 1f) {
                    factor = 1f / getScale();
                } else if (scale > MAX_SCALE) {
                    factor = MAX_SCALE / getScale();
                }
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        // At construction the view may not be laid out yet, which leaves the fit empty until
        // onLayoutChange calls update again.
        update();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /** Fits the current picture to the view again, unzoomed. */
    public void update() {
        baseMatrix.reset();
        zoomMatrix.reset();
        Drawable d = imageView.getDrawable();
        // Padding is taken off so the fit uses only the content area.
        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // With no drawable, a drawable without an intrinsic size, or an unmeasured view,
        // baseMatrix stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private float getScale() {
        // Reads the zoom alone, without the fit, so 1 means fitted whatever the picture's pixel
        // size.
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void apply() {
        // Keeps the zoomed picture over the view: no panning past its edges.
        Drawable d = imageView.getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            // Maps the drawable's bounds through base and zoom to find where the picture lands on
            // screen.
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            int vw = imageView.getWidth(), vh = imageView.getHeight();
            // A picture narrower than the view is centered: in a view 1000 wide, a picture 600
            // wide at left 300 gives dx = 200 - 300 = -100. A wider picture has any gap at an edge
            // closed: left at 100 gives dx = -100.
            if (rect.width() <= vw) {
                dx = (vw - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < vw) {
                dx = vw - rect.right;
            }
            // The same rule, applied vertically.
            if (rect.height() <= vh) {
                dy = (vh - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < vh) {
                dy = vh - rect.bottom;
            }
            // The correction goes into zoomMatrix so later gestures start from it, and the draw
            // matrix is rebuilt below to include it.
            zoomMatrix.postTranslate(dx, dy);
        }
        // Without a drawable nothing is corrected, but the matrix is still set on the view.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While zoomed in, the pager must not take the drag as a page swipe.
        if (v.getParent() != null) {
            // Several pointers also block interception, so a pinch that starts at the fit isn't
            // taken by the parent.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of size refits, because update also resets the zoom; a move alone keeps
        // it.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
