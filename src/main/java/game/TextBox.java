/*
 * Wraps the text with GameMath.splitLines using the shared font, works out where the block starts
 * from its total height and the anchor, then draws each line with GameMath.drawOutlinedText.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text laid into a screen rect: wrapped to its width, '&' starts a new line.
 */
public final class TextBox {
    /**
     * Draws text into the rect (x, y, w, h) with gap extra px between lines. The anchor places the
     * block: LEFT/HCENTER/RIGHT across, TOP/VCENTER/BOTTOM down (0 = top left).
     * outline is the outline colour, -1 for none.
     */
    public static void drawInRect(Graphics g, String text, int gap, int x, int y, int w, int h, int anchor,
            int color, int outline) {
        if (text == null) {
            return;
        }
        Font font = FontHolder.font;
        String[] lines = GameMath.splitLines(text, font, w);
        int lineHeight = font.getHeight() + gap;
        // The gap goes only between lines: 3 lines of a 12 px font with gap 2 are 3 * 14 - 2 = 40
        // px tall, and centred in h = 60 the block starts 10 px below y.
        int height = lines.length * lineHeight - gap;
        int top = (anchor & Graphics.VCENTER) != 0 ? y + (h - height) / 2
                : (anchor & Graphics.BOTTOM) != 0 ? y + h - height : y;
        int left = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        // Only the horizontal anchor bits are passed on, and each line is drawn from its top,
        // since top already applies the vertical anchor.
        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.length; i++) {
            GameMath.drawOutlinedText(g, lines[i], left, top + i * lineHeight, across | Graphics.TOP, color, outline);
        }
    }
}
