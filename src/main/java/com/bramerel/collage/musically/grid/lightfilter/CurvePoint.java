/*
 * Holds one tone-curve point as an integer input and a float output.
 */
package com.bramerel.collage.musically.grid.lightfilter;

/**
 * A point of a tone curve: input x maps to output y.
 */
public class CurvePoint {
    public int x;
    public float y;

    public CurvePoint(int x, float y) {
        this.x = x;
        this.y = y;
    }
}
