/*
 * Runs the title screen as a static state machine: `state` picks what `update`, `render` and
 * `handlePress` do each frame. The states are 0 main menu, 1 and 3 the new-game and continue
 * panels, 2 more games, 4 sound settings, 5 help, 6 about, 7 two-page image viewer and 8 exit.
 * `startLoading` must run before the first state 0 frame, since it builds `menu`, which `render`
 * paints. `update` and `handlePress` both move between states and share `menuIndex` and
 * `savedIndex`. `menuBusy` lets `update` take one key step per painted frame. `loadResources`
 * reads a packed offset-table file into slot and item arrays; `release` undoes it. The story
 * methods drive a separate scrolling intro.
 */
package game;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lt.sms.cm.CMSMS;

public final class MainMenu {
    /**
     * Values are those listed in the switches below; any other value makes `render` and `update`
     * do nothing.
     */
    public static byte state = 0;
    private static MenuView menu;
    private static Image frontImage;
    /**
     * Set true by `drawFrame` once `barHeight` reaches half the rectangle height; nothing here
     * clears it.
     */
    public static boolean barFull = false;
    /**
     * Filled by `startChapter` with the indices of null `CGame.sprites` entries, just before the
     * load thread starts.
     */
    public static int[] selectedSlots;
    private static SlotData[] resources;
    /**
     * Holds the highlighted entry in state 0, the current text page in states 5 and 6, and 0 or 1
     * for sound on or off in state 4.
     */
    private static int menuIndex;
    private static Image charImage;
    /**
     * Set by `startChapter` before the load thread starts. Cleared at the end of a successful
     * `loadResources` or by `resetToMenu`. While it is set, states 1 and 3 skip
     * `GameUi.updatePanel`.
     */
    private static boolean loading = false;
    /**
     * The main-menu entry that opened the current sub-page, restored into `menuIndex` when
     * returning to state 0.
     */
    private static int savedIndex;
    private static Image storyImage;
    private static boolean menuBusy = false;
    /**
     * Raised once after each of the four stages of `loadResources` and reset to 0 by
     * `startChapter`.
     */
    private static byte stepCounter = 0;
    private static int pageIndex = 0;
    private static byte loadProgress = 0;
    private static byte storyStep = 0;
    private static byte fadeState = 0;
    private static int storyTimer = 0;
    private static int textHeight = 0;
    /**
     * Key navigation in `update` skips empty entries, so the selection cycles over indices 0, 1,
     * 3, 4, 5 and 6.
     */
    public static String[] menuItems = {"开始游戏", "继续游戏", "", "设置", "帮助", "关于", "退出", "", ""};
    private static Image[] wonderImages = new Image[2];
    private static int pageCount = 0;
    public static int barHeight = 8;
    private static int barColor = -485687252;
    private static int borderColor = 16777215;
    private static int highlightColor = 2434103;
    public static byte soundSelection = 0;
    public static byte soundMax = 100;
    /**
     * Each rectangle is {unused, x, y, width, height}, as `drawFrame` reads it. Group entry 0 is
     * the frame and entry 1, where present, is the cursor row. `getSlotRect` maps codes 327680 to
     * 327683 onto groups 0 to 3.
     */
    private static int[][][] slotRects = {{{-1, 8, 178, 384, 60}, {-1, 2, 160, 103, 16}}, {{-1, 8, 178, 384, 60}, {-1, 295, 160, 103, 16}}, {{-1, 0, 182, 400, 58}, {-1, 0, 166, 16, 16}}, {{-1, 14, 80, 372, 80}}};
    /**
     * Goes into the top byte of the fade colour. It drops by 5 per story frame, so a full fade
     * from 255 lasts 52 frames: 51 steps reach 0, which still draws, and the 52nd goes negative
     * and ends the fade.
     */
    private static short fadeAlpha = 255;
    /**
     * `cachedItems` is filled by `addOrStackItem` and `pendingItems` by `addItem`. Both are keyed
     * by the item id as a string, so a later item with the same id replaces the earlier one.
     */
    public static Hashtable cachedItems = new Hashtable();
    public static Hashtable pendingItems = new Hashtable();
    
    static {
        String[] soundLabels = new String[]{"声音开启", "声音关闭"};
    }
    
