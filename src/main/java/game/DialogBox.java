/*
 * Shows script text or a choice list in a fixed box at the bottom of the screen. show() splits the
 * text into lines, using '|' in mode 1 and wrapping to 360 px in mode 0, and resets the page and
 * selection. advance() steps pages or cycles the selection, and paint() draws up to three lines.
 * mode must be set before show(), because show() picks the splitting by it. The static visible
 * flag is shared by every instance.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The script dialog at the bottom of the screen (CGame.window). mode 0 shows text pages of three
 * lines (offset = first line shown), mode 1 shows the text's '|'-separated options with the
 * selected one marked. keyMask holds the KeyState bits that advance the dialog.
 */
public final class DialogBox {
    /** True while a dialog is on screen. */
    public static boolean visible;
    private static final int LINES = 3;

    /**
     * mode is read both by show() and by advance() and paint(), so changing it without calling
     * show() again reuses lines that were split for the other mode.
     */
    public int mode;
    public int selection;
    public int offset;
    public int keyMask;
    private String[] lines;

    /** Shows text (mode 0) or options (mode 1). */
    public void show(String text) {
        if (mode == 1) {
            // Options are split on '|' without wrapping, so a long option is drawn on one line and
            // may run past the box.
            lines = split(text, '|');
        } else {
            // Pages are wrapped to 360 px, which fits inside the 380 px box drawn from x = 20 in
            // paint().
            lines = GameMath.splitLines(text, FontHolder.font, 360);
        }
        offset = 0;
        selection = 0;
        visible = true;
    }

    private static String[] split(String text, char separator) {
        // There is one part more than there are separators, so "a|b|" gives 3 parts, the last one
        // empty: on the last pass indexOf finds nothing from start = 4 and substring(4, 4) is "".
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count; k++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            parts[k] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Next page (mode 0) or next option (mode 1); false when the text has ended (mode 0). */
    public boolean advance() {
        if (lines == null) {
            return false;
        }
        if (mode == 1) {
            // Options wrap around: with 3 options, selection 2 goes back to 0. This path never
            // returns false.
            selection = (selection + 1) % lines.length;
            return true;
        }
        // Pages move three lines at a time. With 7 lines, offset goes 0, 3, 6; the next call
        // reaches 9, which is at least 7, so the dialog hides and returns false.
        offset += LINES;
        if (offset >= lines.length) {
            visible = false;
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        if (!visible || lines == null) {
            return;
        }
        GameMath.fillTranslucentRect(g, 10, 164, 380, 72, 0xC0000000);
        g.setColor(0xFCFDCD);
        g.drawRect(10, 164, 379, 71);
        // The line height is the font height plus 4 px, so three lines fit in the box's 72 px only
        // while the font height stays within 20 px.
        int lineHeight = FontHolder.font.getHeight() + 4;
        // In mode 1 the drawn lines always start at option 0, not at offset.
        int first = mode == 1 ? 0 : offset;
        for (int i = 0; i < LINES && first + i < lines.length; i++) {
            // The selected option gets a different colour and a "> " mark, so it is shown in two
            // ways at once.
            int color = mode == 1 && first + i == selection ? 0x00F2FB : 0xFFFFFF;
            String line = mode == 1 && first + i == selection ? "> " + lines[first + i] : lines[first + i];
            TextRenderer.drawString(g, line, 20, 170 + i * lineHeight, Graphics.TOP | Graphics.LEFT, color);
        }
    }

    /** Back to mode 0, nothing shown. */
    public void reset() {
        mode = 0;
        selection = 0;
        offset = 0;
        lines = null;
        visible = false;
    }
}
