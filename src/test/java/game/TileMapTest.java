/*
 * Checks TileMap's 16-px tiles: 4 x 3 tiles make 64 x 48 px. Layer 1 decides blocking, with 0
 * blocking and -1 passable, and every pixel outside the map is blocked. Layer values are read and
 * written by pixel.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileMapTest {
    @Test
    public void blockingFollowsLayerOneAndTheMapEdge() {
        byte[] blocking = new byte[4 * 3];
        for (int i = 0; i < blocking.length; i++) {
            blocking[i] = -1;
        }
        blocking[1 * 4 + 2] = 0;
        TileMap map = new TileMap(4, 3, new byte[][] {null, blocking});
        assertEquals(64, map.mapWidth());
        assertEquals(48, map.mapHeight());
        // Pixel 31 is the last of tile column 1 (tile 5, passable), and pixel 32 starts column 2:
        // tile 1 * 4 + 2 = 6, the one set to 0.
        assertFalse(map.isBlocked(31, 16));
        assertTrue(map.isBlocked(32, 16));
        assertTrue(map.isBlocked(47, 31));
        assertTrue(map.isBlocked(-1, 10));
        assertTrue(map.isBlocked(10, 48));
        assertEquals(0, map.getLayerValue((byte) 1, 200, 10));
    }

    @Test
    public void layerValuesAreSetAndReadByPixel() {
        TileMap map = new TileMap(4, 3, null);
        // With no layer data, layer 1 reads -1, so nothing inside the map blocks, and layer 3
        // reads 0.
        assertEquals(-1, map.getLayerValue((byte) 1, 5, 5));
        assertEquals(0, map.getLayerValue((byte) 3, 5, 5));
        map.setLayerValue((byte) 3, 20, 40, (byte) -120);
        // (20, 40) and (31, 47) both fall in tile (1, 2); (32, 40) is in the next tile.
        assertEquals(-120, map.getLayerValue((byte) 3, 31, 47));
        assertEquals(0, map.getLayerValue((byte) 3, 32, 40));
        map.setLayerValue((byte) 2, 100, 100, (byte) 1);
        // A value set on layer 2 does not stick: the layer keeps reading -1.
        assertEquals(-1, map.getLayerValue((byte) 2, 100, 100));
    }
}
