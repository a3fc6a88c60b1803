/*
 * Loads sprite records from a pack and draws their frames through the shared image table. read
 * fills parallel arrays indexed by frame id or by animation id. Public methods take an animation
 * and a step within it, and frameOf turns that pair into a frame id, giving -1 for anything out of
 * range so that lookups fall back to 0 or null or draw nothing. useImageTable has to be called
 * before drawing, because drawFrame does nothing while the table is null. Animation state lives in
 * the caller's two-element array, which paint draws and then advances by one tick, and after
 * release every query behaves as for an unknown animation.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames cut from the images of the image table (ItemData), and animations made of
 * frames. One record of a sprite pack (big-endian):
 * <pre>
 * short nImages; short image[nImages]              indices into the image table
 * short nFrames; per frame:
 *     byte nParts; per part: byte image (index into image[]), short sx, sy, w, h (source rect),
 *                            short dx, dy (top-left from the origin), byte transform (Sprite.TRANS_*)
 *     byte hitLevel; byte hitDirection
 *     byte nBoxes; per box: byte type (1 body, 2 attack), short l, t, r, b (from the origin)
 * short nAnims; per animation:
 *     byte speedX; byte speedY (px per tick)
 *     byte nSteps; per step: short frame; byte ticks
 * </pre>
 * Frames face right; flip mirrors them about the origin. An animation state is short[]{step, tick}.
 */