    /**
     * 初始化主菜单：重置菜单状态，按设置播放音乐，加载菜单动画和背景图片
     */
    public static void startLoading() {
        menuIndex = 0;
        // Menu key input is ignored while menuBusy is set, until the menu is next painted.
        menuBusy = true;
        MusicPlayer.stop();
        ResourceLoader.load();
        // The sound flag is refreshed from `CMSMS.isMusic` on every call, so a value set in state
        // 4 does not carry over to the next `startLoading`.
        if (CMSMS.isMusic()) {
            CGame.soundOn = true;
        } else {
            CGame.soundOn = false;
        }
        if (CGame.soundOn) {
            MusicPlayer.play(0, -1);
        }
        
        // The slot array and the menu view are built once and kept until `release` sets them to
        // null, so later calls only reset the animation and images.
        if (resources == null) {
            resources = new SlotData[1];
        }
        if (menu == null) {
            // Reads only slot 0 of the resource file, plus the items that slot marks, into the
            // shared `CGame.itemData`.
            loadResources("/bin/res.bin", new int[]{0}, resources, CGame.itemData);
            menu = new MenuView(resources[0]);
        }
        
        // Picks intro animation 0 or 1 at even odds. `render` later moves animation 0 on to 1 when
        // it reaches frame 4.
        if (GameMath.rollChance(50)) {
            menu.setAnimation(0);
        } else {
            menu.setAnimation(1);
        }
        
        // Rewinds the chosen animation to its start and centres the view at (200, 120) of the 400
        // by 240 area that `renderStory` also fills.
        menu.frame = 0;
        menu.frameTimer = 0;
        menu.setX(200);
        menu.setY(120);
        charImage = GameMath.loadImage("MMchar", charImage);
        System.gc();
        frontImage = GameMath.loadImage("fengmian", frontImage);
        CGame.loadMenuImages();
        CGame.resetKeys();
    }
    
    /**
     * 触屏处理：根据菜单态分发触屏点击事件，切换对应的子页面或触发菜单动作
     * @param game        游戏主对象
     * @param touchX      触屏点x坐标
     * @param touchY      触屏点y坐标
     */
    public static void handlePress(CGame game, int touchX, int touchY) {
        // In state 0 the areas are open pixel intervals, checked in order, and the first hit
        // returns. Where two overlap the earlier one wins: a tap at (149, 206) falls inside both
        // the continue and the more-games areas and opens continue.
        switch (state) {
            case 0:
                // Starts a new game like entry 0 in `update`, but without the emulator check.
                if (touchX > 0 && touchX < 76 && touchY > 190 && touchY < 229) {
                    GameUi.mode = 0;
                    savedIndex = 0;
                    state = 1;
                    startChapter();
                    return;
                }
                
                if (touchX > 81 && touchX < 150 && touchY > 205 && touchY < 237) {
                    GameUi.mode = 1;
                    savedIndex = 1;
                    state = 3;
                    startChapter();
                    return;
                }
                
                // State 2 makes every `update` call `CMSMS.moreGame`.
                if (touchX > 148 && touchX < 227 && touchY > 179 && touchY < 209) {
                    savedIndex = 2;
                    state = 2;
                    return;
                }
                
                if (touchX > 224 && touchX < 271 && touchY > 207 && touchY < 239) {
                    savedIndex = 3;
                    state = 4;
                    syncSoundSelection();
                    return;
                }
                
                if (touchX > 264 && touchX < 309 && touchY > 178 && touchY < 208) {
                    savedIndex = 5;
                    state = 6;
                    loadTextPage(CGame.aboutText[0]);
                    return;
                }
                
                if (touchX > 305 && touchX < 355 && touchY > 203 && touchY < 237) {
                    savedIndex = 4;
                    state = 5;
                    loadTextPage(CGame.helpText[0]);
                    return;
                }
                
                if (touchX > 350 && touchX < 400 && touchY > 170 && touchY < 206) {
                    savedIndex = 6;
                    state = 8;
                }
                break;
            case 1:
            case 3:
                GameUi.handlePointer(game, touchX, touchY);
                break;
            case 4:
                // Turning sound on restarts track 0 with the same -1 loop argument that
                // `startLoading` uses. Turning it off stops the player.
                if (GameMath.pointInRect(touchX, touchY, new short[]{0, 80, 200, 240})) {
                    CGame.soundOn = true;
                    MusicPlayer.play(0, -1);
                } else if (GameMath.pointInRect(touchX, touchY, new short[]{200, 80, 350, 190})) {
                    CGame.soundOn = false;
                    MusicPlayer.stop();
                } else if (GameMath.pointInRect(touchX, touchY, new short[]{360, 200, 400, 240})) {
                    // Restores the entry that opened this page, so the menu highlights it again.
                    menuIndex = savedIndex;
                    state = 0;
                }
                break;
            case 5:
            case 6:
                // Taps become `game.keyPressed` codes, so paging and leaving go through the same
                // key handling as physical keys.
                if (GameMath.pointInRect(touchX, touchY, new short[]{171, 185, 201, 215})) {
                    game.keyPressed(3);
                } else if (GameMath.pointInRect(touchX, touchY, new short[]{199, 185, 229, 215})) {
                    game.keyPressed(4);
                } else if (GameMath.pointInRect(touchX, touchY, new short[]{340, 180, 400, 240})) {
                    game.keyPressed(7);
                }
                break;
            case 8:
                if (GameMath.pointInRect(touchX, touchY, new short[]{0, 214, 30, 240})) {
                    game.keyPressed(6);
                } else if (GameMath.pointInRect(touchX, touchY, new short[]{374, 214, 399, 238})) {
                    game.keyPressed(7);
                }
                break;
        }
    }
    
