/*
 * Turns single-finger drags into translations of itself. handleEvent records the touch-down point,
 * adds each move's step after the current matrix, and then calls the listener. Other actions are
 * ignored.
 */
package com.bramerel.collage.musically.grid.collage;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Follows a one-finger drag as a translation and tells the listener after each move.
 */
public class TouchMatrix extends Matrix {

    public interface TouchMatrixListener {
        void onTouchMatrixChanged(TouchMatrix matrix);
    }

    private final TouchMatrixListener listener;
    /**
     * The last point used as the base for the next step.
     */
    private float lastX;
    private float lastY;

    public TouchMatrix(TouchMatrixListener listener) {
        this.listener = listener;
    }

    public void handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with more than one finger neither translates nor updates the last point.
                if (event.getPointerCount() > 1) break;
                postTranslate(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) listener.onTouchMatrixChanged(this);
                break;
        }
    }
}
