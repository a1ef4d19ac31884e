/*
 * Holds one light-filter preset and builds it from a plain-text raw resource. fromResource starts
 * from a default instance, with identity tables, multipliers, scales and opacity of 1,
 * baseIntensity 100 and zeros elsewhere. It overwrites only the fields the resource names. Fields
 * are found by reflection, so each key in a resource file must match a field name here exactly,
 * and renaming a field breaks every preset that sets it. Curve lines hand their points and the
 * matching table to LightFilterHelper.buildCurveLut, which writes into the existing array.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * A preset: tone curves for each channel and the vignette, and the values of the plasma and
 * adjustment passes.
 */
public class LightFilter {
    /**
     * Each table is indexed by an 8-bit value and starts as identity, so a preset without that
     * curve line keeps i mapped to i. fromResource writes into these arrays in place rather than
     * replacing them.
     */
    int[] redLut = identityLut();
    int[] greenLut = identityLut();
    int[] blueLut = identityLut();
    int[] vignetteLut = identityLut();
    int plasmaRgb1;
    int plasmaRgb2;
    int plasmaRgb3;
    int plasmaStyle;
    float plasmaIntensity;
    float plasmaScaleX = 1;
    float plasmaScaleY = 1;
    float plasmaScaleM = 1;
    /**
     * Kept in percent; getAdaptiveIntensity divides by 100, so the default 100 gives 1.0 and 50
     * gives 0.5.
     */
    int baseIntensity = 100;
    int darkening;
    int brightening;
    float greenMultiplier = 1;
    float blueMultiplier = 1;
    float redMultiplier = 1;
    float overlayMultiplier;
    float opacity = 1;
    int vignetteDarkening;
    float vignetteRadius = 1;
    float highlightRatio;
    float shadowRatio;
    int offsetX;
    int offsetY;

    /** The share of the adjustment that is applied, from baseIntensity in percent. */
    public float getAdaptiveIntensity() {
        return baseIntensity / 100f;
    }

    /**
     * Builds a fresh 256-entry table where entry i holds i. Each field gets its own array, so
     * filling one table never touches another.
     */
    static int[] identityLut() {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) lut[i] = i;
        return lut;
    }

    /**
     * Reads a preset from a raw text resource: one field a line, its name and then its value; a
     * curve line (redCurve, greenCurve, blueCurve, vignetteCurve) lists x:y points instead and
     * fills the matching table. Blank lines and lines starting with # are skipped; fields left out
     * keep their defaults.
     */
    public static LightFilter fromResource(Context context, int resId) {
        LightFilter filter = new LightFilter();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Trimming first keeps the name in parts[0] on indented lines. A blank line splits
                // to a single empty part, which the next check skips.
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
                // For example, "redCurve 0:0 128:140 255:255" gives three points, the second being
                // x 128 and y 140.0. The name becomes "redLut" through replace, so that table is
                // filled.
                if (parts[0].endsWith("Curve")) {
                    CurvePoint[] points = new CurvePoint[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        String[] xy = parts[i].split(":");
                        points[i - 1] = new CurvePoint(Integer.parseInt(xy[0]), Float.parseFloat(xy[1]));
                    }
                    // A key with no matching field throws NoSuchFieldException, which the catch
                    // below reports with the resource id.
                    Field field = LightFilter.class.getDeclaredField(parts[0].replace("Curve", "Lut"));
                    LightFilterHelper.buildCurveLut(points, (int[]) field.get(filter));
                } else {
                    Field field = LightFilter.class.getDeclaredField(parts[0]);
                    // Integer.decode takes decimal and also 0x-prefixed hex, which suits the
                    // plasma colour fields. Every field that is not an int is written as a float.
                    if (field.getType() == int.class) field.setInt(filter, Integer.decode(parts[1]));
                    else field.setFloat(filter, Float.parseFloat(parts[1]));
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            // I/O and lookup failures become IllegalArgumentException naming the resource. A
            // malformed number throws NumberFormatException, already an IllegalArgumentException,
            // which passes through unwrapped.
            throw new IllegalArgumentException("bad filter resource " + resId, e);
        }
        return filter;
    }
}
