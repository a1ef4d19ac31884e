/*
 * Checks LightFilterHelper's curve table: two end points give the identity with zero spline second
 * derivatives, entries outside the points' x range take the nearest point's value, results are
 * clamped to 0..255, and a single point writes nothing.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CurveLutTest {

    static int[] lut(CurvePoint... points) {
        int[] lut = new int[256];
        // Pre-filling with -1 makes any entry the builder leaves untouched visible.
        Arrays.fill(lut, -1);
        LightFilterHelper.buildCurveLut(points, lut);
        return lut;
    }

    @Test
    public void twoEndPointsGiveIdentityWithZeroSecondDerivatives() {
        assertArrayEquals(new double[]{0, 0}, LightFilterHelper.computeSplineSecondDerivatives(
                new CurvePoint(0, 0), new CurvePoint(255, 255)), 1e-9);
        int[] lut = lut(new CurvePoint(0, 0), new CurvePoint(255, 255));
        for (int i = 0; i < 256; i++) assertEquals(i, lut[i]);
    }

    @Test
    public void endsTakeTheNearestPointAndValuesAreClamped() {
        // Before x = 64 every entry takes the first point's 10; the values 300 and -20 must come
        // back clamped to 255 and 0.
        int[] lut = lut(new CurvePoint(64, 10), new CurvePoint(128, 300), new CurvePoint(255, -20));
        assertEquals(10, lut[0]);
        assertEquals(10, lut[63]);
        assertEquals(255, lut[128]);
        assertEquals(0, lut[255]);
        for (int v : lut) assertEquals(Math.max(0, Math.min(255, v)), v);
    }

    @Test
    public void fewerThanTwoPointsLeaveTableUnchanged() {
        int[] lut = lut(new CurvePoint(100, 50));
        for (int v : lut) assertEquals(-1, v);
    }
}
