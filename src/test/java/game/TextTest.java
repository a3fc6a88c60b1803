/*
 * Checks text layout with the game font, which MidpFonts sets up once and FontHolder then holds.
 * It covers GameMath.splitLines wrapping and '&' breaks, TextRenderer turning VCENTER into a TOP
 * draw, Camera.drawText placing lines in an element's rect by anchor, and
 * GameMath.drawScrollingText clipping and the bottom it returns. Draws are read back from
 * RecordingGraphics, whose entries start with x, y and anchor.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout with the game font: wrapping, '&', anchors relative to rects, VCENTER. */
public class TextTest {
    private static Font font;

    @BeforeClass
    public static void device() throws Exception {
        MidpFonts.setUp();
        font = FontHolder.font;
    }

    @Test
    public void linesWrapAtTheWidthAndBreakAtAmpersand() {
        String text = "\u81ea\u4ece\u4e0a\u6b21\u632b\u8d25\u8111\u5b50\u535a\u58eb\u7684\u9634\u8c0b";
        // A third of the full width, rounded down, can need a fourth line. Were all 13 characters
        // 12 px wide, the 52-px limit fits four per line, giving lines of 4, 4, 4 and 1.
        int width = font.stringWidth(text) / 3;
        String[] lines = GameMath.splitLines(text, font, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        // Joining the lines must give the text back, so wrapping neither drops nor adds
        // characters.
        assertEquals(text, joined.toString());
        assertTrue(lines.length >= 3 && lines.length <= 4);
        // Each '&' ends a line and '&&' leaves an empty one; at 380 px nothing wraps, so only the
        // '&'s split this text.
        assertArrayEquals(new String[] {"\u83b7\u5f97\u5956\u52b1:", "ab", "", "c"},
                GameMath.splitLines("\u83b7\u5f97\u5956\u52b1:&ab&&c", font, 380));
    }

    @Test
    public void vcenterTextIsDrawnCentredFromItsTop() {
        RecordingGraphics g = new RecordingGraphics();
        TextRenderer.drawString(g, "\u4f60\u5df2\u83b7\u5f97", 200, 120, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
        int[] d = g.textDraws.get(0);
        assertEquals(200, d[0]);
        // MIDP's drawString does not accept VCENTER, so the renderer moves the top up by half the
        // font height and draws with TOP.
        assertEquals(120 - font.getHeight() / 2, d[1]);
        assertEquals(Graphics.HCENTER | Graphics.TOP, d[2]);
    }

    @Test
    public void textInAnElementIsPlacedByTheAnchorWithinTheRect() {
        short[] r = Camera.getRect(25, 4);
        RecordingGraphics g = new RecordingGraphics();
        Camera.drawText(g, "a&b", 25, 4, Graphics.TOP | Graphics.LEFT, 0, -1, 0);
        // TOP | LEFT puts the first line at the rect's top-left corner, and the '&' sends the
        // second line one font height lower.
        assertArrayEquals(new int[] {r[0], r[1]}, new int[] {g.textDraws.get(0)[0], g.textDraws.get(0)[1]});
        assertEquals(r[1] + font.getHeight(), g.textDraws.get(1)[1]);
        g = new RecordingGraphics();
        Camera.drawText(g, "a", 25, 4, Graphics.HCENTER | Graphics.BOTTOM, 0, -1, 0);
        // BOTTOM is applied to the line's top: with r = {10, 20, 100, 50} and a 16-px font, the
        // line would start at x 60, y 54.
        assertArrayEquals(new int[] {r[0] + r[2] / 2, r[1] + r[3] - font.getHeight()},
                new int[] {g.textDraws.get(0)[0], g.textDraws.get(0)[1]});
    }

    @Test
    public void scrollingTextIsClippedToItsRectAndReportsWhereItEnds() {
        // Entries 1 to 4 of the rect are x 20, y 140, width 360 and height 80.
        short[] rect = {-1, 20, 140, 360, 80};
        String text = "\u4e00\u4e8c\u4e09&\u56db&\u4e94";
        RecordingGraphics g = new RecordingGraphics();
        int bottom = GameMath.drawScrollingText(g, text, 10, rect, Graphics.HCENTER | Graphics.TOP, 0);
        int[] first = g.textDraws.get(0);
        int spacing = g.textDraws.get(1)[1] - first[1];
        assertEquals(spacing, g.textDraws.get(2)[1] - g.textDraws.get(1)[1]);
        // The '&'s give three lines, and the value returned is the y just below the last one: 150
        // plus three spacings.
        assertEquals(150 + 3 * spacing, bottom);
        // HCENTER gives x 200, the rect's middle (20 + 360 / 2); y 150 is its top, 140, plus the
        // 10 passed in.
        assertEquals(200, first[0]);
        assertEquals(150, first[1]);
        // The clip recorded with the first draw is the rect, and afterwards the graphics' clip is
        // back to the full 400 x 240 screen.
        assertArrayEquals(new int[] {20, 140, 360, 80}, new int[] {first[3], first[4], first[5], first[6]});
        assertArrayEquals(new int[] {0, 0, 400, 240}, new int[] {g.clipX, g.clipY, g.clipW, g.clipH});
    }
}
