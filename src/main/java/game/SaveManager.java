/*
 * Handles paid unlocks. It reads pricing and message data from a bundled resource, formats price
 * texts, hands the chosen product to the charging library and keeps purchase state in a record
 * store. The constructor must run first, since it fills every table from the resource, builds the
 * outgoing message strings, restores saved state, formats the texts and obtains the charger that
 * buyItem uses. save and load share one record layout: a short header, nine purchase flags, nine
 * level flag bytes, an int counter, then one short for each game variable whose save type is 0.
 * pollSmsResult is polled repeatedly to send one SMS and then act on its result.
 */
package game;

import com.letang.framework.plugin.cz.LTCharge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import lt.sms.cm.CMSMS;

public final class SaveManager {
    private static String recordStoreName;
    private static String[] prefixes;
    private static String[] decryptedStrings;
    private static String[] encSuffixes;
    private static String[] texts;
    /**
     * Read from the resource. buyItem stops right after setting the price when the entry for the
     * chosen index is false.
     */
    public static boolean[] unlockable;
    /**
     * Nine entries, saved and restored in order by save and load. pollSmsResult sets or clears
     * entry 6.
     */
    public static boolean[] purchased;
    private static int savedCounter;
    private static String[] optionalStrings;
    private static String[] encKeys;
    private static String[] extras;
    private static int[][][] paramTable;
    private static String[] purchaseMessages;
    private static String[] messages;
    /**
     * One row per price: element 0 holds the number written for 'N' and element 1 the number
     * written for 'P' by prepareTexts.
     */
    private static int[][] textParams;
    /**
     * True when the next pollSmsResult call should send. It is set again after any final result,
     * so the next purchase sends once more.
     */
    private static boolean smsPending;
    private static String[] suffixes;
    private static boolean channelEnabled;
    /**
     * Nine bytes stored next to purchased in the saved record. buyItem zeroes the chosen entry in
     * memory only.
     */
    private static byte[] levelFlags;
    private static unnamed.PlatformInfo platformInfo;
    private static String dataPath = "/bin/l1.bin";
    /**
     * The last value read from the resource; it chooses how prepareStrings builds messages. It
     * stays 0 if reading stops earlier.
     */
    private static int channelFlag;
    private static int[] levels;
    private static short saveHeader;
    private static unnamed.DeviceInfo deviceInfo;
    private static LTCharge charger;
    public static final boolean[] defaultEnabled;
    /**
     * Indexed by product, so prepareTexts needs at least as many prices as there are texts.
     */
    private static int[] prices; 
    private static byte selectedIndex; 
    /**
     * Only element 0 is used, as the price step for the texts. A value of 0 or less makes
     * prepareTexts leave every text unchanged.
     */
    private static int[] unitSizes;


    static {
        String[] menuItems = new String[]{"宠物辅助", "开启仓库", "开启素材兑换", "购买宝箱之石", "购买等级",
                                 "突破等级上限", "激活游戏", "死亡复活", "技能洗点"};
        purchaseMessages = new String[]{"您已经购买了&宠物辅助！&游戏已存档！&现在宠物可以帮您自动拾取物品了！",
                                        "您已经成功开启仓库！&游戏已存档！&所有武将均可使用，现在可以使用仓库和其他武将通用装备了！",
                                        "您已经成功激活素材兑换功能！&游戏已存档！&所有武将均可使用，现在可以将素材兑换成金钱了！",
                                        "您获取了&宝箱之石*5！&游戏已存档！&现在可以去背包查看了！",
                                        "您的等级提升了10级！&游戏已存档！&现在可以去技能栏查看更新的技能点了！",
                                        "您已经成功激活等级上限！&游戏已存档！&现在所有武将都不受等级上限的约束了！",
                                        "您已经成功激活正版游戏&超级忍者神龟！&游戏已存档！&现在可以继续后续的关卡了！",
                                        "死亡复活购买成功!&游戏已存档！&主角将进入一段无敌时间，&现在您可以继续游戏了！",
                                        "您已经成功开启洗点功能&游戏已存档！现在可以技能洗点了！"};
        // Ten entries, one more than the nine purchase slots.
        defaultEnabled =  new boolean[]{true, true, true, false, false, false, true, true, false, true};
        selectedIndex = (byte) 0;
        purchased = new boolean[9];
        levelFlags = new byte[9];
        recordStoreName = "SJL_FEE_SG";
        savedCounter = 0;
        // Starts true so that the first pollSmsResult call sends.
        smsPending = true;
        String[] buttonLabels = {"确认", "返回"};
    }

