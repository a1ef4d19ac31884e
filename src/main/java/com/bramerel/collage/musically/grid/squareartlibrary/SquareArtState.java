/*
 * Holds the screen's choices with public fields. The copy constructor also copies the TiltModel,
 * so two states never share one mutable model.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import com.bramerel.collage.musically.grid.tilt.TiltModel;

/**
 * What the effects screen applied: the preset (-1 for none) and the tilt-shift (null for none).
 */
public class SquareArtState {
    public int filterIndex = -1;
    public TiltModel tiltModel;

    public SquareArtState() {
    }

    public SquareArtState(SquareArtState source) {
        filterIndex = source.filterIndex;
        tiltModel = source.tiltModel == null ? null : new TiltModel(source.tiltModel);
    }
}
