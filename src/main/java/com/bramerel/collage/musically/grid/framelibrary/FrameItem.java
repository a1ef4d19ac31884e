/*
 * Holds one frame's overlay and window drawable resources and the window's offset, all public and
 * set once by the constructor.
 */
package com.bramerel.collage.musically.grid.framelibrary;

/**
 * One frame of the catalogue: the overlay drawn over the photo, the frame image that gives the
 * photo's window, and the window's position in overlay pixels.
 */
public class FrameItem {
    public int overlayResId;
    public int frameResId;
    public int offsetX;
    public int offsetY;

    public FrameItem(int overlayResId, int frameResId, int offsetX, int offsetY) {
        this.overlayResId = overlayResId;
        this.frameResId = frameResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