public final class SlotData {
    /** Transform of a mirrored part, by the part's own transform. */
    private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};
    /** The image table that draw calls use. */
    private static ItemData[] imageTable;

    /**
     * Maps the sprite's local image numbers (the first short of each part) to indices in the image
     * table.
     */
    private short[] images;
    /** Per frame: 8 shorts per part (image, sx, sy, w, h, dx, dy, transform). */
    private short[][] parts;
    /**
     * Indexed by frame id, like parts and boxes.
     */
    private byte[] hitLevels;
    private byte[] hitDirections;
    /** Per frame: 5 shorts per box (type, l, t, r, b). */
    private short[][] boxes;
    /**
     * speedX, speedY, steps and ticks are indexed by animation id; steps[a] and ticks[a] always
     * have the same length.
     */
    private byte[] speedX;
    private byte[] speedY;
    private short[][] steps;
    private byte[][] ticks;

    private SlotData() {
    }

    /** Reads one sprite record, consuming exactly its bytes. */
    public static SlotData read(DataInputStream in) throws IOException {
        SlotData s = new SlotData();
        s.images = new short[in.readShort()];
        for (int i = 0; i < s.images.length; i++) {
            s.images[i] = in.readShort();
        }
        int frames = in.readShort();
        s.parts = new short[frames][];
        s.hitLevels = new byte[frames];
        s.hitDirections = new byte[frames];
        s.boxes = new short[frames][];
        for (int f = 0; f < frames; f++) {
            // Each part is packed into 8 shorts so that all of a frame's parts sit in one flat
            // array; the byte fields are widened to short.
            short[] p = new short[in.readByte() * 8];
            for (int i = 0; i < p.length; i += 8) {
                p[i] = in.readByte();
                for (int k = 1; k < 7; k++) {
                    p[i + k] = in.readShort();
                }
                p[i + 7] = in.readByte();
            }
            s.parts[f] = p;
            s.hitLevels[f] = in.readByte();
            s.hitDirections[f] = in.readByte();
            // Boxes are packed the same way, 5 shorts each, with the type byte first.
            short[] b = new short[in.readByte() * 5];
            for (int i = 0; i < b.length; i += 5) {
                b[i] = in.readByte();
                for (int k = 1; k < 5; k++) {
                    b[i + k] = in.readShort();
                }
            }
            s.boxes[f] = b;
        }
        int anims = in.readShort();
        s.speedX = new byte[anims];
        s.speedY = new byte[anims];
        s.steps = new short[anims][];
        s.ticks = new byte[anims][];
        for (int a = 0; a < anims; a++) {
            s.speedX[a] = in.readByte();
            s.speedY[a] = in.readByte();
            // The step count is a single byte, unlike the frame and animation counts, which are
            // shorts.
            int n = in.readByte();
            s.steps[a] = new short[n];
            s.ticks[a] = new byte[n];
            for (int i = 0; i < n; i++) {
                s.steps[a][i] = in.readShort();
                s.ticks[a][i] = in.readByte();
            }
        }
        return s;
    }

    /** Sets the image table that later draw calls use. */
    public static void useImageTable(ItemData[] table) {
        imageTable = table;
    }

    /** Sets bit i of bits for every image i this sprite draws. */
    public void markUsed(long[] bits) {
        // A released sprite marks nothing.
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            int index = images[i];
            // Example: image index 70 sets bit 6 of bits[1]; an index beyond the words of the
            // array is skipped instead of throwing.
            if (index >= 0 && index / 64 < bits.length) {
                bits[index / 64] |= 1L << (index % 64);
            }
        }
    }

    /** Drops the sprite's data; it draws nothing afterwards. */
    public void release() {
        images = null;
        parts = null;
        boxes = null;
        hitLevels = null;
        hitDirections = null;
        speedX = null;
        speedY = null;
        steps = null;
        ticks = null;
    }

    /** The frame id of step frame of anim, or -1. */
    private int frameOf(int anim, int frame) {
        if (steps == null || anim < 0 || anim >= steps.length || frame < 0 || frame >= steps[anim].length) {
            return -1;
        }
        return steps[anim][frame];
    }

    /** Draws step frame of anim with its origin at (x, y), mirrored when flip. */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        int id = frameOf(anim, frame);
        if (id < 0 || imageTable == null) {
            return;
        }
        short[] p = parts[id];
        for (int i = 0; i < p.length; i += 8) {
            // The part's image byte goes through images[] to reach the table, so the same frame
            // data works whichever table slot the image was loaded into.
            int index = images[p[i]];
            if (index < 0 || index >= imageTable.length || imageTable[index] == null) {
                continue;
            }
            Image image = imageTable[index].getImage();
            if (image == null) {
                continue;
            }
            int transform = p[i + 7];
            // Rotations by 90 or 270 degrees (transforms 4..7) swap width and height.
            int w = transform >= 4 ? p[i + 4] : p[i + 3];
            int dx = p[i + 5];
            if (flip) {
                // Mirroring about the origin: a part at dx 4 with width 10 covers 4..14, and
                // flipped it has to cover -14..-4, so dx becomes -4 - 10 = -14; the transform is
                // mirrored as well so the pixels inside the part turn around.
                dx = -dx - w;
                transform = MIRRORED[transform];
            }
            g.drawRegion(image, p[i + 1], p[i + 2], p[i + 3], p[i + 4], transform, x + dx, y + p[i + 6],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * As drawFrame, with an actor's draw mode: 0 normal, 1 blinking (drawn every other 100 ms),
     * 2 hidden.
     */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip, int mode) {
        // The blink follows wall-clock time and not the animation tick, so all blinking actors
        // blink in step whatever their animation state.
        if (mode == 2 || mode == 1 && System.currentTimeMillis() / 100 % 2 == 1) {
            return;
        }
        drawFrame(g, anim, frame, x, y, flip);
    }

    /** Draws the frame of state st and advances st. */
    public void paint(Graphics g, int anim, short[] st, int x, int y, boolean flip) {
        // The current step is drawn before advancing, so the first call with {0, 0} shows step 0.
        drawFrame(g, anim, st[0], x, y, flip);
        advanceFrame(anim, st);
    }

    /**
     * Advances st = {step, tick} by one tick; after the last tick of the last step st is {0, 0}
     * again.
     */
    public void advanceFrame(int anim, short[] st) {
        int n = getFrameCount(anim);
        // An out-of-range step, such as one left from a longer animation, restarts at {0, 0}
        // without counting this tick.
        if (n == 0 || st[0] < 0 || st[0] >= n) {
            st[0] = 0;
            st[1] = 0;
            return;
        }
        st[1]++;
        // Example with ticks {2, 3}: {0, 1} becomes {1, 0} and {1, 2} becomes {0, 0}, so step 0 is
        // drawn for 2 calls and step 1 for 3; a tick value of 0 or 1 moves on after a single call.
        if (st[1] >= ticks[anim][st[0]]) {
            st[1] = 0;
            st[0]++;
            if (st[0] >= n) {
                st[0] = 0;
            }
        }
    }

    /** Hit level of step frame of anim: 0 none, 1 and more = a hit ((level - 1) * 20 damage). */
    public int getHitLevel(int anim, int frame) {
        int id = frameOf(anim, frame);
        return id < 0 ? 0 : hitLevels[id];
    }

    /** Hit direction of step frame of anim (the victim's hit state is based on it). */
    public int getDirection(int anim, int frame) {
        int id = frameOf(anim, frame);
        return id < 0 ? 0 : hitDirections[id];
    }

    /** A copy of the box of the type (1 body, 2 attack) of step frame of anim, {l,t,r,b}, or null. */
    public short[] getBox(byte type, int anim, int frame) {
        int id = frameOf(anim, frame);
        if (id < 0) {
            return null;
        }
        short[] b = boxes[id];
        // The first box of the matching type wins, and a new array is returned, so changing the
        // result leaves the frame data untouched.
        for (int i = 0; i < b.length; i += 5) {
            if (b[i] == type) {
                return new short[] {b[i + 1], b[i + 2], b[i + 3], b[i + 4]};
            }
        }
        return null;
    }

    /** Number of steps of anim; 0 for an unknown animation. */
    public int getFrameCount(int anim) {
        return steps == null || anim < 0 || anim >= steps.length ? 0 : steps[anim].length;
    }

    /** Ticks that step frame of anim lasts. */
    public int getFrameDuration(int anim, int frame) {
        // frameOf checks the range, and the duration is then read by the same animation and step.
        return frameOf(anim, frame) < 0 ? 0 : ticks[anim][frame];
    }

    /** Horizontal movement of anim, px per tick. */
    public int getSpeed(int anim) {
        return speedX == null || anim < 0 || anim >= speedX.length ? 0 : speedX[anim];
    }

    /** Vertical movement of anim, px per tick. */
    public int getVerticalSpeed(int anim) {
        return speedY == null || anim < 0 || anim >= speedY.length ? 0 : speedY[anim];
    }
}
