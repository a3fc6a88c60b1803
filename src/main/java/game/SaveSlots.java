/*
 * Keeps three save slots and one shared record in MIDP RecordStores, with one store for character
 * state per slot, one for scene progress and item counts per slot, one for shared item tables and
 * one config store that gets an empty record. saveSlot turns live game state into bytes with
 * serializeSlot and stores them with writeRecord. loadSlot reads them back with readRecord and,
 * when the record is longer than one byte, passes a stream to restoreSlot, which must read fields
 * in exactly the order serializeSlot wrote them. A one-byte zero record marks a slot as empty,
 * both for padding and for clearing. The static slots and slotLabels arrays are indexed by record
 * id minus one and are shared by loading, saving and the save-panel labels.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/**
 * All state is static, so slot data is global. Every record id that indexes slots or slotLabels
 * must be 1..3.
 */
public final class SaveSlots {
    public static byte mode;
    /** The slot (1..3) chosen on the save panel. */
    public static byte currentSlot = 1;
    /**
     * Entries are filled by loading character records or by a scene save, which stores the live
     * CGame.player reference here. Null means nothing is loaded for that slot.
     */
    public static GameState[] slots;
    /**
     * Null until refreshSlotLabels runs. clearSlot and a scene save write into it, so they need it
     * allocated first.
     */
    public static String[] slotLabels;

    /**
     * Rebuilds all three labels by loading each character record into slots. A slot whose record
     * is absent or only a placeholder keeps whatever slots[i] already held. Because character
     * records also carry global flags, after this call those flags hold the values of the
     * highest-numbered slot that loaded.
     */
    public static final void refreshSlotLabels() {
        if (slotLabels == null) {
            slotLabels = new String[3];
        }
        for (int i = 0; i < 3; i++) {
            loadSlot("RMS_RZSG_ROL", i + 1);
            // The shared record is read on every pass, three times in all. Entries are put by id,
            // so re-reading replaces them instead of adding copies.
            loadSlot("RMS_RZSG_PUB", 1);
            if (slots[i] == null) {
                slotLabels[i] = "存档尚未使用!";
            } else {
                // The label joins a fixed prefix, an "&" separator and playTime split by
                // GameMath.formatTime with selectors 2, 1 and 0, each followed by its hour, minute
                // or second suffix.
                slotLabels[i] = new StringBuffer().append("游戏时间记录:").append("&").append("时间:").append(GameMath.formatTime((byte) 2, (long) slots[i].playTime)).append("小时").append(GameMath.formatTime((byte) 1, (long) slots[i].playTime)).append("分钟").append(GameMath.formatTime((byte) 0, (long) slots[i].playTime)).append("秒").toString();
            }
        }
    }

