/*
 * Moves one decoration by touch and draws it through its DecorateData's matrix. Subclasses give
 * the data and the unmapped content bounds. On touch-down those bounds are mapped through the
 * matrix to test for a hit. Each move adds the finger's step to the same matrix, and the touch-up
 * hands the data to the listener.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A decoration over the photo, drawn through its data's matrix. A touch that starts on it drags
 * it; the touch-up is reported to the listener.
 */
public abstract class DecorateView extends View {

    public interface DecorateTouchUpListener {
        void onTouchUp(DecorateData data);
    }

    private DecorateTouchUpListener touchUpListener;
    /**
     * Reused on every touch-down so hit testing allocates nothing.
     */
    private final RectF bounds = new RectF();
    /**
     * The last touch position in view coordinates; each move translates by the step from here.
     */
    private float lastX;
    private float lastY;

    public DecorateView(Context context) {
        super(context);
    }

    public abstract DecorateData getData();

    /** The decoration's own bounds, before its matrix. */
    protected abstract void getContentBounds(RectF bounds);

    /**
     * Copies the values, so the caller's matrix stays independent of the decoration.
     */
    public void setMatrix(Matrix matrix) {
        getData().getMatrix().set(matrix);
        invalidate();
    }

    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
        touchUpListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getContentBounds(bounds);
                // mapRect gives the axis-aligned box around the mapped bounds, so a rotated
                // decoration is hit anywhere inside that box.
                getData().getMatrix().mapRect(bounds);
                // Returning false here declines the gesture, so the later moves and the touch-up
                // go elsewhere and the last position is not updated.
                if (!bounds.contains(event.getX(), event.getY())) return false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Added after the existing matrix, so the step stays in screen pixels whatever
                // scale the matrix holds.
                getData().getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (touchUpListener != null) touchUpListener.onTouchUp(getData());
                break;
        }
        // Also recorded on down and cancel, so the first move starts from the touch-down point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
