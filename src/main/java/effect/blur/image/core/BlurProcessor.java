/*
 * Blurs by first scaling to the requested size, then running three rounds of a horizontal and a
 * vertical box blur. The two directions alternate between the pixel array and a buffer. boxBlur
 * walks rows or columns through the same code by taking step and lineStep as arguments. It keeps
 * running sums, so its cost per pixel does not depend on the radius.
 */
package effect.blur.image.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap into a new one with three box-blur passes, close to a Gaussian of the radius.
 */
public class BlurProcessor {

    /**
     * The source is scaled to params.width x params.height and blurred by params.radius; radius 0
     * gives an unblurred copy. The source is left as it is.
     */
    public static Bitmap blur(Context context, Bitmap source, BlurParams params) {
        // createScaledBitmap can return the source itself when the size is unchanged. The next
        // line copies it in that case so the caller's bitmap is never written.
        Bitmap result = Bitmap.createScaledBitmap(source, params.width, params.height, true);
        if (result == source) result = source.copy(Bitmap.Config.ARGB_8888, true);
        // A radius of 0 or less returns the scaled copy untouched.
        if (params.radius <= 0) return result;
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each round blurs rows from pixels into buffer, then columns from buffer back into
        // pixels, so the final result is in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, params.radius, 1, w);
            // With len h, lines w, step w and lineStep 1, the same routine walks columns instead
            // of rows.
            boxBlur(buffer, pixels, h, w, params.radius, w, 1);
        }
        // setPixels needs a mutable bitmap, so an immutable scaled result is copied first.
        if (!result.isMutable()) result = result.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each line of length len over 2 * radius + 1 pixels, edges repeated; step is the
     * distance between neighbours in a line and lineStep between lines.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        // The window width is the divisor; for example, radius 2 averages 5 pixels.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sum for output 0. Indexes below 0 clamp to 0, so for radius 1 the sum is
            // p0 + p0 + p1.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                a += p >>> 24; r += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255;
            }
            for (int i = 0; i < len; i++) {
                // Each channel is averaged separately with truncating division. Alpha is read with
                // >>> so that 255 stays positive.
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                // Slides the window: the pixel entering at i + radius + 1 is added and the one
                // leaving at i - radius is dropped, both clamped. For radius 1, after output 0
                // this adds p2 and drops p0.
                int add = in[base + Math.min(i + radius + 1, len - 1) * step];
                int drop = in[base + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 255) - ((drop >> 16) & 255);
                g += ((add >> 8) & 255) - ((drop >> 8) & 255);
                b += (add & 255) - (drop & 255);
            }
        }
    }
}
