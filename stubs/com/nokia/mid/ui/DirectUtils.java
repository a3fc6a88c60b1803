/*
 * Stand-in for the Nokia UI API's DirectUtils (a device API that no registry serves).
 * Only what the game calls: getDirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also has createImage methods, absent here.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
