// Stand-in for the native filter library behind LightFilterHelper's two passes, whose code is not
// among the sources and can't be built or loaded here. It does the pixel work in Java from the
// same arguments.
package com.bramerel.collage.musically.grid.lightfilter;

import android.graphics.Bitmap;

class LightFilterNative {

    /**
     * Per pixel: the channel tables, the channel multipliers, a lift of the highlights by
     * brightening * highlightRatio and a sink of the shadows by darkening * shadowRatio, a
     * self-overlay for contrast by overlayMultiplier, then a vignette that darkens by up to
     * vignetteDarkening percent, through vignetteLut, past vignetteRadius (a fraction of the
     * distance from the centre of the newWidth x newHeight area, shifted by the offsets, to its
     * corner). The result is mixed with the input by opacity * adaptiveIntensity.
     */
    static void applyAdjustment(Bitmap bitmap, int[] greenLut, int[] blueLut, int[] redLut, int[] vignetteLut,
                                int baseIntensity, int darkening, int brightening,
                                float greenMultiplier, float blueMultiplier, float redMultiplier,
                                float overlayMultiplier, float opacity, int vignetteDarkening, float vignetteRadius,
                                float highlightRatio, float shadowRatio, int offsetX, int offsetY,
                                int newWidth, int newHeight, float adaptiveIntensity) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float mix = Math.max(0, Math.min(1, opacity * adaptiveIntensity));
        float cx = newWidth / 2f;
        float cy = newHeight / 2f;
        float corner = (float) Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                float[] c = {redLut[(p >> 16) & 255] * redMultiplier, greenLut[(p >> 8) & 255] * greenMultiplier,
                        blueLut[p & 255] * blueMultiplier};
                float light = Math.min(255, 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]) / 255f;
                float lift = brightening * highlightRatio * light - darkening * shadowRatio * (1 - light);
                float d = (float) Math.hypot(x + offsetX / 2f - cx, y + offsetY / 2f - cy) / corner;
                float t = vignetteRadius >= 1 ? 0 : Math.max(0, Math.min(1, (d - vignetteRadius) / (1 - vignetteRadius)));
                float shade = 1 - vignetteLut[(int) (t * 255)] / 255f * vignetteDarkening / 100f;
                int out = p & 0xff000000;
                for (int i = 0; i < 3; i++) {
                    float v = Math.max(0, Math.min(255, c[i] + lift));
                    float overlay = v < 128 ? 2 * v * v / 255 : 255 - 2 * (255 - v) * (255 - v) / 255;
                    v = (v + overlayMultiplier * (overlay - v)) * shade;
                    int before = (p >> (16 - 8 * i)) & 255;
                    out |= clamp(before + (v - before) * mix) << (16 - 8 * i);
                }
                pixels[y * w + x] = out;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Mixes a plasma of sines into the bitmap at the given intensity. The plasma runs through
     * rgb1, rgb2 and rgb3; scaleX, scaleY and scaleM are its waves across the width, the height
     * and the diagonal. Style 0 mixes the colour in, 1 screens it and 2 multiplies by it.
     */
    static void renderPlasma2(Bitmap bitmap, int rgb1, int rgb2, float intensity, float scaleX,
                              int rgb3, float scaleM, float scaleY, int style) {
        if (intensity <= 0) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double tau = 2 * Math.PI;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = x / (double) w;
                double v = y / (double) h;
                float t = (float) (Math.sin(tau * u * scaleX) + Math.sin(tau * v * scaleY)
                        + Math.sin(tau * (u + v) * scaleM) + 3) / 6;
                int from = t < 0.5f ? rgb1 : rgb2;
                int to = t < 0.5f ? rgb2 : rgb3;
                float f = t < 0.5f ? 2 * t : 2 * t - 1;
                int p = pixels[y * w + x];
                int out = p & 0xff000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    float colour = ((from >> shift) & 255) * (1 - f) + ((to >> shift) & 255) * f;
                    float before = (p >> shift) & 255;
                    float blend = style == 1 ? 255 - (255 - before) * (255 - colour) / 255
                            : style == 2 ? before * colour / 255 : colour;
                    out |= clamp(before + (blend - before) * intensity) << shift;
                }
                pixels[y * w + x] = out;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
