/*
 * Decodes a file in two passes, first reading only the bounds and then decoding with a
 * power-of-two sample size. It then scales down to the exact limit. A separate helper shows an
 * interstitial only when it has loaded and the activity is not finishing.
 */
package com.bramerel.collage.musically.grid.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Decodes photos from files at a bounded size, and shows an interstitial that has loaded.
 */
public class BitmapLoader {

    /**
     * The longer side of the result is at most maxSize; 0 keeps the file's size. Returns null
     * when the path is missing or the file can't be decoded.
     */
    public static Bitmap load(String path, int maxSize) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        // A failed bounds read leaves the sizes non-positive, which marks an unreadable file.
        if (longest <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the halved result still reaches maxSize. For 4000 px and a
        // limit of 1000, that gives 4 and a 1000 px decode; for 3000 px, it gives 2 and a 1500 px
        // decode.
        while (maxSize > 0 && longest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        float scale = maxSize > 0 ? maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()) : 1f;
        // A decode already within the limit, or any decode when maxSize is 0, is returned
        // unscaled.
        if (scale >= 1f) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The decoded bitmap is recycled only when a new one was made, so the returned bitmap is
        // never recycled.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /**
     * Shows the interstitial when it has loaded; where is the screen that asks, for the log.
     */
    public static void showInterstitial(InterstitialAd interstitialAd, Activity activity, String where) {
        // isFinishing guards against showing over an activity that is closing.
        if (interstitialAd != null && interstitialAd.isLoaded() && !activity.isFinishing()) {
            android.util.Log.d("BitmapLoader", "interstitial from " + where);
            interstitialAd.show();
        }
    }
}
