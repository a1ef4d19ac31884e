/*
 * Gives the editor tests a shared way to start FrameActivity from a photo file and to act on it as
 * a user would. openEditor must run first, because it sets the controller and activity fields that
 * click, release and started read. Every helper that can post work ends by idling the main looper,
 * so assertions see the finished state. drawn renders any laid-out view to a bitmap, touch and
 * drag feed it motion events, and started builds whichever activity another one launched.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;


import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the editor as the launcher does, with a photo written for the test, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {
    /**
     * Null until openEditor runs; kept so a subclass can recreate the activity and then read the
     * new instance.
     */
    protected ActivityController<FrameActivity> controller;
    protected FrameActivity activity;

    /** A photo whose left half is red and right half blue. */
    public static File writePhoto(int width, int height) throws IOException {
        // For writePhoto(400, 300), columns 0 to 199 are red and columns 200 to 399 are blue;
        // width / 2f splits an odd width at a half pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back exactly; the quality argument has no
            // effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected FrameActivity openEditor(String path) {
        // Runs AsyncTask work on the calling thread, so photo loading finishes inside setup()
        // rather than waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Intent intent = new Intent().putExtra("selectedImagePath", path).putExtra("MAX_SIZE", 600);
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(FrameActivity.class, intent).setup();
        activity = controller.get();
        // Drains messages that loading posted back during setup.
        idle();
        return activity;
    }

    protected FrameActivity openEditor() throws IOException {
        // Tests use this photo's pixel coordinates, e.g. column 199 is the last red one.
        return openEditor(writePhoto(400, 300).getAbsolutePath());
    }

    protected static void idle() {
        // With a paused looper, posted runnables run only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Moves the bar and lets go of it. */
    protected void release(int barId, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(barId);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly
        // to imitate letting go; this fails if no listener is set on the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** What the view shows, drawn into a bitmap of its size. */
    protected static Bitmap drawn(View view) {
        // The view must be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so handlers must not keep it.
        event.recycle();
    }

    protected static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // The midpoint gives two move steps; e.g. from (200, 150) to (200, 225) it passes (200,
        // 187.5).
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    protected static Activity started(Activity from, Class<? extends Activity> type) {
        // Each call consumes one started intent, so repeated calls walk through them in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Null when nothing was started.
        return next == null ? null : Robolectric.buildActivity(type, next).setup().get();
    }
}
