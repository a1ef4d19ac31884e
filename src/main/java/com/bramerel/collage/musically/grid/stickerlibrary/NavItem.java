/*
 * Plain holder of a drawer entry's title, icon resource and id. isNew starts false and is set
 * directly.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * A sticker group in the gallery's drawer.
 */
public class NavItem {
    public String title;
    public int iconResId;
    public int id;
    public boolean isNew;

    public NavItem(String title, int iconResId, int id) {
        this.title = title;
        this.iconResId = iconResId;
        this.id = id;
    }
}
