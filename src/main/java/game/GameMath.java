package game;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static helpers: resources, random rolls, boxes, angles, save-record I/O and drawing helpers.
 */
public final class GameMath {
    /** Opens a class-path resource such as /bin/l1.bin; null when it is missing. */
    public static InputStream openResource(String path) {
        return GameMath.class.getResourceAsStream(path);
    }

    /** Loads the image /bin/name.png; null when it is missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    /** Returns the image already loaded, or loads it. */
    public static Image loadImage(String name, Image old) {
        return old != null ? old : loadImage(name);
    }
}
