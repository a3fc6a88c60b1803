/*
 * Mutable rectangle given by corner and size, not by right and bottom edges, with public fields.
 */
package game;

/**
 * A plain screen rectangle: top-left corner and size in pixels.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
