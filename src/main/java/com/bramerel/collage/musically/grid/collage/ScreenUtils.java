/*
 * Keeps the display size in static fields that any caller can read. Each size helper refreshes
 * them first, so both fields reflect the display metrics at the last call.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size, read again on refresh, and the bitmap sizes derived from it.
 */
public class ScreenUtils {
    /**
     * Zero until refresh runs; SaveActivity and both helpers call refresh before reading.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static void refresh(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * The screen's longer side divided by parts, never below minSize: the size to load a picked
     * photo at.
     */
    public static int fitSize(Context context, int parts, float minSize) {
        refresh(context);
        // At 1080 × 1920, one part with a minimum of 600 gives 1920, and three parts give 640.
        return (int) Math.max(Math.max(screenWidth, screenHeight) / (float) parts, minSize);
    }

    /**
     * The longest side of a saved image: twice the screen's longer side, at most maxDimension.
     */
    public static int getOutputSize(Context context, int maxDimension) {
        refresh(context);
        // At 1080 × 1920 with a maximum of 4096, the result is 3840.
        return Math.min(maxDimension, 2 * Math.max(screenWidth, screenHeight));
    }
}
