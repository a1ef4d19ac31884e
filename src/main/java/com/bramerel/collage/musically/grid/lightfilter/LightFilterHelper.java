/*
 * Loads a fixed, ordered set of light filters from raw resources and applies one to a bitmap in
 * place through two native passes: a plasma overlay followed by a tone adjustment that uses the
 * filter's lookup tables and factors. The order of the filter list is what callers select by index
 * through applyFilterAt. Tone curves become 256-entry lookup tables by way of a natural cubic
 * spline: computeSplineSecondDerivatives solves for the curvature at each control point, and
 * buildCurveLut evaluates each segment from those values.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bramerel.editor.summer.frames.sunset.R;

import java.util.ArrayList;

public class LightFilterHelper {

    /**
     * Built once in the constructor; applyFilterAt picks from it by position.
     */
    public ArrayList<LightFilter> filters;

    public LightFilterHelper(Context context) {
        filters = createFilters(context);
    }

    /**
     * Returns a new list on every call, loading one filter per raw resource. The add order fixes
     * each filter's index for applyFilterAt, so inserting, removing or reordering a line shifts
     * which filter every later index selects. The blank lines only group the calls.
     */
    public static ArrayList<LightFilter> createFilters(Context context) {
        ArrayList<LightFilter> result = new ArrayList<>();

        result.add(LightFilter.fromResource(context, R.raw.autumn));
        result.add(LightFilter.fromResource(context, R.raw.basic));
        result.add(LightFilter.fromResource(context, R.raw.cp0));
        result.add(LightFilter.fromResource(context, R.raw.basicgreen));
        result.add(LightFilter.fromResource(context, R.raw.basicwarm));
        result.add(LightFilter.fromResource(context, R.raw.bluehdr));
        result.add(LightFilter.fromResource(context, R.raw.cporiginal));
        result.add(LightFilter.fromResource(context, R.raw.pink));
        result.add(LightFilter.fromResource(context, R.raw.retrox));

        result.add(LightFilter.fromResource(context, R.raw.cfr));
        result.add(LightFilter.fromResource(context, R.raw.darkhdr));
        result.add(LightFilter.fromResource(context, R.raw.deneysel));
        result.add(LightFilter.fromResource(context, R.raw.depblue));
        result.add(LightFilter.fromResource(context, R.raw.dx));
        result.add(LightFilter.fromResource(context, R.raw.bluehdr2));
        result.add(LightFilter.fromResource(context, R.raw.cmylmz));
        result.add(LightFilter.fromResource(context, R.raw.pink2));
        result.add(LightFilter.fromResource(context, R.raw.elegant));
        result.add(LightFilter.fromResource(context, R.raw.hdrsimple));
        result.add(LightFilter.fromResource(context, R.raw.retro1));
        result.add(LightFilter.fromResource(context, R.raw.greenx));
        result.add(LightFilter.fromResource(context, R.raw.weirdo));
        result.add(LightFilter.fromResource(context, R.raw.retrosepia));
        result.add(LightFilter.fromResource(context, R.raw.gangam));
        result.add(LightFilter.fromResource(context, R.raw.hhdrx));
        result.add(LightFilter.fromResource(context, R.raw.interest));
        result.add(LightFilter.fromResource(context, R.raw.nostalgic));
        result.add(LightFilter.fromResource(context, R.raw.retro4));
        result.add(LightFilter.fromResource(context, R.raw.vignette));
        result.add(LightFilter.fromResource(context, R.raw.old1));
        result.add(LightFilter.fromResource(context, R.raw.old2));
        result.add(LightFilter.fromResource(context, R.raw.old3));
        result.add(LightFilter.fromResource(context, R.raw.old4));
        result.add(LightFilter.fromResource(context, R.raw.old5));

        result.add(LightFilter.fromResource(context, R.raw.bw));
        result.add(LightFilter.fromResource(context, R.raw.bw2));
        result.add(LightFilter.fromResource(context, R.raw.bw3));
        result.add(LightFilter.fromResource(context, R.raw.bw4));
        result.add(LightFilter.fromResource(context, R.raw.bw5));
        result.add(LightFilter.fromResource(context, R.raw.bw6));
        result.add(LightFilter.fromResource(context, R.raw.bw8));
        result.add(LightFilter.fromResource(context, R.raw.bw9));
        result.add(LightFilter.fromResource(context, R.raw.bw10));
        result.add(LightFilter.fromResource(context, R.raw.us1));

        result.add(LightFilter.fromResource(context, R.raw.us2));
        result.add(LightFilter.fromResource(context, R.raw.painty));
        result.add(LightFilter.fromResource(context, R.raw.paint));
        result.add(LightFilter.fromResource(context, R.raw.cartt));

        result.add(LightFilter.fromResource(context, R.raw.acaip));

        return result;
    }

    /**
     * Both passes change the bitmap in place. The plasma overlay is drawn first, and the
     * adjustment pass then runs on that result, so swapping the two changes the output.
     */
    public static void applyFilter(Bitmap bitmap, LightFilter lightFilter) {
        renderPlasma2(bitmap, lightFilter.plasmaRgb1, lightFilter.plasmaRgb2, lightFilter.plasmaIntensity, lightFilter.plasmaScaleX,
                lightFilter.plasmaRgb3, lightFilter.plasmaScaleM, lightFilter.plasmaScaleY, lightFilter.plasmaStyle);
        // The size passed to the adjustment pass is the bitmap size plus the filter's offsets, so
        // a 100x80 bitmap with offsets 10 and -5 gives 110x75; the bitmap itself is not resized
        // here.
        int newWidth = bitmap.getWidth() + lightFilter.offsetX;
        int newHeight = bitmap.getHeight() + lightFilter.offsetY;
        applyAdjustment(bitmap, lightFilter.greenLut, lightFilter.blueLut, lightFilter.redLut, lightFilter.vignetteLut,
                lightFilter.baseIntensity, lightFilter.darkening, lightFilter.brightening,
                lightFilter.greenMultiplier, lightFilter.blueMultiplier, lightFilter.redMultiplier,
                lightFilter.overlayMultiplier, lightFilter.opacity, lightFilter.vignetteDarkening, lightFilter.vignetteRadius,
                lightFilter.highlightRatio, lightFilter.shadowRatio, lightFilter.offsetX, lightFilter.offsetY,
                newWidth, newHeight, lightFilter.getAdaptiveIntensity());
    }

    /**
     * Fills lut with curve outputs clamped to 0..255 for inputs 0..255 and writes no index at or
     * above 256. Points are taken in order of increasing x. For the two points (0,0) and
     * (255,255), both second derivatives are zero, so every segment value equals its input and the
     * tail loop sets lut[255] to 255, giving the identity table.
     */
    public static void buildCurveLut(CurvePoint[] points, int[] lut) {
        double[] coefficients = computeSplineSecondDerivatives(points);

        for (int i = 0; i < points.length - 1; i++) {
            CurvePoint pointA = points[i];
            CurvePoint pointB = points[i + 1];
            // Inputs to the left of the first point take the first point's y as a flat value, so a
            // first point at (10,20) sets lut[0] through lut[9] to 20.
            if (i == 0 && pointA.x > 0) {
                for (int fromInput = 0; fromInput < pointA.x; fromInput++) {
                    if (fromInput < 256) {
                        lut[fromInput] = Math.round(pointA.y);
                        if (lut[fromInput] < 0) lut[fromInput] = 0;
                        if (lut[fromInput] > 255) lut[fromInput] = 255;
                    }
                }
            }

            // The upper bound is exclusive, so each segment writes up to but not including
            // pointB.x; the next segment, or the tail fill after the last one, writes that entry.
            for (int fromInput = pointA.x; fromInput < pointB.x; fromInput++) {
                // t is the position within the segment, running from 0 at pointA toward 1 at
                // pointB.
                double t = (double) (fromInput - pointA.x) / (pointB.x - pointA.x);
                double a = (1.0 - t);
                double b = (pointB.x - pointA.x);
                double h = a * pointA.y + t * pointB.y;
                // The linear blend is bent by the second derivatives at both ends, scaled by the
                // squared segment width over 6. When both are zero, as at the ends of a two-point
                // curve, the result stays a straight line.
                h += (((a * a * a - a) * coefficients[i]) + ((t * t * t - t) * coefficients[i + 1])) * (b * b / 6.0);

                // Spline overshoot between points can leave 0..255, so the rounded value is
                // clamped to a valid channel level.
                if (fromInput < 256) {
                    lut[fromInput] = (int) Math.round(h);
                    if (lut[fromInput] < 0) lut[fromInput] = 0;
                    if (lut[fromInput] > 255) lut[fromInput] = 255;
                }
            }

            // After the last segment, inputs from the last point's x through 255 repeat that
            // point's y, so a curve ending at (200,240) maps every input from 200 to 255 to 240.
            if (i == points.length - 2 && pointB.x <= 255) {
                for (int toOutput = pointB.x; toOutput < 256; toOutput++) {
                    if (toOutput < 256) {
                        lut[toOutput] = Math.round(pointB.y);
                        if (lut[toOutput] < 0) lut[toOutput] = 0;
                        if (lut[toOutput] > 255) lut[toOutput] = 255;
                    }
                }
            }
        }
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException when the index is outside the filter list.
     */
    public void applyFilterAt(Bitmap bitmap, int index) {
        applyFilter(bitmap, filters.get(index));
    }

    /**
     * Forwards every argument to the native adjustment in the same order; changing the parameter
     * order here without changing it in the native declaration would silently swap values of the
     * same type.
     */
    static void applyAdjustment(Bitmap bitmap,
                                       int[] greenLut, int[] blueLut, int[] redLut, int[] vignetteLut,
                                       int baseIntensity, int darkening, int brightening,
                                       float greenMultiplier, float blueMultiplier, float redMultiplier, float overlayMultiplier, float opacity,
                                       int vignetteDarkening, float vignetteRadius,
                                       float highlightRatio, float shadowRatio,
                                       int offsetX, int offsetY, int newWidth, int newHeight,
                                       float adaptiveIntensity) {
        LightFilterNative.applyAdjustment(bitmap, greenLut, blueLut, redLut, vignetteLut, baseIntensity, darkening,
                brightening, greenMultiplier, blueMultiplier, redMultiplier, overlayMultiplier, opacity,
                vignetteDarkening, vignetteRadius, highlightRatio, shadowRatio, offsetX, offsetY, newWidth, newHeight,
                adaptiveIntensity);
    }

    /**
     * Forwards the plasma settings unchanged to the native renderer, which draws on the bitmap
     * passed in.
     */
    static void renderPlasma2(Bitmap bitmap, int rgb1, int rgb2, float intensity, float scaleX,
                                     int rgb3, float scaleM, float scaleY, int style) {
        LightFilterNative.renderPlasma2(bitmap, rgb1, rgb2, intensity, scaleX, rgb3, scaleM, scaleY, style);
    }

    public static double[] computeSplineSecondDerivatives(CurvePoint... p) {
        // Natural cubic spline: solves the tridiagonal system for the second derivatives at each point

        final int n = p.length;
        double u[] = new double[n];
        double[][] A = new double[n][3];
        double[] B = new double[n];

        // The first and last rows are set to 1 on the diagonal with a right-hand side of 0, which
        // forces zero curvature at both end points.
        A[0][1] = 1;
        for (int i = 1; i < n - 1; i++) {
            // Each interior row links the second derivatives of a point and its two neighbours,
            // with weights from the gaps in x and a right-hand side equal to the change in slope
            // across the point.
            A[i][0] = (p[i].x - p[i - 1].x) / 6.0;
            A[i][1] = (p[i + 1].x - p[i - 1].x) / 3.0;
            A[i][2] = (p[i + 1].x - p[i].x) / 6.0;
            B[i] = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x) - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x);
        }
        A[n - 1][1] = 1;

        // Forward elimination clears the below-diagonal entry of each row by subtracting a
        // multiple of the row above it.
        for (int i = 1; i < n; i++) {
            double m = A[i][0] / A[i - 1][1];
            A[i][1] -= m * A[i - 1][2];
            A[i][0] = 0;
            B[i] -= m * B[i - 1];
        }

        // Backward elimination clears the above-diagonal entries. Column 0 is already zero after
        // the forward pass, so the diagonal stays the same and only B changes.
        for (int i = n - 2; i >= 0; i--) {
            double m = A[i][2] / A[i + 1][1];
            A[i][1] -= m * A[i + 1][0];
            A[i][2] = 0;
            B[i] -= m * B[i + 1];
        }

        // With the matrix reduced to its diagonal, each second derivative is its right-hand side
        // divided by its diagonal entry.
        for (int i = 0; i < n; i++) {
            u[i] = B[i] / A[i][1];
        }

        return u;
    }
}
