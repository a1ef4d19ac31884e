/*
 * Keeps a decoration's screen matrix, which DecorateView edits by touch and draws through, and a
 * TransformMatrix built from it by setMatrix. The stored transform is taken from the current
 * screen matrix and the inverse of the photo transform passed in, so setMatrix has to run after
 * the decoration has been placed.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;

/**
 * A decoration's place: its matrix on screen, and, once stored, the same matrix relative to the
 * photo's transform, from which the decoration follows the photo.
 */
public class DecorateData {
    /**
     * The matrix DecorateView draws through and drags; setMatrix copies into it, so this instance
     * is never replaced.
     */
    Matrix matrix = new Matrix();
    /**
     * Null until setMatrix first succeeds.
     */
    TransformMatrix transform;

    public Matrix getMatrix() {
        return matrix;
    }

    public TransformMatrix getTransform() {
        return transform;
    }

    /**
     * Stores the screen matrix relative to photoTransform, so that photoTransform followed by the
     * stored transform gives the screen matrix back.
     */
    public void setMatrix(Matrix photoTransform) {
        Matrix inverse = new Matrix();
        // A photo transform with no inverse, such as a zero scale, leaves the previous transform,
        // or null, in place.
        if (!photoTransform.invert(inverse)) return;
        // The new transform is a copy of the screen matrix, so later drags don't change it until
        // setMatrix runs again.
        transform = new TransformMatrix(matrix);
        transform.postConcat(inverse);
    }
}
