/*
 * Checks the square-art screen behind button_pip_adj: presets change only the preview, apply
 * commits it, and cancel discards it. Apply hands the preview bitmap to croppedBitmap and records
 * the preset in squareArtState.filterIndex. The tilt sub-fragment is opened, shaped by a drag,
 * confirmed and closed with back. The helpers read views from activity.squareArtFragment, so that
 * fragment must have been shown first.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bramerel.collage.musically.grid.tilt.TiltArtFragment;
import com.bramerel.collage.musically.grid.tilt.TiltModel;
import com.bramerel.editor.summer.frames.sunset.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EffectsTest extends EditorTestBase {

    View effects(int id) {
        // getView() is null until the fragment has a view, so this needs button_pip_adj clicked
        // first.
        return activity.squareArtFragment.getView().findViewById(id);
    }

    Bitmap preview() {
        // Assumes the preview always holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) effects(R.id.square_art_preview)).getDrawable()).getBitmap();
    }

    @Test
    public void presetsChangePictureEachInItsOwnWayAndApplyKeepsState() throws Exception {
        openEditor();
        click(R.id.button_pip_adj);
        assertTrue(activity.squareArtFragment.isVisible());
        // A copy taken before any preset, so an in-place change to originalBitmap shows up as a
        // mismatch later.
        Bitmap photo = activity.originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(photo.sameAs(preview()));
        LinearLayout presets = (LinearLayout) effects(R.id.square_art_presets);
        // 49 presets; the indexes 0, 34 and 5 used below all fall inside.
        assertEquals(49, presets.getChildCount());
        presets.getChildAt(0).performClick();
        Bitmap autumn = preview();
        assertFalse(photo.sameAs(autumn));
        presets.getChildAt(34).performClick();
        assertFalse(autumn.sameAs(preview()));
        // Presets must leave the source bitmap untouched.
        assertTrue(photo.sameAs(activity.originalBitmap));

        effects(R.id.square_art_apply).performClick();
        idle();
        assertFalse(activity.squareArtFragment.isVisible());
        // Identity rather than pixel equality: apply passes on the preview bitmap object itself.
        assertSame(preview(), activity.croppedBitmap);
        assertEquals(34, activity.squareArtState.filterIndex);

        click(R.id.button_pip_adj);
        assertTrue(activity.croppedBitmap.sameAs(preview()));
        presets.getChildAt(5).performClick();
        // Cancel after picking preset 5 must keep the applied index 34.
        effects(R.id.square_art_cancel).performClick();
        idle();
        assertFalse(activity.squareArtFragment.isVisible());
        assertEquals(34, activity.squareArtState.filterIndex);
    }

    Fragment tilt() {
        // Null once the tilt fragment is removed, which the tests use to detect that it closed.
        return activity.squareArtFragment.getChildFragmentManager().findFragmentByTag("tilt_fragment");
    }

    @Test
    public void tiltShiftKeepsBandSharpAndBlursOutside() throws Exception {
        openEditor();
        click(R.id.button_pip_adj);
        effects(R.id.square_art_tilt).performClick();
        idle();
        View tiltView = ((android.view.ViewGroup) tilt().getView().findViewById(R.id.tilt_view_container)).getChildAt(0);
        tilt().getView().findViewById(R.id.tilt_button_linear).performClick();
        // Moves the band centre from half to three quarters of the view height, matching the 0.75
        // centerY checked below.
        drag(tiltView, tiltView.getWidth() / 2f, tiltView.getHeight() / 2f, tiltView.getWidth() / 2f, tiltView.getHeight() * 0.75f);
        tilt().getView().findViewById(R.id.tilt_ok).performClick();
        idle();
        assertNull(tilt());
        Bitmap result = preview();
        // Column 199 is the last red column, next to the blue at 200, so any blur there would
        // shift the colour; row 225 is 0.75 of the 300-pixel height, inside the band.
        int sharp = activity.originalBitmap.getPixel(199, 225);
        assertEquals(sharp, result.getPixel(199, 225));
        // Row 20 lies far from the band, so blending with the blue neighbour must change this
        // pixel.
        assertNotEquals(activity.originalBitmap.getPixel(199, 20), result.getPixel(199, 20));
        effects(R.id.square_art_apply).performClick();
        idle();
        assertEquals(TiltModel.TiltMode.LINEAR, activity.squareArtState.tiltModel.mode);
        assertEquals(0.75f, activity.squareArtState.tiltModel.centerY, 0.01f);

        click(R.id.button_pip_adj);
        effects(R.id.square_art_tilt).performClick();
        idle();
        // The first back closes only the tilt fragment; the second closes the square-art screen.
        activity.onBackPressed();
        idle();
        assertNull(tilt());
        assertTrue(activity.squareArtFragment.isVisible());
        activity.onBackPressed();
        idle();
        assertFalse(activity.squareArtFragment.isVisible());

        // A tilt fragment added directly to the activity, outside the square-art screen; ok must
        // leave it on screen.
        TiltArtFragment bare = new TiltArtFragment();
        bare.setBitmaps(activity.originalBitmap, activity.originalBitmap);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, bare).commitNow();
        bare.getView().findViewById(R.id.tilt_ok).performClick();
        assertTrue(bare.isVisible());
    }
}
