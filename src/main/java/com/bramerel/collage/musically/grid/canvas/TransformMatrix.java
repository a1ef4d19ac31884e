/*
 * A Matrix subtype that marks a decoration's matrix relative to the photo transform; it copies its
 * source's values at construction.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;

/**
 * A decoration's matrix relative to the photo's transform.
 */
public class TransformMatrix extends Matrix {
    public TransformMatrix(Matrix source) {
        super(source);
    }
}
