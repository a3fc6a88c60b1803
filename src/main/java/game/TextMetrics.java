/*
 * Measures a string's pixel width in the shared FontHolder font; null measures 0.
 */
package game;

/**
 * Text measuring with the game font.
 */
public final class TextMetrics {
    /** Width of the text in pixels; 0 for null. */
    public static int measure(String text) {
        return text == null ? 0 : FontHolder.font.stringWidth(text);
    }
}
