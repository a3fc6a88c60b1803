/*
 * Builds sprite records byte by byte and checks that SlotData.read takes exactly one record, that
 * advanceFrame steps an animation by ticks and wraps, and that frame lookups give hit level,
 * direction, duration, speeds and boxes.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The sprite record and its animation rules (no device needed: nothing is drawn). */
public class SlotDataTest {
    /**
     * One sprite record: one image; frame 0 plain with a body box, frame 1 with hit level 3,
     * direction 1 and an attack box; anim 0 = frame 0 for 2 ticks, frame 1 for 3 ticks (speed 4, 3);
     * then extraAnims more anims of one step each.
     */
    static byte[] record(int extraAnims) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(2);
        for (int f = 0; f < 2; f++) {
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(10);
            out.writeShort(20);
            out.writeShort(-5);
            out.writeShort(-20);
            out.writeByte(0);
            out.writeByte(f == 0 ? 0 : 3);
            out.writeByte(f == 0 ? 0 : 1);
            // Each frame's last byte counts its boxes: frame 0 has the body box only, frame 1 adds
            // the attack box.
            out.writeByte(f + 1);
            writeBox(out, 1, -5, -20, 5, 0);
            if (f == 1) {
                writeBox(out, 2, 5, -15, 30, -5);
            }
        }
        // Anim 0: speeds 4 and 3, step count 2, then per step a frame index short and a tick byte,
        // so frame 0 for 2 ticks and frame 1 for 3.
        out.writeShort(1 + extraAnims);
        out.writeByte(4);
        out.writeByte(3);
        out.writeByte(2);
        out.writeShort(0);
        out.writeByte(2);
        out.writeShort(1);
        out.writeByte(3);
        for (int a = 0; a < extraAnims; a++) {
            // Each extra anim: speeds 0 and one step of frame 0 for 1 tick.
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
            out.writeShort(0);
            out.writeByte(1);
        }
        return bytes.toByteArray();
    }

    private static void writeBox(DataOutputStream out, int type, int l, int t, int r, int b) throws IOException {
        out.writeByte(type);
        out.writeShort(l);
        out.writeShort(t);
        out.writeShort(r);
        out.writeShort(b);
    }

    static SlotData sprite() throws IOException {
        return SlotData.read(new DataInputStream(new ByteArrayInputStream(record(0))));
    }

    @Test
    public void advanceStepsByTicksAndWrapsToStart() throws IOException {
        SlotData s = sprite();
        // st holds {step, tick}; the step moves on when its tick reaches the duration: from {0, 0}
        // come (0,1), (1,0), (1,1), (1,2), then back to (0,0).
        short[] st = {0, 0};
        int[][] expected = {{0, 1}, {1, 0}, {1, 1}, {1, 2}, {0, 0}, {0, 1}};
        for (int[] e : expected) {
            s.advanceFrame(0, st);
            assertArrayEquals(new short[] {(short) e[0], (short) e[1]}, st);
        }
    }

    @Test
    public void advanceRestartsAStateOutsideTheAnimation() throws IOException {
        SlotData s = sprite();
        // Step 5 is not in anim 0, so the state restarts at {0, 0}; anim 7 does not exist, which
        // restarts it too.
        short[] st = {5, 2};
        s.advanceFrame(0, st);
        assertArrayEquals(new short[] {0, 0}, st);
        st[0] = 1;
        s.advanceFrame(7, st);
        assertArrayEquals(new short[] {0, 0}, st);
    }

    @Test
    public void readConsumesExactlyOneRecord() throws IOException {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        // Two records and a sentinel byte: the first has no anim 3, the second's anim 3 has one
        // step, and the sentinel has to be the next byte read.
        both.write(record(0));
        both.write(record(3));
        both.write(0x7F);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(both.toByteArray()));
        assertEquals(0, SlotData.read(in).getFrameCount(3));
        SlotData second = SlotData.read(in);
        assertEquals(1, second.getFrameCount(3));
        assertEquals(2, second.getFrameCount(0));
        assertEquals(0x7F, in.read());
    }

    @Test
    public void frameValuesFollowTheStepAndBoxesAreCopies() throws IOException {
        SlotData s = sprite();
        assertEquals(0, s.getHitLevel(0, 0));
        assertEquals(3, s.getHitLevel(0, 1));
        assertEquals(1, s.getDirection(0, 1));
        assertEquals(3, s.getFrameDuration(0, 1));
        assertEquals(4, s.getSpeed(0));
        assertEquals(3, s.getVerticalSpeed(0));
        // Frame 0 has no attack box (type 2), so null; a step out of range also gives null.
        assertNull(s.getBox((byte) 2, 0, 0));
        assertArrayEquals(new short[] {-5, -20, 5, 0}, s.getBox((byte) 1, 0, 1));
        short[] attack = s.getBox((byte) 2, 0, 1);
        assertArrayEquals(new short[] {5, -15, 30, -5}, attack);
        // Moving the returned box leaves the sprite's box as written, so getBox hands out a new
        // copy each time.
        GameMath.translate(attack, 100, 100);
        assertArrayEquals(new short[] {5, -15, 30, -5}, s.getBox((byte) 2, 0, 1));
        assertNull(s.getBox((byte) 2, 0, 9));
    }
}