    /**
     * Marks slot recordId empty in memory and on disk by overwriting its character and scene
     * records with a single zero byte, which loadSlot treats as no data. The shared record is not
     * touched. Any exception is swallowed and ends the remaining steps, including a null
     * slotLabels, a store that was never created, or a record id the store does not yet hold.
     */
    public static void clearSlot(int recordId) {
        try {
            slotLabels[recordId - 1] = "此存档尚未使用!";
            slots[recordId - 1] = null;
            // The store is opened with create set to false, so a missing store throws here. The
            // in-memory clear above has already happened by then.
            RecordStore store = RecordStore.openRecordStore("RMS_RZSG_ROL", false);
            if (store != null) {
                store.setRecord(recordId, new byte[]{(byte) 0}, 0, 1);
            }
            store.closeRecordStore();
            store = RecordStore.openRecordStore("RMS_RZSG_SEN", false);
            if (store != null) {
                store.setRecord(recordId, new byte[]{(byte) 0}, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Serializes one record of storeName into a fresh in-memory stream and writes it at recordId.
     * refreshSlotLabels reads the shared store only at record 1. Returns false only when
     * serializing throws.
     */
    public static boolean saveSlot(String storeName, int recordId) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // For the scene store, serializeSlot also sets slots and slotLabels before the bytes
            // reach writeRecord.
            writeRecord(storeName, recordId, serializeSlot(storeName, recordId, outputStream, new DataOutputStream(outputStream)));
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads fields in the exact order serializeSlot writes them for the same store name, and any
     * mismatch shifts every later field. Exceptions propagate to loadSlot after earlier fields and
     * globals have already been applied, so a truncated character record leaves a partly filled
     * GameState in slots.
     */
    private static boolean restoreSlot(String storeName, int recordId, DataInputStream dataInputStream) throws IOException {
        int index = recordId - 1;
        int count;
        Item item;
        Slot slot;
        if (storeName.equals("RMS_RZSG_ROL")) {
            slots[index] = null;
            // A fresh GameState replaces the slot, so nothing from an earlier load survives.
            // Arrays not reallocated below, such as skills, equips and the achievement arrays,
            // come from GameState itself and must be long enough.
            slots[index] = new GameState();
            slots[index].experience = dataInputStream.readInt();
            slots[index].health = dataInputStream.readInt();
            slots[index].money = dataInputStream.readInt();
            slots[index].playTime = dataInputStream.readInt();
            count = dataInputStream.readInt();
            // An existing stats array is kept, so it must hold at least count entries.
            if (slots[index].stats == null) {
                slots[index].stats = new short[count];
            }
            for (int j = 0; j < count; j++) {
                slots[index].stats[j] = dataInputStream.readShort();
            }
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                item = new Item();
                item.key = GameMath.readString(dataInputStream);
                item.value = GameMath.readString(dataInputStream);
                // Items are filed under the decimal text of getId(), the key form every item table
                // here uses.
                slots[index].itemsByKey.put(new StringBuffer().append(item.getId()).append("").toString(), item);
            }
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                item = new Item();
                item.key = GameMath.readString(dataInputStream);
                // Bag entries carry only their key, because the value is never saved for them.
                slots[index].bagItems.put(new StringBuffer().append(item.getId()).append("").toString(), item);
            }
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                // Entries are written into the existing skills array, which must be at least as
                // long as the stored count.
                slot = new Slot(j);
                slot.setType(dataInputStream.readShort());
                slot.setAmount(dataInputStream.readShort());
                slot.setEquipped(dataInputStream.readBoolean());
                slot.setLevel(dataInputStream.readShort());
                slot.setBonus(dataInputStream.readShort());
                slot.setIndex(dataInputStream.readShort());
                slots[index].skills[j] = slot;
            }
            count = dataInputStream.readInt();
            // Unlike stats, this array is reallocated, so its length follows the record.
            slots[index].attrs = new short[count];
            for (int j = 0; j < count; j++) {
                slots[index].attrs[j] = dataInputStream.readShort();
            }
            count = dataInputStream.readInt();
            slots[index].finalStats = new short[count];
            for (int j = 0; j < count; j++) {
                slots[index].finalStats[j] = dataInputStream.readShort();
            }
            count = dataInputStream.readInt();
            slots[index].bonusStats = new short[count];
            for (int j = 0; j < count; j++) {
                slots[index].bonusStats[j] = dataInputStream.readShort();
            }
            slots[index].petSerial = dataInputStream.readInt();
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                int objectId = dataInputStream.readInt();
                ObjectList objectList = new ObjectList();
                objectList.petId = objectId;
                objectList.packedAttrs = GameMath.readString(dataInputStream);
                objectList.packedStats = GameMath.readString(dataInputStream);
                // Flags are written into the learnedSkills array that ObjectList provides, so
                // flagCount must not exceed its length.
                int flagCount = dataInputStream.readInt();
                for (int k = 0; k < flagCount; k++) {
                    objectList.learnedSkills[k] = dataInputStream.readBoolean();
                }
                slots[index].petsByKey.put(new StringBuffer().append(objectId).append("").toString(), objectList);
            }
            // The saved id is looked up among the pets just read. A save without an assist pet
            // stores 0, which gives null unless a pet is keyed "0".
            slots[index].assistPet = (ObjectList) slots[index].petsByKey.get(String.valueOf(dataInputStream.readInt()));
            // No count is stored for equips, so exactly equips.length items are read and that
            // length must match the one used when saving.
            for (int j = 0; j < slots[index].equips.length; j++) {
                slots[index].equips[j] = GameMath.readItem(dataInputStream);
            }
            // These are global flags, not per-slot data, so loading any character record changes
            // them, including loads made by refreshSlotLabels.
            ObjectList.canFight = dataInputStream.readBoolean();
            CGame.vibrationEnabled = dataInputStream.readBoolean();
            // The counts 5 and 9 are fixed on both sides and are not stored in the record.
            for (int j = 0; j < 5; j++) {
                slots[index].achievementProgress[j] = dataInputStream.readInt();
            }
            for (int j = 0; j < 9; j++) {
                slots[index].achievementsUnlocked[j] = dataInputStream.readBoolean();
                slots[index].achievementRewardsApplied[j] = dataInputStream.readBoolean();
            }
            // The pets are rebuilt from their saved strings.
            slots[index].restoreAfterLoad();
        } else if (storeName.equals("RMS_RZSG_SEN")) {
            CGame.sceneId = dataInputStream.readByte();
            CGame.coins = dataInputStream.readInt();
            // A positive coin value is copied to Items.coins and sets CGame.screen and
            // pendingScreen to fixed values. A value of zero or below leaves them unchanged.
            if (CGame.coins > 0) {
                Items.coins = CGame.coins;
                CGame.screen = 2;
                CGame.pendingScreen = 194;
            }
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                CGame.gameVariables[j] = dataInputStream.readShort();
                // When purchased[6] is set and at least one entry is read, gameVariables[52] ends as 1
                // whatever the record holds.
                if (SaveManager.purchased[6]) {
                    CGame.gameVariables[52] = 1;
                }
            }
            // The writer stores a value only for non-null items, and this loop skips the same
            // indices, so the null pattern of Items.items must be the same at load as at save.
            count = dataInputStream.readInt();
            for (int j = 0; j < count; j++) {
                if (Items.items[j] != null) {
                    Items.items[j].count = dataInputStream.readShort();
                }
            }
        } else if (storeName.equals("RMS_RZSG_PUB")) {
            // Entries are added to the MainMenu tables without clearing them, so in-memory entries
            // missing from the record remain.
            count = dataInputStream.readInt();
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    item = new Item();
                    item.key = GameMath.readString(dataInputStream);
                    MainMenu.cachedItems.put(new StringBuffer().append(item.getId()).append("").toString(), item);
                }
            }
            count = dataInputStream.readInt();
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    item = new Item();
                    item.key = GameMath.readString(dataInputStream);
                    item.value = GameMath.readString(dataInputStream);
                    MainMenu.pendingItems.put(new StringBuffer().append(item.getId()).append("").toString(), item);
                }
            }
        } else if (storeName.equals("RMS_RZSG_CFG")) {
        }
        return true;
    }

    /**
     * Opens the store or creates it, so the first save creates the store. Returns false on any
     * exception.
     */
    private static boolean writeRecord(String storeName, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store == null) {
                return false;
            }
            // Pad the store with one-byte placeholder records up to the requested id
            while (store.getNumRecords() < recordId) {
                // Record ids are assigned in sequence from 1, so for an empty store and recordId
                // 3, three one-byte records are added and record 3 is then replaced with data.
                // Leftover padding reads back as one byte and loadSlot skips it.
                store.addRecord(new byte[]{(byte) 0}, 0, 1);
            }
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens with create set to true, so reading a store that does not exist creates it empty and
     * returns null. Returns null when there are fewer than recordId records or on any exception.
     * Otherwise returns the record's bytes, which may be a one-byte placeholder or an empty array.
     */
    private static byte[] readRecord(String storeName, int recordId) {
        byte[] data;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store == null || store.getNumRecords() < recordId) {
                if (store != null) {
                    store.closeRecordStore();
                }
                data = null;
                return data;
            }
            data = store.getRecord(recordId);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
            return data;
        }
    }

    /**
     * Writes the layout for storeName through dataOutputStream and returns what
     * byteArrayOutputStream collected, so the two must be the wrapper and its target. An unknown
     * store name gives null.
     */
    private static byte[] serializeSlot(String storeName, int recordId, ByteArrayOutputStream byteArrayOutputStream, DataOutputStream dataOutputStream) throws IOException {
        Enumeration keys;
        if (storeName.equals("RMS_RZSG_ROL")) {
            // prepareSave runs before any player field is read here, so whatever it updates is
            // what gets saved.
            CGame.player.prepareSave();
            dataOutputStream.writeInt(CGame.player.experience);
            dataOutputStream.writeInt(CGame.player.health);
            dataOutputStream.writeInt(CGame.player.money);
            dataOutputStream.writeInt(CGame.player.playTime);
            // Each variable-length array is preceded by its length, so restoreSlot can size or
            // bound its loops.
            dataOutputStream.writeInt(CGame.player.stats.length);
            for (int j = 0; j < CGame.player.stats.length; j++) {
                dataOutputStream.writeShort(CGame.player.stats[j]);
            }
            keys = CGame.player.itemsByKey.keys();
            // Enumeration order does not matter, because restoreSlot rekeys each entry by getId.
            dataOutputStream.writeInt(CGame.player.itemsByKey.size());
            while (keys.hasMoreElements()) {
                Item item = (Item) CGame.player.itemsByKey.get(keys.nextElement());
                GameMath.writeString(item.key, dataOutputStream);
                GameMath.writeString(item.value, dataOutputStream);
            }
            keys = CGame.player.bagItems.keys();
            dataOutputStream.writeInt(CGame.player.bagItems.size());
            while (keys.hasMoreElements()) {
                GameMath.writeString(((Item) CGame.player.bagItems.get(keys.nextElement())).key, dataOutputStream);
            }
            dataOutputStream.writeInt(CGame.player.skills.length);
            for (int j = 0; j < CGame.player.skills.length; j++) {
                Slot slot = CGame.player.skills[j];
                dataOutputStream.writeShort(slot.getType());
                dataOutputStream.writeShort(slot.getAmount());
                dataOutputStream.writeBoolean(slot.isEquipped());
                dataOutputStream.writeShort(slot.getLevel());
                dataOutputStream.writeShort(slot.getBonus());
                dataOutputStream.writeShort(slot.getIndex());
            }
            dataOutputStream.writeInt(CGame.player.attrs.length);
            for (int j = 0; j < CGame.player.attrs.length; j++) {
                dataOutputStream.writeShort(CGame.player.attrs[j]);
            }
            dataOutputStream.writeInt(CGame.player.finalStats.length);
            for (int j = 0; j < CGame.player.finalStats.length; j++) {
                dataOutputStream.writeShort(CGame.player.finalStats[j]);
            }
            dataOutputStream.writeInt(CGame.player.bonusStats.length);
            for (int j = 0; j < CGame.player.bonusStats.length; j++) {
                dataOutputStream.writeShort(CGame.player.bonusStats[j]);
            }
            keys = CGame.player.petsByKey.keys();
            // petSerial is written between the object keys being taken and the object count, matching
            // the read order.
            dataOutputStream.writeInt(CGame.player.petSerial);
            dataOutputStream.writeInt(CGame.player.petsByKey.size());
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ObjectList objectList = (ObjectList) CGame.player.petsByKey.get(key);
                // Pet keys are parsed as int, so every key in petsByKey must be decimal integer
                // text, as restoreSlot produces.
                dataOutputStream.writeInt(Integer.parseInt(key));
                GameMath.writeString(objectList.packedAttrs, dataOutputStream);
                GameMath.writeString(objectList.packedStats, dataOutputStream);
                dataOutputStream.writeInt(objectList.learnedSkills.length);
                for (int j = 0; j < objectList.learnedSkills.length; j++) {
                    dataOutputStream.writeBoolean(objectList.learnedSkills[j]);
                }
            }
            if (CGame.player.assistPet != null) {
                dataOutputStream.writeInt(CGame.player.assistPet.petId);
            } else {
                // 0 is written to mean no assist pet.
                dataOutputStream.writeInt(0);
            }
            // No count is written here, mirroring the fixed-length read in restoreSlot.
            for (int j = 0; j < CGame.player.equips.length; j++) {
                GameMath.writeItem(CGame.player.equips[j], dataOutputStream);
            }
            dataOutputStream.writeBoolean(ObjectList.canFight);
            dataOutputStream.writeBoolean(CGame.vibrationEnabled);
            for (int j = 0; j < 5; j++) {
                dataOutputStream.writeInt(CGame.player.achievementProgress[j]);
            }
            for (int j = 0; j < 9; j++) {
                dataOutputStream.writeBoolean(CGame.player.achievementsUnlocked[j]);
                dataOutputStream.writeBoolean(CGame.player.achievementRewardsApplied[j]);
            }
            return byteArrayOutputStream.toByteArray();
        }
        if (storeName.equals("RMS_RZSG_SEN")) {
            dataOutputStream.writeByte(CGame.sceneId);
            dataOutputStream.writeInt(CGame.coins);
            // Always exactly 100 progress values, so CGame.gameVariables needs at least 100 entries.
            dataOutputStream.writeInt(100);
            for (int j = 0; j < 100; j++) {
                dataOutputStream.writeShort(CGame.gameVariables[j]);
            }
            // The full array length is written, but only non-null entries get a value. For
            // example, with length 4 and index 2 null, this writes 4 followed by three shorts, and
            // the reader loops over four indices and reads three.
            dataOutputStream.writeInt(Items.items.length);
            for (int j = 0; j < Items.items.length; j++) {
                if (Items.items[j] != null) {
                    dataOutputStream.writeShort(Items.items[j].count);
                }
            }
            // The current game state becomes this slot's entry and its label is rebuilt
            slots[recordId - 1] = CGame.player;
            // The cast is applied before subtracting. For ids 1..3 the result equals recordId - 1.
            int index = (byte) recordId - 1;
            // slots[index] was just set to CGame.player, so this branch is taken only when player
            // is null.
            if (slots[index] == null) {
                slotLabels[index] = "存档尚未使用!";
            } else {
                String label = new StringBuffer().append("游戏时间记录:").append("&").append("时间:").append(GameMath.formatTime((byte) 2, (long) slots[index].playTime)).append("小时").append(GameMath.formatTime((byte) 1, (long) slots[index].playTime)).append("分钟").append(GameMath.formatTime((byte) 0, (long) slots[index].playTime)).append("秒").toString();
                slotLabels[index] = label;
                // Replaces the label built just above. It reads stats[0], so stats must
                // not be empty here.
                label = new StringBuffer().append("记录：等级:").append(slots[index].stats[0]).append("&时间:").append(GameMath.formatTime((byte) 2, (long) slots[index].playTime)).append("小时").append(GameMath.formatTime((byte) 1, (long) slots[index].playTime)).append("分钟").append(GameMath.formatTime((byte) 0, (long) slots[index].playTime)).append("秒").toString();
                slotLabels[index] = label;
            }
            return byteArrayOutputStream.toByteArray();
        }
        if (storeName.equals("RMS_RZSG_PUB")) {
            // Counts change in place, so the keys are packed again before they are written.
            Item.packAll(MainMenu.cachedItems);
            Item.packAll(MainMenu.pendingItems);
            keys = MainMenu.cachedItems.keys();
            dataOutputStream.writeInt(MainMenu.cachedItems.size());
            while (keys.hasMoreElements()) {
                GameMath.writeString(((Item) MainMenu.cachedItems.get(keys.nextElement())).key, dataOutputStream);
            }
            keys = MainMenu.pendingItems.keys();
            dataOutputStream.writeInt(MainMenu.pendingItems.size());
            while (keys.hasMoreElements()) {
                Item pendingItem = (Item) MainMenu.pendingItems.get(keys.nextElement());
                GameMath.writeString(pendingItem.key, dataOutputStream);
                GameMath.writeString(pendingItem.value, dataOutputStream);
            }
            return byteArrayOutputStream.toByteArray();
        } else if (!storeName.equals("RMS_RZSG_CFG")) {
            return null;
        } else {
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Returns true only when a record longer than one byte was parsed without an exception. An
     * absent record, a one-byte placeholder or the empty config record returns false and leaves
     * memory unchanged.
     */
    public static boolean loadSlot(String storeName, int recordId) {
        try {
            byte[] data = readRecord(storeName, recordId);
            if (data != null && data.length > 1) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                restoreSlot(storeName, recordId, dataInputStream);
                dataInputStream.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static {
        mode = (byte) 1;
        // Three entries serve record ids 1..3. slotLabels stays null until refreshSlotLabels
        // allocates it.
        slots = new GameState[3];
        slotLabels = null;
    }
}
