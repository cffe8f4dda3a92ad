package com.lornetro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sand of the hourglass follows the part of the time that remains. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HourglassRendererTest {
    private static final int SAND = 0xFFFF0000, HIGHLIGHT = 0xFF00FF00;

    /** Pixels of the given colour above and below the neck. */
    private static int[] sand(float fraction, boolean finished, int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        HourglassRenderer renderer = new HourglassRenderer();
        renderer.palette(0xFF0000FF, 0xFF0000FF, SAND, HIGHLIGHT, 0xFF000080);
        renderer.draw(new Canvas(bitmap), fraction, false, finished, 0f);
        int[] counts = new int[2];
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 200; x++)
                if (bitmap.getPixel(x, y) == color) counts[y < 129 ? 0 : 1]++;
        return counts;
    }

    @Test public void sandFollowsTheFraction() {
        int[] start = sand(1f, false, SAND), midway = sand(0.5f, false, SAND), end = sand(0f, true, HIGHLIGHT);
        assertTrue(start[0] > 1000);
        assertEquals(0, start[1]);
        assertTrue(Math.abs(midway[0] - midway[1]) < midway[0] / 10);
        assertEquals(0, sand(0f, true, SAND)[0]);
        assertTrue(Math.abs(end[1] - start[0]) < start[0] / 10);
    }
}
