/*
 * Table of drawable ids: row i lists the three stickers of drawer group i, for eleven groups.
 * ids[group][n] gives the resId a StickerItem carries.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import com.bramerel.editor.summer.frames.sunset.R;

/**
 * The stickers of each drawer group, in the drawer's order.
 */
public class StickerResources {
    /**
     * Only the outer reference is final, so the inner arrays can still be written. The row
     * position is the only link to a drawer group.
     */
    public static final int[][] ids = {
            {R.drawable.sticker_0_0, R.drawable.sticker_0_1, R.drawable.sticker_0_2},
            {R.drawable.sticker_1_0, R.drawable.sticker_1_1, R.drawable.sticker_1_2},
            {R.drawable.sticker_2_0, R.drawable.sticker_2_1, R.drawable.sticker_2_2},
            {R.drawable.sticker_3_0, R.drawable.sticker_3_1, R.drawable.sticker_3_2},
            {R.drawable.sticker_4_0, R.drawable.sticker_4_1, R.drawable.sticker_4_2},
            {R.drawable.sticker_5_0, R.drawable.sticker_5_1, R.drawable.sticker_5_2},
            {R.drawable.sticker_6_0, R.drawable.sticker_6_1, R.drawable.sticker_6_2},
            {R.drawable.sticker_7_0, R.drawable.sticker_7_1, R.drawable.sticker_7_2},
            {R.drawable.sticker_8_0, R.drawable.sticker_8_1, R.drawable.sticker_8_2},
            {R.drawable.sticker_9_0, R.drawable.sticker_9_1, R.drawable.sticker_9_2},
            {R.drawable.sticker_10_0, R.drawable.sticker_10_1, R.drawable.sticker_10_2}};
}
