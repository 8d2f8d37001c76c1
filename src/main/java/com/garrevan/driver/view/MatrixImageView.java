/*
 * Lets the user pinch-zoom and drag an image through one Matrix that every change goes through.
 * fitImage resets that matrix to centre the whole drawable whenever the drawable or the view size
 * changes, which also discards any earlier zoom or drag. The scale listener and onTouchEvent then
 * post scale and translate steps onto it and reapply it.
 */
package com.garrevan.driver.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片: the image fits the view, pinches zoom and a finger drags it, all through the image
 * matrix.
 */
public class MatrixImageView extends ImageView {
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public MatrixImageView(Context context) {
        super(context);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type makes the view draw with the image matrix instead of computing its
        // own.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' midpoint: a factor of 1.1 at focus (100,100) moves a
                // point at (200,100) to (210,100).
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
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

    /**
     * 居中显示整张图片
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before measurement the view's size is 0, so this returns early; that also covers calls
        // from the superclass constructor, made before this class's fields are set.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // setRectToRect replaces the whole matrix, so any zoom or drag is lost.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Drags only with one finger and no pinch in progress, so pinching does not also pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Updated on every event, including ACTION_DOWN, so the first move's delta is measured
        // from the touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        // Consumes all events so the view keeps receiving the rest of each gesture.
        return true;
    }
}
