/*
 * Exercises GameMath's pure helpers. These cover rectangle overlap and point tests with inclusive
 * edges, and an angle scale of 256 steps per turn that runs clockwise on screen and round-trips
 * through cosScaled and sinScaled within 2 units. They also cover a flooring integer square root,
 * splitting milliseconds into hours, minutes and seconds, bounded random rolls, and a stream
 * format for strings and items that keeps null. No test shares state with another.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class GameMathTest {
    @Test
    public void boxesOverlapWhenTheyShareAPoint() {
        // Edges count as inside: a point at x = 10 is in a, one at x = 11 is not, and boxes
        // touching at (10, 10) overlap.
        short[] a = {0, 0, 10, 10};
        assertTrue(GameMath.rectsOverlap(a, new short[] {5, 5, 20, 20}));
        assertTrue(GameMath.rectsOverlap(a, new short[] {10, 10, 20, 20}));
        assertFalse(GameMath.rectsOverlap(a, new short[] {11, 0, 20, 10}));
        assertFalse(GameMath.rectsOverlap(a, null));
        assertTrue(GameMath.pointInRect(10, 0, a));
        assertFalse(GameMath.pointInRect(11, 5, a));
        assertTrue(GameMath.pointInRect(0, 10, 0, 0, 10, 10));
        assertFalse(GameMath.pointInRect(5, -1, 0, 0, 10, 10));
    }

    @Test
    public void anglesTurnClockwiseOnScreenAndMatchCosAndSin() {
        assertEquals(0, GameMath.angle(5, 0));
        assertEquals(64, GameMath.angle(0, 5));
        assertEquals(128, GameMath.angle(-5, 0));
        assertEquals(192, GameMath.angle(0, -5));
        // (7, 7) lies halfway between 0 and 64, an eighth of the 256-step turn: 32.
        assertEquals(32, GameMath.angle(7, 7));
        int[][] points = {{30, 40}, {-30, 40}, {-30, -40}, {30, -40}, {100, 3}};
        for (int[] p : points) {
            int a = GameMath.angle(p[0], p[1]);
            int r = GameMath.sqrt(p[0] * p[0] + p[1] * p[1]);
            // The radius from sqrt and the angle rebuild each point within 2 units; for example,
            // (30, 40) gives r = 50.
            assertEquals(p[0], GameMath.cosScaled(r, a), 2);
            assertEquals(p[1], GameMath.sinScaled(r, a), 2);
        }
    }

    @Test
    public void sqrtRoundsDown() {
        assertEquals(0, GameMath.sqrt(0));
        assertEquals(300, GameMath.sqrt(90000));
        assertEquals(299, GameMath.sqrt(89999));
        // 46340 is the floor of the root of Integer.MAX_VALUE, since 46341 squared exceeds it.
        assertEquals(46340, GameMath.sqrt(Integer.MAX_VALUE));
    }

    @Test
    public void timeSplitsIntoHoursMinutesSeconds() {
        // 26 h 2 min 5 s plus 999 ms. Selectors 2, 1 and 0 give hours, minutes and seconds; hours
        // are not wrapped at 24 and the milliseconds are dropped.
        long ms = ((26 * 60 + 2) * 60 + 5) * 1000L + 999;
        assertEquals(26, GameMath.formatTime((byte) 2, ms));
        assertEquals(2, GameMath.formatTime((byte) 1, ms));
        assertEquals(5, GameMath.formatTime((byte) 0, ms));
    }

    @Test
    public void rollsStayInTheirBounds() {
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 2000; i++) {
            // Over 2000 draws both ends, 3 and 5, must appear, so both bounds are inclusive.
            int v = GameMath.randomRange(3, 5);
            assertTrue(v >= 3 && v <= 5);
            low |= v == 3;
            high |= v == 5;
            assertFalse(GameMath.rollChance(0));
            assertTrue(GameMath.rollChance(100));
            // A chance of 0 never hits, 100 always does, and equal arguments 7 and 7 always hit
            // too.
            assertTrue(GameMath.rollChance(7, 7));
        }
        assertTrue(low && high);
    }

    @Test
    public void stringsAndItemsSurviveARecordIncludingNull() throws IOException {
        Item item = new Item();
        item.key = "1,3,2";
        item.value = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A string, a null string, an item with a null value and a null item are written in order.
        // The trailing byte 42 shows each read consumed exactly what its write produced.
        GameMath.writeString("\u94c1\u9762", out);
        GameMath.writeString(null, out);
        GameMath.writeItem(item, out);
        GameMath.writeItem(null, out);
        out.writeByte(42);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("\u94c1\u9762", GameMath.readString(in));
        assertNull(GameMath.readString(in));
        Item back = GameMath.readItem(in);
        assertEquals("1,3,2", back.key);
        assertNull(back.value);
        assertNull(GameMath.readItem(in));
        assertEquals(42, in.readByte());
    }
}
