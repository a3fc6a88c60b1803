/*
 * Keeps one pack image by name so it can be dropped to free memory and reloaded on demand: read
 * takes the name from the stream and loads at once, release clears the reference, and getImage
 * loads again only when it is null.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image of the sprite packs' image table: a PNG, /bin/<name>.png. A record is one UTF string,
 * the name. release() drops the image; a later draw loads it again.
 */
public final class ItemData {
    public Image image;
    private String name;

    private ItemData(String name) {
        this.name = name;
    }

    /** Reads one image record (its name) and loads the image. */
    public static ItemData read(DataInputStream in) throws IOException {
        ItemData data = new ItemData(in.readUTF());
        data.image = GameMath.loadImage(data.name);
        return data;
    }

    /** Drops the image. */
    public void release() {
        image = null;
    }

    /** The image, loaded again if it was released. */
    Image getImage() {
        if (image == null) {
            image = GameMath.loadImage(name);
        }
        return image;
    }
}