    /**
     * 加载文本页：将文本按宽度分割成多行，每页6行，供菜单页翻页显示使用
     * @param text        要显示的文本
     */
    public static void loadTextPage(String text) {
        CGame.pageLines = null;
        CGame.pageLines = GameMath.splitLines(text, FontHolder.font, 380);
        // Rounds the line count up to whole pages of six. For example, 13 lines give (12 / 6) + 1
        // = 3 pages. No lines give -1 / 6 + 1 = 1, because Java integer division truncates toward
        // zero, so `pageCount` is at least 1 after this call.
        pageCount = (CGame.pageLines.length - 1) / 6 + 1;
        menuIndex = 0;
    }
    
    /**
     * 从流中加载指定的存档和物品数据：读取偏移表后只解析目标槽位及其用到的物品数据，其余部分跳过以节省内存
     * @param filePath 资源文件路径
     * @param indices 要加载的目标槽索引数组
     * @param slots 目标存档数组缓冲区
     * @param items 目标物品数组缓冲区
     */
    public static void loadResources(String filePath, int[] indices, SlotData[] slots, ItemData[] items) {
        // The file holds two shorts (slot count, item count), then slotCount + 1 int offsets, then
        // the slot records, then itemCount + 1 int offsets, then the item records. The difference
        // between neighbouring offsets is a record's length, used to skip records that are not
        // wanted.
        try {
            int index = 0;
            DataInputStream stream = CGame.openStream(filePath);
            // One bit per item index, 64 per long. For example, 64 items give 64 / 64 + 1 = 2
            // longs.
            long[] bitmap = new long[items.length / 64 + 1];
            short slotCount = stream.readShort();
            short itemCount = stream.readShort();
            int[] offsetTable = new int[slotCount + 1];

            for (int i = 0; i < offsetTable.length; ++i) {
                offsetTable[i] = stream.readInt();
            }

            ++stepCounter;

            int targetIndex;
            for (targetIndex = 0; targetIndex < slots.length; ++targetIndex) {
                // `indices` has to be ascending. `index` stops at the last element, so after the
                // last wanted slot is read, no later `targetIndex` matches and the rest are
                // skipped. With {0}, slot 0 is read and `index` goes to 1, is clamped back to 0,
                // and slots 1 onward are skipped.
                if (indices.length > 0 && targetIndex == indices[index]) {
                    slots[targetIndex] = SlotData.read(stream);
                    ++index;
                    if (index >= indices.length - 1) {
                        index = indices.length - 1;
                    }
                } else if (targetIndex < slotCount) {
                    // Positions past `slotCount` that are not in `indices` are neither read nor
                    // skipped. The result of `skip` is not checked.
                    stream.skip((long)(offsetTable[targetIndex + 1] - offsetTable[targetIndex]));
                }
            }

            ++stepCounter;
            offsetTable = new int[itemCount + 1];

            for (targetIndex = 0; targetIndex < offsetTable.length; ++targetIndex) {
                offsetTable[targetIndex] = stream.readInt();
            }

            // Every non-null slot, including one filled by an earlier call, marks the items it
            // uses in `bitmap`.
            for (targetIndex = 0; targetIndex < slots.length; ++targetIndex) {
                if (slots[targetIndex] != null) {
                    slots[targetIndex].markUsed(bitmap);
                }
            }

            ++stepCounter;

            for (targetIndex = 0; targetIndex < items.length && targetIndex < offsetTable.length - 1; ++targetIndex) {
                // An item is read only when its bit is set and its entry is still null. Items
                // already loaded are skipped, so the shared item table builds up across calls.
                if ((bitmap[targetIndex / 64] & 1L << targetIndex % 64) != 0L && items[targetIndex] == null) {
                    items[targetIndex] = ItemData.read(stream);
                } else {
                    stream.skip((long)(offsetTable[targetIndex + 1] - offsetTable[targetIndex]));
                }
            }

            ++stepCounter;
            // This is reached only when every read succeeds. On an exception the stack trace is
            // printed and `loading` keeps its value.
            loading = false;
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * 绘制：根据状态机在对应页面绘制主菜单、加载界面、声音设置页、文本翻页或 wonder 图片页
     * @param graphics     系统绘图上下文
     */
    public static void render(Graphics graphics) {
        // State 0 paints the menu and steps its animation on every frame. States 2 and any
        // unlisted value draw nothing.
        switch (state) {
            case 0:
                CGame.fillBackground(graphics, 0);
                // Points SlotData at the shared item table before the menu paints.
                SlotData.useImageTable(CGame.itemData);
                menu.paint(graphics);
                // The menu is shown: update takes its keys again.
                menuBusy = false;
                menu.update();
                // Animation 0 hands over to 1, and 2 to 3, once frame 4 is shown, so each intro
                // runs into its follow-on animation.
                if (menu.animation == 0 && menu.isAtFrame(4)) {
                    menu.setAnimation(1);
                    return;
                }

                if (menu.animation == 2 && menu.isAtFrame(4)) {
                    menu.setAnimation(3);
                }
                return;
            case 2:
            default:
                return;
            case 1:
            case 3:
                CGame.fillBackground(graphics, 0);
                if (0 != 0) {
                    loadProgress = (byte)(loadProgress + 2);
                    if (loadProgress >= 100) {
                        loadProgress = 99;
                    }

                    TextRenderer.drawString(graphics, "职业载入中" + (loadProgress > 100 ? 99 : (int) loadProgress) + "%", 200, 222, 33, 16777215);
                    graphics.drawRegion(CGame.progressBar, 0, 0, loadProgress * CGame.progressBar.getWidth() / 100, CGame.progressBar.getHeight(), 0, 200 - CGame.progressBar.getWidth() / 2, 225, 20);
                } else {
                    // The loading art and particle layer 5 are drawn only after the loading image
                    // exists. The panel is painted either way.
                    if (CGame.loadingImage != null) {
                        CGame.paintLoading(graphics);
                        if (Particle.layers[5] != null) Particle.layers[5].update(graphics);
                    }

                    GameUi.paintPanel(graphics);
                }

                return;
            case 4:
                graphics.drawImage(CGame.menuBackground, 0, 0, 0);
                graphics.drawImage(CGame.soundTitle, 150, 70, 3);
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the on button ends at x 160
                // and the off button starts at x 240. The selected and normal images swap with
                // `soundOn`.
                if (CGame.soundOn) {
                    graphics.drawImage(CGame.soundOnSelected, 160, 160, 40);
                    graphics.drawImage(CGame.soundOffNormal, 240, 160, 36);
                } else {
                    graphics.drawImage(CGame.soundOnNormal, 160, 160, 40);
                    graphics.drawImage(CGame.soundOffSelected, 240, 160, 36);
                }

                // Anchor 40 places the back icon in the bottom-right corner at (400, 240).
                graphics.drawImage(CGame.backIcon, 400, 240, 40);
                break;
            case 5:
            case 6:
                renderPages(graphics);
                break;
            case 7:
                CGame.fillBackground(graphics, 0);
                // Anchor 17 is HCENTER|TOP, so the current image hangs from the top centre. The
                // page number sits between the two arrows.
                graphics.drawImage(wonderImages[pageIndex], 200, 1, 17);
                CGame.drawSoftKeys(graphics, "下载", "返回", 240895, -1);
                GameMath.drawOutlinedText(graphics, "<<", 186, 200, 40, 8421504, 16777215);
                GameMath.drawOutlinedText(graphics, String.valueOf(pageIndex + 1), 200, 200, 33, 8421504, 16777215);
                GameMath.drawOutlinedText(graphics, ">>", 214, 200, 36, 8421504, 16777215);
        }

    }
    
    /**
     * 绘制槽位条：取槽位绘制矩形，调用 drawFrame 绘制
     * @param graphics     系统绘图上下文
     * @param code         槽位编号
     */
    public static final void drawSlot(Graphics graphics, int code) {
        drawFrame(graphics, getSlotRect(code)[0]);
    }
    
    /**
     * 绘制条框：在指定位置绘制条形框，带边框高亮和按高度展开动画效果
     * @param graphics     系统绘图上下文
     * @param rect         rect 数组
     */
    public static final void drawFrame(Graphics graphics, int[] rect) {
        // The bar is centred on the rectangle's middle and is 2 × `barHeight` tall. As `barHeight`
        // grows, the bar opens outward from that middle line.
        GameMath.fillTranslucentRect(graphics, rect[1] - 4, rect[2] + rect[4] / 2 - barHeight - 2, rect[3] + 8, barHeight << 1, barColor);
        graphics.setColor(borderColor);
        // The border sits one pixel outside the filled area and the highlight traces its inner
        // edge.
        graphics.drawRect(rect[1] - 4 - 1, rect[2] + rect[4] / 2 - barHeight - 2 - 1, rect[3] + 8 + 1, (barHeight << 1) + 1);
        graphics.setColor(highlightColor);
        graphics.drawRect(rect[1] - 4, rect[2] + rect[4] / 2 - barHeight - 2, rect[3] + 8 - 1, (barHeight << 1) - 1);
        // `barHeight` grows by 16 per call, capped at half the height. For the rectangle {-1, 8,
        // 178, 384, 60}, half is 30. Starting from 8, the next call draws 24, then 30, and the
        // call after that sets `barFull`. `barHeight` is static and only grows here.
        if (barHeight < rect[4] >> 1) {
            barHeight += 16;
            barHeight = barHeight < rect[4] >> 1 ? barHeight : rect[4] >> 1;
        } else {
            barFull = true;
        }

    }
    
    /**
     * 添加道具数据
     * @param item 要添加的道具对象
     * @return boolean 始终返回 true
     */
    public static boolean addItem(Item item) {
        // Always returns true. A second item with the same id replaces the first.
        pendingItems.put(String.valueOf(item.getId()), item);
        return true;
    }
    
    /**
     * 批量添加道具数据的方法：已有相同道具时叠加数量，否则以该数量加入
     * @param item  新道具对象
     * @param count 要添加的新道具的数量
     * @return 始终返回 true
     */
    public static boolean addOrStackItem(Item item, int count) {
        // Only the first existing item that Item.sameKind matches gets the count added.
        for (Enumeration e = cachedItems.keys(); e.hasMoreElements(); ) {
            // `Hashtable` enumeration order is unspecified, so when several cached items match,
            // which one takes the count is arbitrary.
            String key = (String) e.nextElement();
            Item existingItem = (Item) cachedItems.get(key);
            if (Item.sameKind(existingItem, item)) {
                existingItem.data[2] += count;
                return true;
            }
        }
        // A new kind is stored with exactly `count`, cast to short, so a count above 32767 wraps
        // negative.
        item.data[2] = (short)count;
        cachedItems.put(String.valueOf(item.getId()), item);
        return true;
    }


    /**
     * 根据传入的code参数获取槽位矩形
     * @param code 槽位编号
     * @return 槽位矩形的二维数组，如果找不到对应的槽位矩形，则返回null
     */
    public static final int[][] getSlotRect(int code) {
        int[][] rect;
        // Only these four codes have rectangles. Any other code returns null.
        switch (code) {
            case 327680:
                rect = slotRects[0];
                break;
            case 327681:
                rect = slotRects[1];
                break;
            case 327682:
                rect = slotRects[2];
                break;
            case 327683:
                rect = slotRects[3];
                break;
            default:
                rect = null;
        }

        return rect;
    }
    
    /**
     * 释放资源：释放本类持有的资源包
     */
    public static void release() {
        if (resources != null) {
            // Repeats the marking step of `loadResources` for slot 0, then releases that slot and
            // every item it marked.
            int[] indices = new int[]{0};
            SlotData[] files = resources;
            ItemData[] items = CGame.itemData;
            long[] allocated = new long[items.length / 64 + 1];

            for(int i = 0; i < indices.length; ++i) {
                if (files[indices[i]] != null) {
                    files[indices[i]].markUsed(allocated);
                    files[indices[i]].release();
                }
            }

            for(int i = 0; i < items.length; ++i) {
                if ((allocated[i / 64] & 1L << i % 64) != 0L) {
                    items[i].release();
                }
            }
        }

        // With `resources` and `menu` null, the next `startLoading` reloads them from the file.
        resources = null;
        menu = null;
        System.gc();
        charImage = null;
        MusicPlayer.unload(0);
    }
    
    /**
     * 绘制页面：分页绘制当前页文本和翻页按钮
     * @param graphics     系统绘图上下文
     */
    public static void renderPages(Graphics graphics) {
        // Wraps an out-of-range page into range. With 3 pages, -1 becomes 2 and 3 becomes 0. This
        // relies on `pageCount` being non-zero, as `loadTextPage` ensures.
        if (menuIndex >= pageCount || menuIndex < 0) {
            menuIndex = (menuIndex + pageCount) % pageCount;
        }

        // Six lines per page, the same divisor as in `loadTextPage`.
        int start = menuIndex * 6;

        if (state == 6) {
            graphics.drawImage(CGame.menuBackground, 0, 0, 0);

            // Lines are spaced 23 px apart from y 50. Anchor 33 is HCENTER|BOTTOM, centred on x
            // 200.
            for(int i = 0; i < 6 && start + i < CGame.pageLines.length; ++i) {
                GameMath.drawOutlinedText(graphics, CGame.pageLines[start + i], 200, i * 23 + 50, 33, 16777215, -1);
            }
        }

        // The help page shows an image instead of text lines. The arrows and back icon are drawn
        // for both pages.
        if (state == 5) {
            graphics.drawImage(CGame.helpImage, 0, 0, 0);
        }

        // The left arrow is hidden on the first page and the right arrow on the last, matching the
        // limits the paging keys keep in `update`.
        if (menuIndex != 0) {
            GameMath.drawOutlinedText(graphics, "<<", 186, 200, 40, 8421504, 16777215);
        }

        if (menuIndex != pageCount - 1) {
            GameMath.drawOutlinedText(graphics, ">>", 214, 200, 36, 8421504, 16777215);
        }

        graphics.drawImage(CGame.backIcon, 400, 240, 40);
    }
    
    /**
     * 绘制选择光标：按槽位编号移动光标位置，并绘制带描边的标签文字
     * @param graphics     系统绘图上下文
     * @param slot         槽位编号
     */
    public static void drawSoundOption(Graphics graphics, int slot) {
        int[] rect = getSlotRect(slot)[1];
        
        // Code 327680 adds 1 and keeps the result at or below 0: from 0 it stays 0, and from -2 it
        // becomes -1. Code 327681 subtracts 1 and keeps the result at or above 0. When the value
        // equals `soundMax`, both jump to a fixed value (-2 or 2).
        switch (slot) {
            case 327680:
                if (soundSelection == soundMax) {
                    soundSelection = -2;
                } else {
                    ++soundSelection;
                    soundSelection = soundSelection < 0 ? soundSelection : 0;
                }
                break;
            case 327681:
                if (soundSelection == soundMax) {
                    soundSelection = 2;
                } else {
                    --soundSelection;
                    soundSelection = soundSelection > 0 ? soundSelection : 0;
                }
            default:
                break;
        }

        // The cursor moves by half the rectangle width per step. For the rectangle {-1, 2, 160,
        // 103, 16}, half is 51, so a selection of -1 puts the cursor at x 2 - 51 = -49.
        int halfWidth = rect[3] >> 1;
        graphics.drawImage(CGame.cursorImage, rect[1] + soundSelection * halfWidth, rect[2] + rect[4], 36);
        // Three dark copies at one-pixel offsets are drawn first, then the label in the highlight
        // colour on top, to give an outline.
        TextRenderer.drawString(graphics, CGame.cursorLabel, rect[1] + halfWidth + soundSelection * halfWidth + 1, rect[2], 17, 0);
        TextRenderer.drawString(graphics, CGame.cursorLabel, rect[1] + halfWidth + soundSelection * halfWidth, rect[2] + 1, 17, 0);
        TextRenderer.drawString(graphics, CGame.cursorLabel, rect[1] + halfWidth + soundSelection * halfWidth + 1, rect[2] + 1, 17, 0);
        TextRenderer.drawString(graphics, CGame.cursorLabel, rect[1] + halfWidth + soundSelection * halfWidth, rect[2], 17, 16776960);
    }
    
    /**
     * 更新：根据当前菜单状态更新UI和逻辑
     */
    public static void update() {
        String[] menuItems;
        int menuIndex;
        switch(state) {
            case 0:
                // `render` clears `menuBusy` after painting, so at most one move is taken per
                // painted frame.
                if (menuBusy) {
                    return;
                }

                menuItems = MainMenu.menuItems;
                menuIndex = MainMenu.menuIndex;
                if (KeyState.isJustPressed(10)) {
                    ++menuIndex;
                    // Wraps forward past the empty tail entries: from 6, it steps through 7 and 8
                    // and lands on 0.
                    menuIndex %= menuItems.length;

                    // 跳过空的菜单项
                    while (menuItems[menuIndex] == null || menuItems[menuIndex].equals("")) {
                        ++menuIndex;
                        menuIndex %= menuItems.length;
                    }

                    MusicPlayer.play(1, 1);
                    menuBusy = true;
                } else if (KeyState.isJustPressed(5)) {
                    --menuIndex;
                    // Adding the length before the modulo keeps the index non-negative. From 0 it
                    // becomes 8, and the loop steps down past 8 and 7 to 6.
                    menuIndex = (menuIndex + menuItems.length) % menuItems.length;

                    while (menuItems[menuIndex] == null || menuItems[menuIndex].equals("")) {
                        --menuIndex;
                        menuIndex %= menuItems.length;
                    }

                    menuBusy = true;
                    MusicPlayer.play(1, 1);
                }

                MainMenu.menuIndex = menuIndex;
                // Only the confirm code 327680 acts on the entry that is now selected.
                if (!KeyState.isJustPressed(327680)) {
                    return;
                }

                switch(MainMenu.menuIndex) {
                    case -7:
                        savedIndex = -7;
                        state = 7;
                        wonderImages = new Image[2];
                        pageIndex = 0;
                        wonderImages[pageIndex] = GameMath.loadImage("wonder" + (pageIndex + 1), wonderImages[pageIndex]);
                        return;
                    case 0:
                        // When `CGame.deviceCheck` is set and `CGame.isEmulator()` is true, a
                        // message is printed and the menu stays open.
                        if (CGame.deviceCheck && CGame.isEmulator()) {
                            System.out.println("请在真机上运行！");
                            return;
                        }

                        GameUi.mode = 0;
                        savedIndex = 0;
                        state = 1;
                        startChapter();
                        return;
                    case 1:
                        if (CGame.deviceCheck && CGame.isEmulator()) {
                            System.out.println("请在真机上运行！");
                            return;
                        }

                        GameUi.mode = 1;
                        savedIndex = 1;
                        state = 3;
                        startChapter();
                        return;
                    case 2:
                        try {
                            // `CGame.running` is cleared before the platform request is made. A
                            // `ConnectionNotFoundException` from the request is ignored.
                            CGame.running = false;
                            CMIDlet.instance.platformRequest(GameConfig.moreGamesUrl);
                        } catch (ConnectionNotFoundException ignored) {
                        }

                        return;
                    case 3:
                        savedIndex = 3;
                        state = 4;
                        syncSoundSelection();
                        return;
                    case 4:
                        savedIndex = 4;
                        state = 5;
                        loadTextPage(CGame.helpText[0]);
                        return;
                    case 5:
                        savedIndex = 5;
                        state = 6;
                        loadTextPage(CGame.aboutText[0]);
                        return;
                    case 6:
                        savedIndex = 6;
                        // State 8 makes the next `update` call `CMSMS.exitGame`.
                        state = 8;
                    default:
                        return;
                }
            case 1:
            case 3:
                // The panel is updated only after `loading` has been cleared.
                if (!loading) {
                    GameUi.updatePanel();
                }
                break;
            case 2:
                CMSMS.moreGame();
                break;
            case 5:
            case 6:
                if (KeyState.isJustPressed(131072)) {
                    state = 0;
                    CGame.pageLines = null;
                    MainMenu.menuIndex = savedIndex;
                }

                // Paging stops at the first and last pages here, while `renderPages` wraps any
                // value that is already out of range.
                if (KeyState.isJustPressed(8)) {
                    if (MainMenu.menuIndex < pageCount - 1) {
                        ++MainMenu.menuIndex;
                    }
                } else if (KeyState.isJustPressed(4) && MainMenu.menuIndex > 0) {
                    --MainMenu.menuIndex;
                }
                break;
            case 7:
                // In the image viewer, code 65536 only pauses for 100 ms.
                if (KeyState.isJustPressed(65536)) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else if (KeyState.isJustPressed(131072)) {
                    clearWonderImages();
                } else if (KeyState.isJustPressed(4)) {
                    // Both paging keys step forward modulo 2 and reload the shown image into its
                    // slot.
                    pageIndex = ++pageIndex % 2;
                    wonderImages[pageIndex] = GameMath.loadImage("wonder" + (pageIndex + 1), wonderImages[pageIndex]);
                } else if (KeyState.isJustPressed(8)) {
                    pageIndex = ++pageIndex % 2;
                    wonderImages[pageIndex] = GameMath.loadImage("wonder" + (pageIndex + 1), wonderImages[pageIndex]);
                }
                break;
            case 8:
                CMSMS.exitGame();
        }

    }
    
    /**
     * 绘制剧情：滚动显示剧情文字和剧情图片，播放完后切换场景，最后绘制渐变黑色覆盖
     * @param graphics     系统绘图上下文
     */
    public static void renderStory(Graphics graphics) {
        CGame.fillBackground(graphics, 0);
        // Step 0 scrolls the intro text. Step 1 changes the scene on every frame.
        switch (storyStep) {
            case 1:
                CGame.changeScene(0);
                break;
            case 0:
                // The text starts at y 120 and rises 1 px per frame, because `storyTimer` is
                // incremented before it is used. The returned height decides when scrolling ends.
                textHeight = GameMath.drawScrollingText(graphics, "\u81ea\u4ece\u4e0a\u6b21\u632b\u8d25\u8111\u5b50\u535a\u58eb\u7684\u9634\u8c0b\u4e4b\u540e\uff0c\u7ebd\u7ea6\u56db\u4fa0\u5df2\u7ecf\u8fc7\u4e0a\u4e86\u4e00\u6bb5\u5e73\u9759\u7684\u65e5\u5b50\uff0c\u4ed6\u4eec\u7684\u8001\u5e08\u4e5f\u51c6\u5907\u5ea6\u8fc7\u4ed6\u7684108\u5c81\u751f\u65e5\uff0c\u4e0d\u8fc7\u94c1\u9762\u4fa0\u548c\u94a2\u53c9\u4fa0\u53ef\u4e0d\u4f1a\u95f2\u7740\u2026\u2026", 120 - ++storyTimer, new short[]{-1, 20, 140, 360, 80}, 17, 16764536);
                if (CGame.dialogCover != null) {
                    graphics.drawImage(CGame.dialogCover, 200, 140, 17);
                    // Transform 3 is `Sprite.TRANS_ROT180`, so a rotated copy of the cover frames
                    // the bottom edge at y 220, mirroring the upright one at y 140.
                    graphics.drawRegion(CGame.dialogCover, 0, 0, CGame.dialogCover.getWidth(), CGame.dialogCover.getHeight(), 3, 200, 220, 33);
                }

                // Scrolling ends when the timer reaches the text height minus 80. For example, a
                // 300 px text ends after 220 frames. The fade then starts from the current
                // `fadeAlpha`, which this path does not reset.
                if (storyTimer >= textHeight - 80) {
                    storyTimer = 0;
                    storyStep = 1;
                    fadeState = 1;
                }

                graphics.drawImage(storyImage, 200, 60, 3);
        }

        switch (fadeState) {
            case 1:
                if ((fadeAlpha -= 5) >= 0) {
                    // Puts `fadeAlpha` in the top byte of the colour, over a zero colour value.
                    GameMath.fillTranslucentRect(graphics, 0, 0, 400, 240, fadeAlpha << 24);
                } else {
                    fadeState = -1;
                }
        }
    }
    
    /**
     * 返回主菜单：恢复之前的菜单选项并清除加载标志
     */
    public static void resetToMenu() {
        // Unlike `exitToMenu`, this also clears `loading`.
        menuIndex = savedIndex;
        state = 0;
        loading = false;
    }
    
    /**
     * 返回主菜单：恢复之前的菜单选项
     */
    public static void exitToMenu() {
        state = 0;
        menuIndex = savedIndex;
    }
    
    /**
     * 清除剧情：卸载剧情图片资源并重置剧情阶段
     */
    public static void clearStory() {
        storyImage = null;
        storyStep = 0;
    }
    
    /**
     * 加载剧情：加载剧情图片和对话框背景图片
     */
    public static void loadStory() {
        storyImage = GameMath.loadImage("story_1", storyImage);
        CGame.dialogCover = GameMath.loadImage("dialogCover", CGame.dialogCover);
    }
    
    /**
     * 推进剧情：按键时推进剧情阶段并重新开始渐变，剧情推进后切换场景
     */
    public static void advanceStory() {
        // Key 16 skips ahead: it restarts the fade at full alpha, resets the timer and advances
        // the step. After that, every call with a step above 0 changes the scene.
        if (KeyState.isJustPressed(16)) {
            fadeAlpha = 255;
            fadeState = 1;
            storyTimer = 0;
            ++storyStep;
        }

        if (storyStep > 0) {
            CGame.changeScene(0);
        }

    }
    
    /**
     * 清除 wonder 图片：卸载图片资源，返回主菜单页面
     */
    private static void clearWonderImages() {
        // State 0 is set without restoring `menuIndex`. Entry -7 in `update` creates a new array
        // before loading an image.
        for(int i = 0; i < 2; ++i) {
            wonderImages[i] = null;
        }

        wonderImages = null;
        state = 0;
    }
    
    /**
     * 开始游戏：重置游戏和界面，新游戏时在后台线程加载尚未载入的数据
     */
    private static void startChapter() {
        CGame.resetGame();
        GameUi.resetPanel();
        // Only a new game (mode 0) loads data. Continue returns after the reset.
        if (GameUi.mode != 0) {
            return;
        }

        // The outer loop only checks whether any sprite is missing. The inner loop collects all
        // missing indices, and one load thread is started. For example, with `sprites[0]` loaded
        // and `sprites[1]` null, `selectedSlots` is {1}. If neither is missing, `loading` is left
        // as it was.
        for(int i = 0; i < 2; ++i) {
            if (CGame.sprites[i] == null) {
                loading = true;
                stepCounter = 0;
                loadProgress = 0;
                int[] missing = new int[2];
                int count = 0;

                for(int slot = 0; slot < 2; ++slot) {
                    if (CGame.sprites[slot] == null) {
                        missing[count++] = slot;
                    }
                }

                selectedSlots = new int[count];
                System.arraycopy(missing, 0, selectedSlots, 0, count);
                (new LoadThread()).start();
                return;
            }
        }
    }
    
    /**
     * 同步声音设置：将菜单选项与实际声音开关状态同步
     */
    private static void syncSoundSelection() {
        // Reuses `menuIndex` as the sound choice: 0 for on, 1 for off.
        menuIndex = CGame.soundOn ? 0 : 1;
    }
}
