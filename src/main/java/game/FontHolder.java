/*
 * Holds the single shared font that every text in the game is measured and drawn with.
 */
package game;

import javax.microedition.lcdui.Font;

/**
 * The one font of the game: every text is measured and drawn with it.
 */
public final class FontHolder {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
