/*
 * Covers saving and leaving the editor. The save button writes the composition and starts
 * SaveActivity for a result, with the file path in imagePath; a RESULT_OK answer then shows a
 * dialog unless the premium preference is set. The cancel button's dialog keeps editing on
 * negative, leaves without writing on neutral, and writes then leaves on positive. pick answers
 * the replace flow's picker request with a chosen file, for either the foreground or the
 * background.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.util.AdUtils;
import com.bramerel.editor.summer.frames.sunset.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends EditorTestBase {

    int savedCount() {
        // listFiles returns null when the folder does not exist, which counts as no saved files.
        File[] files = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.directory)).listFiles();
        return files == null ? 0 : files.length;
    }

    /**
     * A per-channel tolerance below 30 absorbs JPEG artefacts; e.g. (230, 20, 10) passes for red,
     * but a red channel of 220 fails with a difference of 35; alpha is not compared.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 30 && Math.abs(Color.green(expected) - Color.green(actual)) < 30
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    @Test
    public void saveWritesCompositionAndOpensSaveScreenThenInterstitial() throws Exception {
        openEditor();
        click(R.id.button_save_pip_image);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SaveActivity.class.getName(), request.intent.getComponent().getClassName());
        String path = request.intent.getStringExtra("imagePath");
        assertTrue(path.endsWith(".jpg"));
        assertTrue(request.intent.getBooleanExtra("should_show_ads", false));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Row at half height; column 2 lies at the left edge, and one and two thirds of the width
        // fall in the photo's red and blue halves.
        int y = saved.getHeight() / 2;
        assertTrue(near(0xff2e86c1, saved.getPixel(2, y)));
        assertTrue(near(Color.RED, saved.getPixel(saved.getWidth() / 3, y)));
        assertTrue(near(Color.BLUE, saved.getPixel(saved.getWidth() * 2 / 3, y)));

        Activity saveScreen = Robolectric.buildActivity(SaveActivity.class, request.intent).setup().get();
        assertNotNull(((ImageView) saveScreen.findViewById(R.id.save_image_view)).getDrawable());
        saveScreen.findViewById(R.id.save_share_button).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual send intent.
        Intent share = shadowOf(saveScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(request.intent.getStringExtra("twitter_message"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Simulates SaveActivity returning RESULT_OK, which triggers the dialog checked next.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void premiumUserSeesNoInterstitial() throws Exception {
        // commit() writes synchronously, and it has to happen before openEditor so the editor sees
        // the flag.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AdUtils.PREMIUM_KEY, true).commit();
        openEditor();
        click(R.id.button_save_pip_image);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        // A dialog must still exist but not be showing; this throws if no dialog was ever created.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveDialogSavesKeepsEditingOrLeaves() throws Exception {
        openEditor();
        // Counting first keeps the test valid when the folder already holds files.
        int before = savedCount();
        click(R.id.button_cancel_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // A back press here moves the flipper to child 4 and shows no dialog; only the next back
        // press opens it.
        activity.onBackPressed();
        assertEquals(4, ((android.widget.ViewFlipper) activity.findViewById(R.id.pip_view_flipper)).getDisplayedChild());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Neutral leaves without adding a file.
        assertEquals(before, savedCount());

        // Replaces controller and activity with a fresh editor.
        openEditor();
        click(R.id.button_cancel_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Positive writes exactly one file and reports the folder in a toast.
        assertEquals(before + 1, savedCount());
        assertEquals(String.format(activity.getString(R.string.save_image_lib_image_saved_message),
                activity.getString(R.string.directory)), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Item 0 of the replace list picks the foreground and item 1 the background; the picker
     * request is then answered with the file's URI.
     */
    void pick(int item, File photo) {
        click(R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    @Test
    public void replaceForegroundKeepsOldOnUnreadablePick() throws Exception {
        openEditor();
        pick(0, writePhoto(200, 500));
        assertEquals(200, activity.originalBitmap.getWidth());
        // An empty file cannot be decoded, so the 200-pixel-wide photo must stay, and stay
        // unrecycled.
        pick(0, File.createTempFile("broken", ".jpg"));
        assertEquals(200, activity.originalBitmap.getWidth());
        assertFalse(activity.originalBitmap.isRecycled());
        click(R.id.button_pip_crop);
        activity.getSupportFragmentManager().findFragmentByTag("crop_fragment").getView().findViewById(R.id.crop_apply).performClick();
        idle();
        // Crop then works on the kept 200x500 photo, whose height becomes 375 after the crop is
        // applied.
        assertEquals(375, activity.originalBitmap.getHeight());
    }

    @Test
    public void backgroundPickShowsBeneathFrameOnScreenAndInSavedFile() throws Exception {
        openEditor();
        activity.findViewById(R.id.button_pip).performClick();
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.pip_recyler))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // A plain green file, so any background pixel outside the frame reads green.
        File green = File.createTempFile("green", ".png");
        Bitmap plain = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(green)) {
            plain.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(1, green);
        // The 300x200 pick ends up as a square source.
        assertEquals(activity.sourceBitmap.getWidth(), activity.sourceBitmap.getHeight());
        assertFalse(activity.originalBitmap.isRecycled());
        RectF overlay = new RectF(0, 0, activity.overlayBitmap.getWidth(), activity.overlayBitmap.getHeight());
        // Maps the overlay bounds into view coordinates; 3 pixels past the right edge, at its
        // vertical centre, lies outside the frame.
        activity.overlayMatrix.mapRect(overlay);
        Bitmap screen = drawn(activity.collageView);
        assertTrue(near(Color.GREEN, screen.getPixel((int) overlay.right + 3, (int) overlay.centerY())));

        // Sets the foreground bar to 100 before saving.
        release(R.id.skb_pip_foreground, 100);
        click(R.id.button_save_pip_image);
        String path = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("imagePath");
        // This composition saves as .png, unlike the .jpg in the first test.
        assertTrue(path.endsWith(".png"));
        int border = BitmapFactory.decodeFile(path).getPixel(2, 2);
        // Corner pixel (2, 2) must be opaque and mostly green, so the background also shows in the
        // file.
        assertEquals(255, Color.alpha(border));
        assertTrue(Color.green(border) > 180);
    }
}