    public SaveManager() {
        // The constructor writes static fields through this, so each new instance resets state
        // shared by the whole class. Order matters: channelEnabled must be set, and loadData must
        // fill messages, prefixes, channelFlag, texts, prices and unitSizes, before prepareStrings
        // and prepareTexts read them.
        this.deviceInfo = new unnamed.DeviceInfo(CMIDlet.instance);
        this.channelEnabled = unnamed.DeviceInfo.getChannelType() == 1;
        loadData();
        prepareStrings();
        load();
        prepareTexts();
        // The charger is obtained last, and buyItem calls it, so buyItem cannot be used before an
        // instance exists.
        charger = LTCharge.getInstance();
    }

    // XORs every byte of the first string with each byte of the second
    private static final String xorDecrypt(String key, String encrypted) {
        // The result has the length of key, not of encrypted. XORing a key byte with every
        // encrypted byte is the same as XORing it with their combined XOR: with encrypted bytes
        // 0x01 and 0x02, a key byte 0x41 becomes 0x41 ^ 0x03 = 0x42.
        byte[] keyBytes = key.getBytes();
        byte[] encryptedBytes = encrypted.getBytes();
        for (int i = 0; i < keyBytes.length; i++) {
            for (int j = 0; j < encryptedBytes.length; j++) {
                keyBytes[i] = (byte) (keyBytes[i] ^ encryptedBytes[j]);
            }
        }
        return new String(keyBytes);
    }

