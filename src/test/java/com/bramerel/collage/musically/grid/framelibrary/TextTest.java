/*
 * Robolectric tests of the editor's text layers. A text editor fragment, found by its
 * "text_editor" tag, takes input; Done with real text adds a TextStickerView to the sticker
 * container, while Cancel, or Done with blank text, adds none. The helpers build on each other:
 * addText presses the text button, types and presses Done, then takes the newest layer, and shown
 * finds where that layer's white text pixels fall, so the tests can check placement on screen and
 * in the saved image. Everything runs against the activity and controller held by EditorTestBase.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.canvas.TextStickerView;
import com.bramerel.editor.summer.frames.sunset.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TextTest extends EditorTestBase {

    /**
     * Gives null once the editor fragment has been removed, which the tests assert after Done and
     * after back.
     */
    Fragment editor() {
        return activity.getSupportFragmentManager().findFragmentByTag("text_editor");
    }

    void type(String text, int button) {
        ((EditText) editor().getView().findViewById(R.id.text_editor_input)).setText(text);
        // The click runs before idle so that the fragment's response has settled before the next
        // lookup.
        editor().getView().findViewById(button).performClick();
        idle();
    }

    FrameLayout layers() {
        return (FrameLayout) activity.findViewById(R.id.sticker_view_container);
    }

    TextStickerView addText(String text) {
        click(R.id.button_pip_text);
        type(text, R.id.text_editor_done);
        // Takes the newest layer as the last child; if no layer was added this is the previous
        // one, or null on an empty container, since getChildAt gives null for index -1.
        return (TextStickerView) layers().getChildAt(layers().getChildCount() - 1);
    }

    /** The box of the white text pixels the layer draws. */
    RectF shown(TextStickerView view) {
        // Stays null when no pixel is exactly Color.WHITE; anti-aliased edge pixels never match
        // and are left out of the box.
        RectF r = null;
        Bitmap b = drawn(view);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) != Color.WHITE) continue;
                if (r == null) r = new RectF(x, y, x, y);
                // The edges are the outermost white pixel coordinates, not one past them: white in
                // columns 10 through 40 gives width 30.
                r.union(x, y);
            }
        }
        return r;
    }

    @Test
    public void doneWithTextAddsLayerAndEmptyAddsNone() throws Exception {
        openEditor();
        click(R.id.button_pip_text);
        assertTrue(editor().isVisible());
        // Whitespace-only input counts as empty, yet the editor still closes.
        type("   ", R.id.text_editor_done);
        assertEquals(0, layers().getChildCount());
        assertNull(editor());
        TextStickerView layer = addText("Summer");
        assertEquals("Summer", layer.getTextData().text);
        // A box wider than 20 px shows the text was actually drawn, not just attached as a child.
        assertTrue(shown(layer).width() > 20);
        click(R.id.button_pip_text);
        type("More", R.id.text_editor_cancel);
        assertEquals(1, layers().getChildCount());
    }

    @Test
    public void draggedTextIsSavedWhereShown() throws Exception {
        openEditor();
        TextStickerView layer = addText("Sun");
        RectF at = shown(layer);
        // Drags from the text's centre by (-30, +40), so its box should move by exactly that
        // offset, within 1 px.
        drag(layers(), at.centerX(), at.centerY(), at.centerX() - 30, at.centerY() + 40);
        RectF moved = shown(layer);
        assertEquals(at.left - 30, moved.left, 1f);
        assertEquals(at.top + 40, moved.top, 1f);

        click(R.id.button_save_pip_image);
        // Saving starts an activity for result whose intent carries the saved file's path under
        // "imagePath".
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("imagePath"));
        RectF overlay = new RectF(0, 0, activity.overlayBitmap.getWidth(), activity.overlayBitmap.getHeight());
        // Maps the overlay bitmap's bounds into screen coordinates, so that scale converts screen
        // pixels to saved-image pixels: an overlay 500 px wide on screen and a saved image 1000 px
        // wide give scale 2.
        activity.overlayMatrix.mapRect(overlay);
        float scale = saved.getWidth() / overlay.width();
        int white = 0;
        for (int y = (int) ((moved.top - overlay.top) * scale); y < (moved.bottom - overlay.top) * scale; y++) {
            for (int x = (int) ((moved.left - overlay.left) * scale); x < (moved.right - overlay.left) * scale; x++) {
                int p = saved.getPixel(x, y);
                // Counts near-white rather than exact white pixels, since scaling can soften them.
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) white++;
            }
        }
        assertTrue(white > 20);
    }

    @Test
    public void backClosesEditorThenPanelThenStopsWhileTextRemains() throws Exception {
        openEditor();
        addText("Hi");
        click(R.id.button_pip_text);
        View panel = activity.findViewById(R.id.pip_text_view_fragment_container);
        activity.onBackPressed();
        idle();
        assertNull(editor());
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(4, ((ViewFlipper) activity.findViewById(R.id.pip_view_flipper)).getDisplayedChild());
        // There may be no dialog at all, hence the null check before isShowing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void textLayersAndOpenEditorSurviveRecreation() throws Exception {
        openEditor();
        TextStickerView layer = addText("Beach");
        layer.getTextData().getMatrix().postTranslate(15, 25);
        float[] before = new float[9];
        // Indices 2 and 5 of the matrix values are the x and y translation, which is what is
        // compared after recreation.
        layer.getTextData().getMatrix().getValues(before);
        click(R.id.button_pip_text);
        controller.recreate();
        // The old activity is destroyed by recreate, so the field must point at the new one before
        // any lookup.
        activity = controller.get();
        idle();
        TextStickerView restored = (TextStickerView) layers().getChildAt(0);
        assertEquals("Beach", restored.getTextData().text);
        float[] after = new float[9];
        restored.getTextData().getMatrix().getValues(after);
        assertEquals(before[2], after[2], 0.01f);
        assertEquals(before[5], after[5], 0.01f);
        // The editor that was open before recreation is still there, and its Done adds a second
        // layer at index 1.
        type("Waves", R.id.text_editor_done);
        assertEquals("Waves", ((TextStickerView) layers().getChildAt(1)).getTextData().text);
    }
}
