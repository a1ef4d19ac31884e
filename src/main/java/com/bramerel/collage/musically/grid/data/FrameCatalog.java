/*
 * Lists the frames in a fixed order that selection positions index into. Each entry gives the
 * overlay and window images plus the window offsets.
 */
package com.bramerel.collage.musically.grid.data;

import com.bramerel.collage.musically.grid.framelibrary.FrameItem;
import com.bramerel.editor.summer.frames.sunset.R;

import java.util.Arrays;
import java.util.List;

/**
 * The frames offered by the editor. Entry 0 stands for "no frame"; its images are never decoded
 * as a frame, but its offsets are still read.
 */
public class FrameCatalog {
    /**
     * A fixed-size list from Arrays.asList; its order is the position the frame list reports.
     */
    public static final List<FrameItem> frames = Arrays.asList(
            new FrameItem(R.drawable.frame_none, R.drawable.frame_none, 0, 0),
            new FrameItem(R.drawable.frame_square_overlay, R.drawable.frame_square_window, 40, 40),
            new FrameItem(R.drawable.frame_portrait_overlay, R.drawable.frame_portrait_window, 30, 40),
            new FrameItem(R.drawable.frame_landscape_overlay, R.drawable.frame_landscape_window, 40, 30),
            new FrameItem(R.drawable.frame_polaroid_overlay, R.drawable.frame_polaroid_window, 30, 30));
}
