/*
 * Holds a gallery entry's drawable id with a remote flag and a pick counter, both starting false
 * or 0.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * A sticker in the gallery; selectCount is 1 while it is picked.
 */
public class StickerItem {
    public int resId;
    public boolean isRemote;
    public int selectCount;

    public StickerItem(int resId) {
        this.resId = resId;
    }
}
