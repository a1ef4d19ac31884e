/*
 * Adds a drawing offset to the matrix data of DecorateData. StickerView draws and bounds its
 * bitmap from it.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import com.bramerel.collage.musically.grid.canvas.DecorateData;

/**
 * A placed sticker: its bitmap is drawn at (posX, posY) through the matrix.
 */
public class StickerData extends DecorateData {
    public float posX;
    public float posY;
}
