/*
 * Stand-in for the Nokia UI API's DirectGraphics (a device API that no registry serves).
 * Only what the game calls: fillPolygon with an ARGB colour, drawn on the MIDP Graphics
 * through a translucent RGB image of the polygon's bounding box.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In the Nokia UI API, DirectGraphics is an interface that also declares drawImage, drawPixels,
 * fillTriangle and more; this class offers only fillPolygon.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[xOff + i]);
            right = Math.max(right, xs[xOff + i]);
            top = Math.min(top, ys[yOff + i]);
            bottom = Math.max(bottom, ys[yOff + i]);
        }
        int w = right - left, h = bottom - top;
        if (n < 3 || w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        // Even-odd rule, sampled at pixel centres.
        for (int y = 0; y < h; y++) {
            double py = top + y + 0.5;
            for (int x = 0; x < w; x++) {
                double px = left + x + 0.5;
                boolean inside = false;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
                    if ((yi > py) != (yj > py) && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[y * w + x] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
