/*
 * Keeps one image matrix, which fitImage resets to a centred fit at scale 1 whenever the drawable
 * or the view size changes. Pinches and double taps go through zoom, which clamps the total scale
 * to the range 1 to 4. Drags translate the matrix directly. Every change ends in fixTranslation,
 * which centres the image on any axis where it is smaller than the view and otherwise stops its
 * edges from pulling inside the view.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView fitted to its bounds that zooms with a pinch or a double tap and pans when zoomed.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private Matrix matrix = new Matrix();
    private RectF rect = new RectF();
    /**
     * Total zoom relative to the fitted size, kept in step with the matrix, so the zoom and
     * double-tap code never have to decode the matrix.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector follow the rest of the gesture,
                // which it needs in order to report scrolls and double taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap on a zoomed image returns it to the fit; on a fitted image it zooms
                // 2.5 times around the tap point.
                if (scale > 1f) {
                    fitImage();
                } else {
                    zoom(2.5f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the parent is asked not to intercept, so drags pan the image instead of
        // scrolling a pager. At scale 1 the parent may take them.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // matrix is still null while ImageView's constructor sets an XML src
        if (matrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Example: at scale 3 a pinch factor of 2 asks for 6, which is clamped to 4. The matrix is
        // then scaled by 4/3 only, so scale and matrix still agree.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
    }

    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift that brings one axis into bounds. Content no larger than the view is
     * centred: 200 px wide at left 50 in a 400 px view moves by (400 - 200) / 2 - 50 = 50. Larger
     * content moves only to close a gap at its start or its end.
     */
    private static float offset(float start, float end, float size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
