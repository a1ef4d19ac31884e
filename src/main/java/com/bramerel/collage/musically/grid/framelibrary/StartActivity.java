/*
 * Starts the app flow: opens a system image chooser on first creation and passes the result to
 * ImagePicker. Once the picked image is in a file, it starts FrameActivity with the path and a
 * load size. It finishes after any result, whether picked or cancelled.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bramerel.collage.musically.grid.collage.ScreenUtils;
import com.bramerel.collage.musically.grid.image.ImagePicker;

/**
 * The launcher: asks for a photo and opens the frame editor with it.
 */
public class StartActivity extends Activity implements ImagePicker.PickCallback {
    /**
     * The request code that marks the chooser's result in onActivityResult.
     */
    private static final int requestPhoto = 101;
    private ImagePicker imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(this);
        // On recreation the chooser is already open, so it is not started again.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestPhoto);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPhoto && resultCode == RESULT_OK) {
            // handleResult calls onImageReady synchronously, so the editor is started before
            // finish below.
            imagePicker.handleResult(data);
        }
        finish();
    }

    @Override
    public void onImageReady() {
        Intent intent = new Intent(this, FrameActivity.class);
        intent.putExtra("selectedImagePath", imagePicker.imagePath);
        // The screen's longer side, at least 600: 1920 on a 1080 × 1920 display.
        intent.putExtra("MAX_SIZE", ScreenUtils.fitSize(this, 1, 600f));
        startActivity(intent);
    }
}
