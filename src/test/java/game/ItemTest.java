/*
 * Checks that an Item survives the save path: pack puts its data into key and value, the two
 * strings go through GameMath's string writer and reader, and a new Item rebuilt by getId must
 * match the one saved. The second test shows that a count changed in place reaches the saved
 * strings only after Item.packAll has run over a table holding the item.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ItemTest {
    /** Writes key and value as SaveSlots does, and reads them back into a new Item (then getId, as SaveSlots). */
    private static Item saveAndLoad(Item item) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameMath.writeString(item.key, out);
        GameMath.writeString(item.value, out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Item loaded = new Item();
        loaded.key = GameMath.readString(in);
        loaded.value = GameMath.readString(in);
        // getId is called for its effect: after it, the loaded item answers for id, kind, template
        // index, data and group as the first test checks.
        loaded.getId();
        return loaded;
    }

    @Test
    public void aLoadedItemRebuildsItselfFromItsKeyAndValue() throws Exception {
        Item sword = Item.create((short) 0, (short) 2);
        sword.data[3] = 105;
        sword.data[6] = 1;
        sword.setGroup(8);
        sword.pack();
        Item loaded = saveAndLoad(sword);
        assertEquals(105, loaded.getId());
        assertEquals(0, loaded.getKind());
        assertEquals(2, loaded.getTemplateIndex());
        assertEquals(1, loaded.data[6]);
        assertEquals("8", loaded.getGroup());
        assertEquals(sword.getName(), loaded.getName());
    }

    @Test
    public void aCountChangedInPlaceIsSavedOncePacked() throws Exception {
        Item potion = Item.create((short) 1, (short) 0);
        Hashtable stored = new Hashtable();
        stored.put("0", potion);
        potion.data[2] += 7;
        Item.packAll(stored);
        assertEquals(7, saveAndLoad(potion).data[2]);
    }
}
