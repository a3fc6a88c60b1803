/*
 * Static progress counters: one coin total plus a count holder per item id, built once at class
 * load so that slot i matches itemData row i.
 */
package game;

/**
 * Progress kept in a slot's scene record (RMS_RZSG_SEN): the coin total and one counter per item
 * template (null where the id has no template, so the pattern is the same at save and load).
 */
public final class Items {
    public static int coins;
    public static Items[] items = new Items[WaveData.itemData.length];

    public short count;

    static {
        for (int id = 0; id < items.length; id++) {
            if (WaveData.itemData[id] != null) {
                items[id] = new Items();
            }
        }
    }
}
