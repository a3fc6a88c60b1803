/*
 * Round-trips one hero record through SaveSlots' private serializeSlot and restoreSlot, reached by
 * reflection, and checks that stats, money, play time, an equipped sword, a bag item's count and a
 * learnt skill come back. The record is written as slot 1 and read back into slots[0].
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class SaveSlotsTest {
    @Test
    public void aHeroRecordReadsBackWhatWasWritten() throws Exception {
        GameState hero = HeroItemsTest.hero();
        Item sword = Item.create((short) 0, (short) 0);
        hero.addEquipment(sword, false);
        hero.equipItem(sword);
        hero.addItem(Item.create((short) 1, (short) 1), false);
        ((Item) hero.bagItems.get("1")).data[2] = 3;
        hero.stats[0] = 3;
        hero.stats[11] = 1;
        // isUnlocked is called before learn; the loaded skill is expected at level 2 with amount
        // 1.
        hero.skills[1].isUnlocked();
        hero.skills[1].learn();
        hero.money = 42;
        hero.playTime = 65000;

        Method write = SaveSlots.class.getDeclaredMethod("serializeSlot", String.class, int.class,
                ByteArrayOutputStream.class, DataOutputStream.class);
        Method read = SaveSlots.class.getDeclaredMethod("restoreSlot", String.class, int.class, DataInputStream.class);
        write.setAccessible(true);
        read.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // serializeSlot takes the stream pair and returns the record bytes; restoreSlot reads them
        // under the same key and slot.
        byte[] record = (byte[]) write.invoke(null, "RMS_RZSG_ROL", 1, bytes, new DataOutputStream(bytes));
        read.invoke(null, "RMS_RZSG_ROL", 1, new DataInputStream(new ByteArrayInputStream(record)));

        GameState loaded = SaveSlots.slots[0];
        assertArrayEquals(hero.stats, loaded.stats);
        assertEquals(42, loaded.money);
        assertEquals(65000, loaded.playTime);
        // The sword is found in itemsByKey by its key as a string; its data[6] is 1 after
        // equipItem.
        Item loadedSword = (Item) loaded.itemsByKey.get(String.valueOf(sword.getKey()));
        assertEquals(1, loadedSword.data[6]);
        assertEquals(0, loadedSword.getTemplateIndex());
        assertEquals(3, ((Item) loaded.bagItems.get("1")).data[2]);
        assertEquals(2, loaded.skills[1].getLevel());
        assertEquals(hero.skills[1].getType(), loaded.skills[1].getType());
        assertEquals(1, loaded.skills[1].getAmount());
    }
}
