/*
 * Robolectric tests of the editor activity FrameActivity, built by openEditor and the other
 * helpers of EditorTestBase. They cover launching from StartActivity, frames, opacity and blur
 * bars, rotate and flip, touch gestures, footer tabs and the ad banner. onScreen and photoRect map
 * photo coordinates to the screen through activity.baseMatrix, and pixelAt reads what the collage
 * view draws. The colour checks rely on the test photo being red around x 100 and blue around x
 * 300, as the frame 0 assertions show.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bramerel.collage.musically.grid.util.AdUtils;
import com.bramerel.editor.summer.frames.sunset.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends EditorTestBase {

    /**
     * Reads one pixel of the collage view's drawing; the coordinates are truncated to int.
     */
    int pixelAt(float x, float y) {
        return drawn(activity.collageView).getPixel((int) x, (int) y);
    }

    /** The screen point of a point of the photo. */
    float[] onScreen(float x, float y) {
        // mapPoints writes the mapped point back into the same array.
        float[] p = {x, y};
        activity.baseMatrix.mapPoints(p);
        return p;
    }

    RectF photoRect() {
        // After a rotation, mapRect gives the bounding box of the turned photo, which is why its
        // width and height swap.
        RectF r = new RectF(0, 0, activity.originalBitmap.getWidth(), activity.originalBitmap.getHeight());
        activity.baseMatrix.mapRect(r);
        return r;
    }

    @Test
    public void launcherOpensEditorWithPickedPhoto() throws Exception {
        File photo = writePhoto(400, 300);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity starts a chooser for a result; the wrapped intent in EXTRA_INTENT must ask
        // for GET_CONTENT.
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        Intent asked = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // Simulates the picker returning a file Uri. The next intent must carry that file's
        // absolute path as "selectedImagePath".
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), next.getStringExtra("selectedImagePath"));
        // The editor is built from exactly the intent StartActivity sent.
        activity = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        assertEquals(400, activity.originalBitmap.getWidth());
    }

    @Test
    public void opensWithPhotoInDefaultFrame() throws Exception {
        openEditor();
        // The editor opens in frame 1, not frame 0.
        assertEquals(1, activity.frameIndex);
        RectF window = activity.collageView.touchBounds;
        float y = window.centerY();
        // Samples a quarter of the window width in from either side of its centre line.
        assertEquals(Color.RED, pixelAt(window.left + window.width() / 4, y));
        assertEquals(Color.BLUE, pixelAt(window.right - window.width() / 4, y));
        // A point 2 px left of the window lies on the frame, which must show that fixed frame
        // colour.
        assertEquals(0xff2e86c1, pixelAt(window.left - 2, y));
    }

    @Test
    public void undecodablePhotoShowsErrorAndCloses() throws Exception {
        // An empty temp file cannot be decoded, so the editor must show the loading error toast
        // and finish.
        openEditor(File.createTempFile("broken", ".jpg").getAbsolutePath());
        assertEquals(activity.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frameListLaysPhotoOutInTappedFrame() throws Exception {
        openEditor();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.pip_recyler);
        // The frame list offers five frames.
        assertEquals(5, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(2, activity.frameIndex);
        RectF window = activity.collageView.touchBounds;
        // Frame 2's window has an aspect of 240:320, within 0.02.
        assertEquals(240f / 320f, window.width() / window.height(), 0.02f);
        // Red 4 px left of centre and blue 4 px right means the photo's red-blue boundary sits at
        // the window's middle.
        assertEquals(Color.RED, pixelAt(window.centerX() - 4, window.centerY()));
        assertEquals(Color.BLUE, pixelAt(window.centerX() + 4, window.centerY()));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(0, activity.frameIndex);
        // In frame 0 the whole photo is checked through baseMatrix, and it keeps its 400:300
        // aspect.
        float[] red = onScreen(100, 150);
        float[] blue = onScreen(300, 150);
        assertEquals(Color.RED, pixelAt(red[0], red[1]));
        assertEquals(Color.BLUE, pixelAt(blue[0], blue[1]));
        assertEquals(400f / 300f, photoRect().width() / photoRect().height(), 0.01f);
    }

    @Test
    public void opacityBarsSetPaintAlphaOnRelease() throws Exception {
        openEditor();
        // The paint alpha equals the released progress directly: 100 gives alpha 100 and 50 gives
        // 50.
        release(R.id.skb_pip_foreground, 100);
        release(R.id.skb_pip_background, 50);
        assertEquals(100, activity.collageView.bitmapPaint.getAlpha());
        assertEquals(50, activity.collageView.framePaint.getAlpha());
    }

    @Test
    public void blurBarBlursPhotoByQuarterOfProgress() throws Exception {
        openEditor();
        RectF window = activity.collageView.touchBounds;
        int sharp = pixelAt(window.centerX() - 3, window.centerY());
        // The blur radius is a quarter of the progress: 40 gives 10 and 100 gives 25. The label
        // shows the radius, not the progress.
        release(R.id.pip_blur_seek_bar, 40);
        assertEquals("10", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        assertEquals(10, activity.collageView.blurRadius);
        // The pixel 3 px left of centre, near the red-blue boundary, must change once the blur is
        // applied.
        assertNotEquals(sharp, pixelAt(window.centerX() - 3, window.centerY()));
        release(R.id.pip_blur_seek_bar, 100);
        assertEquals(25, activity.collageView.blurRadius);
    }

    @Test
    public void layoutPanelRotatesFlipsAndCentres() throws Exception {
        openEditor();
        RectF before = photoRect();
        // Rotating left swaps width and height and keeps centre x. The photo's top-left corner
        // lands on the bottom edge.
        click(R.id.button_straighten_rotate_left);
        RectF turned = photoRect();
        assertEquals(before.height(), turned.width(), 0.5f);
        assertEquals(before.width(), turned.height(), 0.5f);
        assertEquals(before.centerX(), turned.centerX(), 0.5f);
        assertEquals(turned.bottom, onScreen(0, 0)[1], 0.5f);

        // Centre restores the exact starting rectangle, undoing the rotation as well as any pan.
        click(R.id.nocrop_center);
        assertEquals(before, photoRect());
        // After rotating right, the photo's bottom-left corner (0, 300) becomes the top-left of
        // the turned rectangle.
        click(R.id.button_straighten_rotate_right);
        assertEquals(photoRect().top, onScreen(0, 300)[1], 0.5f);
        assertEquals(photoRect().left, onScreen(0, 300)[0], 0.5f);

        click(R.id.nocrop_center);
        // A horizontal flip sends (0, 0) to the right edge. The vertical flip after it also sends
        // that point to the bottom, so flips stack.
        click(R.id.button_straighten_flip_horizontal);
        assertEquals(before.right, onScreen(0, 0)[0], 0.5f);
        click(R.id.button_straighten_flip_vertical);
        assertEquals(before.bottom, onScreen(0, 0)[1], 0.5f);
    }

    @Test
    public void dragInsideFramePansAndPinchZooms() throws Exception {
        openEditor();
        View view = activity.collageView;
        RectF window = new RectF(activity.collageView.touchBounds);
        float[] start = onScreen(0, 0);
        // A drag starting inside the window pans the photo by the same 30 and 20 px.
        drag(view, window.centerX(), window.centerY(), window.centerX() + 30, window.centerY() + 20);
        assertEquals(start[0] + 30, onScreen(0, 0)[0], 0.5f);
        assertEquals(start[1] + 20, onScreen(0, 0)[1], 0.5f);

        // A drag that starts outside the window, at x 2 above its top, must not pan: x stays at
        // the earlier offset.
        drag(view, 2, window.top - 5, 60, window.top + 40);
        assertEquals(start[0] + 30, onScreen(0, 0)[0], 0.5f);

        float width = photoRect().width();
        // The finger span grows from 200 to 500 px, 2.5 times; the photo must grow more than 1.5
        // times.
        pinch(view, window.centerX(), window.centerY(), 100, 250);
        assertTrue(photoRect().width() > width * 1.5f);
    }

    /**
     * Sends a full two-finger gesture. The first finger goes down at the left, the second joins at
     * step 0, then both spread over five moves; the second lifts before the first.
     */
    static void pinch(View view, float cx, float cy, float fromHalfSpan, float toHalfSpan) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromHalfSpan, cy, 0));
        for (int step = 0; step <= 5; step++) {
            // Interpolates linearly; for 100 to 250 at step 2 this gives 100 + 150 * 2 / 5 = 160.
            float half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 5;
            // POINTER_DOWN is combined with pointer index 1 in the index bits, marking the second
            // finger.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(twoFingers(t, t + 20 * step, action, cx, cy, half));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toHalfSpan));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, cx - toHalfSpan, cy, 0));
        idle();
    }

    static MotionEvent twoFingers(long down, long t, int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the span left of the centre and pointer 1 half the span right,
            // on the same y.
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Both pointers are placed in one event with precision 1; meta state, buttons, device,
        // edge flags, source and flags are all 0.
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void footerButtonsSwitchPanelsAndHighlight() throws Exception {
        openEditor();
        // Flipper children: frame 0, layout 1, blender 2, blur 3, sticker 4.
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.pip_view_flipper);
        Button frame = (Button) activity.findViewById(R.id.button_pip);
        Button blur = (Button) activity.findViewById(R.id.button_pip_blur);
        assertEquals(0, flipper.getDisplayedChild());
        int red = activity.getResources().getColor(R.color.red_main);
        // The selected tab gets a red_main background and white text; the other tabs get black_30
        // text.
        assertEquals(red, ((ColorDrawable) frame.getBackground()).getColor());

        click(R.id.button_pip_blur);
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals(red, ((ColorDrawable) blur.getBackground()).getColor());
        assertEquals(Color.WHITE, blur.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.black_30), frame.getCurrentTextColor());
        click(R.id.button_pip_layout);
        assertEquals(1, flipper.getDisplayedChild());
        click(R.id.button_pip_blender);
        assertEquals(2, flipper.getDisplayedChild());
        click(R.id.button_pip_sticker);
        assertEquals(4, flipper.getDisplayedChild());
        // Selecting another tab sets the earlier one back to black_30.
        assertEquals(activity.getResources().getColor(R.color.black_30), blur.getCurrentTextColor());
    }

    @Test
    public void bannerLoadsUnlessPremium() throws Exception {
        openEditor();
        AdView banner = (AdView) activity.findViewById(R.id.pip_editor_id);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With no premium flag, the banner is visible and already loading.
        assertTrue(banner.isLoading());

        // The flag is written before the second openEditor, and the banner then comes up hidden
        // and idle. The flag is read when the editor is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AdUtils.PREMIUM_KEY, true).commit();
        openEditor();
        banner = (AdView) activity.findViewById(R.id.pip_editor_id);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isLoading());
    }
}
