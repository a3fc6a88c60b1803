/*
 * Checks the generated sprite packs byte for byte against their offset tables. It then uses
 * MainMenu.loadResources to check that only the requested sprites, and the images they use, are
 * loaded. Last, it checks that the animations, frames, boxes and hit levels the game indexes
 * exist. CountingStream lets the byte check see exactly where each record ends.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The sprite packs /bin/sprites.bin and /bin/res.bin against the reader and the code's needs. */
public class SpritePackTest {
    /**
     * Reads a classpath resource fully into memory; a missing resource gives a null stream and so
     * a NullPointerException.
     */
    private static byte[] bytes(String path) throws IOException {
        InputStream in = SpritePackTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Every record read by SlotData.read / ItemData's UTF ends exactly at the next offset. */
    private static void assertRecordsAligned(String path) throws IOException {
        byte[] data = bytes(path);
        // DataInputStream adds no buffer, and InputStream's default bulk read goes through read(),
        // so counter.position is exactly the number of bytes decoded so far.
        CountingStream counter = new CountingStream(data);
        DataInputStream in = new DataInputStream(counter);
        int sprites = in.readShort();
        int images = in.readShort();
        int[] offsets = new int[sprites + 1];
        for (int i = 0; i <= sprites; i++) {
            offsets[i] = in.readInt();
        }
        // Offsets count from the first record, not from the file start: for res.bin's single
        // sprite, the two header shorts and two offset ints put the base at byte 12.
        int base = counter.position;
        for (int i = 0; i < sprites; i++) {
            assertEquals(path + " sprite " + i, offsets[i], counter.position - base);
            // SlotData.read must use up exactly one record, so any difference between the written
            // and the read format shows at the next offset check.
            SlotData.read(in);
        }
        assertEquals(path + " end of sprites", offsets[sprites], counter.position - base);
        int[] imageOffsets = new int[images + 1];
        for (int i = 0; i <= images; i++) {
            imageOffsets[i] = in.readInt();
        }
        base = counter.position;
        for (int i = 0; i < images; i++) {
            in.readUTF();
            // Image records are checked where they end, against offset i + 1, while sprite records
            // are checked where they start.
            assertEquals(path + " image " + i, imageOffsets[i + 1], counter.position - base);
        }
        assertEquals(path + " trailing bytes", data.length, counter.position);
    }

    @Test
    public void recordsEndAtTheirOffsets() throws IOException {
        assertRecordsAligned("/bin/sprites.bin");
        assertRecordsAligned("/bin/res.bin");
    }

    @Test
    public void loadResourcesReadsTheChosenSpritesAndSkipsTheOthers() {
        SlotData[] sprites = new SlotData[80];
        ItemData[] images = new ItemData[2];
        MainMenu.loadResources("/bin/sprites.bin", new int[] {0, 10, 75}, sprites, images);
        for (int id = 0; id < sprites.length; id++) {
            if (id == 0 || id == 10 || id == 75) {
                assertNotNull("sprite " + id, sprites[id]);
            } else {
                assertNull("sprite " + id, sprites[id]);
            }
        }
        // Hero template (role preview anim 43, walking anim 1), icon template (48 one-frame anims).
        assertEquals(4, sprites[0].getFrameCount(43));
        // Sprite 75 is MakeData's red hero (not a runner), whose walk anim 1 is stored with speed
        // 6.
        assertEquals(6, sprites[75].getSpeed(1));
        // Anim 47 is the last of MakeData's 48 one-frame icon anims.
        assertEquals(1, sprites[10].getFrameCount(47));
        // Only the sheet (image 1) is used by these sprites; the menu image (0) is not read.
        assertNotNull(images[1]);
        assertNull(images[0]);
    }

    @Test
    public void packsHoldWhatTheCodeIndexes() {
        // Exactly the 76 ids MakeData writes, 0 to 75.
        SlotData[] sprites = new SlotData[76];
        int[] all = new int[76];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        MainMenu.loadResources("/bin/sprites.bin", all, sprites, new ItemData[2]);
        for (int role : new int[] {0, 1, 2, 68, 75}) {
            // Anim 47 exists only because MakeData's fillTo(48) pads the hero's anims with copies
            // of idle anim 0.
            assertTrue("hero sprite " + role, sprites[role].getFrameCount(43) > 0 && sprites[role].getFrameCount(47) > 0);
            assertTrue("hero walks " + role, sprites[role].getSpeed(1) > 0);
            // In MakeData, anim 5, step 1 is the hit1 frame, which carries the type-2 reach box
            // and hit level 2.
            assertTrue("hero hits " + role, sprites[role].getBox((byte) 2, 5, 1) != null && sprites[role].getHitLevel(5, 1) > 0);
        }
        // Pet anim 45 and enemy anim 24 come from the fillTo padding to 48 and 28 anims.
        assertTrue("pet", sprites[3].getFrameCount(45) > 0);
        for (int enemy = 4; enemy <= 7; enemy++) {
            assertTrue("enemy " + enemy, sprites[enemy].getFrameCount(24) > 0 && sprites[enemy].getBox((byte) 2, 5, 1) != null);
        }
        // Every projectile frame carries the same type-2 box, so step 0 of anim 9 stands for all
        // of them.
        assertTrue("projectile boxes", sprites[8].getBox((byte) 2, 9, 0) != null);
        // SpawnSequence draws anims 102+ with the state of anim 0.
        assertEquals(sprites[9].getFrameCount(0), sprites[9].getFrameCount(119));
        assertTrue("effect anims", sprites[9].getFrameCount(95) > 0);
        assertTrue("icons", sprites[10].getFrameCount(47) == 1);
        assertTrue("rank badges", sprites[32].getFrameCount(2) > 0);
        assertNotNull(sprites[33]);

        SlotData[] menu = new SlotData[1];
        MainMenu.loadResources("/bin/res.bin", new int[] {0}, menu, new ItemData[2]);
        // The menu sprite's anims 0 and 2 have six frames each and anim 3 has two.
        assertTrue(menu[0].getFrameCount(0) >= 5 && menu[0].getFrameCount(2) >= 5 && menu[0].getFrameCount(3) > 0);
    }

    /** A byte stream that knows how far it has been read. */
    private static final class CountingStream extends InputStream {
        private final byte[] data;
        int position;

        CountingStream(byte[] data) {
            this.data = data;
        }

        public int read() {
            // Returns the byte as 0 to 255, or -1 at the end as InputStream.read requires, so
            // position never passes data.length.
            return position < data.length ? data[position++] & 0xFF : -1;
        }
    }
}
