/*
 * A decoration that carries a string and a colour, defaulting to white, on top of the matrix it
 * inherits.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Color;

/**
 * A text layer: its text and colour, placed by its matrix.
 */
public class TextData extends DecorateData {
    /**
     * Drawn and measured as it stands; the editor trims it and never creates it empty.
     */
    public String text;
    public int color = Color.WHITE;

    public TextData(String text) {
        this.text = text;
    }

    /** True once the layer has been placed somewhere other than the origin. */
    public boolean hasMatrix() {
        return !matrix.isIdentity();
    }
}
