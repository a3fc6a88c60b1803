/*
 * Holds a scene's tile grid as four parallel byte layers and answers queries in world pixels by
 * turning (x, y) into a row-major index. Every query goes through indexOf, so one bounds rule
 * covers them all. Negative or past-the-edge pixels give -1, which isBlocked treats as blocked,
 * getLayerValue answers with a fixed fallback and setLayerValue ignores.
 */
package game;

/**
 * The tile map of a scene: a grid of 16 x 16 px tiles with four byte layers, indexed by
 * row * cols + col:
 * 0 ground (the scene's tile numbers, free use),
 * 1 blocking: -1 = free, 0 or more = blocked,
 * 2 special ground: 1 = a drop there lands at the player instead, and the camera is not pinned,
 * 3 projectile occupancy: 0 = free, otherwise (projectile index - 127).
 * CGame builds it from a scene table with new TileMap(cols, rows, layers); a missing (null)
 * layer starts with its default value (layer 1: -1, the others 0). Outside the map every tile is
 * blocked.
 */
public final class TileMap {
    public static final int TILE_SIZE = 16;
    private static final int LAYERS = 4;

    private final int cols;
    private final int rows;
    private final byte[][] layers;

    /** A map of cols x rows tiles; layers[k] (cols * rows bytes) or null for the default. */
    public TileMap(int cols, int rows, byte[][] layers) {
        this.cols = cols;
        this.rows = rows;
        this.layers = new byte[LAYERS][];
        for (int k = 0; k < LAYERS; k++) {
            // A supplied layer is kept by reference, so later setLayerValue writes land in the
            // caller's array; its length must be at least cols * rows.
            if (layers != null && k < layers.length && layers[k] != null) {
                this.layers[k] = layers[k];
            } else {
                byte[] layer = new byte[cols * rows];
                // Only the blocking layer needs filling, since -1 means free there; new arrays for
                // the other layers already hold 0.
                if (k == 1) {
                    for (int i = 0; i < layer.length; i++) {
                        layer[i] = -1;
                    }
                }
                this.layers[k] = layer;
            }
        }
    }

    public int tileWidth() {
        return TILE_SIZE;
    }

    public int tileHeight() {
        return TILE_SIZE;
    }

    /** Map width in pixels. */
    public int mapWidth() {
        return cols * TILE_SIZE;
    }

    /** Map height in pixels. */
    public int mapHeight() {
        return rows * TILE_SIZE;
    }

    /** Tile index of world pixel (x, y), or -1 outside the map. */
    private int indexOf(int x, int y) {
        // This check must come before the division, because integer division rounds toward zero: x
        // = -5 would otherwise give column 0 and count as inside the map.
        if (x < 0 || y < 0) {
            return -1;
        }
        int col = x / TILE_SIZE;
        int row = y / TILE_SIZE;
        // For example, pixel (40, 20) on a 10-column map gives column 2, row 1 and index 12.
        return col >= cols || row >= rows ? -1 : row * cols + col;
    }

    /** True when world pixel (x, y) lies on a blocking tile or outside the map. */
    public boolean isBlocked(int x, int y) {
        int i = indexOf(x, y);
        return i < 0 || layers[1][i] >= 0;
    }

    /** Value of the layer at world pixel (x, y); outside the map layer 1 reads 0 (blocked), the others -1. */
    public int getLayerValue(byte layer, int x, int y) {
        int i = indexOf(x, y);
        if (i < 0) {
            return layer == 1 ? 0 : -1;
        }
        // The layer argument is not range-checked, so a value outside 0..3 throws.
        return layers[layer][i];
    }

    /** Sets the layer's value at world pixel (x, y); outside the map nothing changes. */
    public void setLayerValue(byte layer, int x, int y, byte value) {
        int i = indexOf(x, y);
        if (i >= 0) {
            layers[layer][i] = value;
        }
    }
}
