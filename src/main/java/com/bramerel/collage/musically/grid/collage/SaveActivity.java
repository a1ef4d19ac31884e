/*
 * Shows the image at the path passed in, loaded at screen width, and shares that file with the
 * passed message through a chooser. The screen size is refreshed before loading. A banner ad loads
 * only when the caller asks for ads and is hidden otherwise.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.image.BitmapLoader;
import com.bramerel.editor.summer.frames.sunset.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Shows a saved image and shares it with the message the editor hands in.
 */
public class SaveActivity extends Activity {
    String imagePath;
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        Bundle extras = getIntent().getExtras();
        // The path is kept because the share button needs it later.
        imagePath = extras.getString("imagePath");
        message = extras.getString("twitter_message");
        // Refreshed first because ScreenUtils.screenWidth is the load size on the next line.
        ScreenUtils.refresh(this);
        ((ImageView) findViewById(R.id.save_image_view)).setImageBitmap(
                BitmapLoader.load(imagePath, ScreenUtils.screenWidth));
        AdView adView = (AdView) findViewById(R.id.save_ad_view);
        // getBoolean is false for a missing extra, so a caller that passes nothing gets no ad.
        if (extras.getBoolean("should_show_ads")) {
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
        findViewById(R.id.save_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                // Shares the file itself through a file URI; the text goes alongside as the
                // message.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
    }
}
