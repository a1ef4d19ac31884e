/*
 * Makes any picked image available as a file path. File URIs give their path directly. Other URIs
 * are streamed into a new cache file named by the current time. imagePath is set only on success,
 * and only then does the callback run; a failed copy returns silently and leaves the previous
 * path.
 */
package com.bramerel.collage.musically.grid.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picker's result into a file path. A file URI is used as it is; any other URI is copied
 * into the app's cache first. The callback runs once imagePath is set.
 */
public class ImagePicker {

    public interface PickCallback {
        void onImageReady();
    }

    /**
     * Read by the callback, so it must hold the new path before onImageReady runs.
     */
    public String imagePath;
    private final Activity activity;
    private PickCallback callback;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        // A cancelled or empty result does nothing and the callback is not called.
        if (uri == null) return;
        if ("file".equals(uri.getScheme())) {
            imagePath = uri.getPath();
        } else {
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException | RuntimeException e) {
                return;
            }
            imagePath = file.getAbsolutePath();
        }
        if (callback != null) callback.onImageReady();
    }
}
