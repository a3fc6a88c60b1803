/*
 * Checks the Camera layout table: getRect returns a new array on each call, every element id the
 * UI code reads has positive width and height, and each sliding panel's start offset lets its
 * slide reach exactly 0.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The UI layout table. */
public class CameraTest {
    @Test
    public void rectsAreFreshCopies() {
        short[] first = Camera.getRect(31, 2);
        short[] second = Camera.getRect(31, 2);
        assertNotSame(first, second);
        // Changing one returned copy must not change what later calls return.
        first[0] -= 50;
        assertArrayEquals(second, Camera.getRect(31, 2));
    }

    /** Layer -> element ids that GameUi, HudPainter and ObjectList draw, hit-test or read. */
    private static final int[][] USED = {
        {0, 2, 5, 6, 7, 8, 9, 17}, {1, 1, 23, 24, 25, 26, 28, 30, 33, 35}, {4, 1, 3, 4, 7, 10, 11, 12, 13, 16, 17},
        {6, 1, 7, 12, 14, 15, 17, 18, 19, 21, 24}, {7, 1, 2, 6, 7, 8, 9, 10, 11, 18, 19, 22, 24, 25, 26}, {8, 1, 2, 4},
        {9, 1, 2, 4}, {10, 1, 2, 4}, {13, 1, 2, 4}, {15, 1, 4, 7}, {17, 1, 2, 5, 7}, {18, 1, 2, 5, 7},
        {19, 1, 2, 3, 4, 5, 6}, {20, 1, 2, 4}, {21, 1, 2, 3, 4, 5}, {22, 1, 2, 3}, {23, 1, 2, 3, 8, 9},
        {24, 1, 2, 4, 6, 7, 8, 9, 10, 11}, {25, 1, 3, 4}, {27, 1, 2, 4, 6, 9, 10}, {28, 1, 2, 3, 4, 5},
        {29, 1, 2, 3, 4, 5}, {31, 1, 2, 3, 4}};
    /** Layer, first and last id of the element runs (grids, lists) the code indexes. */
    private static final int[][] RUNS = {
        {2, 8, 8}, {2, 16, 36}, {2, 38, 73}, {2, 75, 75}, {5, 17, 38}, {5, 40, 66}, {5, 68, 71}, {14, 9, 41}, {16, 7, 49}};

    @Test
    public void everyElementTheCodeUsesHasAnArea() {
        for (int[] row : USED) {
            for (int i = 1; i < row.length; i++) {
                // Element 0 of each row is the layer, and the rest are element ids in it.
                assertHasArea(row[0], row[i]);
            }
        }
        for (int[] run : RUNS) {
            for (int e = run[1]; e <= run[2]; e++) {
                assertHasArea(run[0], e);
            }
        }
    }

    private static void assertHasArea(int layer, int elem) {
        short[] r = Camera.getRect(layer, elem);
        // r[2] and r[3] are the width and height, and both must be positive.
        assertTrue(layer + "," + elem, r[2] > 0 && r[3] > 0);
    }

    /**
     * HudPainter.runSlideTransition slides layers 17 and 27 down (accel 10, 11) and 18 and 24 in from
     * the left (accel 13) from a start given by the panel size, and ends only on exactly 0 (the
     * horizontal slide has no snap): each panel size must let its slide land.
     */
    @Test
    public void slidingPanelsLand() {
        int[][] slides = {{17, 0, 10}, {27, 0, 11}, {18, 13, 0}, {24, 13, 0}};
        for (int[] s : slides) {
            short[] r = Camera.getRect(s[0], 1);
            boolean vertical = s[2] != 0;
            // The start is half the panel size minus 400 for the vertical slides or minus 240 for
            // the horizontal ones.
            int pos = vertical ? r[3] / 2 - 400 : r[2] / 2 - 240;
            int speed = 0;
            int steps = 0;
            // The 100-step cap ends a slide that never lands, so the assertion below fails instead
            // of looping forever.
            while (pos != 0 && steps < 100) {
                pos += speed;
                speed += vertical ? s[2] : s[1];
                // On passing 0 the panel bounces back at speed -12. Only the vertical slide snaps
                // an overshoot under 4 to 0; the horizontal slide must hit 0 itself. For example,
                // a horizontal start of -39 with accel 13 stays at -39 on the first step, then
                // moves to -26, then to 0.
                if (vertical ? pos > 0 : pos >= 0) {
                    if (vertical && pos < 4) {
                        pos = 0;
                    }
                    speed = -12;
                }
                steps++;
            }
            assertTrue("layer " + s[0] + " never lands", pos == 0);
        }
    }
}
