/*
 * Runs the in-game menu screens as one static state machine. frameIdx names the current screen,
 * and setFrame switches screens by running exitFrame on the old one and enterFrame on the new one.
 * The host calls updateInput to act on KeyState presses and paint to draw, while handleKeyTouch
 * and handlePointer turn taps into game.keyPressed codes that reach updateInput later. Several
 * paint methods write state that the update code then reads (selectedItem, shopItem,
 * exchangeItemId, pageCount and the two progress counters), so a paint pass must run before the
 * matching confirm can act. Throughout, key 327680 advances or confirms, key 131072 backs out, and
 * a visible message banner swallows input until it is dismissed.
 */
package game;

import java.lang.reflect.Array;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUi {
    /**
     * Row index into ASSIST_OPTIONS on frame 28. updateInput moves it with wrap-around, and
     * enterFrame(28) resets it to 0.
     */
    private static byte assistCursor;
    private static byte assistState;
    /**
     * Selected role, 0 or 1. It indexes roleNames and roleDescriptions and picks which preview
     * button is highlighted. It is copied to CGame.roleId when a new game starts.
     */
    public static byte roleCursor;
    /**
     * Map picture loaded by enterFrame(24) and set to null by exitFrame(24). paintMap draws it, so
     * frame 24 must have been entered before paintMap runs.
     */
    private static Image mapImage;
    /**
     * Result rank. Values 3, 2 and 1 pick frames 0, 1 and 2 of sprite 32 on the result screen, and
     * any other value draws no rank sprite. exitFrame(17) resets it to 0.
     */
    public static short rank;
    /**
     * Group 7 items, loaded on each entry to frame 16. paintExchange reads entries listOffset to
     * listOffset + 7, and listOffset can reach EXCHANGE_PRICES.length - exchangeRows (1), so the
     * group needs at least nine items.
     */
    private static Item[] exchangeItems;
    /**
     * Slot panel mode. In mode 0 the player can delete slots and start a new game on an empty
     * slot. In any other mode the chosen slot is loaded instead.
     */
    public static byte mode;
    /**
     * Frame that was current before the latest setFrame call. setFrame compares it with frameIdx
     * to decide whether exitFrame runs.
     */
    private static int prevFrame;
    private static String confirmText;
    /**
     * Reward item template for the result screen, with -1 meaning none. It is checked before
     * rewardEquipId, so when both are set only the item is granted.
     */
    public static short rewardItemId;
    private static boolean confirmDelete;
    private static Item[] lotteryPool;
    /**
     * Shop row that buildShopLists uses to pick stock, price rate and equipment from WaveData.
     * Buying in shop 8 shows only the item name, without the description.
     */
    public static byte shopId;
    private static int mapX;
    private static Item selectedItem;
    public static short rewardEquipId;
    /**
     * When this is 1, the two store-menu entries map to shopAction 2 and 3 instead of 0 and 1, and
     * layer 23 is drawn in place of layer 22.
     */
    public static byte storeMode;
    private static int mapY;
    private static Item openedItem;
    public static short rewardEnergy;
    private static boolean shopFlag;
    /**
     * Sub-dialog of settings frame 7: 0 for none, 1 to 4 for yes/no boxes, 5 for the achievement
     * list, 6 for the statistics text and 7 for the help pages. updateInput and paintSettings both
     * switch on it, and enterFrame(7) clears it.
     */
    public static byte systemDialog;
    private static int shopTab;
    private static Item lotteryResult;
    /**
     * Quantity in the open trade dialog. It starts at 1 and can only change on shop tab 0.
     */
    private static short tradeCount;
    public static byte rewardBoxType;
    private static String infoText;
    /**
     * Buy price as a percentage, set by buildShopLists to shopRates[shopId][0] * 10. A rate entry
     * of 8 gives 80, so a 200-coin item costs 160.
     */
    private static short priceRate;
    /**
     * True while a message banner is up. Most update branches first let key 131072 or 327680 hide
     * it and do nothing else that tick. setFrame also clears it when the frame changes.
     */
    private static boolean msgVisible;
    /**
     * Step of the slot panel (frame 27): 0 slide-in, 1 slot list, 2 slide to role choice, 3 role
     * choice. Steps 0 and 2 advance by themselves once runSlideTransition reports the slide is
     * done.
     */
    private static byte panelState;
    /**
     * Cell of the 2x2 stat bonus grid, 0 to 3, drawn as button bonusCursor + 2 of layer 18. Cells
     * 0 and 1 share a row, as do cells 2 and 3.
     */
    private static int bonusCursor;
    private static short resultTimer;
    /**
     * Save slot under the cursor, 0 to 2. updatePanel keeps SaveSlots.currentSlot at slotCursor +
     * 1, so slots are numbered from 1 there and from 0 in SaveSlots.slots.
     */
    private static byte slotCursor;
    private static int mainCursor;
    private static byte assistFocus;
    private static byte assistStep;
    private static byte assistAction;
    /**
     * Width in pixels of the box-opening bar. paintBag adds 1 per pass until it equals the width
     * of CGame.progressBar, and only then can the opened item be taken.
     */
    private static int openProgress;
    private static byte shopState;
    /**
     * Page total from the last paintBag or paintShop pass; the shop's key 2 stops turning pages at
     * this value. The bag and the shop share this field and page, and exitFrame for either one
     * resets both.
     */
    private static int pageCount;
    private static byte shopAction;
    /**
     * Page of the bag grid (16 cells) or shop grid (24 cells). Cursors hold absolute indexes, so
     * the cell on screen is cursor % 16 or cursor % 24.
     */
    private static int page;
    private static byte storeCursor;
    private static byte resultState;
    private static byte bagFocus;
    /**
     * Id of the exchange row under the cursor. paintExchange writes it on every pass, and
     * updateExchange reads it when the confirm key trades.
     */
    private static int exchangeItemId;
    /**
     * Bag step: 0 for the tab row, 1 for the item grid, 2 for a popup or action on the selected
     * item. bagAction says which popup or action is open.
     */
    private static byte bagState;
    /**
     * Action within bag step 2: 0 popup menu, 2 details, 3 box opening, 4 discard confirm. The
     * grid step sets it back to 0 on every tick.
     */
    private static byte bagAction;
    private static byte skillFocus;
    private static byte skillState;
    /**
     * Bar width for the prize roll on frame 60. It grows by one pixel per paint pass and is set
     * back to 0 only when collectLottery hands over the prize.
     */
    private static int lotteryProgress;
    private static byte skillAction;
    private static byte settingsFocus;
    /**
     * Indexed by roleCursor, which is 0 or 1. Both arrays must keep exactly two entries, matching the
     * role loop and the toggle arithmetic.
     */
    private static String[] roleNames = {"\u94c1\u9762", "\u94a2\u53c9"};
    private static String[] roleDescriptions = {"\u62e5\u6709\u6bd4\u8f83\u9ad8\u7684\u4f53\u529b\u548c\u9632\u5fa1\uff0c\u653b\u51fb\u529b\u548c\u653b\u51fb\u8303\u56f4\u4e5f\u5c5e\u4e00\u6d41\uff0c\u4f46\u5728\u901f\u5ea6\u4e0a\u7a0d\u900a\u4e00\u7b79\u3002",
            "\u867d\u7136\u653b\u51fb\uff0c\u4f53\u529b\u548c\u9632\u5fa1\u7a0d\u4f4e\uff0c\u4f46\u6781\u5feb\u7684\u653b\u51fb\u901f\u5ea6\u548c\u591a\u91cd\u653b\u51fb\u5f88\u597d\u7684\u5f25\u8865\u4e86\u8fd9\u4e00\u70b9\u3002"};
    /**
     * Text of the delete confirm box. It is non-null only while confirmDelete is true.
     */
    private static String confirmMessage = null;
    /**
     * Chooses whether button 10 or button 11 of layer 24 is drawn as the highlighted role frame.
     * updatePanel and handlePointer keep it equal to roleCursor == 0.
     */
    private static boolean firstRoleSelected = false;
    // 每个场景在地图上的标记坐标（x, y 成对）
    private static int[] mapMarkers = {80, 96, 0, 0, 80, 96, 80, 96, 80, 96, 58, 44, 58, 44, 76, 68, 58, 44, 76, 68, 76, 68,
            76, 68, 58, 44, 100, 20, 100, 20, 100, 20, 109, 55, 100, 20, 91, 50, 80, 96, 35, 86, 35, 86, 35, 86, 91, 50,
            91, 50, 91, 50, 91, 50, 109, 55, 109, 55, 100, 20, 100, 20, 100, 20, 100, 20, 100, 20};
    /**
     * Partner skill under the cursor, 0 to 21, or -1 for none. Skill n uses WaveData rows n + 40
     * and element n + 17 of layer 5, and the grid has eight skills per row.
     */
    private static byte assistSkillCursor = -1;
    /**
     * Row of the partner-skill popup menu, 0 to 2, wrapping in both directions.
     */
    private static byte assistMenuCursor = -1;
    /**
     * Animation state for the partner skill preview icon. Assigning a new array restarts the
     * animation whenever the cursor moves.
     */
    private static short[] assistAnimState = new short[2];
    /**
     * Labels indexed by shopAction 0 to 3. They head the shop screen and form the start of the
     * trade result message.
     */
    private static final String[] TRADE_NAMES = {"\u4e70\u5165", "\u5356\u51fa", "\u5b58\u5165", "\u53d6\u51fa"};
    /**
     * Absolute index into shopLists[shopTab], or -1 while the tab row has focus. The cell drawn
     * for it is shopCursor % 24 + 13.
     */
    private static int shopCursor = -1;
    /**
     * Item under the shop cursor. paintShop refreshes it on each pass and the trade handlers read
     * it; it stays null until a listed cell has been painted.
     */
    private static Item shopItem = null;
    /**
     * Entry 0 holds non-equipment ids for tab 0, and entries 1 to 5 hold equipment ids grouped by
     * equipment slot 0 to 4. The tab keys only reach entries 0 to 3.
     */
    private static short[][] shopLists = new short[6][];
    /**
     * Set once the result screen has drawn its rank line. Until then the confirm key in result
     * state 1 is ignored.
     */
    private static boolean resultReady = false;
    private static Item rewardItem = null;
    /**
     * Holds sprite 32 only for the length of one rank draw and is cleared straight after.
     */
    private static SlotData resultSprite = null;
    /**
     * Animation state advanced after each rank draw. Entry 0 is passed to drawFrame as the frame
     * to show.
     */
    private static short[] resultAnimState = new short[7];
    /**
     * Cycles from 0 to 99, one step per main-menu paint.
     */
    private static int tick = 0;
    /**
     * Layer 0 element ids of the four main-menu buttons, indexed by mainCursor. Their order
     * matches the confirm switch in updateInput: 0 opens frame 1, 1 and 2 open frame 7 with
     * dialogs 6 and 5, and 3 opens frame 7 plain.
     */
    private static int[] mainButtons = {2, 5, 17, 7};
    /**
     * Shared animation state. The role preview sprites animate with it, entering the partner grid
     * and leaving the slot panel replace it, and enterFrame(17) sets entry 0 as the result
     * screen's shake flag.
     */
    private static short[] roleAnimState = new short[2];
    /**
     * Bag tab 0 to 3, or -1 while the tab row has no focus.
     */
    private static int bagTab = -1;
    /**
     * Absolute index into the current tab's list, or -1 while no cell is selected. On tab 1 the
     * index counts equipment first and then boxes.
     */
    private static int bagCursor = -1;
    private static int bagMenuCursor = -1;
    private static int[][] bagLists = new int[5][];
    private static byte skillCursor = -1;
    private static byte skillMenuCursor = -1;
    private static String msgText = "";
    private static short[] skillAnimState = new short[2];
    private static byte settingsCursor = -1;
    /**
     * Layer 7 element ids indexed by settingsCursor. The tap handler scans entries 2 to 9, and the
     * keyboard walks the same range.
     */
    private static byte[] settingsButtons = {11, 26, 18, 19, 7, 8, 9, 22, 24, 26};
    private static String exchangeOkText = "\u5151\u6362\u6210\u529f";
    private static String exchangeFailText = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";
    /**
     * Money paid for one exchange, indexed by the absolute row listOffset + listCursor. Its length
     * (9) also sets how far the exchange list can scroll.
     */
    private static final short[] EXCHANGE_PRICES = {300, 300, 600, 400, 400, 800, 800, 500, 500};
    /**
     * Visible row under the cursor in the exchange list or the achievement list. The absolute row
     * is listOffset + listCursor, and the two lists share both fields.
     */
    private static int listCursor = 0;
    public static int listOffset = 0;
    /**
     * Number of rows visible at once in the exchange list. paintExchange draws rows 0 to 7
     * directly, so this value and that loop must agree.
     */
    private static int exchangeRows = 8;
    /**
     * Rows visible at once in the achievement list, out of nine achievements. The scroll offset
     * therefore stops at 9 - 3 = 6.
     */
    private static int achievementRows;
    /**
     * Five pending popup ids, with -1 meaning a free slot. Both queueAchievement and paintAchievement
     * scan from index 0, so a freed low slot is reused before later ones are shown.
     */
    private static byte[] achievementQueue;
    /**
     * Id of the popup on screen, or -1. While it is -1, paintAchievement takes the next id from
     * the queue.
     */
    private static byte shownAchievement;
    /**
     * True from the moment a popup is taken from the queue until its first card pass has been
     * drawn.
     */
    public static boolean achievementOpening;
    private static int assistTextColor;
    private static int assistSelColor;
    /**
     * Rectangle of element 3 of layer 28. The assist option rows are centred on it.
     */
    private static short[] assistRect;
    private static final String[] ASSIST_OPTIONS;
    /**
     * Frame ids that setFrame recognises. Any other id is logged but still switched to.
     */
    private static int[] frameIds;
    /**
     * Current frame. updateInput, paint and handleKeyTouch all switch on it.
     */
    static int frameIdx;

    static {
        new StringBuffer();
        achievementRows = 3;
        achievementQueue = new byte[]{-1, -1, -1, -1, -1};
        shownAchievement = -1;
        achievementOpening = false;
        assistTextColor = 26094;
        assistSelColor = 5561855;
        assistRect = new short[4];
        ASSIST_OPTIONS = new String[]{"\u6fc0\u53d1\u6f5c\u80fd", "\u91d1\u624b\u6307", "\u53cc\u500d\u7ecf\u9a8c"};
        frameIds = new int[]{0, 1, 2, 4, 5, 24, 7, 22, 14, 17, 27, 16, 14, 25, 29, 28, 50, 60};
        frameIdx = 1;
    }

    /**
     * Runs only the entry setup for frame 1, without exitFrame, which matches the initial frameIdx
     * of 1.
     */
    public GameUi() {
        enterFrame(1);
    }

    /**
     * Restarts the slot panel at its slide-in with the first slot selected. firstRoleSelected is
     * set to true to match roleCursor 0, which the empty-slot path also sets.
     */
    public static void resetPanel() {
        slotCursor = 0;
        panelState = 0;
        firstRoleSelected = true;
    }

    /**
     * Stores the id in the first free (-1) slot. When all five slots are taken the id is dropped
     * without notice. Queuing an id that is already waiting adds a second copy.
     */
    public static void queueAchievement(byte achievementId) {
        for (int index = 0; index < achievementQueue.length; index++) {
            if (achievementQueue[index] == -1) {
                achievementQueue[index] = achievementId;
                break;
            }
        }
    }

    /**
     * An id missing from frameIds is still accepted after the console warning, and the screen
     * switches then simply have no case for it. When the new id equals the current one, exitFrame
     * is skipped but enterFrame still runs. For example, setFrame(18) called from frame 18 sets
     * resultState back to 0 and replays the slide.
     */
    public static void setFrame(int frame) {
        boolean known = false;
        for (int index = 0; index < frameIds.length; index++) {
            if (frameIds[index] == frame) {
                known = true;
                prevFrame = frameIdx;
                frameIdx = frame;
                break;
            }
        }
        if (!known) {
            System.out.println(new StringBuffer().append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(frame)
                    .append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            prevFrame = frameIdx;
            frameIdx = frame;
        }
        if (prevFrame != frameIdx) {
            exitFrame(prevFrame);
            // A message belongs to its frame (the stat bonus opens over a shop's or exchange's).
            msgVisible = false;
        }
        enterFrame(frameIdx);
    }

    /**
     * Turns taps on the slot panel into key codes sent through game.keyPressed, or moves the
     * cursor directly. While a message is up, a tap anywhere sends key 5. In steps 0 and 2, the
     * slides, taps do nothing.
     */
    public static void handlePointer(CGame game, int x, int y) {
        if (msgVisible) {
            game.keyPressed(5);
        } else {
            switch (panelState) {
                case 1:
                    // Fixed screen boxes beside the slot list send keys 6 and 7. They are tested
                    // before the layout hit tests, so a tap in an overlapping region resolves to
                    // them first.
                    if (x > 33 && y > 240 && x < 60 && y < 270) {
                        game.keyPressed(6);
                        break;
                    }
                    if (x > 176 && y > 240 && x < 205 && y < 270) {
                        game.keyPressed(7);
                        break;
                    }
                    // Elements 9 and 10 of layer 27 and elements 3 and 4 of confirm layer 31 are
                    // tested whether or not the confirm box is showing.
                    if (HudPainter.hitTestRect(27, 9, x, y)) {
                        game.keyPressed(7);
                        break;
                    }
                    if (HudPainter.hitTestRect(27, 10, x, y)) {
                        game.keyPressed(48);
                        break;
                    }
                    if (HudPainter.hitTestRect(31, 3, x, y)) {
                        game.keyPressed(6);
                        break;
                    }
                    if (HudPainter.hitTestRect(31, 4, x, y)) {
                        game.keyPressed(7);
                        break;
                    }
                    // The first tap on a slot moves the cursor there, and a second tap on the same
                    // slot sends key 5. The inner break ends only the slot loop.
                    for (int slot = 0; slot < 3; slot++) {
                        if (HudPainter.hitTestRect(27, slot + 2, x, y)) {
                            if (slotCursor == slot) {
                                game.keyPressed(5);
                                break;
                            }
                            slotCursor = (byte) slot;
                            break;
                        }
                    }
                    break;
                case 3:
                    // Tapping either role selects it and sets firstRoleSelected to match. Tapping
                    // the role roleCursor is already on sends key 5.
                    for (int role = 0; role < 2; role++) {
                        if (HudPainter.hitTestRect(24, role + 10, x, y)) {
                            if (role == 0) {
                                firstRoleSelected = true;
                            } else {
                                firstRoleSelected = false;
                            }
                            if (roleCursor == role) {
                                game.keyPressed(5);
                            } else {
                                roleCursor = (byte) role;
                            }
                        }
                    }
                    // Element 4 of layer 24 sends key 7 whether or not a role was also hit by the
                    // same tap.
                    if (HudPainter.hitTestRect(24, 4, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the slot panel step chosen by panelState. Each slide step moves to the next step on
     * the pass where runSlideTransition returns true, so the list or role screen is first drawn
     * one pass later.
     */
    public static void paintPanel(Graphics g) {
        switch (panelState) {
            case 0:
                if (HudPainter.runSlideTransition(g, 27, 0, 0, 0, 11)) {
                    panelState = 1;
                }
                break;
            case 1:
                drawLayer(g, 27);
                // The selected slot's button is drawn before the labels, and the label colour also
                // marks the selected slot: 60159 when selected and 32896 otherwise.
                Camera.drawButton(g, 27, slotCursor + 2, false);
                for (int slot = 0; slot < 3; slot++) {
                    short[] rect = Camera.getRect(27, slot + 2);
                    TextBox.drawInRect(g, SaveSlots.slotLabels[slot], 5, rect[0] - Camera.offsetX, rect[1] - Camera.offsetY,
                            rect[2], rect[3], 17, slotCursor == slot ? 60159 : 32896, -1);
                }
                // The delete hint and the confirm box exist only in mode 0, which matches
                // updatePanel accepting delete requests only in that mode.
                if (mode == 0) {
                    Camera.drawLabel(g, "\u70b9\u51fb\u5220\u9664\u5b58\u6863", 27, 6, 17, 16711680, -1);
                    if (confirmDelete) {
                        drawLayer(g, 31);
                        Camera.drawText(g, confirmMessage, 31, 2, 17, 62203, -1, 0);
                    }
                }
                if (msgVisible) {
                    HudPainter.drawMessageBanner(g, msgText);
                }
                break;
            case 2:
                if (HudPainter.runSlideTransition(g, 24, 0, 0, 13, 0)) {
                    panelState = 3;
                }
                break;
            case 3: {
                // Role buttons: 8 when role 0 is under the cursor and 6 otherwise, plus frame 10
                // or 11 from firstRoleSelected. Button 9 is drawn last, and only for role 1.
                Camera.drawButton(g, 24, 2, false);
                if (roleCursor == 0) {
                    Camera.drawButton(g, 24, 8, true);
                } else {
                    Camera.drawButton(g, 24, 6, true);
                }
                if (firstRoleSelected) {
                    Camera.drawButton(g, 24, 10, false);
                } else {
                    Camera.drawButton(g, 24, 11, false);
                }
                drawLayer(g, 24);
                Camera.drawText(g, new StringBuffer().append(roleNames[roleCursor]).append(":").append(roleDescriptions[roleCursor]).toString(),
                        24, 7, 33, 60159, -1, 0);
                short[] rect = Camera.getRect(24, 10);
                // useImageTable is called before each role sprite so that both draw from
                // CGame.itemData. Each sprite is placed 40 px below the centre of its button
                // (elements 10 and 11), and the two sprites share roleAnimState.
                SlotData.useImageTable(CGame.itemData);
                CGame.sprites[0].paint(g, 43, roleAnimState, rect[0] + rect[2] / 2 - Camera.offsetX,
                        rect[3] / 2 + rect[1] + 40 - Camera.offsetY, true);
                short[] rect2 = Camera.getRect(24, 11);
                SlotData.useImageTable(CGame.itemData);
                CGame.sprites[1].paint(g, 43, roleAnimState, rect2[0] + rect2[2] / 2 - Camera.offsetX,
                        rect2[3] / 2 + rect2[1] + 40 - Camera.offsetY, false);
                if (roleCursor != 0) {
                    Camera.drawButton(g, 24, 9, false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws every element of the layer's layout in array order, so later elements paint over
     * earlier ones.
     */
    public static void drawLayer(Graphics g, int frame) {
        int count = Camera.layouts[frame].length;
        for (int i = 0; i < count; i++) {
            Camera.drawElement(g, frame, i);
        }
    }

    /**
     * Works like drawLayer but goes through drawElementAt with the given x and y. Popups use it to
     * appear at a cell's position.
     */
    public static void drawLayerAt(Graphics g, int layer, int x, int y) {
        for (int i = 0; i < Camera.layouts[layer].length; i++) {
            Camera.drawElementAt(g, layer, i, x, y);
        }
    }

    /**
     * Returns false when no popup is set, or while particle layer 4 is still playing its intro,
     * and true otherwise. On the tick key 327680 is pressed after the first card pass, it clears
     * shownAchievement but still returns true, so that tick still counts as shown.
     */
    public static boolean isAchievementShown() {
        boolean pending;
        if (shownAchievement < 0) {
            pending = false;
        } else if (Particle.layers[4] != null && !Particle.layers[4].isFinished()) {
            pending = false;
        } else {
            if (KeyState.isJustPressed(327680) && !achievementOpening) {
                shownAchievement = -1;
                achievementOpening = false;
            }
            pending = true;
        }
        return pending;
    }

    /**
     * Handles keys for the slot panel. A visible banner takes the whole tick. Otherwise
     * currentSlot is refreshed first, so every SaveSlots call below works on slot slotCursor + 1,
     * which is index slotCursor in the slots array.
     */
    public static void updatePanel() {
        if (msgVisible) {
            if (KeyState.isJustPressed(131072) || KeyState.isJustPressed(327680)) {
                msgVisible = false;
                msgText = "";
            }
        } else {
            SaveSlots.currentSlot = (byte) (slotCursor + 1);
            switch (panelState) {
                case 1:
                    if (KeyState.isJustPressed(1)) {
                        // Adding 2 modulo 3 steps back with wrap-around: 0 goes to 2, and 2 goes
                        // to 1.
                        slotCursor = (byte) ((slotCursor + 2) % 3);
                        break;
                    }
                    if (KeyState.isJustPressed(2)) {
                        slotCursor = (byte) ((slotCursor + 1) % 3);
                        break;
                    }
                    // Key 16 opens the delete confirm only in mode 0 and only on a used slot; an
                    // empty slot ignores it.
                    if (KeyState.isJustPressed(16)) {
                        if (mode == 0 && SaveSlots.slots[SaveSlots.currentSlot - 1] != null) {
                            confirmMessage = "\u786e\u8ba4\u5220\u9664\u8be5\u5b58\u6863?";
                            confirmDelete = true;
                        }
                        break;
                    }
                    // In mode 0 the confirm key does one of three things. It deletes the slot when
                    // the confirm box is open, starts the role choice on an empty slot with
                    // roleCursor 0 and a fresh animation, or reports that the slot is in use. In
                    // other modes it loads a used slot or reports that the slot is empty.
                    if (KeyState.isJustPressed(327680)) {
                        if (mode == 0) {
                            if (confirmDelete) {
                                SaveSlots.clearSlot(SaveSlots.currentSlot);
                                confirmMessage = null;
                                confirmDelete = false;
                                break;
                            }
                            if (SaveSlots.slots[SaveSlots.currentSlot - 1] == null) {
                                panelState = 2;
                                roleCursor = 0;
                                roleAnimState = new short[2];
                                break;
                            }
                            msgText = "\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01";
                            msgVisible = true;
                            break;
                        }
                        if (SaveSlots.slots[SaveSlots.currentSlot - 1] == null) {
                            msgText = "\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01";
                            msgVisible = true;
                            break;
                        }
                        // Load order: reset the menu state, load the slot's scene record and role
                        // record, load the shared record from slot 1, and finally call loadScene
                        // with CGame.sceneId as it stands after those loads.
                        MainMenu.resetToMenu();
                        SaveSlots.loadSlot("RMS_RZSG_SEN", SaveSlots.currentSlot);
                        SaveSlots.loadSlot("RMS_RZSG_ROL", SaveSlots.currentSlot);
                        SaveSlots.loadSlot("RMS_RZSG_PUB", 1);
                        CGame.loadScene(CGame.sceneId);
                        break;
                    }
                    // Back cancels an open delete confirm first. Otherwise it returns to the menu
                    // in either mode.
                    if (KeyState.isJustPressed(131072)) {
                        if (mode == 0) {
                            if (confirmDelete) {
                                confirmMessage = null;
                                confirmDelete = false;
                                break;
                            }
                            MainMenu.resetToMenu();
                            break;
                        }
                        MainMenu.resetToMenu();
                    }
                    break;
                case 3:
                    if (KeyState.isJustPressed(4)) {
                        // Both formulas toggle roleCursor between 0 and 1, and firstRoleSelected follows it.
                        roleCursor = (byte) ((roleCursor + 1) % 2);
                        roleAnimState = new short[2];
                        firstRoleSelected = roleCursor == 0;
                    } else if (KeyState.isJustPressed(8)) {
                        roleCursor = (byte) (2 - roleCursor - 1);
                        roleAnimState = new short[2];
                        firstRoleSelected = roleCursor == 0;
                    }
                    // A new game resets the menu, sets sceneId to 0, reloads the shared record
                    // from slot 1 and then passes the role on. The save slot used is the one
                    // updatePanel last stored in currentSlot.
                    if (KeyState.isJustPressed(327680)) {
                        MainMenu.resetToMenu();
                        CGame.sceneId = 0;
                        SaveSlots.loadSlot("RMS_RZSG_PUB", 1);
                        // frameTime also converts stageTicks to seconds on the result screen; at
                        // 50 ms, 1200 ticks are 60 seconds.
                        CGame.frameTime = 50;
                        CGame.roleId = roleCursor;
                        CGame.startNewGame(0);
                        break;
                    }
                    // Back returns straight to the slot list (step 1) without replaying the slide.
                    if (KeyState.isJustPressed(131072)) {
                        panelState = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up a screen when setFrame enters it, after the previous screen's exitFrame, and when
     * the constructor sets up frame 1. Frames with no case here keep whatever state they had.
     */
    private static void enterFrame(int frame) {
        switch (frame) {
            case 0:
                mainCursor = 0;
                // The loop bound comes from frames while the writes go to posX and posY, so
                // both arrays need at least that many entries.
                for (int i = 0; i < HudPainter.frames.length; i++) {
                    HudPainter.posX[i] = 69;
                    HudPainter.posY[i] = 78;
                }
                break;
            case 1:
                // Frame 1 places only the first HudPainter marker and corrects it for the camera
                // offset. Frame 0 instead writes the raw 69, 78 to every entry.
                HudPainter.posX[0] = 69 - Camera.offsetX;
                HudPainter.posY[0] = 78 - Camera.offsetY;
                break;
            case 2:
                // Entering the bag rebuilds its lists, which also moves focus back to the tab row
                // (bagFocus 0).
                buildBagLists();
                break;
            case 4:
                skillFocus = 0;
                skillState = 0;
                skillAction = 0;
                skillCursor = -1;
                skillMenuCursor = -1;
                break;
            case 7:
                // Settings open with the cursor on entry 3 and no dialog. Callers that need dialog
                // 5 or 6 must set systemDialog after setFrame(7), because this case clears it.
                settingsFocus = 1;
                systemDialog = 0;
                settingsCursor = 3;
                break;
            case 14:
                buildShopLists();
                break;
            case 16:
                exchangeItems = null;
                // The list is reloaded on every entry, and the scroll window starts at the top.
                exchangeItems = Item.listByGroup((byte) 7);
                listCursor = 0;
                listOffset = 0;
                break;
            case 17:
                resultState = 0;
                resultTimer = 0;
                // With entry 0 non-zero, the check at the end of the result paint in state 1 falls
                // through to shakeScreen(4, 400).
                roleAnimState[0] = 1;
                break;
            case 18:
                resultState = 0;
                break;
            case 22:
                storeCursor = 0;
                break;
            case 24: {
                // The map centre is the centre of element 10 of layer 24 in screen coordinates.
                // paintMap draws the map image centred on that point.
                mapImage = GameMath.loadImage("map", mapImage);
                short[] rect = Camera.getRect(24, 10);
                mapX = rect[0] + rect[2] / 2 - Camera.offsetX;
                mapY = rect[3] / 2 + rect[1] - Camera.offsetY;
                // A (0, 0) pair means the scene has no marker. Otherwise the marker is shifted by
                // 52, 78. For example, scene 5 reads entries 10 and 11 (58, 44) and places the
                // marker at 110, 122 minus the camera offset.
                if (mapMarkers[CGame.sceneId << 1] == 0 && mapMarkers[(CGame.sceneId << 1) + 1] == 0) {
                    break;
                }
                Particle.addLayerWithTarget((byte) 7, CGame.effectSpriteId, (short) 95, mapMarkers[CGame.sceneId << 1] + 52 - Camera.offsetX,
                        mapMarkers[(CGame.sceneId << 1) + 1] + 78 - Camera.offsetY, null, (byte) -1);
                break;
            }
            case 27:
                resetPanel();
                break;
            case 28:
                assistCursor = 0;
                assistState = 0;
                // The rectangle is read once here, so paintAssistOptions uses it as it was when
                // the frame was entered.
                assistRect = Camera.getRect(28, 3);
                break;
            case 60:
                // The prize pool is the item group named by rewardBoxType, so rewardBoxType must
                // be set before setFrame(60). The paint pass rolls prizes from this pool.
                lotteryPool = Item.listByGroup(rewardBoxType);
                break;
            default:
                break;
        }
    }

    /**
     * Maps taps to the key codes that updateInput handles for each frame, passing them on through
     * game.keyPressed; a few taps move cursors directly instead. The labelled break dispatch ends
     * handling after the first hit, so later regions are not tested. While a message is up, any
     * tap hides it and sends key 5.
     */
    public static void handleKeyTouch(CGame game, int x, int y) {
        if (msgVisible) {
            msgVisible = false;
            game.keyPressed(5);
        } else {
            dispatch: switch (frameIdx) {
                case 0:
                    // On the main menu, tapping an unselected button only moves mainCursor, and
                    // tapping the selected one sends key 5. Element 6 sends key 7 when no button
                    // was hit.
                    for (int index = 0; index < mainButtons.length; index++) {
                        if (HudPainter.hitTestRect(0, mainButtons[index], x, y)) {
                            if (index != mainCursor) {
                                mainCursor = index;
                                break dispatch;
                            }
                            game.keyPressed(5);
                            break dispatch;
                        }
                    }
                    if (HudPainter.hitTestRect(0, 6, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                case 1:
                    if (HudPainter.hitTestRect(1, 35, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                case 2:
                    // Tab taps (elements 16 to 19) are accepted unless a bag action other than the
                    // menu is open. A tab tap moves focus to the grid, clears the cursor and
                    // switches tab.
                    if (bagAction == 0 || bagState != 2) {
                        for (int tabIndex = 0; tabIndex < 4; tabIndex++) {
                            if (HudPainter.hitTestRect(2, tabIndex + 16, x, y)) {
                                bagFocus = 1;
                                bagState = 0;
                                bagCursor = -1;
                                bagTab = tabIndex;
                                break dispatch;
                            }
                        }
                    }
                    if (bagFocus == 1 && bagState != 2) {
                        // The 16 cells are elements 56 to 71, and a cell maps to absolute index
                        // page * 16 + cell; cell 3 on page 1 is index 19. A second tap on the
                        // selected cell sends key 5. Cells ignore taps while the popup step is
                        // open.
                        for (int cell = 0; cell < 16; cell++) {
                            if (HudPainter.hitTestRect(2, cell + 56, x, y)) {
                                bagState = 1;
                                if (bagCursor != (page << 4) + cell) {
                                    bagCursor = cell + (page << 4);
                                    break dispatch;
                                }
                                game.keyPressed(5);
                                break dispatch;
                            }
                        }
                    }
                    if (bagState == 2 && bagAction == 0) {
                        // The option count and popup layer follow paintBag. Tab 0 uses layer 9
                        // with two options, a box (kind 1, category 2) uses layer 20 with three,
                        // and other tab 1 items use layer 8 with four. Each popup is anchored on
                        // the element after the selected cell.
                        int optionCount = bagTab == 0 ? 2
                                : selectedItem.getKind() == 1 && selectedItem.getCategory() == 2 ? 3 : 4;
                        int anchorId = bagCursor % 16 + 56 + 1;
                        int menuFrame = selectedItem.getKind() == 1 && selectedItem.getCategory() == 2 ? 20
                                : bagTab == 0 ? 9 : 8;
                        for (int option = 0; option < optionCount; option++) {
                            // A first tap on an option selects it, and a second tap on the same
                            // option sends key 6.
                            if (HudPainter.hitTestRectOffset(menuFrame, option + 2, 2, anchorId, x, y)) {
                                if (bagMenuCursor == option) {
                                    game.keyPressed(6);
                                    break dispatch;
                                }
                                bagMenuCursor = option;
                                break dispatch;
                            }
                        }
                    }
                    // Inside the action dialogs: the details view closes on element 2 of layer 21
                    // (key 7); box opening accepts element 6 of layer 19 (key 5) only once the bar
                    // is full; the discard confirm maps elements 2 and 3 of layer 29 to keys 6 and
                    // 7.
                    switch (bagAction) {
                        case 2:
                            if (HudPainter.hitTestRect(21, 2, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        case 3:
                            if (openProgress == CGame.progressBar.getWidth() && HudPainter.hitTestRect(19, 6, x, y)) {
                                game.keyPressed(5);
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (HudPainter.hitTestRect(29, 2, x, y)) {
                                game.keyPressed(6);
                                break dispatch;
                            }
                            if (HudPainter.hitTestRect(29, 3, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        default:
                            break;
                    }
                    // Elements 36 and 38 of the bag layer send keys 6 and 7 when nothing above
                    // matched.
                    if (HudPainter.hitTestRect(2, 36, x, y)) {
                        game.keyPressed(6);
                        break;
                    }
                    if (HudPainter.hitTestRect(2, 38, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                case 4:
                    // In the skill frame, a hit inside the detail view (action 1) or the reset
                    // confirm (action 3) ends handling through the plain break followed by break
                    // dispatch. break skillPanel instead falls through to the frame-wide hit tests
                    // on elements 4 and 3 of layer 4.
                    skillPanel: switch (skillFocus) {
                        case 1:
                            switch (skillState) {
                                case 1:
                                    switch (skillAction) {
                                        case 1:
                                            if (HudPainter.hitTestRect(21, 2, x, y)) {
                                                game.keyPressed(7);
                                                break;
                                            }
                                            break skillPanel;
                                        case 3:
                                            if (HudPainter.hitTestRect(29, 2, x, y)) {
                                                game.keyPressed(6);
                                                break;
                                            }
                                            if (HudPainter.hitTestRect(29, 3, x, y)) {
                                                game.keyPressed(7);
                                                break;
                                            }
                                            break skillPanel;
                                        default:
                                            break skillPanel;
                                    }
                                    break dispatch;
                                default:
                                    break;
                            }
                            break;
                        // skillFocus 2 is the learn confirm and uses the same yes/no elements of
                        // layer 29.
                        case 2:
                            if (HudPainter.hitTestRect(29, 2, x, y)) {
                                game.keyPressed(6);
                                break dispatch;
                            }
                            if (HudPainter.hitTestRect(29, 3, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        default:
                            break;
                    }
                    if (HudPainter.hitTestRect(4, 4, x, y)) {
                        game.keyPressed(6);
                        break;
                    }
                    if (HudPainter.hitTestRect(4, 3, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                case 7:
                    // Settings buttons from index 2 onwards react only when no dialog is open.
                    // Tapping the selected button again sends key 5, and when that button is index
                    // 3 the help page is loaded first. Entries 0 and 1 have no tap area here.
                    if (settingsFocus != 1 || systemDialog == 0) {
                        for (int button = 2; button < settingsButtons.length; button++) {
                            if (HudPainter.hitTestRect(7, settingsButtons[button], x, y)) {
                                if (settingsCursor == button) {
                                    if (settingsCursor == 3) {
                                        MainMenu.state = 5;
                                        MainMenu.loadTextPage(CGame.helpText[0]);
                                    }
                                    game.keyPressed(5);
                                    break dispatch;
                                }
                                settingsCursor = (byte) button;
                                settingsFocus = 1;
                                break dispatch;
                            }
                        }
                        if (HudPainter.hitTestRect(7, 25, x, y)) {
                            game.keyPressed(7);
                            break;
                        }
                    }
                    switch (systemDialog) {
                        case 1:
                            if (HudPainter.hitTestRect(29, 2, x, y)) {
                                game.keyPressed(6);
                                break dispatch;
                            }
                            if (HudPainter.hitTestRect(29, 3, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        case 4:
                            // Dialog 4 has no break after its two checks, so a tap that hits
                            // neither element also tests the fixed box of dialog 7.
                            if (HudPainter.hitTestRect(31, 3, x, y)) {
                                game.keyPressed(6);
                                break dispatch;
                            }
                            if (HudPainter.hitTestRect(31, 4, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                        case 7:
                            // Dialog 7 uses a fixed screen box, not a layout element, to send key
                            // 7. Dialog 4 also reaches it through the fall-through.
                            if (GameMath.pointInRect(x, y, new short[]{340, 180, 400, 240})) {
                                game.keyPressed(7);
                            }
                            break;
                        case 5:
                            // A tap on achievement rows 15 to 17 moves listCursor straight to that
                            // row without changing listOffset.
                            for (int row = 0; row < 3; row++) {
                                if (HudPainter.hitTestRect(6, row + 15, x, y)) {
                                    listCursor = row;
                                    break dispatch;
                                }
                            }
                            if (HudPainter.hitTestRect(6, 7, x, y)) {
                                game.keyPressed(6);
                                break dispatch;
                            }
                            if (HudPainter.hitTestRect(6, 24, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        case 6:
                            if (HudPainter.hitTestRect(29, 5, x, y)) {
                                game.keyPressed(7);
                                break dispatch;
                            }
                            break;
                        default:
                            break;
                    }
                    // Elements 2 and 6 of layer 7 send keys 6 and 7 when no dialog region matched.
                    if (HudPainter.hitTestRect(7, 2, x, y)) {
                        game.keyPressed(6);
                        break;
                    }
                    if (HudPainter.hitTestRect(7, 6, x, y)) {
                        game.keyPressed(7);
                    }
                    break;
                // The result frame reacts only to element 7, which sends key 53.
                case 17:
                    if (HudPainter.hitTestRect(17, 7, x, y)) {
                        game.keyPressed(53);
                    }
                    break;
                case 18:
                    // Each of the four bonus cells (elements 2 to 5) selects itself on the first
                    // tap and sends key 53 when tapped while already selected.
                    if (HudPainter.hitTestRect(18, 2, x, y)) {
                        if (bonusCursor == 0) {
                            game.keyPressed(53);
                        } else {
                            bonusCursor = 0;
                        }
                    }
                    if (HudPainter.hitTestRect(18, 3, x, y)) {
                        if (bonusCursor == 1) {
                            game.keyPressed(53);
                        } else {
                            bonusCursor = 1;
                        }
                    }
                    if (HudPainter.hitTestRect(18, 4, x, y)) {
                        if (bonusCursor == 2) {
                            game.keyPressed(53);
                        } else {
                            bonusCursor = 2;
                        }
                    }
                    if (HudPainter.hitTestRect(18, 5, x, y)) {
                        if (bonusCursor == 3) {
                            game.keyPressed(53);
                            break;
                        }
                        bonusCursor = 3;
                    }
                    break;
                case 50:
                    // Both checks run, so a tap that lies inside both elements sends key 7 and
                    // then key 6.
                    if (HudPainter.hitTestRect(23, 9, x, y)) {
                        game.keyPressed(7);
                    }
                    if (HudPainter.hitTestRect(23, 8, x, y)) {
                        game.keyPressed(6);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current frame. Several cases also advance state here rather than in updateInput:
     * the result slide and its reveal timer, the step from result state 3 to 4, and the lottery
     * roll.
     */
    public static void paint(Graphics g) {
        switch (frameIdx) {
            case 0:
                CGame.fillBackground(g, 0);
                tick = (tick + 1) % 100;
                drawLayer(g, 0);
                // The selected main-menu button is drawn with the last flag false and the other
                // buttons with it true. The pointer frames then mark the selected button.
                for (int index = 0; index < mainButtons.length; index++) {
                    if (mainCursor == index) {
                        Camera.drawButton(g, 0, mainButtons[index], false);
                    } else {
                        Camera.drawButton(g, 0, mainButtons[index], true);
                    }
                }
                HudPainter.drawMouseFrames(g, 0, mainButtons[mainCursor]);
                break;
            case 1: {
                drawLayer(g, 1);
                // clampStats runs before the bars are drawn, so the bars and numbers show the
                // clamped values.
                CGame.player.clampStats();
                // The bar is 62 px at full value. For example, 150 / 300 gives 31 px.
                // stats[3] and stats[5] must be non-zero.
                HudPainter.drawStatBar(g, 1, 23, 62, CGame.player.stats[2] * 62 / CGame.player.stats[3],
                        16718135, 7341844, 5, true);
                HudPainter.drawTextAt(g,
                        new StringBuffer().append(CGame.player.stats[2]).append("/")
                        .append(CGame.player.stats[3]).toString(), 1, 23);
                short[] rect = Camera.getRect(1, 33);
                HudPainter.drawNumberImage(g, CGame.digitSheet, 10, CGame.player.money, rect[0], rect[1], 0);
                HudPainter.drawStatBar(g, 1, 24, 62, CGame.player.stats[4] * 62 / CGame.player.stats[5],
                        16695627, 8213508, 5, true);
                HudPainter.drawTextAt(g,
                        new StringBuffer().append(CGame.player.stats[4]).append("/")
                        .append(CGame.player.stats[5]).toString(), 1, 24);
                HudPainter.drawNumberAt(g, CGame.player.stats[6], 1, 25, true);
                HudPainter.drawNumberAt(g, CGame.player.stats[7], 1, 26, true);
                HudPainter.drawNumberAt(g, CGame.player.stats[8], 1, 28, true);
                HudPainter.drawNumberAt(g, CGame.player.money, 1, 30, true);
                break;
            }
            case 2:
                paintBag(g);
                break;
            case 4:
                paintSkills(g);
                break;
            case 5:
                paintAssist(g);
                break;
            case 7:
                paintSettings(g);
                break;
            case 14:
                paintShop(g);
                break;
            case 16:
                paintExchange(g);
                break;
            case 17:
                switch (resultState) {
                    case 0:
                        if (HudPainter.runSlideTransition(g, 17, 0, 0, 0, 10)) {
                            resultState = 1;
                        }
                        break;
                    case 1:
                        drawLayer(g, 17);
                        // resultTimer counts paint passes in state 1. The lines appear after 10,
                        // 20, 30, 40 and 50 passes. Achievements.updateProgress is called again on every
                        // later pass, so it must tolerate repeats.
                        if (++resultTimer > 10) {
                            Camera.drawText(g,
                                    new StringBuffer().append(CGame.player.maxCombo).append("\u8fde\u51fb").toString(),
                                    17, 2, 20, 62203, -1, 0);
                            Achievements.updateProgress((byte) 1, CGame.player.maxCombo);
                        }
                        if (resultTimer > 20) {
                            // Ticks times frame length in ms, then divided down to whole seconds.
                            // At 50 ms, 2500 ticks are 125 seconds, shown as 2 minutes 5 seconds.
                            // The product is divided by a long, so the division is done in long.
                            int seconds = (int) (CGame.player.stageTicks * CGame.frameTime / 1000L);
                            Camera.drawText(g,
                                    new StringBuffer().append(seconds / 60).append("\u5206").append(seconds % 60)
                                    .append("\u79d2").toString(), 17, 3, 20, 62203, -1, 0);
                            Achievements.updateProgress((byte) 2, seconds);
                        }
                        if (resultTimer > 30) {
                            if (CGame.player.totalDamage == 0) {
                                Camera.drawText(g, "\u65e0\u4f24", 17, 4, 20, 62203, -1, 0);
                            } else {
                                Camera.drawText(g, new StringBuffer().append(CGame.player.totalDamage).append("").toString(),
                                        17, 4, 20, 62203, -1, 0);
                            }
                        }
                        if (resultTimer > 40) {
                            Camera.drawText(g, new StringBuffer().append("\u7b49\u7ea7").append(rank).toString(), 17, 5, 20,
                                    62203, -1, 0);
                            // From pass 41 onwards the banner flag is set so that the reward line
                            // below can appear, and resultReady lets the confirm key leave this
                            // state.
                            msgVisible = true;
                            resultReady = true;
                            resultSprite = CGame.sprites[32];
                            if (rank == 3) {
                                resultSprite.drawFrame(g, 0, resultAnimState[0], 200, 120, false);
                                resultSprite.advanceFrame((short) 0, resultAnimState);
                            } else if (rank == 2) {
                                resultSprite.drawFrame(g, 1, resultAnimState[0], 200, 120, false);
                                resultSprite.advanceFrame((short) 0, resultAnimState);
                            } else if (rank == 1) {
                                resultSprite.drawFrame(g, 2, resultAnimState[0], 200, 120, false);
                                resultSprite.advanceFrame((short) 0, resultAnimState);
                            }
                            resultSprite = null;
                        }
                        // The reward line needs both pass 51 and the banner flag that was set from
                        // pass 41.
                        if (resultTimer > 50 && msgVisible) {
                            Camera.drawText(g,
                                    new StringBuffer().append("").append(rewardEnergy).append("\u80fd\u91cf\u7ba1").toString(),
                                    17, 7, 20, 62203, -1, 0);
                            resultReady = true;
                        }
                        if (roleAnimState[0] == 0 && roleAnimState[1] == 0 && CGame.sprites[33] != null) {
                            break;
                        }
                        CGame.shakeScreen(4, 400);
                        break;
                    // State 3 moves to state 4 on the next paint, and state 4 draws the bonus
                    // grid. updateInput grants the reward while resultState is 4.
                    case 3:
                        resultState = 4;
                        break;
                    case 4:
                        drawLayer(g, 18);
                        Camera.drawButton(g, 18, bonusCursor + 2, false);
                        break;
                    case 5:
                        // The reward card is shown when an item or equipment was granted;
                        // otherwise only the banner message is drawn.
                        if (rewardItem != null) {
                            drawLayer(g, 25);
                            Camera.drawText(g, "\u83b7\u5f97\u5956\u52b1", 25, 3, 17, 62203, -1, 0);
                            Camera.drawText(g, rewardItem.getDescription(true), 25, 4, 20, 62203, -1, 0);
                            break;
                        }
                        if (msgVisible) {
                            HudPainter.drawMessageBanner(g, msgText);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                // The bonus frame slides in once and then draws the grid with the selected cell's
                // button.
                if (resultState == 0) {
                    if (HudPainter.runSlideTransition(g, 18, 0, 0, 13, 0)) {
                        resultState = 1;
                    }
                    break;
                }
                drawLayer(g, 18);
                Camera.drawButton(g, 18, bonusCursor + 2, false);
                Camera.getRect(18, 7);
                break;
            case 22:
                paintStoreMenu(g);
                break;
            case 24:
                paintMap(g);
                break;
            case 27:
                paintPanel(g);
                break;
            case 28:
                paintAssistOptions(g);
                break;
            case 29:
                drawLayer(g, 25);
                Camera.drawText(g, "\u6b7b\u4ea1\u56de\u57ce", 25, 3, 17, 62203, -1, 0);
                Camera.drawText(g,
                        "\u60a8\u5df2\u7ecf\u8d1f\u4f24,\u73b0\u8fd4\u56de\u4f4f\u5bbf\u9152\u9986\u3002 &\u7ecf\u9a8c-10% &\u91d1\u94b1-10%",
                        25, 4, 20, 62203, -1, 0);
                break;
            case 60: {
                // Each paint pass widens the bar by one pixel and rolls a new random prize from
                // lotteryPool. Once the bar is full the last roll stays, and that roll is what
                // collectLottery grants. With a 100-pixel bar the roll settles after 100 passes.
                if (lotteryProgress < CGame.progressBar.getWidth()) {
                    lotteryProgress++;
                    lotteryResult = lotteryPool[GameMath.random(lotteryPool.length)];
                }
                drawLayer(g, 19);
                Camera.drawText(g,
                        lotteryProgress < CGame.progressBar.getWidth() ? "\u8bf7\u7b49\u5f85"
                        : new StringBuffer().append("\u4f60\u5df2\u83b7\u5f97").append(lotteryResult.getName()).toString(),
                        19, 2, 0, 62203, -1, 0);
                HudPainter.drawSpriteFrame(g, 19, 3, lotteryResult.getIcon());
                short[] rect = Camera.getRect(19, 4);
                // drawRegion copies only the leftmost lotteryProgress pixels of the bar image, so
                // the bar grows from left to right.
                g.drawRegion(CGame.progressBar, 0, 0, lotteryProgress, CGame.progressBar.getHeight(), 0,
                        rect[0] - Camera.offsetX, rect[1] - Camera.offsetY, 0);
                Camera.drawText(g, lotteryResult.getName(), 19, 5, 17, 62203, -1, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a whole layer with its origin moved to the top-left corner of another layer's element.
     * Popup menus use it to anchor themselves to a grid cell.
     */
    private static void drawLayerAtElement(Graphics g, int frame, int parentFrame, int parentId) {
        short[] rect = Camera.getRect(parentFrame, parentId);
        drawLayerAt(g, frame, rect[0], rect[1]);
    }

    /**
     * Acts on key presses for the current frame. Inside each screen, nested focus, state and
     * action fields choose one handler. Most handlers stop after the first key they recognise, so
     * one press changes one thing per tick.
     */
    public static void updateInput() {
        dispatch: switch (frameIdx) {
            case 0:
                // Confirm opens the screen chosen by mainCursor. Back leaves the menu through
                // CGame.setState(4).
                if (KeyState.isJustPressed(327680)) {
                    switch (mainCursor) {
                        case 0:
                            setFrame(1);
                            break;
                        case 1:
                            // systemDialog is set after setFrame(7) because enterFrame(7) clears
                            // it. With the two lines swapped, plain settings would open instead.
                            setFrame(7);
                            systemDialog = 6;
                            buildStatsText();
                            break;
                        case 2:
                            setFrame(7);
                            systemDialog = 5;
                            resetAchievementList();
                            break;
                        case 3:
                            setFrame(7);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (KeyState.isJustPressed(131072)) {
                    CGame.setState((byte) 4);
                }
                break;
            case 1:
                if (KeyState.isJustPressed(131072)) {
                    setFrame(0);
                }
                break;
            case 2:
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    msgText = "";
                    break;
                }
                // Keys 32 and 128 jump to frames 1 and 4 unless a popup is open. Focus, step and
                // action are reset first, because exitFrame(2) does not touch them.
                if (bagState != 2 && KeyState.isJustPressed(32)) {
                    resetBagFocus();
                    setFrame(1);
                    break;
                }
                if (bagState != 2 && KeyState.isJustPressed(128)) {
                    resetBagFocus();
                    setFrame(4);
                    break;
                }
                switch (bagFocus) {
                    case 0:
                        // With focus on the frame tabs, key 2 or confirm enters the bag on tab 0,
                        // and back returns to the state the menu was opened from. Keys 4 or 32
                        // switch to frame 1, and keys 8 or 128 switch to frame 4.
                        if (!KeyState.isJustPressed(2) && !KeyState.isJustPressed(327680)) {
                            if (KeyState.isJustPressed(131072)) {
                                CGame.setState(CGame.previousState);
                                break;
                            }
                            if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(32)) {
                                if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(128)) {
                                    break;
                                }
                                setFrame(4);
                                break;
                            }
                            setFrame(1);
                            break;
                        }
                        bagFocus = 1;
                        bagTab = 0;
                        break;
                    case 1:
                        // Keys 2048 and 8192 change tab from any step except the popup. The tab is
                        // clamped to 0 to 3, and the cell selection is dropped.
                        if (bagState != 2 && KeyState.isJustPressed(2048)) {
                            bagState = 0;
                            bagCursor = -1;
                            if (bagTab > 0) {
                                bagTab--;
                            }
                            break;
                        }
                        if (bagState != 2 && KeyState.isJustPressed(8192)) {
                            bagState = 0;
                            bagCursor = -1;
                            if (bagTab < 3) {
                                bagTab++;
                            }
                            break;
                        }
                        switch (bagState) {
                            case 0:
                                // On the tab row, keys 4 and 8 step the tab and clamp it. Confirm
                                // or key 2 enters the grid at page 0, index 0. Key 1 or back
                                // leaves bag focus.
                                if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(2048)) {
                                    if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(8192)) {
                                        if (!KeyState.isJustPressed(327680) && !KeyState.isJustPressed(2)) {
                                            if (!KeyState.isJustPressed(1) && !KeyState.isJustPressed(131072)) {
                                                break;
                                            }
                                            bagFocus = 0;
                                            bagTab = -1;
                                            break;
                                        }
                                        bagState = 1;
                                        page = 0;
                                        bagCursor = 0;
                                        break;
                                    }
                                    if (bagTab < 3) {
                                        bagTab++;
                                    }
                                    break;
                                }
                                if (bagTab > 0) {
                                    bagTab--;
                                }
                                break;
                            case 1:
                                // Entering the grid step clears any action, so a popup opened from
                                // here starts on its menu.
                                bagAction = 0;
                                // Moving back past the first cell of a page turns to the previous
                                // page: index 16 on page 1 becomes index 15 on page 0.
                                if (KeyState.isJustPressed(4)) {
                                    if (bagCursor > 0) {
                                        bagCursor--;
                                    }
                                    if (bagCursor < page << 4 && page > 0) {
                                        page--;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(8)) {
                                    // Tab 1 lists equipment followed by boxes, so its length is
                                    // the sum of both lists.
                                    int count = bagTab == 1 ? bagLists[1].length + bagLists[4].length : bagLists[bagTab].length;
                                    // The cursor may move past the last item as long as it stays
                                    // on the current page, and moving off the page's last cell
                                    // turns the page. With page 0, cursor 15 and 20 items, the
                                    // cursor goes to 16 and page becomes 1.
                                    if (bagCursor < count || bagCursor % 16 != 15) {
                                        bagCursor++;
                                    }
                                    // + binds tighter than <<, so page + 1 << 4 means (page + 1) *
                                    // 16.
                                    if (bagCursor >= page + 1 << 4) {
                                        page++;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(1)) {
                                    // Rows hold 8 cells. Up from indexes 0 to 7 returns to the tab
                                    // row. Otherwise the cursor moves back 8, and the page turns
                                    // back if the cursor has left it.
                                    if (bagCursor < 8) {
                                        bagState = 0;
                                        bagCursor = -1;
                                        break;
                                    }
                                    if ((bagCursor -= 8) < page << 4 && page > 0) {
                                        page--;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(2)) {
                                    int count = bagTab == 1 ? bagLists[1].length + bagLists[4].length : bagLists[bagTab].length;
                                    // Down adds 8 when the cursor is in the upper row of its page
                                    // or a next page exists. For example, index 10 with 20 items
                                    // goes to 18 and turns to page 1.
                                    if (bagCursor % 16 < 8 || page + 1 << 4 < count) {
                                        bagCursor += 8;
                                    }
                                    if (bagCursor >= page + 1 << 4) {
                                        page++;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(327680)) {
                                    int count = bagTab == 1 ? bagLists[1].length + bagLists[4].length : bagLists[bagTab].length;
                                    // The popup opens only on tabs 0 and 1 and only on a filled
                                    // cell. selectedItem was set by paintBag for that cell.
                                    if (bagTab != 2 && bagTab != 3 && bagCursor < count) {
                                        bagState = 2;
                                        bagAction = 0;
                                        bagMenuCursor = 0;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    bagState = 0;
                                    bagCursor = -1;
                                    page = 0;
                                }
                                break;
                            case 2:
                                switch (bagAction) {
                                    case 0:
                                        if (KeyState.isJustPressed(1)) {
                                            // The menu cursor wraps over three entries, 0 to 2.
                                            if (--bagMenuCursor == -1) {
                                                bagMenuCursor = 2;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(2)) {
                                            if (++bagMenuCursor == 3) {
                                                bagMenuCursor = 0;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            bagState = 1;
                                            bagMenuCursor = -1;
                                            break;
                                        }
                                        if (KeyState.isJustPressed(327680)) {
                                            // Tab 0 menu entries are 0 details, 1 use and 2
                                            // discard. Tab 1 menu entries are 0 details, 1 open or
                                            // equip, and 2 discard.
                                            if (bagTab == 0) {
                                                switch (bagMenuCursor) {
                                                    case 0:
                                                        bagAction = 2;
                                                        break;
                                                    case 1:
                                                        // consumeItem returns an index into useMessages.
                                                        // Lists are rebuilt because the item may be used up,
                                                        // and focus is put back on the grid afterwards
                                                        // because buildBagLists clears it.
                                                        msgText = GameState.useMessages[CGame.player.consumeItem(selectedItem)];
                                                        msgVisible = true;
                                                        buildBagLists();
                                                        bagFocus = 1;
                                                        bagState = 1;
                                                        break;
                                                    case 2:
                                                        bagAction = 4;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (bagTab == 1) {
                                                switch (bagMenuCursor) {
                                                    case 0:
                                                        bagAction = 2;
                                                        break;
                                                    case 1:
                                                        // A box (menu layer 20) is opened, not worn.
                                                        if (selectedItem.getKind() == 1 && selectedItem.getCategory() == 2) {
                                                            openProgress = 0;
                                                            bagAction = 3;
                                                            break;
                                                        }
                                                        // The result of equipItem indexes equipMessages. The
                                                        // lists are not rebuilt here, so the grid order
                                                        // stays as it was until the next rebuild.
                                                        msgText = GameState.equipMessages[CGame.player.equipItem(selectedItem)];
                                                        msgVisible = true;
                                                        bagState = 1;
                                                        break;
                                                    case 2:
                                                        bagAction = 4;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case 2: {
                                        int count;
                                        // In the details view, keys 4 and 8 step through the items
                                        // with wrap-around, and paintBag shows the description for
                                        // the new cursor. The count is bagItems minus boxes on tab
                                        // 0, and equipment plus boxes on tab 1.
                                        if (bagTab == 0) {
                                            count = CGame.player.bagItems.size() - bagLists[4].length;
                                        } else {
                                            count = CGame.player.itemsByKey.size() + bagLists[4].length;
                                        }
                                        if (KeyState.isJustPressed(4)) {
                                            if (--bagCursor == -1) {
                                                bagCursor = count - 1;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(8)) {
                                            if (++bagCursor == count) {
                                                bagCursor = 0;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            bagState = 1;
                                        }
                                        break;
                                    }
                                    case 3:
                                        // Once the bar is full, confirm grants the rolled item.
                                        // Its group is set from the box's group string, it is
                                        // added as equipment, one box is removed and the lists are
                                        // rebuilt.
                                        if (openProgress == CGame.progressBar.getWidth() && KeyState.isJustPressed(327680)) {
                                            openProgress = 0;
                                            openedItem.setGroup(Integer.parseInt(selectedItem.getGroup()));
                                            CGame.player.addEquipment(openedItem, false);
                                            CGame.player.removeItem(selectedItem, 1);
                                            buildBagLists();
                                            bagFocus = 1;
                                            bagState = 1;
                                        }
                                        break;
                                    case 4:
                                        if (KeyState.isJustPressed(327680)) {
                                            // Kind 1 items are removed through removeItem and all
                                            // others through removeEquipment. A false result shows
                                            // the message and keeps the item. In both cases the
                                            // lists are rebuilt and focus returns to the grid.
                                            if (selectedItem.getKind() == 1) {
                                                if (CGame.player.removeItem(selectedItem, 1)) {
                                                    bagState = 1;
                                                    selectedItem = null;
                                                } else {
                                                    msgText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                                                    msgVisible = true;
                                                    bagState = 1;
                                                }
                                            } else if (CGame.player.removeEquipment(selectedItem, 1)) {
                                                bagState = 1;
                                                selectedItem = null;
                                            } else {
                                                msgText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                                                msgVisible = true;
                                                bagState = 1;
                                            }
                                            buildBagLists();
                                            bagFocus = 1;
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            bagState = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    break;
                }
                switch (skillFocus) {
                    case 0:
                        // With focus on the frame tabs, confirm or key 2 enters the skill list at
                        // skill 0. Back goes to state 4 when the menu was opened from state 19,
                        // and to the previous state otherwise. Keys 4 or 32 switch to frame 2, and
                        // keys 8 or 128 switch to frame 5.
                        if (!KeyState.isJustPressed(327680) && !KeyState.isJustPressed(2)) {
                            if (KeyState.isJustPressed(131072)) {
                                if (CGame.previousState == 19) {
                                    CGame.setState((byte) 4);
                                    break;
                                }
                                CGame.setState(CGame.previousState);
                                break;
                            }
                            if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(32)) {
                                if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(128)) {
                                    break;
                                }
                                setFrame(5);
                                break;
                            }
                            setFrame(2);
                            break;
                        }
                        skillFocus = 1;
                        skillCursor = 0;
                        break;
                    case 1:
                        switch (skillState) {
                            case 0:
                                if (KeyState.isJustPressed(32)) {
                                    setFrame(2);
                                    break;
                                }
                                if (KeyState.isJustPressed(128)) {
                                    setFrame(5);
                                    break;
                                }
                                if (KeyState.isJustPressed(327680)) {
                                    // A skill opens its menu if it has a level or is unlocked. A
                                    // locked skill at level 0 ignores confirm.
                                    if (CGame.player.skills[skillCursor].getLevel() == 0
                                            && !CGame.player.skills[skillCursor].isUnlocked()) {
                                        break;
                                    }
                                    skillState = 1;
                                    skillAction = 0;
                                    skillMenuCursor = 0;
                                    break;
                                }
                                if (KeyState.isJustPressed(1)) {
                                    // Moving up from skill 0 gives -1 and hands focus back to the
                                    // tabs. skillCursor stays at -1, which paintSkills treats as
                                    // no selection.
                                    if (--skillCursor == -1) {
                                        skillFocus = 0;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(2)) {
                                    // There are four skills, 0 to 3, and down stops at 3.
                                    if (skillCursor < 3) {
                                        skillCursor++;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    skillFocus = 0;
                                    skillCursor = -1;
                                }
                                break;
                            case 1:
                                switch (skillAction) {
                                    case 0:
                                        if (KeyState.isJustPressed(1)) {
                                            // Menu rows 0 to 2 clamp rather than wrap, and each
                                            // move restarts the preview animation.
                                            if (skillMenuCursor > 0) {
                                                skillMenuCursor--;
                                            }
                                            skillAnimState = new short[2];
                                            break;
                                        }
                                        if (KeyState.isJustPressed(2)) {
                                            if (skillMenuCursor < 2) {
                                                skillMenuCursor++;
                                            }
                                            skillAnimState = new short[2];
                                            break;
                                        }
                                        if (KeyState.isJustPressed(327680)) {
                                            // Menu entry 0 opens details, entry 1 shows the
                                            // description and returns to the list, and entry 2
                                            // asks to reset the skill unless its level is 1.
                                            switch (skillMenuCursor) {
                                                case 0:
                                                    skillAction = 1;
                                                    break;
                                                case 1:
                                                    msgText = SkillInfo.descriptions[CGame.player.skills[skillCursor].getDescriptionIndex()];
                                                    msgVisible = true;
                                                    skillState = 0;
                                                    break;
                                                case 2:
                                                    if (CGame.player.skills[skillCursor].getLevel() == 1) {
                                                        msgText = "\u5f53\u524d\u7b49\u7ea7\u4e3a1,\u4e0d\u80fd\u6d17\u70b9!";
                                                        msgVisible = true;
                                                        skillState = 0;
                                                        break;
                                                    }
                                                    skillAction = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            skillState = 0;
                                        }
                                        break;
                                    case 1:
                                        if (KeyState.isJustPressed(4)) {
                                            // In the details view, keys 4 and 8 move to the
                                            // neighbouring skill only if that skill is unlocked.
                                            if (skillCursor > 0 && CGame.player.skills[skillCursor - 1].isUnlocked()) {
                                                skillCursor--;
                                            }
                                            break;
                                        }
                                        if (KeyState.isJustPressed(8)) {
                                            if (skillCursor < 3 && CGame.player.skills[skillCursor + 1].isUnlocked()) {
                                                skillCursor++;
                                            }
                                            break;
                                        }
                                        // OK in the detail view asks to learn a level (skillFocus 2).
                                        if (KeyState.isJustPressed(327680)) {
                                            skillFocus = 2;
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            skillAction = 0;
                                        }
                                        break;
                                    case 3:
                                        if (KeyState.isJustPressed(327680)) {
                                            // resetLevel runs on confirm. Both confirm and back
                                            // then return to the list.
                                            CGame.player.skills[skillCursor].resetLevel();
                                            skillState = 0;
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            skillState = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (KeyState.isJustPressed(327680)) {
                            // learn() decides whether learning succeeds. In both cases focus
                            // returns to the list and a message is shown.
                            if (CGame.player.skills[skillCursor].learn()) {
                                msgText = " \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f";
                            } else {
                                msgText = "\u4f60\u7684\u6280\u80fd\u70b9\u4e0d\u591f!";
                            }
                            skillFocus = 1;
                            msgVisible = true;
                            break;
                        }
                        if (KeyState.isJustPressed(131072)) {
                            skillFocus = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    msgText = "";
                    break;
                }
                switch (assistFocus) {
                    case 0:
                        // With focus on the frame tabs, key 2 or confirm enters the grid at skill
                        // 0 and resets roleAnimState. Keys 4 or 32 switch to frame 4, and keys 8
                        // or 128 switch to frame 24.
                        if (!KeyState.isJustPressed(2) && !KeyState.isJustPressed(327680)) {
                            if (KeyState.isJustPressed(131072)) {
                                CGame.setState(CGame.previousState);
                                break;
                            }
                            if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(32)) {
                                if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(128)) {
                                    break;
                                }
                                setFrame(24);
                                break;
                            }
                            setFrame(4);
                            break;
                        }
                        assistFocus = 1;
                        assistStep = 0;
                        roleAnimState = new short[2];
                        assistSkillCursor = 0;
                        break;
                    case 1:
                        switch (assistStep) {
                            case 0:
                                if (KeyState.isJustPressed(32)) {
                                    setFrame(4);
                                    break;
                                }
                                if (KeyState.isJustPressed(128)) {
                                    setFrame(24);
                                    break;
                                }
                                // Keys 4 and 8 step by one within 0 to 21 and restart the preview
                                // animation. Key 2 moves down a row only if the target skill
                                // exists: 13 goes to 21, while 14 stays where it is.
                                if (KeyState.isJustPressed(4)) {
                                    if (assistSkillCursor > 0) {
                                        assistSkillCursor--;
                                    }
                                    assistAnimState = new short[2];
                                    break;
                                }
                                if (KeyState.isJustPressed(8)) {
                                    if (assistSkillCursor < 21) {
                                        assistSkillCursor++;
                                    }
                                    assistAnimState = new short[2];
                                    break;
                                }
                                if (KeyState.isJustPressed(2)) {
                                    if (assistSkillCursor + 8 < 22) {
                                        assistSkillCursor += 8;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(327680)) {
                                    assistStep = 1;
                                    assistAction = 0;
                                    assistMenuCursor = 0;
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    assistFocus = 0;
                                    assistSkillCursor = -1;
                                    break;
                                }
                                // Up from indexes 0 to 5 returns to the tabs. From 6 or 7, which
                                // are also in the first row, the cursor clamps to 0. From the
                                // lower rows it moves up by 8.
                                if (KeyState.isJustPressed(1)) {
                                    if (assistSkillCursor < 6) {
                                        assistFocus = 0;
                                        assistSkillCursor = -1;
                                    } else if ((assistSkillCursor -= 8) < 0) {
                                        assistSkillCursor = 0;
                                    }
                                }
                                break;
                            case 1:
                                switch (assistAction) {
                                    case 0:
                                        if (KeyState.isJustPressed(1)) {
                                            // Popup menu rows wrap over 0 to 2. Confirm chooses
                                            // action menu + 1 (1 details, 2 learn, 3 forget), and
                                            // back falls out of this switch to assistStep 0.
                                            if (--assistMenuCursor == -1) {
                                                assistMenuCursor = 2;
                                            }
                                            break dispatch;
                                        }
                                        if (KeyState.isJustPressed(2)) {
                                            if (++assistMenuCursor == 3) {
                                                assistMenuCursor = 0;
                                            }
                                            break dispatch;
                                        }
                                        if (!KeyState.isJustPressed(131072)) {
                                            if (KeyState.isJustPressed(327680)) {
                                                assistAction = (byte) (assistMenuCursor + 1);
                                            }
                                            break dispatch;
                                        }
                                        break;
                                    // In the details view, keys 4 and 8 wrap over all 22 skills.
                                    // Back leaves the popup, and any other key keeps it open.
                                    case 1:
                                        if (KeyState.isJustPressed(4)) {
                                            if (--assistSkillCursor == -1) {
                                                assistSkillCursor = 21;
                                            }
                                            break dispatch;
                                        }
                                        if (KeyState.isJustPressed(8)) {
                                            if (++assistSkillCursor == 22) {
                                                assistSkillCursor = 0;
                                            }
                                            break dispatch;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            break;
                                        }
                                        break dispatch;
                                    // Learn runs on the first update after it is chosen, without
                                    // checking any key, and then drops back to the grid. It needs
                                    // a partner, an unlearned skill and enough points in
                                    // stats[33], and it subtracts the skill's SK_POINTS cost from
                                    // stats[33].
                                    case 2:
                                        if (CGame.player.assistPet == null) {
                                            msgText = "\u4f60\u5c1a\u65e0\u63f4\u62a4!";
                                        } else if (CGame.player.assistPet.learnedSkills[assistSkillCursor]) {
                                            msgText = "\u8be5\u6280\u80fd\u5df2\u7ecf\u5f00\u542f,\u4e0d\u7528\u91cd\u590d\u5f00\u542f!";
                                        } else if (CGame.player.stats[33] >= WaveData.skillData[assistSkillCursor + 40][WaveData.SK_POINTS]) {
                                            CGame.player.assistPet.learnSkill(assistSkillCursor);
                                            CGame.player.stats[33] -= WaveData.skillData[assistSkillCursor + 40][WaveData.SK_POINTS];
                                            msgText = "\u6280\u80fd\u5f00\u542f\u6210\u529f!";
                                        } else {
                                            msgText = "\u6f5c\u529b\u503c\u4e0d\u8db3,\u4e0d\u80fd\u5f00\u542f\u8be5\u6280\u80fd!";
                                        }
                                        msgVisible = true;
                                        break;
                                    // Forget also runs at once. With a partner and a learned
                                    // skill, it forgets the skill and refunds the same SK_POINTS
                                    // cost to stats[33] without a message; otherwise it shows why
                                    // it cannot.
                                    case 3:
                                        if (CGame.player.assistPet == null) {
                                            msgText = "\u5f53\u524d\u573a\u6240\u65e0\u6cd5\u4f7f\u7528!";
                                            msgVisible = true;
                                            break;
                                        }
                                        if (!CGame.player.assistPet.learnedSkills[assistSkillCursor]) {
                                            msgText = "\u8be5\u6280\u80fd\u5c1a\u672a\u5f00\u542f,\u4e0d\u7528\u5173\u95ed!";
                                            msgVisible = true;
                                            break;
                                        }
                                        CGame.player.assistPet.forgetSkill(assistSkillCursor);
                                        CGame.player.stats[33] += WaveData.skillData[assistSkillCursor + 40][WaveData.SK_POINTS];
                                        break;
                                    default:
                                        break dispatch;
                                }
                                // Reached from back in the menu or the details view, and after
                                // learn or forget; it closes the popup.
                                assistStep = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    break;
                }
                switch (settingsFocus) {
                    case 1:
                        switch (systemDialog) {
                            case 0:
                                if (KeyState.isJustPressed(32)) {
                                    setFrame(24);
                                    break;
                                }
                                if (KeyState.isJustPressed(128)) {
                                    setFrame(1);
                                    break;
                                }
                                // Up stops at entry 2, because stepping to 1 snaps back. The
                                // keyboard therefore never selects entries 0 or 1.
                                if (KeyState.isJustPressed(1)) {
                                    if (--settingsCursor == 1) {
                                        settingsCursor = 2;
                                        settingsFocus = 1;
                                    }
                                    break;
                                }
                                // Down walks as far as the last entry of settingsButtons (9).
                                if (KeyState.isJustPressed(2)) {
                                    if (settingsCursor < settingsButtons.length - 1) {
                                        settingsCursor++;
                                    }
                                    break;
                                }
                                // Keys 8 and 4 move sideways only between the pairs 2-3, 4-5, 7-8
                                // and 14-15.
                                if (KeyState.isJustPressed(8)) {
                                    if (settingsCursor != 2 && settingsCursor != 14 && settingsCursor != 4 && settingsCursor != 7) {
                                        break;
                                    }
                                    settingsCursor++;
                                    break;
                                }
                                if (KeyState.isJustPressed(4)) {
                                    if (settingsCursor != 3 && settingsCursor != 15 && settingsCursor != 5 && settingsCursor != 8) {
                                        break;
                                    }
                                    settingsCursor--;
                                    break;
                                }
                                if (KeyState.isJustPressed(327680)) {
                                    // In the confirm block, break dispatch leaves the whole
                                    // handler, and break confirm skips to the help-page steps
                                    // after the block. The plain break of case 5 runs the
                                    // sound-off lines at the end of the block.
                                    confirm: {
                                        switch (settingsCursor) {
                                            case 0:
                                                systemDialog = 6;
                                                buildStatsText();
                                                break dispatch;
                                            case 1:
                                                systemDialog = 5;
                                                resetAchievementList();
                                                break dispatch;
                                            case 2:
                                                CGame.comboEnabled = true;
                                                break confirm;
                                            case 3:
                                                // Combo off goes through its confirm dialog (3).
                                                systemDialog = 3;
                                                break dispatch;
                                            case 4:
                                                CGame.soundOn = true;
                                                // Turning sound on chooses music by scene: track 1
                                                // for scenes 6, 7, 11, 16, 19 and 24, no track for
                                                // scenes 1 to 3, and track 0 otherwise. Cases 4 and
                                                // 7 do the same thing.
                                                if (CGame.sceneId != 11 && CGame.sceneId != 6 && CGame.sceneId != 7
                                                        && CGame.sceneId != 16 && CGame.sceneId != 19 && CGame.sceneId != 24) {
                                                    if (CGame.sceneId != 1 && CGame.sceneId != 2 && CGame.sceneId != 3) {
                                                        MusicPlayer.play(0);
                                                    }
                                                    break dispatch;
                                                }
                                                MusicPlayer.play(1);
                                                break dispatch;
                                            case 5:
                                                break;
                                            case 6:
                                                systemDialog = 4;
                                                break dispatch;
                                            case 7:
                                                CGame.soundOn = true;
                                                if (CGame.sceneId != 11 && CGame.sceneId != 6 && CGame.sceneId != 7
                                                        && CGame.sceneId != 16 && CGame.sceneId != 19 && CGame.sceneId != 24) {
                                                    if (CGame.sceneId != 1 && CGame.sceneId != 2 && CGame.sceneId != 3) {
                                                        MusicPlayer.play(0);
                                                    }
                                                    break dispatch;
                                                }
                                                MusicPlayer.play(1);
                                                break dispatch;
                                            case 8:
                                                CGame.soundOn = false;
                                                MusicPlayer.stop();
                                                break dispatch;
                                            case 9:
                                                break confirm;
                                            case 14:
                                            case 15:
                                                systemDialog = 2;
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                        CGame.soundOn = false;
                                        SoundPlayer.stop();
                                        break;
                                    }
                                    systemDialog = 7;
                                    // The help page is loaded as the touch path does, before it is drawn.
                                    MainMenu.state = 5;
                                    MainMenu.loadTextPage(CGame.helpText[0]);
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    settingsCursor = 0;
                                    setFrame(0);
                                }
                                break;
                            case 1:
                                if (KeyState.isJustPressed(327680)) {
                                    // Dialog 1 turns sound on for cursor 4. For cursor 5 it turns
                                    // sound off and stops both players. Back closes it.
                                    if (settingsCursor == 4) {
                                        CGame.soundOn = true;
                                        systemDialog = 0;
                                        break;
                                    }
                                    if (settingsCursor == 5) {
                                        CGame.soundOn = false;
                                        SoundPlayer.stop();
                                        MusicPlayer.stop();
                                        systemDialog = 0;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    systemDialog = 0;
                                }
                                break;
                            case 2:
                                // Dialog 2 sets ObjectList.canFight for cursor 14 or 15. Turning
                                // it off also puts an existing partner into state 1.
                                if (KeyState.isJustPressed(327680)) {
                                    if (settingsCursor == 14) {
                                        ObjectList.canFight = true;
                                        systemDialog = 0;
                                        break;
                                    }
                                    if (settingsCursor == 15) {
                                        ObjectList.canFight = false;
                                        if (CGame.player.assistPet != null) {
                                            CGame.player.assistPet.setState((short) 1);
                                        }
                                        systemDialog = 0;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    systemDialog = 0;
                                }
                                break;
                            case 3:
                                // Dialog 3 sets comboEnabled for cursor 2 or 3. Back closes it.
                                if (KeyState.isJustPressed(327680)) {
                                    if (settingsCursor == 2) {
                                        CGame.comboEnabled = true;
                                        systemDialog = 0;
                                        break;
                                    }
                                    if (settingsCursor == 3) {
                                        CGame.comboEnabled = false;
                                        systemDialog = 0;
                                    }
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    systemDialog = 0;
                                }
                                break;
                            case 4:
                                if (KeyState.isJustPressed(327680)) {
                                    // The game is released before MainMenu.state is set and the
                                    // state changes to 2.
                                    CGame.releaseGame();
                                    MainMenu.state = 0;
                                    CGame.setState((byte) 2);
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    systemDialog = 0;
                                }
                                break;
                            case 5:
                                // Back leaves the list for the main menu and clears the text and
                                // the list window.
                                if (KeyState.isJustPressed(131072)) {
                                    settingsCursor = 0;
                                    setFrame(0);
                                    infoText = null;
                                    listCursor = 0;
                                    listOffset = 0;
                                }
                                // Three of the nine achievements are visible. Up on the top row
                                // scrolls the window, stopping at 0. Down on the bottom row
                                // scrolls it, clamped at 9 - 3 = 6: from offset 6 another down
                                // gives 7, and because 7 + 3 > 9 it is reset to 6.
                                if (KeyState.isJustPressed(1)) {
                                    if (listCursor <= 0) {
                                        if (--listOffset < 0) {
                                            listOffset = 0;
                                        }
                                        break;
                                    }
                                    listCursor--;
                                    break;
                                }
                                if (KeyState.isJustPressed(2)) {
                                    if (listCursor >= achievementRows - 1) {
                                        if (++listOffset + achievementRows > 9) {
                                            listOffset = 9 - achievementRows;
                                        }
                                    } else {
                                        listCursor++;
                                    }
                                }
                                break;
                            case 6:
                                // Either key closes the statistics text and returns to the main
                                // menu.
                                if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                                    break;
                                }
                                settingsCursor = 0;
                                setFrame(0);
                                infoText = null;
                                break;
                            case 7:
                                // In the help dialog, confirm reloads the first help page and back
                                // closes the dialog.
                                if (KeyState.isJustPressed(327680)) {
                                    MainMenu.state = 5;
                                    MainMenu.loadTextPage(CGame.helpText[0]);
                                    break;
                                }
                                if (KeyState.isJustPressed(131072)) {
                                    systemDialog = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                shopFlag = false;
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    msgText = "";
                    break;
                }
                switch (shopState) {
                    case 0:
                        // On the tab row, confirm or key 2 enters the grid at index 0. Back leaves
                        // the shop, going to state 8 when the shop was opened from state 19. The
                        // side keys step the tab with wrap over 0 to 3; (tab + 3) % 4 steps back,
                        // so 0 goes to 3.
                        if (!KeyState.isJustPressed(2) && !KeyState.isJustPressed(327680)) {
                            if (KeyState.isJustPressed(131072)) {
                                if (CGame.previousState == 19) {
                                    CGame.setState((byte) 8);
                                    break;
                                }
                                CGame.setState(CGame.previousState);
                                break;
                            }
                            if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(32)) {
                                if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(128)) {
                                    break;
                                }
                                shopTab = (shopTab + 1) % 4;
                                break;
                            }
                            shopTab = (shopTab + 3) % 4;
                            break;
                        }
                        shopState = 1;
                        shopCursor = 0;
                        break;
                    case 1:
                        // Keys 32 and 128 change tab even from the grid, and doing so returns
                        // focus to the tab row.
                        if (KeyState.isJustPressed(32)) {
                            shopTab = (shopTab + 3) % 4;
                            shopState = 0;
                            shopCursor = -1;
                            break;
                        }
                        if (KeyState.isJustPressed(128)) {
                            shopTab = (shopTab + 1) % 4;
                            shopState = 0;
                            shopCursor = -1;
                            break;
                        }
                        // The shop grid has 24 cells per page in rows of 8 and is handled like the
                        // bag, with 24 in place of 16.
                        if (KeyState.isJustPressed(4)) {
                            if (shopCursor > 0) {
                                shopCursor--;
                            }
                            if (shopCursor < page * 24 && page > 0) {
                                page--;
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(8)) {
                            // As in the bag, the cursor may run past the last item as long as it
                            // stays on the page.
                            if (shopCursor < shopLists[shopTab].length || shopCursor % 24 != 23) {
                                shopCursor++;
                            }
                            if (shopCursor >= (page + 1) * 24) {
                                page++;
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(1)) {
                            if (shopCursor < 8) {
                                shopState = 0;
                                shopCursor = -1;
                                break;
                            }
                            if ((shopCursor -= 8) < page * 24 && page > 0) {
                                page--;
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(2)) {
                            // Down moves 8 when the cursor is in the first two rows of its page or
                            // a later page exists. With 30 items, index 17 may move because 25 <=
                            // 30, giving 25 on page 1. Index 41 may not move, since 49 > 30 and 41
                            // % 24 is 17.
                            if ((shopCursor / 24 + 1) * 24 + 1 <= shopLists[shopTab].length || shopCursor % 24 < 16) {
                                shopCursor += 8;
                            }
                            // The page only turns while page is below pageCount, the total from
                            // the last paintShop pass.
                            if (shopCursor >= (page + 1) * 24 && page < pageCount) {
                                page++;
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(327680)) {
                            // The trade dialog opens with quantity 1 on a listed cell, once
                            // paintShop has resolved shopItem for it.
                            if (shopCursor < shopLists[shopTab].length && shopItem != null) {
                                shopState = 2;
                                tradeCount = 1;
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(131072)) {
                            shopState = 0;
                            shopCursor = -1;
                        }
                        break;
                    case 2:
                        if (KeyState.isJustPressed(327680)) {
                            switch (shopAction) {
                                case 0: {
                                    // When buying, the unit price is base * priceRate / 100, and
                                    // money must exceed the total, not just equal it. At 160 per
                                    // unit and 3 units, 480 coins are refused and 481 are enough.
                                    // Without enough money, the insufficient-funds dialog (state
                                    // 3) opens.
                                    int price = shopItem.getPrice() * priceRate / 100;
                                    if (CGame.player.money > tradeCount * price) {
                                        for (int n = 0; n < tradeCount; n++) {
                                            // Tab 0 creates a fresh item from the template id for
                                            // each unit. Equipment tabs add the looked-up shopItem
                                            // once per unit.
                                            if (shopTab == 0) {
                                                Item bought = Item.create((short) 1, shopItem.data[1]);
                                                CGame.player.addItem(bought, false);
                                            } else {
                                                CGame.player.addEquipment(shopItem, false);
                                            }
                                        }
                                        CGame.player.addMoney(-price * tradeCount);
                                        msgText = new StringBuffer().append(TRADE_NAMES[shopAction]).append("\u6210\u529f!").toString();
                                        msgVisible = true;
                                        shopState = 1;
                                        break;
                                    }
                                    confirmText = "\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3,&\u662f\u5426\u5230\"\u8f85\u52a9\u83dc\u5355\"\u8d2d\u4e70\u91d1\u5e01?";
                                    shopState = 3;
                                    break;
                                }
                                case 1:
                                    // Selling needs at least tradeCount units held (data[2]) and
                                    // pays half the total base price, rounded down: 3 units at 150
                                    // give 450 >> 1 = 225.
                                    if (shopItem.data[2] >= tradeCount) {
                                        if (shopTab == 0) {
                                            CGame.player.removeItem(shopItem, tradeCount);
                                        } else if (!CGame.player.removeEquipment(shopItem, tradeCount)) {
                                            msgVisible = true;
                                            msgText = "\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01";
                                            // break dispatch skips buildShopLists, so the lists
                                            // stay as they were.
                                            break dispatch;
                                        }
                                        CGame.player.addMoney(shopItem.getPrice() * tradeCount >> 1);
                                        msgText = new StringBuffer().append(TRADE_NAMES[shopAction]).append("\u6210\u529f!").toString();
                                        msgVisible = true;
                                        shopState = 1;
                                        break;
                                    }
                                    msgText = "\u5bf9\u4e0d\u8d77,\u6570\u91cf\u4e0d\u8db3!";
                                    msgVisible = true;
                                    break;
                                case 2:
                                    // Storing moves the goods into the MainMenu storage tables.
                                    // Tab 0 items go in as a stack of tradeCount, and equipment
                                    // goes in as the item itself; storing equipment fails while it
                                    // is worn.
                                    if (shopItem.data[2] >= tradeCount) {
                                        if (shopTab == 0) {
                                            CGame.player.removeItem(shopItem, tradeCount);
                                            MainMenu.addOrStackItem(Item.create((short) 1, shopItem.data[1]), tradeCount);
                                        } else {
                                            if (!CGame.player.removeEquipment(shopItem, tradeCount)) {
                                                msgVisible = true;
                                                msgText = "\u4e0d\u80fd\u5b58\u5165\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01\uff01";
                                                break dispatch;
                                            }
                                            MainMenu.addItem(shopItem);
                                        }
                                        msgText = new StringBuffer().append(TRADE_NAMES[shopAction]).append("\u6210\u529f!").toString();
                                        msgVisible = true;
                                        shopState = 1;
                                        break;
                                    }
                                    msgText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u88c5\u5907\u6570\u91cf\u4e0d\u8db3!";
                                    msgVisible = true;
                                    break;
                                case 3:
                                    // Withdrawing reduces the stored stack, drops its key when the
                                    // stack reaches 0, and adds one item per unit; equipment is
                                    // taken from pendingItems. When the stack is too short,
                                    // nothing happens and no message is shown.
                                    if (shopItem.data[2] >= tradeCount) {
                                        if (shopTab == 0) {
                                            shopItem.data[2] -= tradeCount;
                                            if (shopItem.data[2] <= 0) {
                                                MainMenu.cachedItems.remove(String.valueOf(shopItem.getId()));
                                            }
                                            Item withdrawn = Item.create((short) 1, shopItem.data[1]);
                                            for (int n = 0; n < tradeCount; n++) {
                                                CGame.player.addItem(withdrawn, false);
                                            }
                                        } else {
                                            MainMenu.pendingItems.remove(String.valueOf(shopItem.getId()));
                                            CGame.player.addEquipment(shopItem, false);
                                        }
                                        msgText = new StringBuffer().append(TRADE_NAMES[shopAction]).append("\u6210\u529f!").toString();
                                        msgVisible = true;
                                        shopState = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The lists are rebuilt after every confirm that reaches this line, so
                            // sold or stored entries disappear from the grid.
                            buildShopLists();
                            break;
                        }
                        if (KeyState.isJustPressed(131072)) {
                            shopState = 1;
                            break;
                        }
                        // Only tab 0 lets the quantity change. Buying has no upper limit, and the
                        // other actions stop at the quantity held.
                        if (shopTab == 0 && KeyState.isJustPressed(4)) {
                            if (tradeCount > 1) {
                                tradeCount--;
                            }
                            break;
                        }
                        if (shopTab == 0 && KeyState.isJustPressed(8)) {
                            if (shopAction != 0) {
                                if (tradeCount < shopItem.data[2]) {
                                    tradeCount++;
                                }
                            } else {
                                tradeCount++;
                            }
                        }
                        break;
                    case 3:
                        // Not enough money: OK goes to the assist menu's offer (the shop opens on
                        // its store menu again), back to the shop list.
                        if (KeyState.isJustPressed(327680)) {
                            shopState = 0;
                            setFrame(28);
                        } else if (KeyState.isJustPressed(131072)) {
                            shopState = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                updateExchange();
                break;
            case 17:
                switch (resultState) {
                    case 1:
                        // Leaving through confirm adds rewardEnergy straight to money and sets
                        // game state 4.
                        if (resultReady && KeyState.isJustPressed(327680)) {
                            CGame.player.money += rewardEnergy;
                            CGame.setState((byte) 4);
                        }
                        break;
                    case 4:
                        // Result state 4 grants the reward once. Energy is added as money, then an
                        // item when rewardItemId is not -1, or else equipment when rewardEquipId
                        // is not -1. It then moves to state 5 with the message up.
                        if (CGame.player != null) {
                            msgText = new StringBuffer().append("\u4f60\u5df2\u83b7\u5f97").append(rewardEnergy)
                                    .append("\u80fd\u91cf\u7ba1").toString();
                            CGame.player.addMoney(rewardEnergy);
                            if (rewardItemId != -1) {
                                rewardItem = Item.create((short) 1, rewardItemId);
                                CGame.player.addItem(rewardItem, true);
                            } else if (rewardEquipId != -1) {
                                rewardItem = Item.create((short) 0, rewardEquipId);
                                CGame.player.addEquipment(rewardItem, true);
                            }
                            msgVisible = true;
                            resultState = 5;
                        }
                        break;
                    case 5:
                        if (msgVisible) {
                            // Any key dismisses the reward message and returns to the previous
                            // game state.
                            if (KeyState.anyPressed()) {
                                msgVisible = false;
                                msgText = "";
                                CGame.setState(CGame.previousState);
                            }
                            break;
                        }
                        if (KeyState.isJustPressed(327680)) {
                            CGame.setState(CGame.previousState);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                if (resultState != 0) {
                    // Keys 4 and 8 walk the four cells with wrap-around. Keys 1 and 2 both jump to
                    // the other row, so 0 and 2 swap, as do 1 and 3.
                    if (KeyState.isJustPressed(4)) {
                        if (bonusCursor == 0) {
                            bonusCursor = 3;
                        } else {
                            bonusCursor--;
                        }
                        break;
                    }
                    if (KeyState.isJustPressed(8)) {
                        if (bonusCursor == 3) {
                            bonusCursor = 0;
                        } else {
                            bonusCursor++;
                        }
                        break;
                    }
                    if (KeyState.isJustPressed(1)) {
                        bonusCursor = bonusCursor < 2 ? bonusCursor + 2 : bonusCursor - 2;
                        break;
                    }
                    if (KeyState.isJustPressed(2)) {
                        bonusCursor = bonusCursor > 1 ? bonusCursor - 2 : bonusCursor + 2;
                        break;
                    }
                    if (KeyState.isJustPressed(327680)) {
                        // Each bonus has its own achievement threshold: stats[5] of 180 or more,
                        // stats[6] above 149, and stats[7] above 99. Bonus 2 adds 5 to stats[6],
                        // so 145 becomes 150 and unlocks achievement 5.
                        switch (bonusCursor) {
                            case 0:
                                CGame.player.addMaxHealth(25);
                                break;
                            case 1:
                                CGame.player.addMaxMp(7, true);
                                if (CGame.player.stats[5] >= 180) {
                                    Achievements.unlock(CGame.player, (byte) 7);
                                }
                                break;
                            case 2:
                                CGame.player.stats[6] += 5;
                                CGame.messages.addElement(new LogEntry(10, 5));
                                if (CGame.player.stats[6] > 149) {
                                    Achievements.unlock(CGame.player, (byte) 5);
                                }
                                break;
                            case 3:
                                CGame.player.stats[7] += 4;
                                CGame.messages.addElement(new LogEntry(11, 4));
                                if (CGame.player.stats[7] > 99) {
                                    Achievements.unlock(CGame.player, (byte) 6);
                                }
                                break;
                            default:
                                break;
                        }
                        // Every bonus costs 100 money. If stats[10] is above 99, the bonus frame
                        // is entered again, which resets its slide, and game state 17 is set;
                        // otherwise play resumes with state 4.
                        CGame.player.addMoney(-100);
                        if (CGame.player.stats[10] > 99) {
                            setFrame(18);
                            CGame.setState((byte) 17);
                            break;
                        }
                        CGame.setState((byte) 4);
                    }
                }
                break;
            case 22:
                updateStoreMenu();
                break;
            case 24:
                if (msgVisible) {
                    if (!KeyState.isJustPressed(131072) && !KeyState.isJustPressed(327680)) {
                        break;
                    }
                    msgVisible = false;
                    msgText = "";
                    break;
                }
                // Back leaves the map, keys 4 or 32 go to frame 5, and keys 8 or 128 go to frame
                // 7. Confirm and key 2 are accepted but change nothing.
                if (!KeyState.isJustPressed(2) && !KeyState.isJustPressed(327680)) {
                    if (KeyState.isJustPressed(131072)) {
                        CGame.setState(CGame.previousState);
                        break;
                    }
                    if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(32)) {
                        if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(128)) {
                            break;
                        }
                        setFrame(7);
                        break;
                    }
                    setFrame(5);
                }
                break;
            case 27:
                updatePanel();
                break;
            case 28:
                // The option list wraps in both directions over ASSIST_OPTIONS, so up from 0 gives
                // 2. Back returns to game state 4.
                if (!KeyState.isJustPressed(327680)) {
                    if (KeyState.isJustPressed(131072)) {
                        CGame.setState((byte) 4);
                        break;
                    }
                    if (KeyState.isJustPressed(1)) {
                        assistCursor = (byte) ((assistCursor + ASSIST_OPTIONS.length - 1) % ASSIST_OPTIONS.length);
                        break;
                    }
                    if (KeyState.isJustPressed(2)) {
                        assistCursor = (byte) ((assistCursor + 1) % ASSIST_OPTIONS.length);
                    }
                }
                break;
            case 29:
                reviveInTown();
                break;
            case 60:
                collectLottery();
                break;
            default:
                break;
        }
    }

    /**
     * Clears per-screen state when setFrame leaves a screen and when resetCursor is called. Frames
     * with no case here keep their state for the next visit.
     */
    private static void exitFrame(int frame) {
        switch (frame) {
            case 2:
                bagTab = -1;
                bagCursor = -1;
                bagMenuCursor = -1;
                selectedItem = null;
                openedItem = null;
                openProgress = 0;
                pageCount = 0;
                page = 0;
                break;
            case 4:
                skillAnimState = new short[2];
                break;
            case 5:
                assistSkillCursor = 0;
                assistFocus = 0;
                assistAnimState = new short[2];
                break;
            case 14:
                pageCount = 0;
                page = 0;
                shopAction = 0;
                shopItem = null;
                shopTab = 0;
                break;
            case 16:
                clearExchange();
                break;
            case 17:
                // Leaving the result screen clears the reward fields, so a later result must set
                // them again before it is shown.
                StageResult.active = false;
                rank = 0;
                rewardItemId = 0;
                rewardEquipId = 0;
                rewardEnergy = 0;
                bonusCursor = 0;
                resultReady = false;
                rewardItem = null;
                break;
            case 22:
                storeCursor = 0;
                storeMode = 0;
                break;
            case 24:
                // Releases the map image and the marker particle; enterFrame(24) creates both
                // again.
                mapImage = null;
                Particle.layers[7] = null;
                break;
            case 27:
                roleAnimState = new short[2];
                break;
            default:
                break;
        }
    }

    /**
     * Starts the next queued popup only when none is showing, the game is in state 4 and no dialog
     * box is visible. The dequeued slot is freed and a particle intro plays on layer 4. The card
     * itself waits until that layer is null or its loops count is 0.
     */
    public static void paintAchievement(Graphics g) {
        // 取出队列中的下一个成就并开始弹出动画
        if (shownAchievement < 0 && CGame.state == 4 && !DialogBox.visible) {
            for (int index = 0; index < achievementQueue.length; index++) {
                if (achievementQueue[index] >= 0) {
                    byte achievementId = achievementQueue[index];
                    Camera.reset();
                    shownAchievement = achievementId;
                    achievementOpening = true;
                    Particle.addLayerWithTarget((byte) 4, CGame.effectSpriteId, (short) 76, 200, 120, null, (byte) 1);
                    CGame.shakeScreen(3, 200);
                    achievementQueue[index] = -1;
                    break;
                }
            }
        }
        if (shownAchievement >= 0 && (Particle.layers[4] == null || Particle.layers[4].loops == 0)) {
            // On the first drawing pass the card is drawn 100 px above its layout position and
            // achievementOpening is cleared. isAchievementShown will not accept the dismiss key until
            // that has happened. Later passes draw the full card with its title and reward.
            if (achievementOpening) {
                drawLayerAt(g, 25, 0, -100);
                achievementOpening = false;
                CGame.shakeScreen(5, 400);
            } else {
                drawLayer(g, 25);
                Camera.drawText(g, Achievements.getAchievementLabel(shownAchievement), 25, 3, 17, 62203, -1, 0);
                Camera.drawText(g, new StringBuffer().append("\u83b7\u5f97\u5956\u52b1:&").append(Achievements.getRewardText(shownAchievement)).toString(),
                        25, 4, 20, 62203, -1, 0);
            }
        }
    }

    /**
     * Runs the current frame's exit cleanup without changing frameIdx, resets the shared list
     * window and drops CGame.pendingDialog.
     */
    public static void resetCursor() {
        exitFrame(frameIdx);
        listCursor = 0;
        listOffset = 0;
        CGame.pendingDialog = null;
    }

    /**
     * Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the map is centred on the point
     * enterFrame(24) computed. The marker particle is updated after the map, so it draws on top.
     */
    private static void paintMap(Graphics g) {
        drawLayer(g, 24);
        Camera.drawButton(g, 0, 9, false);
        g.drawImage(mapImage, mapX, mapY, 3);
        HudPainter.drawNumberAt(g, CGame.player.money, 24, 7, true);
        if (Particle.layers[7] != null) {
            Particle.layers[7].update(g);
        }
        HudPainter.drawMouseFrames(g, 0, 9);
    }

    /**
     * Fills shopLists according to shopAction: shop stock for buying, the player's bag for selling
     * and storing, and MainMenu storage for withdrawing. In each case entry 0 gets non-equipment
     * ids and entries 1 to 5 get equipment ids split by the WaveData EQ_SLOT column.
     */
    private static void buildShopLists() {
        shopLists = new short[6][];
        switch (shopAction) {
            case 0: {
                shopLists[0] = WaveData.shopStock[shopId];
                priceRate = (short) (WaveData.shopRates[shopId][0] * 10);
                // Array.newInstance builds short[5][n], where n is the whole equipment count, so
                // any one slot can hold every piece. counts[slot] is the next free index and ends
                // up as that slot's length, and ids keep their source order. Ids a, b and c in
                // slots 2, 0 and 2 give entry 1 = {b} and entry 3 = {a, c}.
                int[] dimensions = {5, WaveData.shopEquips[shopId].length};
                short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
                short[] counts = new short[5];
                for (int index = 0; index < grouped[0].length; index++) {
                    short equipId = WaveData.shopEquips[shopId][index];
                    short slot = WaveData.equipData[equipId][WaveData.EQ_SLOT];
                    grouped[slot][counts[slot]++] = equipId;
                }
                for (int slot = 0; slot < 5; slot++) {
                    shopLists[slot + 1] = new short[counts[slot]];
                    System.arraycopy(grouped[slot], 0, shopLists[slot + 1], 0, counts[slot]);
                }
                break;
            }
            case 1:
            case 2: {
                // Only category 0 bag items are listed for tab 0.
                shopLists[0] = new short[CGame.player.bagItems.size()];
                Enumeration items = CGame.player.bagItems.elements();
                int count = 0;
                while (items.hasMoreElements()) {
                    Item entry = (Item) items.nextElement();
                    if (entry.getCategory() == 0) {
                        shopLists[0][count] = entry.getId();
                        count++;
                    }
                }
                // Trimmed to the listed entries, as the equipment lists below.
                short[] listed = new short[count];
                System.arraycopy(shopLists[0], 0, listed, 0, count);
                shopLists[0] = listed;
                int[] dimensions = {5, CGame.player.itemsByKey.size()};
                short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
                short[] counts = new short[5];
                Enumeration equips = CGame.player.itemsByKey.elements();
                while (equips.hasMoreElements()) {
                    Item entry = (Item) equips.nextElement();
                    // The equipment slot comes from the template row in WaveData.equipData, so
                    // every entry needs a template index inside that table.
                    short slot = WaveData.equipData[entry.getTemplateIndex()][WaveData.EQ_SLOT];
                    grouped[slot][counts[slot]++] = entry.getId();
                }
                for (int slot = 0; slot < 5; slot++) {
                    shopLists[slot + 1] = new short[counts[slot]];
                    System.arraycopy(grouped[slot], 0, shopLists[slot + 1], 0, counts[slot]);
                }
                break;
            }
            case 3: {
                // Withdrawing builds the same two kinds of list from MainMenu.cachedItems and
                // MainMenu.pendingItems.
                shopLists[0] = new short[MainMenu.cachedItems.size()];
                Enumeration items = MainMenu.cachedItems.elements();
                int count = 0;
                while (items.hasMoreElements()) {
                    Item entry = (Item) items.nextElement();
                    if (entry.getCategory() == 0) {
                        shopLists[0][count] = entry.getId();
                        count++;
                    }
                }
                short[] listed = new short[count];
                System.arraycopy(shopLists[0], 0, listed, 0, count);
                shopLists[0] = listed;
                int[] dimensions = {5, MainMenu.pendingItems.size()};
                short[][] grouped = (short[][]) Array.newInstance(short.class, dimensions);
                short[] counts = new short[5];
                Enumeration equips = MainMenu.pendingItems.elements();
                while (equips.hasMoreElements()) {
                    Item entry = (Item) equips.nextElement();
                    short slot = WaveData.equipData[entry.getTemplateIndex()][WaveData.EQ_SLOT];
                    grouped[slot][counts[slot]++] = entry.getId();
                }
                for (int slot = 0; slot < 5; slot++) {
                    shopLists[slot + 1] = new short[counts[slot]];
                    System.arraycopy(grouped[slot], 0, shopLists[slot + 1], 0, counts[slot]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the partner skill grid: 22 skill icons at elements 17 to 38 of layer 5, with a lock
     * icon centred on each skill the partner has not learned (every skill when there is no
     * partner). It also draws the partner stats when a partner exists, and the detail text and
     * popup for the cursor.
     */
    private static void paintAssist(Graphics g) {
        drawLayer(g, 5);
        Camera.drawButton(g, 0, 8, false);
        HudPainter.drawNumberAt(g, CGame.player.money, 5, 71, true);
        if (assistFocus == 0) {
            HudPainter.drawMouseFrames(g, 0, 8);
        }
        Camera.drawButton(g, 5, assistSkillCursor + 17, false);
        for (int skill = 0; skill < 22; skill++) {
            HudPainter.drawSpriteFrame(g, 5, skill + 17, WaveData.skillData[skill + 40][WaveData.SK_ICON]);
            if (CGame.player.assistPet == null || !CGame.player.assistPet.learnedSkills[skill]) {
                short[] rect = Camera.getRect(5, skill + 17);
                g.drawImage(CGame.lockIcon, rect[0] + rect[2] / 2 - Camera.offsetX, rect[3] / 2 + rect[1] - Camera.offsetY, 3);
            }
        }
        if (CGame.player.assistPet != null) {
            HudPainter.drawNumberAt(g, CGame.player.assistPet.stats[0], 5, 64, true);
            HudPainter.drawNumberAt(g, CGame.player.stats[33], 5, 65, true);
            HudPainter.drawNumberAt(g, CGame.player.assistPet.stats[6], 5, 66, true);
            HudPainter.drawNumberAt(g, CGame.player.assistPet.stats[7], 5, 68, true);
            // The partner bar is 125 px wide at full value. For example, 40 / 80 gives 62 px.
            // stats[16] must be non-zero.
            HudPainter.drawStatBar(g, 5, 70, 125, CGame.player.assistPet.stats[15] * 125 / CGame.player.assistPet.stats[16],
                    1572608, 937480, 5, true);
            HudPainter.drawTextAt(g,
                    new StringBuffer().append(CGame.player.assistPet.stats[15]).append("/")
                    .append(CGame.player.assistPet.stats[16]).toString(), 5, 69);
        }
        if (assistSkillCursor != -1) {
            // The preview icon depends on the cursor. Cursors 0 and 1 use icons 6 and 7, and
            // cursors 6, 7, 14 and 15 use cursor % 6 + 11, which gives 11, 12, 13 and 14. Every
            // other skill uses icon 0.
            if (assistSkillCursor != 6 && assistSkillCursor != 7 && assistSkillCursor != 14 && assistSkillCursor != 15) {
                if (assistSkillCursor != 0 && assistSkillCursor != 1) {
                    ObjectList.drawIcon(g, 0, assistAnimState, 5, 62);
                } else {
                    ObjectList.drawIcon(g, assistSkillCursor + 6, assistAnimState, 5, 62);
                }
            } else {
                ObjectList.drawIcon(g, assistSkillCursor % 6 + 11, assistAnimState, 5, 62);
            }
            // The detail text is the skill's first text line, then the point cost if the skill is
            // unlearned, then the second text line, joined by '&'.
            StringBuffer buffer = new StringBuffer();
            buffer.append(WaveData.skillTexts[assistSkillCursor + 40][0]);
            buffer.append("&");
            if (CGame.player.assistPet == null || !CGame.player.assistPet.learnedSkills[assistSkillCursor]) {
                buffer.append("\u5f00\u542f\u6d88\u8017");
                buffer.append(WaveData.skillData[assistSkillCursor + 40][WaveData.SK_POINTS]);
                buffer.append("\u70b9\u6f5c\u529b\u503c&");
            }
            Camera.drawText(g, buffer.append(WaveData.skillTexts[assistSkillCursor + 40][1]).toString(), 5, 63, 20, 62203, -1, 0);
        }
        switch (assistFocus) {
            case 1:
                switch (assistStep) {
                    case 0:
                        HudPainter.drawMouseFrames(g, 5, assistSkillCursor + 40);
                        break;
                    case 1:
                        switch (assistAction) {
                            case 0: {
                                // The popup anchors on element cursor + 18, except for cursors 5,
                                // 13 and 21, which use cursor + 39. Cursor 4 anchors on element 22
                                // and cursor 5 on element 44.
                                int anchorId = assistSkillCursor != 5 && assistSkillCursor != 13 && assistSkillCursor != 21
                                        ? assistSkillCursor + 18 : assistSkillCursor + 41 - 2;
                                drawLayerAtElement(g, 13, 5, anchorId);
                                Camera.drawElementRelative(g, 13, assistMenuCursor + 2, 5, anchorId);
                                break;
                            }
                            case 1:
                                drawLayer(g, 21);
                                HudPainter.drawSpriteFrame(g, 21, 3, WaveData.skillData[assistSkillCursor + 40][WaveData.SK_ICON]);
                                Camera.drawText(g, WaveData.skillTexts[assistSkillCursor + 40][0], 21, 4, 17, 62203, -1, 0);
                                Camera.drawText(g, WaveData.skillTexts[assistSkillCursor + 40][1], 21, 5, 20, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Drives the two-entry store menu. shopAction must be set before setFrame(14), because
     * entering the shop builds its lists from it.
     */
    private static void updateStoreMenu() {
        if (msgVisible) {
            if (KeyState.isJustPressed(131072) || KeyState.isJustPressed(327680)) {
                msgVisible = false;
                msgText = "";
            }
        } else if (KeyState.isJustPressed(1)) {
            if (--storeCursor == -1) {
                storeCursor = 1;
            }
        } else if (KeyState.isJustPressed(2)) {
            if (++storeCursor == 2) {
                storeCursor = 0;
            }
        } else if (KeyState.isJustPressed(327680)) {
            // storeMode 1 shifts the choice by 2, so entry 1 becomes action 3.
            shopAction = storeCursor;
            if (storeMode == 1) {
                shopAction += 2;
            }
            setFrame(14);
        } else if (KeyState.isJustPressed(131072)) {
            if (CGame.previousState == 19) {
                CGame.setState((byte) 4);
            } else {
                CGame.setState(CGame.previousState);
            }
        }
    }

    /**
     * Draws the shop and, as a side effect, resolves shopItem for the cursor and sets pageCount.
     * Buying creates a new item from the listed template id (kind 1 on tab 0, kind 0 otherwise).
     * Selling and storing look the id up in the player's maps, and withdrawing looks it up in the
     * storage maps, in each case by its decimal string.
     */
    private static void paintShop(Graphics g) {
        drawLayer(g, 14);
        Camera.drawText(g, TRADE_NAMES[shopAction], 14, 40, 20, 62203, -1, 0);
        HudPainter.drawNumberAt(g, CGame.player.money, 14, 39, true);
        if (shopTab != -1) {
            Camera.drawButton(g, 14, shopTab + 9, false);
            if (shopCursor != -1) {
                Camera.drawButton(g, 14, shopCursor % 24 + 13, false);
                if (shopCursor < shopLists[shopTab].length) {
                    if (shopAction == 0) {
                        shopItem = Item.create(shopTab == 0 ? (short) 1 : (short) 0, shopLists[shopTab][shopCursor]);
                    } else if (shopAction != 1 && shopAction != 2) {
                        if (shopAction == 3) {
                            shopItem = (Item) (shopTab == 0
                                    ? MainMenu.cachedItems.get(new StringBuffer().append("").append(shopLists[shopTab][shopCursor]).toString())
                                    : MainMenu.pendingItems.get(new StringBuffer().append("").append(shopLists[shopTab][shopCursor]).toString()));
                        }
                    } else {
                        shopItem = (Item) (shopTab == 0
                                ? CGame.player.bagItems.get(new StringBuffer().append("").append(shopLists[shopTab][shopCursor]).toString())
                                : CGame.player.itemsByKey.get(new StringBuffer().append("").append(shopLists[shopTab][shopCursor]).toString()));
                    }
                    if (shopItem != null) {
                        int price;
                        // Displayed unit price: buying applies priceRate, selling shows half the
                        // base price, and storing and withdrawing show the base price.
                        switch (shopAction) {
                            case 0:
                                price = shopItem.getPrice() * priceRate / 100;
                                break;
                            case 1:
                                price = shopItem.getPrice() >> 1;
                                break;
                            default:
                                price = shopItem.getPrice();
                                break;
                        }
                        HudPainter.drawNumberAt(g, price, 14, 37, true);
                        // Buying in shop 8 shows only the item name. Elsewhere the description is
                        // shown, and equipment tabs put the item name in front of it.
                        if (shopAction == 0 && shopId == 8) {
                            Camera.drawText(g, shopItem.getName(), 14, 38, 20, 62203, -1, 0);
                        } else {
                            Camera.drawText(g,
                                    new StringBuffer()
                                    .append(shopTab != 0
                                    ? new StringBuffer().append("  ").append(shopItem.getName()).append("&").toString() : "")
                                    .append(shopItem.getDescription(true)).toString(), 14, 38, 20, 62203, -1, 0);
                        }
                    }
                }
            }
            int pages;
            // The page count rounds up, so 30 entries give 2 pages and 24 entries give 1. The
            // progress bar appears only when there is more than one page.
            if (shopLists[shopTab].length % 24 == 0) {
                pages = shopLists[shopTab].length / 24;
            } else {
                pages = shopLists[shopTab].length / 24 + 1;
            }
            pageCount = pages;
            if (pages > 1) {
                HudPainter.drawProgressBar(g, 14, 41, page, pageCount);
            }
            for (int index = page * 24; index < shopLists[shopTab].length && index < (page + 1) * 24; index++) {
                Item entry = null;
                short icon;
                // Buy lists draw the template icon straight from WaveData. Other lists draw the
                // looked-up item: its stack count on tab 0, a fill behind entries with data[7]
                // set, and the equipped badge for data[6] == 1. Anchor 40 is BOTTOM | RIGHT, which
                // puts the badge at the cell's lower-right corner.
                if (shopAction == 0) {
                    icon = shopTab == 0 ? WaveData.itemData[shopLists[shopTab][index]][0] : WaveData.equipData[shopLists[shopTab][index]][0];
                } else if (shopAction == 3) {
                    entry = (Item) (shopTab == 0 ? MainMenu.cachedItems.get(new StringBuffer().append("").append(shopLists[shopTab][index]).toString())
                            : MainMenu.pendingItems.get(new StringBuffer().append("").append(shopLists[shopTab][index]).toString()));
                    icon = -1;
                } else if (shopAction != 1 && shopAction != 2) {
                    icon = -1;
                } else {
                    entry = (Item) (shopTab == 0
                            ? CGame.player.bagItems.get(new StringBuffer().append("").append(shopLists[shopTab][index]).toString())
                            : CGame.player.itemsByKey.get(new StringBuffer().append("").append(shopLists[shopTab][index]).toString()));
                    icon = -1;
                }
                if (entry != null) {
                    short entryIcon = entry.getIcon();
                    int cellId = index % 24 + 13;
                    if (entry.data[7] != 0) {
                        short[] rect = Camera.getRect(14, cellId);
                        g.setColor(16764536);
                        g.fillRect(rect[0] + 1 - Camera.offsetX, rect[1] + 1 - Camera.offsetY, rect[2] - 2, rect[3] - 2);
                    }
                    HudPainter.drawSpriteFrame(g, 14, cellId, entryIcon);
                    if (shopTab == 0) {
                        HudPainter.drawTextAt(g, new StringBuffer().append(entry.data[2]).append("").toString(), 14, cellId);
                    }
                    if (entry.data[6] == 1) {
                        short[] rect = Camera.getRect(14, cellId);
                        g.drawImage(CGame.equippedIcon, rect[0] + rect[2] - Camera.offsetX, rect[3] + rect[1] - Camera.offsetY, 40);
                    }
                } else {
                    HudPainter.drawSpriteFrame(g, 14, index % 24 + 13, icon);
                }
            }
            if (shopState == 0) {
                HudPainter.drawMouseFrames(g, 14, shopTab + 9);
            } else if (shopState == 1) {
                HudPainter.drawMouseFrames(g, 14, shopCursor % 24 + 13);
            }
        }
        switch (shopState) {
            case 2:
                // Tab 0 shows the quantity dialog with the total price. Equipment tabs only ask
                // for confirmation.
                if (shopTab == 0) {
                    int price;
                    switch (shopAction) {
                        case 0:
                            price = shopItem.getPrice() * priceRate / 100;
                            break;
                        case 1:
                            price = shopItem.getPrice() >> 1;
                            break;
                        default:
                            price = shopItem.getPrice();
                            break;
                    }
                    drawLayer(g, 15);
                    Camera.drawText(g, TRADE_NAMES[shopAction], 15, 4, 17, 62203, -1, 0);
                    Camera.drawText(g, shopItem.getName(), 15, 5, 17, 62203, -1, 0);
                    Camera.drawText(g, new StringBuffer().append("").append(tradeCount).toString(), 15, 6, 17, 62203, -1, 0);
                    Camera.drawText(g, new StringBuffer().append("").append(tradeCount * price).toString(), 15, 7, 17, 62203, -1, 0);
                    break;
                }
                drawLayer(g, 29);
                Camera.drawText(g,
                        new StringBuffer().append("\u662f\u5426\u786e\u8ba4").append(TRADE_NAMES[shopAction])
                        .append("\u8be5\u7269\u54c1?").toString(), 29, 4, 17, 62203, -1, 0);
                break;
            case 3:
                drawLayer(g, 29);
                Camera.drawText(g, confirmText, 29, 4, 17, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Rebuilds the five bag lists from the hero's bagItems and itemsByKey. Keys are decimal id strings
     * parsed back to int. 0 holds category 0, 1 equipment, 2 category 4, 3 category 1 and 4
     * category 2. It always sets bagFocus to 0, so callers that want to stay in the grid set
     * bagFocus back to 1 afterwards.
     */
    private static void buildBagLists() {
        bagFocus = 0;
        bagLists = new int[5][];
        Enumeration keys = CGame.player.bagItems.keys();
        int[] ids = new int[CGame.player.bagItems.size()];
        int count = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (((Item) CGame.player.bagItems.get(key)).getCategory() == 0) {
                ids[count] = Integer.parseInt(key);
                count++;
            }
        }
        bagLists[0] = new int[count];
        System.arraycopy(ids, 0, bagLists[0], 0, count);
        Enumeration equipKeys = CGame.player.itemsByKey.keys();
        int[] equipIds = new int[CGame.player.itemsByKey.size()];
        int equipCount = 0;
        while (equipKeys.hasMoreElements()) {
            equipIds[equipCount] = Integer.parseInt((String) equipKeys.nextElement());
            equipCount++;
        }
        bagLists[1] = new int[equipCount];
        System.arraycopy(equipIds, 0, bagLists[1], 0, equipCount);
        // 装备按模板序号排序，已穿戴的装备移到最前
        int[] equips = bagLists[1];
        int[] order = new int[equips.length];
        for (int index = 0; index < order.length; index++) {
            order[index] = ((Item) CGame.player.itemsByKey.get(new StringBuffer().append("").append(equips[index]).toString())).getTemplateIndex();
        }
        // Each pass bubbles the smallest remaining template index down to position pass - 1,
        // moving the ids in step with their keys. Equal indexes are not swapped, so their order is
        // kept. Template indexes 5, 2, 9 end up as 2, 5, 9.
        for (int pass = 1; pass < equips.length; pass++) {
            for (int index = equips.length - 1; index >= pass; index--) {
                if (order[index] < order[index - 1]) {
                    int swapOrder = order[index - 1];
                    order[index - 1] = order[index];
                    order[index] = swapOrder;
                    int swapId = equips[index - 1];
                    equips[index - 1] = equips[index];
                    equips[index] = swapId;
                }
            }
        }
        // Moves each worn piece (hero stats 22..26, -1 for an empty slot) to the front in
        // slot order. front counts how many have been placed, so worn gear comes before the sorted
        // rest.
        int front = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (CGame.player.stats[slot + 22] != -1) {
                for (int index = equips.length - 1; index >= front; index--) {
                    if (equips[index] == CGame.player.stats[slot + 22]) {
                        int swapId = equips[front];
                        equips[front] = equips[index];
                        equips[index] = swapId;
                        front++;
                        break;
                    }
                }
            }
        }
        Enumeration miscKeys = CGame.player.bagItems.keys();
        int[] miscIds = new int[CGame.player.bagItems.size()];
        int miscCount = 0;
        while (miscKeys.hasMoreElements()) {
            String key = (String) miscKeys.nextElement();
            if (((Item) CGame.player.bagItems.get(key)).getCategory() == 4) {
                miscIds[miscCount] = Integer.parseInt(key);
                miscCount++;
            }
        }
        bagLists[2] = new int[miscCount];
        System.arraycopy(miscIds, 0, bagLists[2], 0, miscCount);
        // otherIds is sized for the whole bag, so it is reused for the category 2 scan once its
        // category 1 entries have been copied out.
        Enumeration materialKeys = CGame.player.bagItems.keys();
        int[] otherIds = new int[CGame.player.bagItems.size()];
        int materialCount = 0;
        while (materialKeys.hasMoreElements()) {
            String key = (String) materialKeys.nextElement();
            if (((Item) CGame.player.bagItems.get(key)).getCategory() == 1) {
                otherIds[materialCount] = Integer.parseInt(key);
                materialCount++;
            }
        }
        bagLists[3] = new int[materialCount];
        System.arraycopy(otherIds, 0, bagLists[3], 0, materialCount);
        Enumeration boxKeys = CGame.player.bagItems.keys();
        int boxCount = 0;
        while (boxKeys.hasMoreElements()) {
            String key = (String) boxKeys.nextElement();
            if (((Item) CGame.player.bagItems.get(key)).getCategory() == 2) {
                otherIds[boxCount] = Integer.parseInt(key);
                boxCount++;
            }
        }
        bagLists[4] = new int[boxCount];
        System.arraycopy(otherIds, 0, bagLists[4], 0, boxCount);
    }

    /**
     * Uses layer 23 in storeMode 1 and layer 22 otherwise, with the selected entry's button at
     * storeCursor + 2.
     */
    private static void paintStoreMenu(Graphics g) {
        drawLayer(g, storeMode == 1 ? 23 : 22);
        Camera.drawButton(g, storeMode == 1 ? 23 : 22, storeCursor + 2, false);
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Resets only focus, step and action. Tab, cursor and page are cleared by exitFrame(2).
     */
    private static void resetBagFocus() {
        bagFocus = 0;
        bagState = 0;
        bagAction = 0;
    }

    /**
     * Draws the bag and sets selectedItem to the item under the cursor, or to null while the tabs
     * have focus; updateInput and the stat panel use that item. Tab 1 shows equipment first and
     * then boxes at the indexes after it.
     */
    private static void paintBag(Graphics g) {
        drawLayer(g, 2);
        drawLayer(g, 0);
        Camera.drawButton(g, 0, 6, false);
        // The stat comparison is dimmed unless tab 1 has a valid equipment cell selected whose
        // item has data[0] == 0. It is also dimmed whenever the selected item has data[6] == 1.
        // Because | does not short-circuit, both sides are evaluated, and the right side checks
        // for null itself.
        boolean dimmed = (bagTab != 1 || bagCursor == -1 || bagCursor >= CGame.player.itemsByKey.size() || selectedItem == null
                || selectedItem.data[0] != 0) | (selectedItem != null && selectedItem.data[6] == 1);
        HudPainter.drawItemStats(g, selectedItem, 2, 39, dimmed);
        HudPainter.drawNumberAt(g, CGame.player.money, 2, 73, true);
        HudPainter.drawSelectedItem(g, 2, 51, CGame.player.stats[22]);
        HudPainter.drawSelectedItem(g, 2, 52, CGame.player.stats[23]);
        HudPainter.drawSelectedItem(g, 2, 53, CGame.player.stats[24]);
        HudPainter.drawSelectedItem(g, 2, 54, CGame.player.stats[25]);
        HudPainter.drawSelectedItem(g, 2, 55, CGame.player.stats[26]);
        if (bagFocus == 0) {
            // While the tabs have focus, the grid is covered by a translucent box and the
            // selection is cleared.
            short[] rect = Camera.getRect(2, 8);
            GameMath.fillTranslucentRect(g, rect[0] - Camera.offsetX, rect[1] - Camera.offsetY + 5, 172, 85, -1728053248);
            selectedItem = null;
        } else {
            Camera.drawButton(g, 2, bagTab + 16, false);
            if (bagCursor != -1) {
                Camera.drawButton(g, 2, bagCursor % 16 + 20, false);
            }
            if (bagTab != 1) {
                int pages;
                if (bagLists[bagTab].length % 16 == 0) {
                    pages = bagLists[bagTab].length / 16;
                } else {
                    pages = bagLists[bagTab].length / 16 + 1;
                }
                pageCount = pages;
                if (pages > 1) {
                    HudPainter.drawProgressBar(g, 2, 75, page, pageCount);
                }
                // Page cells run from index page * 16 to page * 16 + 15. Each is drawn at element
                // index % 16 + 56 together with its stack count, while the cursor button uses
                // element cursor % 16 + 20.
                for (int index = page << 4; index < bagLists[bagTab].length && index < page + 1 << 4; index++) {
                    Item entry = (Item) CGame.player.bagItems.get(new StringBuffer().append("").append(bagLists[bagTab][index]).toString());
                    int cellId = index % 16 + 56;
                    HudPainter.drawSpriteFrame(g, 2, cellId, entry.getIcon());
                    HudPainter.drawTextAt(g, new StringBuffer().append(entry.data[2]).append("").toString(), 2, cellId);
                    if (bagCursor == index) {
                        selectedItem = entry;
                        if (bagAction != 2) {
                            Camera.drawText(g, entry.getDescription(false), 2, 72, 20, 62203, -1, 0);
                        }
                    }
                }
            } else {
                int pages;
                if ((bagLists[1].length + bagLists[4].length) % 16 == 0) {
                    pages = (bagLists[1].length + bagLists[4].length) / 16;
                } else {
                    pages = (bagLists[1].length + bagLists[4].length) / 16 + 1;
                }
                pageCount = pages;
                if (pages > 1) {
                    HudPainter.drawProgressBar(g, 2, 75, page, pageCount);
                }
                for (int index = page << 4; index < bagLists[1].length && index < page + 1 << 4; index++) {
                    Item entry = (Item) CGame.player.itemsByKey.get(new StringBuffer().append("").append(bagLists[1][index]).toString());
                    if (entry.data[7] != 0) {
                        short[] rect = Camera.getRect(2, index % 16 + 56);
                        g.setColor(16764536);
                        g.fillRect(rect[0] - Camera.offsetX, rect[1] - Camera.offsetY, rect[2], rect[3]);
                    }
                    HudPainter.drawSpriteFrame(g, 2, index % 16 + 56, entry.getIcon());
                    if (entry.data[6] == 1) {
                        short[] rect = Camera.getRect(2, index % 16 + 56);
                        g.drawImage(CGame.equippedIcon, rect[0] + rect[2] - Camera.offsetX, rect[3] + rect[1] - Camera.offsetY, 40);
                    }
                    if (bagCursor == index) {
                        selectedItem = entry;
                        int color = selectedItem.getKind() == 0 && selectedItem.data[7] != 0 ? 16764536 : 62203;
                        if (bagState != 2 || bagAction != 2) {
                            Camera.drawText(g, entry.getDescription(false), 2, 72, 20, color, -1, 0);
                        }
                    }
                }
                // Boxes follow the equipment on tab 1. With 18 pieces, box 0 is index 18, which
                // sits on page 1 at element 58.
                for (int extra = 0; extra < bagLists[4].length; extra++) {
                    if (bagLists[1].length + extra >= page << 4 && bagLists[1].length + extra < page + 1 << 4) {
                        Item entry = (Item) CGame.player.bagItems
                                .get(new StringBuffer().append("").append(bagLists[4][extra]).toString());
                        HudPainter.drawSpriteFrame(g, 2, (bagLists[1].length + extra) % 16 + 56, entry.getIcon());
                        if (bagCursor == bagLists[1].length + extra) {
                            selectedItem = entry;
                            Camera.drawText(g, entry.getDescription(false), 2, 72, 20, 62203, -1, 0);
                        }
                    }
                }
            }
            if (bagState == 2) {
                switch (bagAction) {
                    case 0: {
                        // A box opens the three-entry popup on layer 20. Other items use layer 9
                        // on tab 0 or layer 8 on tab 1. Every popup is anchored on the element
                        // after the selected cell.
                        if (selectedItem.getKind() == 1 && selectedItem.getCategory() == 2) {
                            drawLayerAtElement(g, 20, 2, bagCursor % 16 + 56 + 1);
                            Camera.drawElementRelative(g, 20, bagMenuCursor + 2, 2, bagCursor % 16 + 56 + 1);
                            break;
                        }
                        drawLayerAtElement(g, bagTab == 0 ? 9 : 8, 2, bagCursor % 16 + 56 + 1);
                        Camera.drawElementRelative(g, bagTab == 0 ? 9 : 8, bagMenuCursor + 2, 2, bagCursor % 16 + 56 + 1);
                        break;
                    }
                    case 2: {
                        drawLayer(g, 21);
                        HudPainter.drawSpriteFrame(g, 21, 3, selectedItem.getIcon());
                        int color;
                        if (selectedItem.getKind() == 0 && selectedItem.data[7] != 0) {
                            color = 16764536;
                        } else {
                            color = 62203;
                        }
                        HudPainter.drawScrollingText(g, new StringBuffer().append(selectedItem.getName()).toString(), 21, 4, color, -1);
                        Camera.drawText(g, selectedItem.getDescription(true), 21, 5, 20, color, -1, 0);
                        break;
                    }
                    // While the bar is short, each paint pass widens it and rolls a new openedItem
                    // from the box's group. The roll that remains when the bar fills is the item
                    // updateInput grants.
                    case 3: {
                        int group = Integer.parseInt(selectedItem.getGroup());
                        if (openProgress < CGame.progressBar.getWidth()) {
                            openProgress++;
                            Item[] pool = Item.listByGroup((byte) group);
                            openedItem = pool[GameMath.random(pool.length)];
                        }
                        drawLayer(g, 19);
                        Camera.drawText(g,
                                openProgress < CGame.progressBar.getWidth()
                                ? new StringBuffer().append("\u6b63\u5728\u5f00\u542f").append(selectedItem.getName()).toString()
                                : "\u4f60\u5df2\u83b7\u5f97", 19, 2, 0, 62203, -1, 0);
                        HudPainter.drawSpriteFrame(g, 19, 3, openedItem.getIcon());
                        short[] rect = Camera.getRect(19, 4);
                        g.drawRegion(CGame.progressBar, 0, 0, openProgress, CGame.progressBar.getHeight(), 0,
                                rect[0] - Camera.offsetX, rect[1] - Camera.offsetY, 0);
                        Camera.drawText(g, openedItem.getName(), 19, 5, 17, 62203, -1, 0);
                        break;
                    }
                    case 4:
                        drawLayer(g, 29);
                        Camera.drawText(g, "\u662f\u5426\u786e\u8ba4\u4e22\u5f03\u8be5\u7269\u54c1?", 29, 4, 17, 62203, -1, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        // The pointer frames follow focus: the bag tab button, then the selected tab, then the
        // selected cell.
        if (bagFocus == 0) {
            HudPainter.drawMouseFrames(g, 0, 6);
        } else if (bagState == 0 && bagTab != -1) {
            HudPainter.drawMouseFrames(g, 2, bagTab + 16);
        } else if (bagState == 1) {
            HudPainter.drawMouseFrames(g, 2, bagCursor % 16 + 20);
        }
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Drops the exchange list and resets the list window, which the achievement list shares.
     */
    private static void clearExchange() {
        exchangeItems = null;
        listCursor = 0;
        listOffset = 0;
    }

    /**
     * Draws the four skills with a lock or their level, plus the selected skill's description and
     * animated preview, and the point total from stats[11]. It then draws the popup, detail view,
     * reset confirm or learn confirm chosen by focus, state and action.
     */
    private static void paintSkills(Graphics g) {
        drawLayer(g, 4);
        drawLayer(g, 0);
        Camera.drawButton(g, 0, 7, false);
        if (skillCursor != -1 && skillAction != 1) {
            Camera.drawButton(g, 4, skillCursor + 7, false);
            Camera.drawText(g, CGame.player.skills[skillCursor].getDescription(), 4, 11, 20, 62203, -1, 0);
            short[] rect = Camera.getRect(4, 17);
            CGame.player.getSprite().paint(g, skillCursor + 11, skillAnimState, rect[0] + rect[2] / 2 - Camera.offsetX,
                    rect[3] + rect[1] - Camera.offsetY, false);
        }
        for (int skill = 0; skill < 4; skill++) {
            HudPainter.drawSpriteFrame(g, 4, skill + 13, CGame.player.skills[skill].getIcon());
            if (!CGame.player.skills[skill].isUnlocked()) {
                short[] rect = Camera.getRect(4, skill + 13);
                g.drawImage(CGame.lockIcon, rect[0] - Camera.offsetX, rect[1] - Camera.offsetY, 0);
            } else {
                short[] rect = Camera.getRect(4, skill + 13);
                int level = CGame.player.skills[skill].getLevel();
                // The level number is centred by shifting it 7 px left for each tens digit, so
                // level 12 starts 7 px further left than level 9.
                int levelX = rect[0] + rect[2] / 2 + 2 - CGame.player.skills[skill].getLevel() / 10 * 7 - Camera.offsetX;
                HudPainter.drawSmallNumber(g, level, levelX, rect[3] / 2 + rect[1] - Camera.offsetY);
            }
        }
        HudPainter.drawNumberAt(g, CGame.player.stats[11], 4, 12, true);
        switch (skillFocus) {
            case 0:
                HudPainter.drawMouseFrames(g, 0, 7);
                break;
            case 1:
                switch (skillState) {
                    case 0:
                        if (skillCursor != -1) {
                            HudPainter.drawMouseFrames(g, 4, skillCursor + 13);
                        }
                        break;
                    case 1:
                        switch (skillAction) {
                            case 0: {
                                short[] rect = Camera.getRect(4, skillCursor + 13);
                                // The skill popup is placed 16 px to the right of the skill icon's
                                // rectangle.
                                drawLayerAt(g, 10, rect[0] + 16, rect[1]);
                                Camera.drawElementAt(g, 10, skillMenuCursor + 2, rect[0] + 16, rect[1]);
                                break;
                            }
                            case 1:
                                drawLayer(g, 21);
                                HudPainter.drawSpriteFrame(g, 21, 3, CGame.player.skills[skillCursor].getIcon());
                                Camera.drawText(g, CGame.player.skills[skillCursor].getName(), 21, 4, 17, 62203, -1, 0);
                                Camera.drawText(g, CGame.player.skills[skillCursor].getDescription(), 21, 5, 20, 62203, -1, 0);
                                break;
                            case 3:
                                drawLayer(g, 29);
                                Camera.drawText(g,
                                        "\u662f\u5426\u91cd\u7f6e\u8be5\u6280\u80fd\u7b49\u7ea7 &\u91cd\u7f6e\u4ee5\u540e\u5c06\u6062\u590d\u5230\u4e00\u7ea7\u3002",
                                        29, 4, 17, 62203, -1, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                drawLayer(g, 29);
                Camera.drawText(g,
                        new StringBuffer()
                        .append("\u662f\u5426\u5b66\u4e60\u6b64\u6280\u80fd?&\u5b66\u4e60\u5c06\u6d88\u8017")
                        .append(CGame.player.skills[skillCursor].getPoints()).append("\u70b9\u6280\u80fd\u70b9").toString(),
                        29, 4, 17, 62203, -1, 0);
                break;
            default:
                break;
        }
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Keys 1 and 2 move the cursor within 8 visible rows and scroll the window at the edges,
     * keeping listOffset between 0 and EXCHANGE_PRICES.length - 8 (1). Confirm spends 10 of the
     * material shown under the cursor and pays that row's price.
     */
    private static void updateExchange() {
        if (msgVisible) {
            if (KeyState.isJustPressed(131072) || KeyState.isJustPressed(327680)) {
                msgVisible = false;
                msgText = "";
            }
        } else {
            if (KeyState.isJustPressed(131072)) {
                clearExchange();
                CGame.setState(CGame.previousState);
            }
            if (KeyState.isJustPressed(1)) {
                if (listCursor <= 0) {
                    if (--listOffset < 0) {
                        listOffset = 0;
                    }
                } else {
                    listCursor--;
                }
            } else if (KeyState.isJustPressed(2)) {
                if (listCursor >= exchangeRows - 1) {
                    if (++listOffset + exchangeRows > EXCHANGE_PRICES.length) {
                        listOffset = EXCHANGE_PRICES.length - exchangeRows;
                    }
                } else {
                    listCursor++;
                }
            } else if (KeyState.isJustPressed(327680)) {
                // 每次兑换消耗 10 个素材
                Item material = (Item) CGame.player.bagItems.get(new StringBuffer().append(exchangeItemId).append("").toString());
                // The material id comes from paintExchange. A missing stack and a stack below 10
                // show the same failure text.
                if (material == null) {
                    msgVisible = true;
                    msgText = exchangeFailText;
                } else if (material.data[2] >= 10) {
                    material.data[2] -= 10;
                    // The price index is absolute: row 1 with offset 1 pays EXCHANGE_PRICES[2],
                    // which is 600. A stack that reaches 0 is removed from the bag.
                    CGame.player.addMoney(EXCHANGE_PRICES[listOffset + listCursor]);
                    if (material.data[2] <= 0) {
                        CGame.player.bagItems.remove(new StringBuffer().append(exchangeItemId).append("").toString());
                    }
                    msgVisible = true;
                    msgText = exchangeOkText;
                } else {
                    msgVisible = true;
                    msgText = exchangeFailText;
                }
            }
        }
    }

    /**
     * Draws settings layer 7 except elements 11 and 12, then the selected button and the open
     * dialog. While the achievement list (dialog 5) is open, it is drawn instead of the base
     * layer.
     */
    private static void paintSettings(Graphics g) {
        if (systemDialog != 5) {
            int count = Camera.layouts[7].length;
            for (int element = 0; element < count; element++) {
                if (element != 11 && element != 12) {
                    Camera.drawElement(g, 7, element);
                }
            }
            HudPainter.drawNumberAt(g, CGame.player.money, 7, 10, true);
        }
        switch (settingsFocus) {
            case 1:
                Camera.drawButton(g, 7, settingsButtons[settingsCursor], false);
                switch (systemDialog) {
                    case 0:
                        HudPainter.drawMouseFrames(g, 7, settingsButtons[settingsCursor]);
                        break;
                    case 1:
                        drawLayer(g, 29);
                        Camera.drawText(g,
                                settingsCursor == 4 ? "\u786e\u8ba4\u6253\u5f00\u97f3\u4e50?"
                                : "\u786e\u8ba4\u5173\u95ed\u97f3\u4e50?", 29, 4, 17, 62203, -1, 0);
                        break;
                    case 2:
                        drawLayer(g, 29);
                        Camera.drawText(g,
                                settingsCursor == 14 ? "\u786e\u8ba4\u6253\u5f00\u63f4\u62a4?"
                                : "\u786e\u8ba4\u5173\u95ed\u63f4\u62a4?", 29, 4, 17, 62203, -1, 0);
                        break;
                    case 3:
                        drawLayer(g, 29);
                        Camera.drawText(g,
                                settingsCursor == 2 ? "\u786e\u8ba4\u6253\u5f00\u8fde\u51fb\u5f00\u5173?"
                                : "\u786e\u8ba4\u5173\u95ed\u8fde\u51fb\u5f00\u5173?", 29, 4, 17, 62203, -1, 0);
                        break;
                    case 4: {
                        drawLayer(g, 31);
                        short[] rect = Camera.getRect(31, 2);
                        rect[0] -= Camera.offsetX;
                        rect[1] -= Camera.offsetY;
                        TextRenderer.drawString(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", rect[0] + rect[2] / 2, rect[1] + 10, 17, 62203);
                        break;
                    }
                    case 5:
                        drawLayer(g, 6);
                        HudPainter.drawProgressBar(g, 6, 21, listOffset, 6);
                        Camera.drawButton(g, 6, listCursor + 12, false);
                        // Three achievement rows are drawn from listOffset, skipping indexes 9 and
                        // above. The description and reward below belong to achievement listOffset
                        // + listCursor, and infoText is reused as scratch space for each string.
                        for (int row = 0; row < 3; row++) {
                            if (listOffset + row < 9) {
                                infoText = Achievements.getAchievementLabel((byte) (listOffset + row));
                                short[] rect = Camera.getRect(6, row + 15);
                                TextBox.drawInRect(g, infoText, 2, rect[0] - Camera.offsetX, rect[1] - Camera.offsetY, rect[2], rect[3],
                                        20, 16580045, -1);
                            }
                        }
                        infoText = null;
                        infoText = Achievements.getDescription((byte) (listCursor + listOffset));
                        Camera.drawText(g, infoText, 6, 18, 20, 16580045, -1, 0);
                        infoText = null;
                        infoText = Achievements.getRewardText((byte) (listCursor + listOffset));
                        Camera.drawText(g, infoText, 6, 19, 20, 16580045, -1, 0);
                        break;
                    case 6:
                        drawLayer(g, 29);
                        Camera.drawText(g, infoText, 29, 4, 20, 62203, -1, 0);
                        break;
                    case 7:
                        MainMenu.renderPages(g);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the achievement list at the top with no text.
     */
    private static void resetAchievementList() {
        infoText = null;
        listCursor = 0;
        listOffset = 0;
    }

    /**
     * Draws eight rows from listOffset, each with icon, name plus "x10" and price, then the amount
     * held of the row under the cursor and the player's money. It also stores that row's item id
     * in exchangeItemId for updateExchange.
     */
    private static void paintExchange(Graphics g) {
        drawLayer(g, 16);
        // The scroll bar has EXCHANGE_PRICES.length - exchangeRows + 1 = 2 positions.
        HudPainter.drawProgressBar(g, 16, 49, listOffset, EXCHANGE_PRICES.length - exchangeRows + 1);
        Camera.drawButton(g, 16, listCursor + 7, false);
        Camera.drawElement(g, 16, listCursor + 41);
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row <= 7; row++) {
            buffer.delete(0, buffer.length());
            buffer.append(exchangeItems[listOffset + row].getName());
            buffer.append("x10");
            HudPainter.drawSpriteFrame(g, 16, row + 15, exchangeItems[listOffset + row].getIcon());
            short[] nameRect = Camera.getRect(16, row + 23);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so each string is centred on the
            // bottom edge of its rectangle.
            TextRenderer.drawString(g, buffer.toString(), nameRect[0] + (nameRect[2] >> 1) - Camera.offsetX,
                    nameRect[3] + nameRect[1] - Camera.offsetY, 33, 16777215);
            buffer.delete(0, buffer.length());
            buffer.append(EXCHANGE_PRICES[listOffset + row]);
            short[] priceRect = Camera.getRect(16, row + 31);
            TextRenderer.drawString(g, buffer.toString(), priceRect[0] + (priceRect[2] >> 1) - Camera.offsetX,
                    priceRect[3] + priceRect[1] - Camera.offsetY, 33, 16777215);
        }
        buffer.delete(0, buffer.length());
        exchangeItemId = exchangeItems[listCursor + listOffset].getId();
        buffer.append(exchangeItemId);
        Item material = (Item) CGame.player.bagItems.get(buffer.toString());
        // A material that is not in the bag is shown as 0.
        short owned = material != null ? material.data[2] : (short) 0;
        short[] ownedRect = Camera.getRect(16, 39);
        buffer.delete(0, buffer.length());
        buffer.append(owned);
        TextRenderer.drawString(g, buffer.toString(), ownedRect[0] + (ownedRect[2] >> 1) - Camera.offsetX,
                ownedRect[1] + ownedRect[3] - Camera.offsetY, 33, 16777215);
        short[] moneyRect = Camera.getRect(16, 40);
        buffer.delete(0, buffer.length());
        TextRenderer.drawString(g, buffer.append(CGame.player.money).toString(), moneyRect[0] + (moneyRect[2] >> 1) - Camera.offsetX,
                moneyRect[3] + moneyRect[1] - Camera.offsetY, 33, 16777215);
        if (msgVisible) {
            HudPainter.drawMessageBanner(g, msgText);
        }
    }

    /**
     * Builds the statistics text for dialog 6 into infoText. It starts with achievementProgress[1]
     * and [4], then adds the current playTime and the total from achievementProgress[0]. Each time
     * value is split by three GameMath.formatTime calls with selectors 2, 1 and 0.
     */
    private static void buildStatsText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u6700\u9ad8\u8fde\u51fb\uff1a").append(CGame.player.achievementProgress[1]).append("&\u6700\u9ad8\u4f24\u5bb3:")
                .append(CGame.player.achievementProgress[4]).append("&\u6e38\u620f\u65f6\u95f4\uff1a")
                .append(GameMath.formatTime((byte) 2, (long) CGame.player.playTime)).append("\u65f6")
                .append(GameMath.formatTime((byte) 1, (long) CGame.player.playTime)).append("\u5206")
                .append(GameMath.formatTime((byte) 0, (long) CGame.player.playTime)).append("\u79d2");
        buffer.append("&\u603b\u6e38\u620f\u65f6\u95f4\uff1a").append(GameMath.formatTime((byte) 2, (long) CGame.player.achievementProgress[0]))
                .append("\u65f6").append(GameMath.formatTime((byte) 1, (long) CGame.player.achievementProgress[0])).append("\u5206")
                .append(GameMath.formatTime((byte) 0, (long) CGame.player.achievementProgress[0])).append("\u79d2");
        infoText = buffer.toString();
    }

    /**
     * Lists ASSIST_OPTIONS centred in assistRect, 22 px apart, starting 10 px below its top, so
     * option 2 sits 54 px down. The option under assistCursor is drawn in assistSelColor.
     */
    private static void paintAssistOptions(Graphics g) {
        drawLayer(g, 28);
        Camera.drawText(g, "\u8fd4\u56de", 28, 5, 17, 62203, -1, 0);
        Camera.drawText(g, "\u6e38\u620f\u8f85\u52a9", 28, 2, 17, 62203, -1, 0);
        Camera.drawText(g, "\u786e\u5b9a", 28, 4, 17, 62203, -1, 0);
        int count = ASSIST_OPTIONS.length;
        for (int option = 0; option < count; option++) {
            int color = option == assistCursor ? assistSelColor : assistTextColor;
            TextRenderer.drawString(g, ASSIST_OPTIONS[option], assistRect[0] + assistRect[2] / 2 - Camera.offsetX,
                    assistRect[1] + 10 + option * 22 - Camera.offsetY, 17, color);
        }
    }

    /**
     * On confirm, money drops by a tenth of stats[10] and experience by a tenth of itself, health
     * refills to stats[3], and scene 4 is loaded at the revive point. Integer division truncates,
     * so stats[10] of 57 costs 5 money.
     */
    private static void reviveInTown() {
        if (KeyState.isJustPressed(327680)) {
            // 死亡回城：扣除 10% 金钱和经验并回满体力
            CGame.player.addMoney(-CGame.player.stats[10] * 10 / 100);
            CGame.player.addExperience(-CGame.player.experience * 10 / 100);
            CGame.player.stats[2] = CGame.player.stats[3];
            // The revive position is col * 11 + col / 2 and row * 16 + row / 2, so column 10 and
            // row 6 give 115 and 99.
            CGame.changeScene(4, (short) (CGame.revivePoint.getCol() * 11 + (CGame.revivePoint.getCol() >> 1)),
                    (short) (CGame.revivePoint.getRow() * 16 + (CGame.revivePoint.getRow() >> 1)), 1, true);
        }
    }

    /**
     * Hands over the settled prize only once the bar is full. Kind 0 goes in as equipment and
     * anything else as an item. The progress is reset for the next roll before returning to the
     * previous state.
     */
    private static void collectLottery() {
        if (lotteryProgress == CGame.progressBar.getWidth() && KeyState.isJustPressed(327680)) {
            lotteryProgress = 0;
            if (lotteryResult.getKind() == 0) {
                CGame.player.addEquipment(lotteryResult, false);
            } else {
                CGame.player.addItem(lotteryResult, false);
            }
            CGame.setState(CGame.previousState);
        }
    }
}
