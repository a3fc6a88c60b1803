/*
 * Reads the sprite count from the pack's first short, then asks MainMenu.loadResources for every
 * shared sprite id still null, so calling load again only fills gaps.
 */
package game;

import java.io.DataInputStream;

/**
 * Loads the shared sprites of the game pack (every sprite but the two roles, which LoadThread
 * loads on a new game) into CGame.sprites, once, when the main menu starts. The icon sprite must
 * be there before HudPainter is first used.
 */
public final class ResourceLoader {
    public static final String PACK = "/bin/sprites.bin";
    /** Sprites 0 and 1 are the roles. */
    private static final int FIRST_SHARED = 2;

    public static void load() {
        int count;
        try {
            DataInputStream in = new DataInputStream(GameMath.openResource(PACK));
            count = in.readShort();
            in.close();
        } catch (Exception e) {
            System.out.println("no sprite pack: " + e);
            return;
        }
        // Capped at the table size so that a pack listing more sprites cannot index past
        // CGame.sprites.
        count = Math.min(count, CGame.sprites.length);
        int[] missing = new int[count];
        int n = 0;
        for (int id = FIRST_SHARED; id < count; id++) {
            if (CGame.sprites[id] == null) {
                missing[n++] = id;
            }
        }
        // With nothing missing, which includes a pack of two or fewer sprites, the pack is not
        // opened again.
        if (n == 0) {
            return;
        }
        int[] indices = new int[n];
        System.arraycopy(missing, 0, indices, 0, n);
        MainMenu.loadResources(PACK, indices, CGame.sprites, CGame.itemData);
    }
}