    public static void save() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception e) {}
        // When the store does not exist, it is created with a one-byte placeholder so that record
        // id 1 exists. setRecord below replaces record 1 and needs it to be present.
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(new byte[]{(byte) 0}, 0, 1);
            } catch (Exception e) {}
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            try {
                // The write order must match the reads in load exactly. Adding or moving a field
                // here needs the same change there.
                out.writeShort(saveHeader);
                for (int i = 0; i < 9; i++) {
                    out.writeBoolean(purchased[i]);
                }
                for (int i = 0; i < 9; i++) {
                    out.writeByte(levelFlags[i]);
                }
                out.writeInt(savedCounter);
                // Only variables whose save type is 0 are written, each narrowed to a short.
                for (int i = 0; i < CGame.gameVariables.length; i++) {
                    if (CGame.variableSaveTypes[i] == 0) {
                        out.writeShort(CGame.gameVariables[i]);
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            out.close();
            byte[] data = bos.toByteArray();
            // Any failure here, including a store that could not be opened, is caught and printed.
            // Nothing is reported to the caller.
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            bos.close();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Records the index, resets KeyState and zeroes keyState, and passes the price and purchase
     * message to the charger. It then reloads saved state so the flags below match the record
     * store. If the index is not unlockable it stops there. Otherwise it switches to state 19;
     * when autoActive is false it first zeroes that index's level flag, and that change stays in
     * memory until the next save.
     */
    public static void buyItem(byte index, boolean autoActive) {
        selectedIndex = index;
        KeyState.reset();
        KeyState.keyState = 0;
        charger.setPrice(prices[index], purchaseMessages[selectedIndex]);
        load();
        if (!unlockable[selectedIndex]) {
            return;
        }
        if (autoActive) {
            CGame.setState((byte) 19);
            if (selectedIndex != 6) {
                return;
            }
            return;
        }
        levelFlags[(int) selectedIndex] = (byte) 0;
        CGame.setState((byte) 19);
    }

    /**
     * A missing store leaves every field as it was. A short or corrupt record stops reading at the
     * field that fails, so earlier fields are updated and later ones keep their old values.
     */
    public static void load() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception e) {}
        if (recordStore != null) {
            try {
                byte[] data = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                saveHeader = in.readShort();
                for (int i = 0; i < 9; i++) {
                    purchased[i] = in.readBoolean();
                }
                for (int i = 0; i < 9; i++) {
                    levelFlags[i] = in.readByte();
                }
                savedCounter = in.readInt();
                for (int i = 0; i < CGame.gameVariables.length; i++) {
                    if (CGame.variableSaveTypes[i] == 0) {
                        CGame.gameVariables[i] = in.readShort();
                    }
                }
                in.close();
                recordStore.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    /** The name of the product on offer. */
    public static String getProductName() {
        return ChargeMenu.itemNames[selectedIndex];
    }

    /** The price text of the product on offer. */
    public static String getPriceText() {
        // An index past the formatted texts gives an empty string rather than an exception.
        return selectedIndex < texts.length ? texts[selectedIndex] : "";
    }

    /**
     * Meant to be called repeatedly: the first call sends and later calls only poll the send
     * state. A result of 100 marks entry 6, whose purchase message is the game-activation text, as
     * bought, sets state 4 and game variable 52 to 1, and saves. A result of 101 clears entry 6
     * and sets state 2. Any other result keeps waiting without sending again.
     */
    public static void pollSmsResult() {
        if (smsPending) {
            CMSMS.sendSMS(true, false, "000");
            smsPending = false;
        }
        int result = CMSMS.getSendState();
        if (result == 100) {
            purchased[6] = true;
            CGame.setState((byte) 4);
            CGame.gameVariables[52] = 1;
            save();
            smsPending = true;
        } else if (result == 101) {
            purchased[6] = false;
            CGame.setState((byte) 2);
            smsPending = true;
        }
    }

    /**
     * Prefixes every message once, at construction; calling it again would add the prefix again.
     * Channel 0 prepends prefixes[0] and the device identifiers, and only when channelEnabled is
     * false. Channel 3 prepends messages[0] and the platform ids. Any other channel prepends
     * prefixes[0] alone.
     */
    private static void prepareStrings() {
        int i;
        switch (channelFlag) {
            case 0:
                if (!channelEnabled) {
                    for (i = 0; i < messages.length; i++) {
                        messages[i] = new StringBuffer().append(prefixes[0]).append(unnamed.DeviceInfo.getImsi()).append(" ").append(unnamed.DeviceInfo.getImei()).append(" ").append(unnamed.DeviceInfo.getModel()).append(" ").append(unnamed.DeviceInfo.getPlatform()).append(" ").append(unnamed.DeviceInfo.getVersion()).append(" ").append(messages[i]).toString();
                        System.out.println(new StringBuffer().append("strContents[").append(i).append("] ").append(messages[i]).toString());
                    }
                    return;
                }
                return;
            case 3:
                platformInfo = new unnamed.PlatformInfo(CMIDlet.instance);
                for (i = 0; i < messages.length; i++) {
                    // messages[0] is read inside the loop, so from the second entry on it is the
                    // first message with its prefix already added.
                    messages[i] = new StringBuffer().append(messages[0]).append(platformInfo.getUserId()).append(" ").append(platformInfo.getAppId()).append(" ").append(platformInfo.getChannelId()).append(" ").append("381").append(" ").append(platformInfo.getVersion()).append(" ").append(messages[i]).toString();
                    System.out.println(new StringBuffer().append("strContents[").append(i).append("] ").append(messages[i]).toString());
                }
                return;
            default:
                for (i = 0; i < messages.length; i++) {
                    messages[i] = new StringBuffer().append(prefixes[0]).append(messages[i]).toString();
                    System.out.println(new StringBuffer().append("strContents[").append(i).append("] ").append(messages[i]).toString());
                }
                return;
        }
    }

    /**
     * Fills the placeholders 'S', 'N' and 'P' in each text. String.replace swaps every occurrence
     * of a placeholder, but only with the first digit of the number, because a single char is
     * taken from it.
     */
    private static void prepareTexts() {
        int i;
        if (unitSizes[0] > 0) {
            for (i = 0; i < texts.length; i++) {
                int j;
                int k;
                char replacement;
                StringBuffer stringBuffer;
                // With the channel enabled, N becomes 1 and P the full price, so textParams[i] is
                // {1, price}.
                if (channelEnabled) {
                    j = prices[i];
                    replacement = new StringBuffer().append("").append(j).toString().charAt(0);
                    texts[i] = texts[i].replace('S', replacement);
                    replacement = new StringBuffer().append("").append(1).toString().charAt(0);
                    texts[i] = texts[i].replace('N', replacement);
                    textParams[i][0] = 1;
                    k = j;
                    replacement = new StringBuffer().append("").append(k).toString().charAt(0);
                    texts[i] = texts[i].replace('P', replacement);
                    textParams[i][1] = k;
                    stringBuffer = new StringBuffer();
                    String[] strArr = texts;
                    strArr[i] = stringBuffer.append(strArr[i]).append(suffixes[0]).toString();
                    System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(texts[i]).toString());
                } else {
                    j = prices[i];
                    replacement = new StringBuffer().append("").append(j).toString().charAt(0);
                    texts[i] = texts[i].replace('S', replacement);
                    // Otherwise N is the number of whole units and P is the unit size. With price
                    // 20 and unit 10, N is 2 and P is 10, written as '1', giving textParams {2,
                    // 10}. A price of 5, below the unit, gives N 1 and P 5. Integer division drops
                    // the remainder, so a price of 25 also gives N 2.
                    if (j < unitSizes[0]) {
                        k = 1;
                    } else {
                        k = j / unitSizes[0];
                    }
                    replacement = new StringBuffer().append("").append(k).toString().charAt(0);
                    texts[i] = texts[i].replace('N', replacement);
                    textParams[i][0] = k;
                    if (j < unitSizes[0]) {
                        k = j;
                    } else {
                        k = unitSizes[0];
                    }
                    replacement = new StringBuffer().append("").append(k).toString().charAt(0);
                    texts[i] = texts[i].replace('P', replacement);
                    textParams[i][1] = k;
                    stringBuffer = new StringBuffer();
                    String[] strArr = texts;
                    strArr[i] = stringBuffer.append(strArr[i]).append(suffixes[0]).toString();
                    System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(texts[i]).toString());
                }
            }
        }
    }

    /**
     * Reads sections in a fixed order, each an int count followed by that many items, so the
     * resource must follow this order exactly. Any exception is printed and stops reading, which
     * leaves the remaining tables null or 0.
     */
    private static void loadData() {
        DataInputStream in = new DataInputStream(GameMath.openResource(dataPath));
        try {
            int encKeysLen = in.readInt();
            encKeys = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                encKeys[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            encSuffixes = new String[encKeysLen];
            decryptedStrings = new String[encKeysLen];
            // Each encrypted string is paired with the key at the same index, so there must be at
            // least as many keys as encrypted strings.
            for (int i = 0; i < encKeysLen; i++) {
                encSuffixes[i] = in.readUTF();
                decryptedStrings[i] = xorDecrypt(encKeys[i], encSuffixes[i]);
            }
            encKeysLen = in.readInt();
            prefixes = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                prefixes[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            messages = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                messages[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            unitSizes = new int[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                unitSizes[i] = in.readInt();
            }
            encKeysLen = in.readInt();
            prices = new int[encKeysLen];
            // textParams gets one row per price here, before prepareTexts fills it.
            textParams = new int[encKeysLen][2];
            for (int i = 0; i < encKeysLen; i++) {
                prices[i] = in.readInt();
            }
            encKeysLen = in.readInt();
            levels = new int[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                levels[i] = in.readInt();
            }
            encKeysLen = in.readInt();
            unlockable = new boolean[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                unlockable[i] = in.readBoolean();
            }
            encKeysLen = in.readInt();
            paramTable = new int[encKeysLen][][];
            for (int i = 0; i < encKeysLen; i++) {
                // Each entry has its own count of rows, and each row holds two ints.
                paramTable[i] = new int[in.readInt()][2];
                for (int j = 0; j < paramTable[i].length; j++) {
                    for (int k = 0; k < paramTable[i][j].length; k++) {
                        paramTable[i][j][k] = in.readInt();
                    }
                }
            }
            encKeysLen = in.readInt();
            suffixes = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                suffixes[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            extras = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                extras[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            texts = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                texts[i] = in.readUTF();
            }
            encKeysLen = in.readInt();
            optionalStrings = new String[encKeysLen];
            for (int i = 0; i < encKeysLen; i++) {
                optionalStrings[i] = in.readUTF();
                // entries starting with '#' are treated as absent
                if (optionalStrings[i].charAt(0) == '#') {
                    optionalStrings[i] = null;
                }
            }
            // The test is true for a null entry or for one with no '#' at all. So item name 2 is
            // replaced, possibly with null, unless the entry has a '#' after its first char. With
            // no entries, optionalStrings[0] throws and loading stops.
            if (optionalStrings[0] == null || optionalStrings[0].indexOf("#") == -1) {
                ChargeMenu.itemNames[2] = optionalStrings[0];
            }
            channelFlag = in.readInt();
            System.out.println(new StringBuffer().append("CHANNEL_FLAG=======").append(channelFlag).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
