/*
 * Runs the real launch path rather than checking a result: StartActivity starts, its photo request
 * is answered, and the FrameActivity it launches is captured. The qualifiers give a 360x640 dp
 * screen at xhdpi, i.e. 720x1280 pixels, which is the size of the written image. The photo path
 * comes from a system property, so the run needs -Dphoto set.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the launcher, answers its photo request with the file
 * named by -Dphoto as the system picker would, lets the editor open and writes a PNG of its screen.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartEditor extends EditorTestBase {
    @Test
    public void start() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Null, and a failure on the next line, if the launcher requested nothing.
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        System.out.println("The launcher asks: " + request.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        // An unset property makes new File(null) throw NullPointerException.
        File photo = new File(System.getProperty("photo"));
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The launcher only starts the editor after the result has been received and the looper
        // idled.
        FrameActivity editor = (FrameActivity) started(start, FrameActivity.class);
        idle();
        // The path is relative to the working directory.
        File out = new File("target/editor-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            drawn(editor.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Editor screen: " + out);
    }
}
