package com.melvara.artpiece;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that places its image through a matrix: setZoom sets the zoom and the point of the
 * image at the view's centre, a two-finger pinch zooms the image (never below scale 1) and a
 * one-finger drag moves it.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom over the size at which fitType fits the image to the view: 1 is that size.
     */
    private float scale = 1;
    /**
     * The point of the image put at the view's centre, as fractions of its width and height.
     */
    private float focusX = 0.5f, focusY = 0.5f;
    private ScaleType fitType = ScaleType.FIT_CENTER;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                move(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), 0, 0);
                return true;
            }
        });
    }

    /**
     * Until the view has a size the values are only kept; onSizeChanged applies them.
     */
    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
        fitType = scaleType;
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            move(1, 0, 0, event.getX() - lastX, event.getY() - lastY);
        }
        // When the first of two fingers lifts, a drag goes on from the one that stays.
        int pointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(pointer);
        lastY = event.getY(pointer);
        return true;
    }

    /**
     * Zooms by factor about the view point (px, py), then moves the image by (dx, dy).
     */
    private void move(float factor, float px, float py, float dx, float dy) {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0) {
            return;
        }
        float newScale = Math.max(1, scale * factor);
        factor = newScale / scale;
        // The view point that the change brings to the centre, read through the current matrix.
        float x = px + (getWidth() / 2f - dx - px) / factor;
        float y = py + (getHeight() / 2f - dy - py) / factor;
        float[] values = new float[9];
        matrix.getValues(values);
        focusX = (x - values[Matrix.MTRANS_X]) / (values[Matrix.MSCALE_X] * drawable.getIntrinsicWidth());
        focusY = (y - values[Matrix.MTRANS_Y]) / (values[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight());
        scale = newScale;
        place();
    }

    private void place() {
        Drawable drawable = getDrawable();
        int width = getWidth(), height = getHeight();
        if (drawable == null || width == 0 || height == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fitX = (float) width / drawable.getIntrinsicWidth(), fitY = (float) height / drawable.getIntrinsicHeight();
        float s = scale * (fitType == ScaleType.CENTER_CROP ? Math.max(fitX, fitY) : Math.min(fitX, fitY));
        matrix.setScale(s, s);
        matrix.postTranslate(offset(width, drawable.getIntrinsicWidth() * s, focusX),
                offset(height, drawable.getIntrinsicHeight() * s, focusY));
        setImageMatrix(matrix);
    }

    /**
     * Where the image's edge goes on one axis to put the focus at the centre; an image larger
     * than the view is kept over it, a smaller one is centred.
     */
    private static float offset(int view, float image, float focus) {
        if (image <= view) {
            return (view - image) / 2;
        }
        return Math.min(0, Math.max(view - image, view / 2f - focus * image));
    }
}
