/*
 * Mutable value object for the tilt-shift focus, with defaults of radial, centred and size 0.3.
 * The copy constructor copies all four fields, so an editor can work on a copy.
 */
package com.bramerel.collage.musically.grid.tilt;

/**
 * The tilt-shift focus: its shape, its centre as fractions of the picture's width and height,
 * and its size (a circle's radius, or half a band's height) as a fraction of the shorter side.
 */
public class TiltModel {

    public enum TiltMode {
        NONE, RADIAL, LINEAR;

        /**
         * The index is the ordinal: NONE 0, RADIAL 1, LINEAR 2. Reordering the constants changes
         * every index.
         */
        public int index() {
            return ordinal();
        }
    }

    public TiltMode mode = TiltMode.RADIAL;
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float size = 0.3f;

    public TiltModel() {
    }

    public TiltModel(TiltModel source) {
        mode = source.mode;
        centerX = source.centerX;
        centerY = source.centerY;
        size = source.size;
    }
}
