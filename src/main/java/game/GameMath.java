/*
 * Collects stateless helpers that the other classes call directly: buffered resource and image
 * loading, random rolls, box hit tests, integer square root, angles and trigonometry on a 256-unit
 * turn backed by a quarter-wave sine table, time splitting, save-record string and item I/O, and
 * drawing of translucent fills, outlined text and wrapped, clipped text. The only shared state is
 * the Random instance and the sine table filled at class load.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

/**
 * Static helpers: resources, random rolls, boxes, angles, save-record I/O and drawing helpers.
 */
public final class GameMath {
    /**
     * Opens a class-path resource such as /bin/l1.bin; null when it is missing. The resource is read
     * into memory, so that skip() skips all the bytes asked for (the sprite packs' readers rely on
     * it; a class-path stream may skip fewer).
     */
    public static InputStream openResource(String path) {
        // getResourceAsStream returns null for a missing path, and that null is passed straight
        // on.
        InputStream in = GameMath.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop; every chunk read is
            // appended to the in-memory copy.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // A read error gives null just as a missing resource does, so callers cannot tell the
            // two apart.
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    /** Loads the image /bin/name.png; null when it is missing. */
    public static Image loadImage(String name) {
        try {
            // Names are given without folder or extension; any failure to create the image, not
            // only a missing file, is caught, printed and turned into null.
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    /** Returns the image already loaded, or loads it. */
    public static Image loadImage(String name, Image old) {
        // The two-argument form lets a caller keep a field loaded lazily: it passes the field in
        // and stores the result back, and the load happens only while the field is null.
        return old != null ? old : loadImage(name);
    }

    private static final Random RANDOM = new Random();
    /** sin of 0..64 (a quarter turn of 256 units), scaled by 1024. */
    private static final short[] SIN = new short[65];

    static {
        for (int i = 0; i <= 64; i++) {
            // Entries are rounded to the nearest integer: SIN[0] is 0 and SIN[64] is 1024.
            SIN[i] = (short) Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
        }
    }

    /** Uniform in [0, n); 0 when n <= 0. */
    public static int random(int n) {
        // The unsigned shift clears the sign bit, so the remainder is never negative.
        return n <= 0 ? 0 : (RANDOM.nextInt() >>> 1) % n;
    }

    /** Uniform in [lo, hi], both included. */
    public static int randomRange(int lo, int hi) {
        // An empty or reversed range returns lo. For example, randomRange(3, 5) gives 3 +
        // random(3), which is 3, 4 or 5.
        return hi < lo ? lo : lo + random(hi - lo + 1);
    }

    /** True with the given chance in percent. */
    public static boolean rollChance(int percent) {
        return rollChance(percent, 100);
    }

    /** True with the chance p out of outOf. */
    public static boolean rollChance(int p, int outOf) {
        // rollChance(30) is true when random(100) gives 0 to 29, 30 values out of 100.
        return random(outOf) < p;
    }

    /** True when the boxes {l,t,r,b} overlap or touch; false when one is null. */
    public static boolean rectsOverlap(short[] a, short[] b) {
        if (a == null || b == null) {
            return false;
        }
        // The comparisons include equality, so boxes that only share an edge count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** True when (x, y) lies in the box {l,t,r,b}, edges included. */
    public static boolean pointInRect(int x, int y, short[] box) {
        return box != null && pointInRect(x, y, box[0], box[1], box[2], box[3]);
    }

    /** True when (px, py) lies in the box left..right, top..bottom, edges included. */
    public static boolean pointInRect(int px, int py, int left, int top, int right, int bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    /** Moves the box {l,t,r,b} by (dx, dy) in place. */
    public static void translate(short[] box, int dx, int dy) {
        // The box array is changed in place, and its short values wrap silently past the short
        // range.
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** Integer square root (rounded down); 0 for v <= 0. */
    public static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        // The work is done in long, so the intermediate values of the method cannot overflow int.
        long r = v;
        // Newton's method, starting from (v + 1) / 2, stops when the estimate no longer falls. For
        // v = 10 the estimates go 10, 5, 3, and then 3 again, so 3 is returned.
        long next = (r + 1) >> 1;
        while (next < r) {
            r = next;
            next = (r + v / r) >> 1;
        }
        return (int) r;
    }

    /** Direction of (dx, dy) in 256 units per turn: 0 = +x, 64 = +y (down), 128 = -x, 192 = -y. */
    public static int angle(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Only the magnitudes are matched to a quadrant angle; the signs of dx and dy pick the
        // quadrant afterwards.
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Angle within the first quadrant by the smallest sine distance.
        int best = 0;
        int bestError = Integer.MAX_VALUE;
        for (int a = 0; a <= 64; a++) {
            // The chosen a makes ay * cos(a) closest to ax * sin(a), where cos(a) is SIN[64 - a].
            // With dx = dy = 1 the error is smallest at a = 32, an eighth of a turn.
            int error = Math.abs(ay * SIN[64 - a] - ax * SIN[a]);
            if (error < bestError) {
                bestError = error;
                best = a;
            }
        }
        // Mirroring across the vertical axis: (-1, 1) gives 128 - 32 = 96.
        if (dx < 0) {
            best = 128 - best;
        }
        // Mirroring across the horizontal axis: (1, -1) gives 256 - 32 = 224, and (0, -1) gives
        // 256 - 64 = 192.
        if (dy < 0) {
            best = 256 - best;
        }
        // The mask turns 256 into 0, which happens when dy is negative but so small that a = 0 is
        // chosen.
        return best & 255;
    }

    /** sin of the angle (256 units per turn), scaled by 1024. */
    private static int sin(int a) {
        // Any angle, negative ones included, is first reduced to 0 to 255, then mapped onto the
        // quarter table by symmetry.
        a &= 255;
        if (a <= 64) {
            return SIN[a];
        }
        if (a <= 128) {
            return SIN[128 - a];
        }
        if (a <= 192) {
            return -SIN[a - 128];
        }
        return -SIN[256 - a];
    }

    /** r * cos(a), a in 256 units per turn. */
    public static int cosScaled(int r, int a) {
        // The cosine is the sine a quarter turn (64 units) later. For example, cosScaled(100, 0) =
        // 100 * 1024 / 1024 = 100. Large r times 1024 can overflow int.
        return r * sin(a + 64) / 1024;
    }

    /** r * sin(a), a in 256 units per turn. */
    public static int sinScaled(int r, int a) {
        return r * sin(a) / 1024;
    }

    /** -1, 0 or 1 as a is below, equal to or above b. */
    public static int compare(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /** Part of a time in ms: unit 2 whole hours, 1 minutes (0..59), 0 seconds (0..59). */
    public static int formatTime(byte unit, long ms) {
        // The time is split into parts: ms = 3725000 is 3725 s, giving 1 for unit 2, 62 % 60 = 2
        // for unit 1 and 5 for unit 0.
        long seconds = ms / 1000;
        switch (unit) {
            case 2:
                return (int) (seconds / 3600);
            case 1:
                return (int) (seconds / 60 % 60);
            default:
                return (int) (seconds % 60);
        }
    }

    /** Reads a string written by writeString (null allowed). */
    public static String readString(DataInputStream in) throws IOException {
        // The flag written by writeString comes first, so a null string round-trips as null
        // instead of "".
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Writes a presence flag, then the string. */
    public static void writeString(String s, DataOutputStream out) throws IOException {
        // The reader must call readString in the same order, because each string has its own flag
        // ahead of its modified-UTF-8 data.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Reads an item written by writeItem, or null. */
    public static Item readItem(DataInputStream in) throws IOException {
        // The record holds an item flag, then the key and the value, each with its own string
        // flag; only key and value are restored.
        if (!in.readBoolean()) {
            return null;
        }
        Item item = new Item();
        item.key = readString(in);
        item.value = readString(in);
        return item;
    }

    /** Writes a presence flag, then the item's key and value strings (the caller packs the item first). */
    public static void writeItem(Item item, DataOutputStream out) throws IOException {
        // Only key and value are written; the caller must pack the rest of the item into these two
        // strings before the call.
        out.writeBoolean(item != null);
        if (item != null) {
            writeString(item.key, out);
            writeString(item.value, out);
        }
    }

    /** Fills a rect with an ARGB colour (alpha in the top byte). */
    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        // A fully transparent colour or an empty rect draws nothing.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
            return;
        }
        // Opaque colours take the plain fillRect path.
        if ((argb >>> 24) == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // Partial alpha goes through Nokia's DirectGraphics, whose fillPolygon takes the ARGB
        // colour directly; the rect is drawn as a four-corner polygon.
        DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {x, x + w, x + w, x}, 0,
                new int[] {y, y, y + h, y + h}, 0, 4, argb);
    }

    /** Draws text with a 1 px outline in the outline colour; outline < 0 = none. */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // The outline draws the text four times, shifted 1 px left, right, up and down, before the
        // main colour goes on top.
        if (outline >= 0) {
            TextRenderer.drawString(g, s, x - 1, y, anchor, outline);
            TextRenderer.drawString(g, s, x + 1, y, anchor, outline);
            TextRenderer.drawString(g, s, x, y - 1, anchor, outline);
            TextRenderer.drawString(g, s, x, y + 1, anchor, outline);
        }
        TextRenderer.drawString(g, s, x, y, anchor, color);
    }

    /**
     * Draws text wrapped to the width of rect = {-1, x, y, w, h}, clipped to the rect, its first
     * line at y below the rect top; anchor picks the horizontal alignment. Returns the screen y
     * just below its last line: a caller that scrolls the text up can end when it reaches the top.
     */
    public static int drawScrollingText(Graphics g, String s, int y, short[] rect, int anchor, int color) {
        Font font = FontHolder.font;
        // The rect's slot 3 is the width used for wrapping; slot 0 is not read.
        String[] lines = splitLines(s, font, rect[3]);
        int lineHeight = font.getHeight() + 4;
        // The anchor point sits at the left edge, the centre or the right edge of the rect, as the
        // horizontal anchor bits say; with none of these bits set, the left edge is used.
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[1] + rect[3] / 2
                : (anchor & Graphics.RIGHT) != 0 ? rect[1] + rect[3] : rect[1];
        // Only the horizontal bits are kept; each line is always drawn with TOP, at its own
        // computed top.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect narrows the caller's clip to the rect, and the saved clip is restored after the
        // loop.
        g.clipRect(rect[1], rect[2], rect[3], rect[4]);
        for (int i = 0; i < lines.length; i++) {
            int top = rect[2] + y + i * lineHeight;
            // Lines wholly above or below the rect are not drawn at all; partly visible ones are
            // drawn and cut by the clip.
            if (top + lineHeight > rect[2] && top < rect[2] + rect[4]) {
                TextRenderer.drawString(g, lines[i], x, top, h | Graphics.TOP, color);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // With 3 lines of 24 px and y = -80, the result is rect top - 8, already above the rect
        // top, so a scrolling caller can stop there.
        return rect[2] + y + lines.length * lineHeight;
    }

    /** Splits text into lines no wider than width px with font; '&' starts a new line. */
    public static String[] splitLines(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            StringBuffer line = new StringBuffer();
            int lineWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // '&' and '\n' both end the line at once, so "a&&b" gives "a", "" and "b".
                if (c == '&' || c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                    continue;
                }
                int w = font.charWidth(c);
                // The line-length check keeps a single character wider than width on its own line,
                // instead of looping or dropping it.
                if (lineWidth + w > width && line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                line.append(c);
                lineWidth += w;
            }
            // Null text gives an empty array, while an empty string gives one empty line. A
            // trailing '&' adds no extra line after the one it closes.
            if (line.length() > 0 || lines.size() == 0) {
                lines.addElement(line.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
