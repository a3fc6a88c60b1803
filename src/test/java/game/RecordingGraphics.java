/*
 * Provides a Graphics that keeps what was drawn as text and as image regions, so tests can search
 * texts or region sizes after one paint. Colour and font are only stored, shapes and whole images
 * are dropped, and the clip is tracked so each text draw can be checked against the clip in force.
 * A VCENTER anchor on drawString throws, so a paint using it fails the test.
 */
package game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that records text and region draws, and refuses text anchors as MIDP does. */
final class RecordingGraphics extends Graphics {
    /** Each text draw: {x, y, anchor, clip x, clip y, clip w, clip h}, with its text in texts. */
    final List<int[]> textDraws = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    /** Each drawRegion: {sx, sy, w, h, transform, x, y}. */
    final List<int[]> regions = new ArrayList<>();
    int clipX;
    int clipY;
    /**
     * Starts as the full 400 x 240 screen.
     */
    int clipW = 400;
    int clipH = 240;
    private Font font;
    private int color;

    public void drawString(String s, int x, int y, int anchor) {
        if ((anchor & VCENTER) != 0) {
            throw new IllegalArgumentException("drawString refuses VCENTER");
        }
        texts.add(s);
        textDraws.add(new int[] {x, y, anchor, clipX, clipY, clipW, clipH});
    }

    public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        regions.add(new int[] {sx, sy, w, h, transform, x, y});
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void clipRect(int x, int y, int w, int h) {
        // Intersects with the current clip: from 0, 0, 400, 240, clipRect(350, 200, 100, 100)
        // gives x 350, y 200, w 50, h 40. Rectangles that do not overlap leave a zero or negative
        // width or height.
        int right = Math.min(clipX + clipW, x + w);
        int bottom = Math.min(clipY + clipH, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipW = right - clipX;
        clipH = bottom - clipY;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    // Shapes and images are not recorded.
    public void drawRect(int x, int y, int w, int h) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawImage(Image img, int x, int y, int anchor) {
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
    }
}
