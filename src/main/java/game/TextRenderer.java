/*
 * Draws a string in the shared font and colour, first rewriting the anchor into one that
 * Graphics.drawString accepts; null text draws nothing.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the game font. Accepts the anchors the game uses, including VCENTER (2), which
 * MIDP's drawString refuses: the text is then moved up by half its height and drawn from its top.
 */
public final class TextRenderer {
    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        if (text == null) {
            return;
        }
        Font font = FontHolder.font;
        g.setFont(font);
        g.setColor(color);
        if ((anchor & Graphics.VCENTER) != 0) {
            // The text's top is raised by half the font height, e.g. 7 px for a 14 px font, so y
            // becomes its vertical middle.
            y -= font.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // An anchor missing its vertical part gets TOP, and one missing its horizontal part gets
        // LEFT, so an anchor of 0 draws from the top-left corner.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }
}
