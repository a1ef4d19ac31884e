/*
 * Robolectric tests of the crop screen, found through the tag "crop_fragment". Applying a crop
 * replaces activity.originalBitmap, while cancel and back leave the 400x300 photo unchanged.
 * openEditor, click, drag and idle come from EditorTestBase.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.bramerel.editor.summer.frames.sunset.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CropTest extends EditorTestBase {

    Fragment crop() {
        return activity.getSupportFragmentManager().findFragmentByTag("crop_fragment");
    }

    /** The view point of a bitmap point, the bitmap being fitted and centred in the view. */
    static float[] inView(View view, float x, float y) {
        // Maps a point of the 400x300 photo into the view, fitted and centred. For example, an
        // 800x800 view gives scale 2 and a y offset of 100, so (200, 150) maps to (400, 400).
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        return new float[]{(view.getWidth() - 400 * scale) / 2 + x * scale, (view.getHeight() - 300 * scale) / 2 + y * scale};
    }

    @Test
    public void applyCropsPhotoToDraggedRectangle() throws Exception {
        openEditor();
        click(R.id.button_pip_layout);
        click(R.id.button_pip_crop);
        assertTrue(crop().isVisible());
        View cropView = ((FrameLayout) crop().getView().findViewById(R.id.crop_view_container)).getChildAt(0);
        // The first drag starts at photo point (350, 262.5) and ends at the centre. The second
        // starts inside at (100, 100) and moves 10 px up and left.
        float[] corner = inView(cropView, 350, 262.5f);
        float[] middle = inView(cropView, 200, 150);
        drag(cropView, corner[0], corner[1], middle[0], middle[1]);
        float[] inside = inView(cropView, 100, 100);
        float[] up = inView(cropView, 90, 90);
        drag(cropView, inside[0], inside[1], up[0], up[1]);
        crop().getView().findViewById(R.id.crop_apply).performClick();
        idle();
        assertEquals(150, activity.originalBitmap.getWidth());
        // A delta of 1 allows the height to round either way around 112.5.
        assertEquals(112, activity.originalBitmap.getHeight(), 1);
        // x 149 is the last column of the 150-wide result, so its right edge must still be red.
        assertEquals(Color.RED, activity.originalBitmap.getPixel(149, 50));
        // Applying also removes the crop fragment.
        assertNull(crop());
    }

    @Test
    public void cancelAndBackLeavePhotoAsItWas() throws Exception {
        openEditor();
        click(R.id.button_pip_crop);
        crop().getView().findViewById(R.id.crop_cancel).performClick();
        idle();
        assertNull(crop());
        click(R.id.button_pip_crop);
        // Back must close the crop screen just as cancel does.
        activity.onBackPressed();
        idle();
        assertNull(crop());
        assertEquals(400, activity.originalBitmap.getWidth());
        assertEquals(300, activity.originalBitmap.getHeight());
    }
}
