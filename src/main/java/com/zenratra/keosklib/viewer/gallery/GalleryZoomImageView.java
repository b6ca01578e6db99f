/*
 * An ImageView drawn through its own matrix. rescale fits the drawable centred into the view and
 * drops the zoom whenever the drawable or the view size changes. Pinch and double tap change
 * mZoom, a factor on top of the fit scale kept between 1 and MAX_ZOOM, and drags translate the
 * matrix. After every change keepInside shifts the image back, so a larger image leaves no gap at
 * an edge and a smaller one stays centred. Every touch event goes to both gesture detectors and is
 * consumed.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen image that fits the view and can be zoomed by pinch or double tap and panned.
 * A single tap is a click.
 */
public class GalleryZoomImageView extends ImageView {

    /**
     * Limits for mZoom, which is relative to the fit scale, not for the scale drawn on screen.
     */
    private static final float MAX_ZOOM = 4.0F;
    private static final float DOUBLE_TAP_ZOOM = 2.0F;

    private final Matrix mMatrix = new Matrix();
    private boolean mKeepOriginalSize = false;
    /**
     * The scale at which the whole drawable fits; the matrix scale is mFitScale times mZoom.
     */
    private float mFitScale = 1.0F;
    /**
     * 1 means fitted; double tap and zoomBy read it to decide and to clamp.
     */
    private float mZoom = 1.0F;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public GalleryZoomImageView(Context context) {
        this(context, null);
    }

    public GalleryZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out, so a double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit sends a double tap back to the fitted view; otherwise it
                // zooms 2x around the tap point.
                if (mZoom > 1.0F) {
                    rescale();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances run opposite to the finger's movement, hence the negation;
                // keepInside then undoes any part that would pull an edge into the view.
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInside();
                return true;
            }
        });
    }

    /**
     * When set, an image smaller than the view keeps its own size instead of being enlarged.
     */
    public void setKeepOriginalSize(boolean keepOriginalSize) {
        mKeepOriginalSize = keepOriginalSize;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable starts fitted and unzoomed; before layout the width is 0, so rescale
        // returns without touching the matrix.
        rescale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rescale();
    }

    /**
     * Fits the image into the view, centred, and drops any zoom.
     */
    public void rescale() {
        Drawable drawable = getDrawable();
        // Nothing can be fitted before layout, or for drawables without an intrinsic size, such as
        // a colour drawable that reports -1.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // For example, a 1000x500 image in a 500x800 view gets min(0.5, 1.6) = 0.5, so it is drawn
        // 500x250 and moved down by (800 - 250) / 2 = 275.
        mFitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        if (mKeepOriginalSize && mFitScale > 1.0F) {
            mFitScale = 1.0F;
        }
        mZoom = 1.0F;
        mMatrix.reset();
        mMatrix.postScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2.0F, (getHeight() - dh * mFitScale) / 2.0F);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // For example, at mZoom 3 a pinch factor of 2 is clamped to 4, so the matrix is scaled by
        // 4/3, not 2.
        float newZoom = Math.max(1.0F, Math.min(MAX_ZOOM, mZoom * factor));
        factor = newZoom / mZoom;
        mZoom = newZoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
    }

    /**
     * Keeps the image on screen: centred where it is smaller than the view, edge to edge where
     * it is larger.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Reading only MSCALE_X works because the matrix is only ever scaled evenly and
        // translated.
        float scale = values[Matrix.MSCALE_X];
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        float dx = correction(values[Matrix.MTRANS_X], width, getWidth());
        float dy = correction(values[Matrix.MTRANS_Y], height, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * For example, content 1200 wide in a 1000-wide view at translation 50 gets -50, and at -300
     * it gets +100 so its right edge meets the view's. Content 600 wide at 100 gets (400 / 2) -
     * 100 = 100, which centres it.
     */
    private static float correction(float translation, float size, float viewSize) {
        if (size <= viewSize) {
            return (viewSize - size) / 2.0F - translation;
        }
        if (translation > 0) {
            return -translation;
        }
        if (translation + size < viewSize) {
            return viewSize - (translation + size);
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
