/*
 * Holds one owned item as eight shorts plus its saveable strings, keeps the two in step, and reads
 * every displayed value from the WaveData template row picked by kind and template id. Getters
 * call unpack first, so a key assigned from a loaded save is parsed lazily into data[]; pack turns
 * data[] back into the key, and packAll does that for a whole map before saving. create and
 * listByGroup build fresh entries from templates, sameKind decides stacking, and getDescription
 * composes the long text from the text table, the stats and the level requirement.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One item or piece of equipment owned by the hero, the warehouse or a shop list. The template
 * values (name, price, icon, stats ...) come from WaveData: itemData/itemTexts for kind 1,
 * equipData/equipTexts for kind 0.
 *
 * data: [0] kind (0 equipment, 1 item), [1] template id, [2] count, [3] key (map key of the
 * entry), [4] equip value (copied to the hero's stats[27 + slot] when worn), [5] unused,
 * [6] worn flag, [7] rare flag.
 *
 * A saved item is only its two strings: key packs data[] ("kind,template,count,..."), value holds
 * the group string given by setGroup (null when none). After `new Item(); item.key = ...` the
 * first getter rebuilds data[] from key; pack() writes data[] back into key before a save.
 */
public class Item {
    /**
     * Always eight entries, but unpack replaces it with a new array, so a reference to the old
     * array held elsewhere stops tracking the item.
     */
    public short[] data = new short[8];
    public String key;
    public String value;

    /** The key string data[] was last rebuilt from or packed into. */
    private String unpackedKey;

    /** A fresh item of the template with count 0 and its template key. */
    public static Item create(short kind, short templateId) {
        Item item = new Item();
        item.data[0] = kind;
        item.data[1] = templateId;
        item.data[2] = 0;
        // The low 12 bits of a key are the template id (GameState prints key & 4095).
        item.data[3] = templateId;
        // Only equipment copies its equip value and rare flag; items keep 0 there and take
        // everything else from their row at read time.
        if (kind == 0) {
            item.data[4] = WaveData.equipData[templateId][WaveData.EQ_VALUE];
            item.data[7] = WaveData.equipData[templateId][WaveData.EQ_RARE];
        }
        // Packing here makes key and unpackedKey the same string, so the first getter does not
        // parse it again.
        item.pack();
        return item;
    }

    /**
     * Every template of the group as a fresh item, equipment first. Boxes (category 2) are left
     * out, so that a box never yields a box.
     */
    public static Item[] listByGroup(byte group) {
        Vector found = new Vector();
        // Equipment is scanned first, so in the result every equipment entry comes before every
        // item, each part in template order.
        for (short id = 0; id < WaveData.equipData.length; id++) {
            if (WaveData.equipData[id][WaveData.EQ_GROUP] == group) {
                found.addElement(create((short) 0, id));
            }
        }
        for (short id = 0; id < WaveData.itemData.length; id++) {
            short[] row = WaveData.itemData[id];
            if (row != null && row[WaveData.IT_GROUP] == group && row[WaveData.IT_CATEGORY] != 2) {
                found.addElement(create((short) 1, id));
            }
        }
        Item[] result = new Item[found.size()];
        found.copyInto(result);
        return result;
    }

    /** Whether two items stack: the same kind and the same template. */
    public static boolean sameKind(Item a, Item b) {
        // Count, key and worn flag are ignored: two stacks of the same template match however they
        // differ otherwise.
        return a != null && b != null && a.getKind() == b.getKind() && a.getTemplateIndex() == b.getTemplateIndex();
    }

    /** Writes data[] into key, so that key can be saved. */
    public void pack() {
        key = packShorts(data);
        unpackedKey = key;
    }

    /** "1,-2,3" for {1, -2, 3}; null for null. */
    public static String packShorts(short[] values) {
        if (values == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(values[i]);
        }
        return buffer.toString();
    }

    /** The array packShorts wrote; null for null. */
    public static short[] unpackShorts(String text) {
        if (text == null) {
            return null;
        }
        // An empty string has no fields; otherwise there is one more field than commas, so
        // "1,-2,3" gives 3.
        int count = text.length() == 0 ? 0 : 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }
        short[] values = new short[count];
        int field = 0;
        int start = 0;
        // Running i up to text.length() treats the end of the string as a last comma, so the final
        // field is parsed too.
        for (int i = 0; i <= text.length() && field < count; i++) {
            if (i == text.length() || text.charAt(i) == ',') {
                try {
                    // The int is narrowed to short, so "70000" becomes 4464; an empty or
                    // non-numeric field, such as the middle of "1,,3", becomes 0.
                    values[field] = (short) Integer.parseInt(text.substring(start, i));
                } catch (NumberFormatException e) {
                    values[field] = 0;
                }
                field++;
                start = i + 1;
            }
        }
        return values;
    }

    /** Packs every item of a map of items (the hero's and the warehouse's maps before a save). */
    public static void packAll(Hashtable items) {
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ((Item) e.nextElement()).pack();
        }
    }

    /** Rebuilds data[] from key when key was set from outside (a loaded item). */
    private void unpack() {
        // The test is by reference: the very string last packed or parsed is skipped, while a
        // newly assigned string is parsed even when its text is equal.
        if (key == null || key == unpackedKey) {
            return;
        }
        unpackedKey = key;
        short[] values = unpackShorts(key);
        // A key with fewer than eight fields leaves the rest 0; fields past the eighth are
        // dropped.
        data = new short[8];
        System.arraycopy(values, 0, data, 0, values.length < 8 ? values.length : 8);
    }

    private short[] row() {
        unpack();
        // Kind 0 reads equipData; any other kind reads itemData.
        return data[0] == 0 ? WaveData.equipData[data[1]] : WaveData.itemData[data[1]];
    }

    /** The map key of the entry (data[3]). */
    public short getKey() {
        unpack();
        return data[3];
    }

    /** The same map key; the save code and the shop lists use this name. */
    public short getId() {
        return getKey();
    }

    public short getTemplateIndex() {
        unpack();
        return data[1];
    }

    /** 0 equipment, 1 item. */
    public short getKind() {
        unpack();
        return data[0];
    }

    /**
     * Equipment: the slot 0..4 (0 weapon). Items: 0 instant use, 1 timed buff, 2 one entry per
     * piece (boxes), 3 pet egg, 4 material.
     */
    public short getType() {
        return row()[data[0] == 0 ? WaveData.EQ_SLOT : WaveData.IT_TYPE];
    }

    /** Bag tab of an item: 0 usable, 1 material, 2 box, 4 other. Equipment: 0. */
    public short getCategory() {
        short[] row = row();
        // Equipment always reports category 0, whatever its row holds.
        return data[0] == 0 ? 0 : row[WaveData.IT_CATEGORY];
    }

    /** The 12 stat values, indexes as the hero's finalStats. */
    public short[] getStats() {
        short[] row = row();
        short[] stats = new short[12];
        // Both tables keep their 12 stats contiguous from their stats column, so one copy fills
        // the result in finalStats order.
        System.arraycopy(row, data[0] == 0 ? WaveData.EQ_STATS : WaveData.IT_STATS, stats, 0, 12);
        return stats;
    }

    /** Seconds of a timed buff, 0 for an instant item or equipment. */
    public short getDuration() {
        unpack();
        return data[0] == 0 ? 0 : row()[WaveData.IT_DURATION];
    }

    /** A template column; column 2 is the level requirement in both tables. */
    public short getAttr(int index) {
        return row()[index];
    }

    /** The numeric sprite code of a weapon (thousands and hundreds digits pick sprite parts); items: the template id. */
    public String getCode() {
        unpack();
        return data[0] == 0 ? String.valueOf(row()[WaveData.EQ_CODE]) : String.valueOf(getTemplateIndex());
    }

    /** The group as a numeric string: the one set by setGroup, else the template's. */
    public String getGroup() {
        unpack();
        // An empty group string counts as unset, like null.
        if (value != null && value.length() > 0) {
            return value;
        }
        return String.valueOf(row()[data[0] == 0 ? WaveData.EQ_GROUP : WaveData.IT_GROUP]);
    }

    public void setGroup(int group) {
        value = String.valueOf(group);
    }

    public String getName() {
        unpack();
        return (data[0] == 0 ? WaveData.equipTexts : WaveData.itemTexts)[data[1]][0];
    }

    /** full: the long text (detail, shop, reward); else the one-line text of the bag grid. */
    public String getDescription(boolean full) {
        unpack();
        String[] texts = (data[0] == 0 ? WaveData.equipTexts : WaveData.itemTexts)[data[1]];
        if (!full) {
            return texts[1];
        }
        // The long text is the short text followed by '&'-joined parts; e.g. stats of +5 and -3
        // under names A and B append "&A+5&B-3", since a negative number prints its own sign.
        StringBuffer buffer = new StringBuffer(texts[1]);
        short[] stats = getStats();
        for (int i = 0; i < stats.length; i++) {
            // Zero stats and stats without a name are left out.
            if (stats[i] != 0 && WaveData.statNames[i] != null) {
                buffer.append('&').append(WaveData.statNames[i]).append(stats[i] > 0 ? "+" : "").append(stats[i]);
            }
        }
        if (getDuration() > 0) {
            buffer.append("&\u6301\u7eed").append(getDuration()).append("\u79d2");
        }
        // Only equipment needing a level above 1 gets the level-requirement part; item rows are
        // not consulted here.
        if (data[0] == 0 && getAttr(WaveData.EQ_LEVEL) > 1) {
            buffer.append("&\u9700\u8981\u7b49\u7ea7").append(getAttr(WaveData.EQ_LEVEL));
        }
        return buffer.toString();
    }

    /** Frame in the item-icon sprite, -1 for none. */
    public short getIcon() {
        return row()[0];
    }

    /** Base price: shops sell at price * rate / 100 and buy back at price / 2. */
    public int getPrice() {
        return row()[data[0] == 0 ? WaveData.EQ_PRICE : WaveData.IT_PRICE];
    }
}
