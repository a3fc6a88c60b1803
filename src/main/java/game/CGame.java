/*
 * Runs the whole game on one canvas: a loop thread calls update then paint about every 50 ms, and
 * the byte state picks which screen handles input and drawing. For play (4) and scripts (8) it
 * owns the scene: changeScene builds the tile map from text rows, spawns actors into the static
 * actor table (slot 0 is always the hero), and updateWorld ticks actors, pickups and projectiles
 * before the camera follows the hero. Trigger zones hand scripts to a small interpreter
 * (runScript, runCommand, waitDone) that runs commands until one has to wait for a key, a key
 * playback, a challenge or a walk. Shared statics such as player, actors, cameraX/Y and
 * gameVariables are read and written by the other classes.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas: a loop of 50 ms frames and the state machine.
 * States: 0 the activation dialog, 1 the more-games screen (instead of the dialog once the game
 * is activated), 2 the main menu (MainMenu), 3 the story intro, 4 play, 5 the hero is dead
 * (GameUi frame 29), 6 an in-game screen (GameUi; its frame is set first), 8 a script runs,
 * 9 the stage result (GameUi frame 17), 17 the stat bonus (GameUi frame 18), 19 a purchase.
 */
public final class CGame extends Canvas implements Runnable {
    /**
     * Set by run; the loop ends when this becomes false.
     */
    public static boolean running;
    public static byte state;
    /**
     * setState keeps the state that was left here.
     */
    public static byte previousState;
    /** Milliseconds per frame. */
    public static int frameTime = 50;
    public static int eventCounter;
    /** The state that follows a cleared stage quota: the stage result. */
    public static byte nextLevelState = 9;
    /**
     * Frame-time pacing: an update step plus paint that take 30 ms leave a 20 ms sleep.
     */
    public static int screen;
    public static int pendingScreen;
    public static DialogBox pendingDialog;

    // The scene and its actors. Slot 0 of the actor table is the hero.
    public static int sceneId;
    /**
     * Slot 0 is the hero, kept across scenes; slots 1.. are taken by createActor and emptied by
     * releaseScene.
     */
    public static Actor[] actors = new Actor[128];
    /**
     * Rebuilt every frame by buildActorLists; only the first enemyCount and objectCount entries
     * are valid.
     */
    public static short[] enemyIds = new short[128];
    public static int enemyCount;
    public static short[] objectIds = new short[128];
    public static int objectCount;
    /** The coins and props that the hero bumps into in the running scenes (GameState.isShopScene). */
    public static Vector contactActors = new Vector();
    /**
     * The zone whose script last ran; it is cleared in play once the hero stands outside its area.
     */
    public static TriggerZone activeTrigger;
    public static short[] currentScript;
    public static Stage currentStage;
    public static DialogBox window = new DialogBox();
    public static boolean spotlight;
    public static Actor spotlightActor;
    public static boolean interactEnabled;
    public static GameState player;
    public static byte heroSprite;
    public static byte roleId;
    /** Where a dead hero wakes up in the inn town (scene 4). */
    public static Cell revivePoint = new Cell((short) 21, (short) 11);

    // The world camera and map.
    public static int cameraX;
    public static int cameraY;
    /** The visible world {l, t, r, b}. */
    public static short[] viewRect = new short[4];
    /** The map {l, t, r, b} in pixels. */
    public static short[] mapBounds = new short[4];
    /**
     * null outside a game; actors then move without walls and paintWorld only clears the screen.
     */
    public static TileMap tileMap;

    // Sprites and images.
    public static SlotData[] sprites = new SlotData[76];
    public static ItemData[] itemData = new ItemData[256];
    public static int iconSpriteId = 10;
    public static short effectSpriteId = 9;
    public static short projectileSpriteId = 8;
    public static Image menuBackground;
    public static Image soundTitle;
    public static Image soundOnSelected;
    public static Image soundOffNormal;
    public static Image soundOnNormal;
    public static Image soundOffSelected;
    public static Image backIcon;
    public static Image helpImage;
    public static Image cursorImage;
    public static Image loadingImage;
    public static Image dialogCover;
    public static Image skyImage;
    public static Image gaugeImage;
    public static Image buffIcons;
    public static Image levelIcon;
    public static Image lockIcon;
    public static Image equippedIcon;
    public static Image progressBar;
    public static Image digitSheet;

    // Texts.
    public static String[] texts = SceneData.TEXTS;
    public static String[] helpText = {"【移动】方向键或2、4、6、8键移动。&【攻击】5键或确定键攻击，连续攻击打出连招。"
            + "&【技能】1、3、7、9键施放技能，需要魔法值，有冷却时间。&【拾取】走近物品即可拾取，宠物也会帮你拾取。"
            + "&【菜单】右软键打开游戏菜单：状态、背包、技能、宠物、地图和设置。"
            + "&【城镇】在城镇中可以购物、存放物品、兑换素材和抽取宝箱。"
            + "&【升级】击败敌人获得经验；能量管满100时可以提升属性。"
            + "&【存档】进入场景时自动存档，继续游戏从存档处开始。"};
    public static String[] aboutText = {"一款横版格斗动作游戏。&两名英雄可供选择：铁面和钢叉。"
            + "&打败一波波敌人，收集装备，培养宠物，挑战更强的关卡。&触屏和按键均可操作。"};
    public static String[] pageLines;
    public static String cursorLabel = "";
    public static String noticeText;
    public static boolean showNotice;
    /** On-screen messages (LogEntry), shown one after another. */
    public static Vector messages = new Vector();

    // Settings and saved state.
    public static boolean soundOn = true;
    /** The game variables; those whose variableSaveTypes entry is 0 are kept by SaveManager too. */
    public static short[] gameVariables = new short[100];
    /**
     * An entry of 0 marks a variable that a new game does not clear.
     */
    public static byte[] variableSaveTypes = new byte[100];
    public static int coins;
    public static boolean vibrationEnabled;
    public static boolean comboEnabled = true;
    public static boolean hudDirty;
    /** Off: the game runs on the emulator. */
    public static boolean deviceCheck = false;
    public static int[] skillCooldowns = new int[4];

    /** Frames a message stays on screen. */
    private static final int MESSAGE_FRAMES = 20;
    /** The key that opens the in-game menu in play: the right soft key, the screens' own back key. */
    private static final int PAUSE_KEY = 131072;
    /**
     * Frames the front message has been shown; reset when it is dropped.
     */
    private static int messageFrames;
    private static int shakeStrength;
    /**
     * Counts down once per updateWorld; while above 0 paintWorld offsets the camera.
     */
    private static int shakeFrames;
    /** The area the camera keeps to while a stage runs, or null. */
    private static short[] cameraArea;
    /** 15: the hero can't leave the view while a stage runs; 14: free. */
    private static int sceneType = 14;

    // The script runner.
    private static int scriptPos;
    /**
     * Set by commands that must finish before the script goes on; waitDone decides when that
     * happens.
     */
    private static boolean scriptWaiting;
    /** Game variable that gets the result of the running key-sequence challenge (1 passed, 2 failed). */
    private static int challengeVariable;

    static {
        // Every variable starts as type 1, so all of them are cleared by a new game except
        // variable 52.
        for (int i = 0; i < variableSaveTypes.length; i++) {
            variableSaveTypes[i] = 1;
        }
        // Variable 52 (the game is activated) belongs to the device, not to a save slot.
        variableSaveTypes[52] = 0;
    }

    public CGame() {
        // SaveManager is created before the activation check, and the check's saved result picks
        // the first state.
        setFullScreenMode(true);
        new SaveManager();
        new ActivationScreen(400, 240).start2(false, false, CMIDlet.instance);
        ActivationScreen.initKeys(1, 2, 6, 7, 0);
        loadMenuImages();
        if (ActivationScreen.savedActivated) {
            setState((byte) 1);
        } else {
            ActivationScreen.showPayPrompt();
            setState((byte) 0);
        }
    }

    /** Enters a state; the state left becomes previousState. */
    public static void setState(byte newState) {
        // previousState is overwritten on every call, including a call that re-enters the same
        // state.
        previousState = state;
        state = newState;
        switch (newState) {
        case 2:
            MainMenu.startLoading();
            break;
        case 3:
            MainMenu.loadStory();
            break;
        case 5:
            GameUi.setFrame(29);
            break;
        case 8:
            // Key playback ends by entering state 8 again: the script goes on.
            scriptWaiting = false;
            break;
        case 9:
            openStageResult();
            break;
        default:
            break;
        }
    }

    public static void loadMenuImages() {
        menuBackground = GameMath.loadImage("menuBackground", menuBackground);
        soundTitle = GameMath.loadImage("soundTitle", soundTitle);
        soundOnSelected = GameMath.loadImage("soundOnSelected", soundOnSelected);
        soundOffNormal = GameMath.loadImage("soundOffNormal", soundOffNormal);
        soundOnNormal = GameMath.loadImage("soundOnNormal", soundOnNormal);
        soundOffSelected = GameMath.loadImage("soundOffSelected", soundOffSelected);
        backIcon = GameMath.loadImage("backIcon", backIcon);
        helpImage = GameMath.loadImage("helpImage", helpImage);
        cursorImage = GameMath.loadImage("cursorImage", cursorImage);
        loadingImage = GameMath.loadImage("loadingImage", loadingImage);
        progressBar = GameMath.loadImage("progressBar", progressBar);
    }

    /** The images of play. */
    private static void loadGameImages() {
        gaugeImage = GameMath.loadImage("gaugeImage", gaugeImage);
        buffIcons = GameMath.loadImage("buffIcons", buffIcons);
        levelIcon = GameMath.loadImage("levelIcon", levelIcon);
        lockIcon = GameMath.loadImage("lockIcon", lockIcon);
        equippedIcon = GameMath.loadImage("equippedIcon", equippedIcon);
        digitSheet = GameMath.loadImage("digitSheet", digitSheet);
        skyImage = GameMath.loadImage("skyImage", skyImage);
    }

    public void run() {
        running = true;
        // update then a synchronous repaint; the sleep fills the rest of the 50 ms frame and is
        // never shorter than 1 ms, so the thread always yields. An interrupt ends the loop without
        // clearing running.
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            long rest = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame of logic for the current state. */
    public static void update() {
        switch (state) {
        case 0:
            ActivationScreen.processKey();
            if (ActivationScreen.confirmed) {
                setState((byte) 2);
            }
            break;
        case 1:
            // The more-games screen is left when its key handler returns false or the player
            // confirms.
            if (!ActivationScreen.processMoreGameKey() || ActivationScreen.confirmed) {
                setState((byte) 2);
            }
            break;
        case 2:
            KeyState.update();
            MainMenu.update();
            break;
        case 3:
            KeyState.update();
            MainMenu.advanceStory();
            // A scene requested during the story is loaded only here, after the story frame has
            // run, so it never happens from inside the story's own paint or update.
            if (pendingScene >= 0) {
                MainMenu.clearStory();
                changeScene(pendingScene, (short) -1, (short) -1, -1, true);
                pendingScene = -1;
            }
            break;
        case 4:
            KeyState.update();
            // While an achievement is shown, play is frozen: neither the pause key nor the world
            // is processed.
            if (GameUi.isAchievementShown()) {
                break;
            }
            if (KeyState.isJustPressed(PAUSE_KEY)) {
                GameUi.setFrame(0);
                setState((byte) 6);
                break;
            }
            updateWorld();
            break;
        case 8:
            KeyState.update();
            runScript();
            // A command may have left state 8 (a screen, a scene change, the end of the script),
            // so the world is updated only if the script is still running.
            if (state == 8) {
                updateWorld();
            }
            break;
        case 19:
            // Input is not read during a purchase; only the charging result is polled.
            SaveManager.pollSmsResult();
            break;
        default:
            // States 5, 6, 9 and 17 all go to GameUi, which reads the frame set on entry.
            KeyState.update();
            GameUi.updateInput();
            break;
        }
    }

    protected void paint(Graphics g) {
        switch (state) {
        case 0:
            ActivationScreen.paintDialog(g);
            break;
        case 1:
            ActivationScreen.drawMoreGame(g);
            break;
        case 2:
            MainMenu.render(g);
            break;
        case 3:
            MainMenu.renderStory(g);
            break;
        case 4:
        // Play and scripts draw the same world; the dialog window is added inside paintWorld when
        // state is 8.
        case 8:
            paintWorld(g);
            GameUi.paintAchievement(g);
            break;
        case 19:
            paintWorld(g);
            paintPurchase(g);
            break;
        default:
            paintWorld(g);
            GameUi.paint(g);
            break;
        }
    }

    // ------------------------------------------------------------------ the world

    /** One frame of the scene: the hero, every active actor, pickups, projectiles, camera. */
    private static void updateWorld() {
        // The id lists are rebuilt before any actor runs, so they reflect the actors alive at the
        // start of the frame.
        buildActorLists();
        // A zone fires again once the hero has left it (TriggerZone skips the zone that fired
        // last, and retires it when another fires).
        if (state == 4 && activeTrigger != null
                && !GameMath.pointInRect(player.attrs[8], player.attrs[9], activeTrigger.getArea())) {
            activeTrigger = null;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || !a.hasFlag(8) || a.hasFlag(8192)) {
                continue;
            }
            // A Stage that reports done ends the level; a trigger that reports done starts the
            // script it loaded into currentScript.
            if (a.updateState()) {
                if (a instanceof Stage) {
                    setState(nextLevelState);
                } else if (a instanceof TriggerZone && currentScript != null) {
                    startScript();
                }
            }
            // Once an actor has switched the game to another state the remaining actors wait for
            // the next frame of play.
            if (state != 4 && state != 8) {
                break;
            }
        }
        // Walking backwards lets removeElementAt drop removed pickups without skipping the next
        // one.
        for (int i = ObjectList.items.size() - 1; i >= 0; i--) {
            Actor pickup = (Actor) ObjectList.items.elementAt(i);
            if (pickup.hasFlag(8192)) {
                ObjectList.items.removeElementAt(i);
            } else {
                pickup.updateState();
            }
        }
        for (int i = contactActors.size() - 1; i >= 0; i--) {
            Actor a = (Actor) contactActors.elementAt(i);
            if (a.hasFlag(8192) || !a.hasFlag(16)) {
                contactActors.removeElementAt(i);
            }
        }
        Projectile.updateAll();
        if (sceneType == 15 && cameraArea != null && player != null) {
            // The stage holds the hero inside its arena.
            player.attrs[8] = (short) Math.max(cameraArea[0] + 16, Math.min(cameraArea[2] - 16, player.attrs[8]));
        }
        followHero();
        // Each message stays MESSAGE_FRAMES frames, 20 * 50 ms = 1 s, then the next one moves up.
        if (messages.size() > 0 && ++messageFrames >= MESSAGE_FRAMES) {
            messages.removeElementAt(0);
            messageFrames = 0;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
        }
        // Cooldowns count down in frames, only while the world runs.
        for (int i = 0; i < skillCooldowns.length; i++) {
            if (skillCooldowns[i] > 0) {
                skillCooldowns[i]--;
            }
        }
    }

    /** The id lists: enemies (Attacker, MobActor, SummonerUnit) and other hittable objects. */
    private static void buildActorLists() {
        enemyCount = 0;
        objectCount = 0;
        // Slot 0 is skipped, so the hero is never in either list; removed and inactive actors are
        // left out too.
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || a.hasFlag(8192) || !a.hasFlag(8)) {
                continue;
            }
            if (a instanceof Attacker || a instanceof MobActor || a instanceof SummonerUnit) {
                enemyIds[enemyCount++] = (short) i;
            } else if (!(a instanceof ObjectList || a instanceof TriggerZone || a instanceof Stage
                    || a instanceof SpawnSequence || a instanceof GameState2)) {
                objectIds[objectCount++] = (short) i;
            }
        }
    }

    /** The camera keeps the hero at the centre, within the map (or the stage's area). */
    private static void followHero() {
        if (player == null || tileMap == null) {
            return;
        }
        short[] area = cameraArea != null ? cameraArea : mapBounds;
        // Example: a hero at x 150 gives x -50, raised to the area's left edge 0; at x 1000 in a
        // 1100 px wide area the camera stops at 1100 - 400 = 700 so the view never leaves the
        // area.
        int x = player.attrs[8] - 200;
        int y = player.attrs[9] - 150;
        x = Math.max(area[0], Math.min(area[2] - 400, x));
        y = Math.max(area[1], Math.min(area[3] - 240, y));
        setCamera(x, y);
    }

    private static void paintWorld(Graphics g) {
        if (player == null || tileMap == null) {
            fillBackground(g, 0);
            return;
        }
        int shakeX = 0;
        int shakeY = 0;
        if (shakeFrames > 0) {
            // Bits 0 and 1 of the remaining frame count flip the x and y signs, so the picture
            // jumps between the four diagonal offsets.
            shakeX = (shakeFrames & 1) == 0 ? shakeStrength : -shakeStrength;
            shakeY = (shakeFrames & 2) == 0 ? shakeStrength : -shakeStrength;
        }
        int cx = cameraX;
        int cy = cameraY;
        // The camera is offset only while the world is drawn and restored before the HUD, so the
        // HUD never shakes and followHero's position is kept.
        cameraX -= shakeX;
        cameraY -= shakeY;
        fillBackground(g, 0x203040);
        if (skyImage != null) {
            GameState.scrollBackground(g, 0);
        }
        paintMap(g);
        paintActors(g);
        for (int i = Projectile.pool.length - 1; i >= 0; i--) {
            Projectile p = Projectile.pool[i];
            if (p.data[0] >= 0) {
                p.render(g, p.data[Projectile.OFFSET_X] - cameraX, p.data[Projectile.OFFSET_Y] - cameraY);
            }
        }
        Particle.drawAll(g);
        cameraX = cx;
        cameraY = cy;
        paintHud(g);
        if (state == 8) {
            window.paint(g);
        }
        if (SpawnSequence.started) {
            SpawnSequence.instance.paint(g);
        }
    }

    /** The walls of the map (the blocking layer) over the ground. */
    private static void paintMap(Graphics g) {
        int size = tileMap.tileWidth();
        // Example: cameraX 100 with 16 px tiles draws columns 6 to 500 / 16 = 31, limited to the
        // map's last column.
        int firstCol = Math.max(0, cameraX / size);
        int firstRow = Math.max(0, cameraY / size);
        int lastCol = Math.min(tileMap.mapWidth() / size - 1, (cameraX + 400) / size);
        int lastRow = Math.min(tileMap.mapHeight() / size - 1, (cameraY + 240) / size);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int x = col * size;
                int y = row * size;
                // changeScene stores walls as 0 and open tiles as -1, so any value of 0 or more
                // draws as a wall.
                boolean wall = tileMap.getLayerValue((byte) 1, x, y) >= 0;
                g.setColor(wall ? 0x4A3A2A : ((row + col & 1) == 0 ? 0x6A7A4A : 0x647444));
                g.fillRect(x - cameraX, y - cameraY, size, size);
            }
        }
    }

    /** Visible actors and pickups, back to front by their feet. */
    private static void paintActors(Graphics g) {
        // A new list is built every frame; pickups are sorted together with table actors so they
        // overlap correctly.
        Vector order = new Vector();
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a.hasFlag(16) && !a.hasFlag(8192)) {
                insertByDepth(order, a);
            }
        }
        for (int i = 0; i < ObjectList.items.size(); i++) {
            Actor a = (Actor) ObjectList.items.elementAt(i);
            if (a.hasFlag(16) && !a.hasFlag(8192)) {
                insertByDepth(order, a);
            }
        }
        for (int i = 0; i < order.size(); i++) {
            Actor a = (Actor) order.elementAt(i);
            a.render(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
        }
    }

    private static void insertByDepth(Vector order, Actor a) {
        int i = order.size();
        // An insertion sort on feet y: the actor goes after every actor at the same or a smaller
        // y. Example: order y {40, 60, 60} and a new y 60 inserts at the end; a new y 50 goes
        // between 40 and the first 60.
        while (i > 0 && ((Actor) order.elementAt(i - 1)).attrs[9] > a.attrs[9]) {
            i--;
        }
        order.insertElementAt(a, i);
    }

    /** HP and MP bars, buff icons, the boss bar and the current message. */
    private static void paintHud(Graphics g) {
        g.setClip(0, 0, 400, 240);
        // Percent values become bar widths: HP 50 of 200 gives 25 px of the 100 px inner bar; a
        // max of 0 shows an empty bar.
        int hp = player.stats[3] > 0 ? player.stats[2] * 100 / player.stats[3] : 0;
        int mp = player.stats[5] > 0 ? player.stats[4] * 100 / player.stats[5] : 0;
        paintBar(g, 6, 6, hp, 0xE02020, "HP " + player.stats[2] + "/" + player.stats[3]);
        paintBar(g, 6, 20, mp, 0x2060E0, "MP " + player.stats[4] + "/" + player.stats[5]);
        TextRenderer.drawString(g, "Lv" + player.stats[0], 112, 6, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        GameState.drawBuffIcons(g);
        if (spotlight && spotlightActor != null) {
            // The boss bar shows the spotlight actor's current HP while the spotlight is on.
            Attacker.drawLevelProgress(g, spotlightActor.stats[2]);
        }
        if (messages.size() > 0) {
            HudPainter.drawMessageBanner(g, messageText((LogEntry) messages.elementAt(0)));
        }
    }

    private static void paintBar(Graphics g, int x, int y, int percent, int color, String label) {
        g.setColor(0x000000);
        g.fillRect(x, y, 102, 12);
        g.setColor(color);
        // percent is used as the pixel width, so 100 fills the full 100 px inside the 102 px
        // frame.
        g.fillRect(x + 1, y + 1, percent, 10);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 101, 11);
        TextRenderer.drawString(g, label, x + 51, y + 6, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
    }

    /** The banner text of a message by its type. */
    static String messageText(LogEntry entry) {
        String n = String.valueOf(entry.value);
        // Types 1 and 3 add a plus sign only for non-negative values, since a negative number
        // already carries its minus; types 4 and 5 and unknown types use entry.text.
        switch (entry.type) {
        case 0:
            return "生命+" + n;
        case 1:
            return "魔法" + (entry.value >= 0 ? "+" : "") + n;
        case 2:
            return "经验+" + n;
        case 3:
            return "能量管" + (entry.value >= 0 ? "+" : "") + n;
        case 4:
        case 5:
            return "你已获得" + entry.text;
        case 6:
            return "生命上限+" + n;
        case 7:
            return "魔法上限+" + n;
        case 9:
            return "魔法不足!";
        case 10:
            return "攻击+" + n;
        case 11:
            return "防御+" + n;
        case 12:
            return "潜能+" + n;
        default:
            return entry.text != null ? entry.text : "生命-" + n;
        }
    }

    /** State 19: the product on offer and its price, while the charging SDK answers. */
    private static void paintPurchase(Graphics g) {
        GameMath.fillTranslucentRect(g, 40, 60, 320, 120, 0xD0000000);
        g.setColor(0xFCFDCD);
        g.drawRect(40, 60, 319, 119);
        TextRenderer.drawString(g, SaveManager.getProductName(), 200, 80, 17, 0x00F2FB);
        TextRenderer.drawString(g, SaveManager.getPriceText(), 200, 110, 17, 0xFFFFFF);
        TextRenderer.drawString(g, "正在发送短信，请稍候...", 200, 140, 17, 0xFFFFFF);
    }

    public static void fillBackground(Graphics g, int color) {
        // The clip is reset to the whole 400 x 240 screen first, so a clip left by earlier drawing
        // cannot hide part of the fill.
        g.setClip(0, 0, 400, 240);
        g.setColor(color);
        g.fillRect(0, 0, 400, 240);
    }

    public static void paintLoading(Graphics g) {
        g.drawImage(loadingImage, 0, 0, 0);
    }

    /** Soft key labels in the bottom corners; an outline colour below 0 draws none. */
    public static void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
        GameMath.drawOutlinedText(g, left, 2, 238, Graphics.BOTTOM | Graphics.LEFT, color, outline);
        GameMath.drawOutlinedText(g, right, 398, 238, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
    }

    public static DataInputStream openStream(String path) {
        return new DataInputStream(GameMath.openResource(path));
    }

    public static boolean isEmulator() {
        String platform = System.getProperty("microedition.platform");
        // A missing platform property is treated as an emulator as well.
        return platform == null || platform.toLowerCase().indexOf("microemu") >= 0;
    }

    public static void resetKeys() {
        // keyState is zeroed too, so keys still held count as released.
        KeyState.reset();
        KeyState.keyState = 0;
    }

    /** Shakes the screen with the given strength (px) for the given time. */
    public static void shakeScreen(int strength, int millis) {
        shakeStrength = strength;
        // Example: 300 ms at 50 ms per frame shakes for 6 frames.
        shakeFrames = millis / frameTime;
    }

    /** Puts the camera's top left at (x, y); the view rect follows. */
    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        viewRect[0] = (short) x;
        viewRect[1] = (short) y;
        viewRect[2] = (short) (x + 400);
        viewRect[3] = (short) (y + 240);
    }

    /** Centres the camera on the actor at once; speed is how many px the camera may move a frame (at least the hero's own). */
    public static void focusOn(Actor actor, int speed) {
        int x = actor.attrs[8] - 200;
        int y = actor.attrs[9] - 120;
        // Each axis moves by at most speed * 40 px per call; with speed 2 a target 300 px away is
        // reached in 80 px moves.
        setCamera(cameraX + Math.max(-speed * 40, Math.min(speed * 40, x - cameraX)),
                cameraY + Math.max(-speed * 40, Math.min(speed * 40, y - cameraY)));
    }

    /**
     * Keeps the camera within an area {l, t, r, b} (a stage's arena) with the scene type of the
     * stage; the whole map (mapBounds) gives the camera back.
     */
    public static void setArea(short[] area, int type) {
        // Only the mapBounds array itself clears the arena; another array with the same values is
        // kept as an arena.
        cameraArea = area == mapBounds ? null : area;
        setSceneType(type);
    }

    /** 15: the hero stays inside the arena while the stage runs; other values: free. */
    public static void setSceneType(int type) {
        sceneType = type;
    }

    // ------------------------------------------------------------------ actors

    public static Actor findActor(int id) {
        // Ids outside the table give null rather than an exception.
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    public static int freeActorSlot() {
        // Slot 0 is never handed out; it is kept for the hero.
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** A new actor of the class of kind attrs[0]; not initialised. */
    private static Actor newActor(int kind) {
        switch (kind) {
        case SceneData.KIND_ATTACKER:
            return new Attacker();
        case SceneData.KIND_MOB:
            return new MobActor();
        case SceneData.KIND_SUMMONER:
            return new SummonerUnit();
        case SceneData.KIND_DROP:
            return new GameState2();
        case SceneData.KIND_COIN:
            return new JumpScene();
        case SceneData.KIND_TRIGGER:
            return new TriggerZone();
        case SceneData.KIND_STAGE:
            return new Stage();
        case SceneData.KIND_SCENERY:
            return new StatusScene();
        case SceneData.KIND_PET:
            return new ObjectList();
        case SceneData.KIND_CHALLENGE:
            return new SpawnSequence();
        default:
            // Debris of an exploded prop (kind 88) and other plain objects.
            return new Actor();
        }
    }

    /**
     * Creates the actor that the spawn array describes (a copy of it). With register set it
     * takes a free slot of the actor table (attrs[1] = the slot) and is updated and drawn from
     * there; null when the table is full. The caller runs initState.
     */
    public static Actor createActor(short[] attrs, boolean register) {
        // A full table is detected before any object is made, so nothing is half created.
        int slot = -1;
        if (register) {
            slot = freeActorSlot();
            if (slot < 0) {
                return null;
            }
        }
        Actor a = newActor(attrs[0]);
        a.attrs = new short[attrs.length];
        System.arraycopy(attrs, 0, a.attrs, 0, attrs.length);
        // An unregistered actor gets id -1.
        a.attrs[1] = (short) slot;
        if (register) {
            actors[slot] = a;
        }
        return a;
    }

    /**
     * A new actor made from a template: its spawn array and its runtime start, active and
     * visible. Without register it stays out of the actor table (pickups live in
     * ObjectList.items). A coin starts with its jump.
     */
    public static Actor cloneActor(Actor template, boolean register) {
        Actor a = createActor(template.attrs, register);
        if (a == null) {
            return null;
        }
        a.initState();
        a.activate();
        // A cloned coin goes straight into state 1 instead of its spawn state.
        if (a instanceof JumpScene) {
            a.setState((short) 1);
        }
        return a;
    }

    // ------------------------------------------------------------------ scenes

    /** Continues a saved game: the hero of the chosen slot enters the saved scene. */
    public static void loadScene(int id) {
        GameState hero = SaveSlots.slots[SaveSlots.currentSlot - 1];
        // The saved hero becomes the active one before stats are rebuilt and sprites loaded;
        // changeScene is called with save false so continuing does not overwrite the slot on
        // entry.
        player = GameState.setActiveHero(hero);
        // The next level's threshold isn't saved; mode 1 keeps the saved HP and MP.
        player.recomputeStats((byte) 1);
        roleId = heroSprite;
        loadRoleSprites();
        startGame();
        changeScene(id, (short) -1, (short) -1, -1, false);
    }

    /** A new game with the chosen role: the hero is made and the story intro plays. */
    public static void startNewGame(int id) {
        // Sprites are loaded before heroSprite copies roleId, and the hero gets a fresh copy of
        // the HERO spawn data.
        loadRoleSprites();
        heroSprite = roleId;
        GameState hero = new GameState();
        hero.attrs = new short[SceneData.HERO.length];
        System.arraycopy(SceneData.HERO, 0, hero.attrs, 0, SceneData.HERO.length);
        hero.attrs[6] = heroSprite;
        player = hero;
        hero.initState();
        // Only variables whose save type is not 0 are cleared, so variable 52 survives a new game.
        for (int i = 0; i < gameVariables.length; i++) {
            if (variableSaveTypes[i] != 0) {
                gameVariables[i] = 0;
            }
        }
        startGame();
        sceneId = id;
        // sceneId only remembers the scene; the story state loads it later through
        // changeScene(int) and pendingScene.
        setState((byte) 3);
    }

    /** Loads the role sprites that are still missing (a new game loads them on LoadThread). */
    private static void loadRoleSprites() {
        if (sprites[0] == null || sprites[1] == null) {
            MainMenu.loadResources(ResourceLoader.PACK, new int[] {0, 1}, sprites, itemData);
        }
    }

    /** What every game needs before its first scene: the menu is left, images and pet templates. */
    private static void startGame() {
        MainMenu.release();
        MusicPlayer.stop();
        loadGameImages();
        ObjectList.templates.clear();
        // Pet templates are stored under their index as a string, one per PETS entry, each
        // initialised once per game.
        for (int i = 0; i < SceneData.PETS.length; i++) {
            ObjectList pet = new ObjectList();
            pet.attrs = new short[SceneData.PETS[i].length];
            System.arraycopy(SceneData.PETS[i], 0, pet.attrs, 0, pet.attrs.length);
            pet.initState();
            ObjectList.templates.put(String.valueOf(i), pet);
        }
        // The hero is activated here, so it is updated and drawn from the first scene on.
        player.activate();
        resetKeys();
    }

    /**
     * Goes to scene id at its start point. The story's end hands over here (from its paint and
     * its update); the scene is then loaded by the next frame of the story state.
     */
    public static void changeScene(int id) {
        // During the story the scene is only recorded; update loads it on the next story frame.
        if (state == 3) {
            pendingScene = id;
        } else {
            changeScene(id, (short) -1, (short) -1, -1, true);
        }
    }

    /** The scene that the story hands over to, or -1. */
    private static int pendingScene = -1;

    /**
     * Releases the scene, loads scene id (map, actors, stage, drop templates) and places the hero
     * at (x, y) turned to direction; x below 0 means the scene's start point. With save, entering
     * the scene saves the game to the chosen slot.
     */
    public static void changeScene(int id, short x, short y, int direction, boolean save) {
        releaseScene();
        sceneId = id;
        short[] info = SceneData.INFO[id];
        String[] rows = SceneData.MAPS[id];
        // Every row is read with the width of row 0; '#' becomes a wall (0), anything else open
        // (-1), in layer 1 of the tile map.
        int cols = rows[0].length();
        byte[] walls = new byte[cols * rows.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < cols; c++) {
                walls[r * cols + c] = (byte) (rows[r].charAt(c) == '#' ? 0 : -1);
            }
        }
        tileMap = new TileMap(cols, rows.length, new byte[][] {null, walls, null, null});
        mapBounds = new short[] {0, 0, (short) tileMap.mapWidth(), (short) tileMap.mapHeight()};
        // A negative x means the scene's own start point and direction from SceneData.INFO.
        if (x < 0) {
            x = info[SceneData.INFO_X];
            y = info[SceneData.INFO_Y];
            direction = info[SceneData.INFO_DIR];
        }
        // The hero is put back into slot 0 with cleared removed and dying bits, and its pending
        // direction and facing match the current ones so no later apply turns it.
        player.attrs[1] = 0;
        player.attrs[6] = heroSprite;
        player.setPosition(x, y);
        player.attrs[15] = (short) direction;
        player.attrs[16] = player.facingOf((short) direction);
        player.nextDir = player.attrs[15];
        player.nextFacing = player.attrs[16];
        player.clearFlag(8192);
        player.clearFlag(16384);
        // The stage result counts its time, combo and damage from the entry into the scene.
        player.resetStageRecords();
        // A hero entering with 0 HP or less is fully healed.
        if (player.stats[2] <= 0) {
            player.stats[2] = player.stats[3];
        }
        actors[0] = player;
        // Saving happens after the hero is placed and before the scene's actors are spawned.
        if (save) {
            saveGame();
        }
        Stage stage = null;
        short[][] spawns = SceneData.ACTORS[id];
        for (int i = 0; i < spawns.length; i++) {
            int flags = spawns[i][SceneData.SPAWN_FLAGS];
            // The spawn array passed to createActor drops the entry's first element.
            short[] spawn = new short[spawns[i].length - 1];
            System.arraycopy(spawns[i], 1, spawn, 0, spawn.length);
            Actor a = createActor(spawn, true);
            if (a == null) {
                // When the actor table is full the remaining spawns of the scene are skipped.
                break;
            }
            a.initState();
            // Active, visible and tracked bits are stripped, so activation happens only through
            // the branches below.
            a.flags |= flags & ~(8 | 16 | SceneData.TRACKED);
            // The checks run in order: drop and coin templates are only remembered and stay
            // inactive; tracked actors go to the stage only when it came earlier in the list;
            // others start only with spawn bit 8.
            if (a instanceof Stage) {
                stage = (Stage) a;
            } else if (a.attrs[0] == SceneData.KIND_DROP && a.attrs[17] == 1) {
                GameState2.dropTemplateId = a.attrs[1];
            } else if (a.attrs[0] == SceneData.KIND_COIN && a.attrs[17] == 1) {
                GameState2.coinTemplateId = a.attrs[1];
            } else if (stage != null && (flags & SceneData.TRACKED) != 0) {
                stage.track(a);
            } else if ((flags & 8) != 0) {
                a.activate();
            }
            // Only coins and summoner units that were activated join the contact list, and only in
            // shop scenes.
            if (GameState.isShopScene() && (a instanceof JumpScene || a instanceof SummonerUnit) && a.hasFlag(8)) {
                contactActors.addElement(a);
            }
        }
        player.setTownMode(info[SceneData.INFO_TOWN] == 1);
        // The stage restarts after every actor exists, so the actors it tracks are all in place.
        if (stage != null) {
            stage.restart();
        }
        MusicPlayer.play(info[SceneData.INFO_MUSIC], -1);
        followHero();
        // The camera is placed before play starts, so the first frame is drawn at the hero.
        setState((byte) 4);
    }

    /** Frees the scene's actors, pickups, projectiles and effects; the hero and the pet stay. */
    private static void releaseScene() {
        // Slot 0 stays, so the hero survives the scene change.
        for (int i = 1; i < actors.length; i++) {
            actors[i] = null;
        }
        enemyCount = 0;
        objectCount = 0;
        contactActors.removeAllElements();
        ObjectList.items.removeAllElements();
        if (Projectile.pool != null) {
            Projectile.destroyAll();
        }
        for (int i = 0; i < Particle.layers.length; i++) {
            Particle.layers[i] = null;
        }
        activeTrigger = null;
        currentScript = null;
        currentStage = null;
        spotlight = false;
        spotlightActor = null;
        cameraArea = null;
        sceneType = 14;
        GameState2.dropTemplateId = -1;
        GameState2.coinTemplateId = -1;
        SpawnSequence.started = false;
        // A walk of the old scene can no longer finish, so the count is zeroed to keep no wait
        // hanging.
        Actor.pendingCount = 0;
        window.reset();
        messages.removeAllElements();
    }

    /** Saves the hero and the scene to the chosen slot, and the warehouse to record 1. */
    private static void saveGame() {
        SaveSlots.saveSlot("RMS_RZSG_ROL", SaveSlots.currentSlot);
        SaveSlots.saveSlot("RMS_RZSG_SEN", SaveSlots.currentSlot);
        SaveSlots.saveSlot("RMS_RZSG_PUB", 1);
    }

    /** Before the save-slot panel: the slots' labels are read. */
    public static void resetGame() {
        SaveSlots.refreshSlotLabels();
    }

    /** Frees the running game before the main menu. */
    public static void releaseGame() {
        releaseScene();
        actors[0] = null;
        player = null;
        tileMap = null;
        Actor.globalPause = false;
        MusicPlayer.stop();
    }

    /** The stage result: rank and reward from the stage's time, damage and combo. */
    private static void openStageResult() {
        StageResult.active = true;
        // Example: 2400 ticks * 50 ms = 120 s, which misses the rank-1 limit even with no damage.
        int seconds = player.stageTicks * frameTime / 1000;
        // Rank 1 needs no damage taken and under 120 s; rank 2 needs total damage below max HP;
        // otherwise rank 3.
        if (player.totalDamage == 0 && seconds < 120) {
            GameUi.rank = 1;
        } else if (player.totalDamage < player.stats[3]) {
            GameUi.rank = 2;
        } else {
            GameUi.rank = 3;
        }
        // Example: rank 1 and a best combo of 45 give 20 - 5 + 4 = 19; the combo part is capped at
        // 10.
        GameUi.rewardEnergy = (short) (20 - GameUi.rank * 5 + Math.min(10, player.maxCombo / 10));
        GameUi.setFrame(17);
    }

    // ------------------------------------------------------------------ scripts

    /** The trigger zone that fired has loaded its script: it runs in state 8. */
    private static void startScript() {
        // The script in currentScript runs from its start; no wait is pending.
        scriptPos = 0;
        scriptWaiting = false;
        setState((byte) 8);
    }

    /** Loads the script of a trigger zone; null when it has none. */
    public static short[] loadScript(short id) {
        Actor zone = findActor(id);
        // A missing zone, a spawn array too short for the script index, or an index outside
        // SCRIPTS all give null.
        if (zone == null || zone.attrs.length <= SceneData.TRIGGER_SCRIPT) {
            return null;
        }
        int script = zone.attrs[SceneData.TRIGGER_SCRIPT];
        return script >= 0 && script < SceneData.SCRIPTS.length ? SceneData.SCRIPTS[script] : null;
    }

    /**
     * Runs the current script until a command waits; the end goes back to play. One wait ends a
     * frame at most: the OK that turned a line is still just pressed for the next one.
     */
    static void runScript() {
        boolean waited = false;
        while (state == 8) {
            if (scriptWaiting) {
                // waited stops a second wait from ending in the same frame, because the key that
                // ended the first one still counts as just pressed.
                if (waited || !waitDone()) {
                    return;
                }
                scriptWaiting = false;
                waited = true;
            }
            // Running off the end, or a script cleared by a command, ends the script.
            if (currentScript == null || scriptPos >= currentScript.length) {
                endScript();
                return;
            }
            runCommand();
        }
    }

    /** Whether the command that the script waits on has finished. */
    private static boolean waitDone() {
        switch (lastCommand) {
        case SceneData.SAY:
            // 327680 is the key mask of the OK keys used here; a press either turns the window's
            // page or, when advance returns false, closes the window and ends the wait.
            if (KeyState.isJustPressed(327680) && !window.advance()) {
                window.reset();
                return true;
            }
            return false;
        case SceneData.PLAYBACK:
            return !KeyState.playbackActive;
        case SceneData.CHALLENGE:
            if (SpawnSequence.started) {
                return false;
            }
            // A challenge that ended without failing (2) is marked passed (1).
            if (gameVariables[challengeVariable] != 2) {
                gameVariables[challengeVariable] = 1;
            }
            return true;
        case SceneData.WALK:
            return Actor.pendingCount == 0;
        default:
            return true;
        }
    }

    /**
     * The command that a pending wait belongs to.
     */
    private static short lastCommand;

    private static void runCommand() {
        short op = currentScript[scriptPos];
        lastCommand = op;
        // scriptPos moves past the arguments before the command acts, so jumps in IF, IF_BOUGHT
        // and GOTO count from the next command and END and SCENE can move it to the end.
        int at = scriptPos + 1;
        scriptPos = at + SceneData.argCount(op);
        short[] s = currentScript;
        switch (op) {
        case SceneData.END:
            scriptPos = s.length;
            break;
        case SceneData.SAY:
            window.mode = 0;
            window.show(texts[s[at]]);
            scriptWaiting = true;
            break;
        case SceneData.SET:
            gameVariables[s[at]] = s[at + 1];
            break;
        case SceneData.IF:
            // Example: IF with variable 5, value 1 and skip 4 jumps over the next 4 shorts when
            // variable 5 is not 1.
            if (gameVariables[s[at]] != s[at + 1]) {
                scriptPos += s[at + 2];
            }
            break;
        case SceneData.IF_BOUGHT:
            if (!SaveManager.purchased[s[at]]) {
                scriptPos += s[at + 1];
            }
            break;
        case SceneData.GOTO:
            scriptPos += s[at];
            break;
        case SceneData.SCENE:
            // The script is dropped before changeScene, which puts the game in state 4 and so ends
            // runScript's loop.
            scriptPos = s.length;
            currentScript = null;
            changeScene(s[at], s[at + 1], s[at + 2], s[at + 3], true);
            break;
        case SceneData.SHOP:
            GameUi.shopId = (byte) s[at];
            GameUi.storeMode = 0;
            openScreen(22);
            break;
        case SceneData.WAREHOUSE:
            GameUi.storeMode = 1;
            openScreen(22);
            break;
        case SceneData.EXCHANGE:
            openScreen(16);
            break;
        case SceneData.DRAW:
            GameUi.rewardBoxType = (byte) s[at];
            openScreen(60);
            break;
        case SceneData.ASSIST:
            openScreen(28);
            break;
        case SceneData.BUY:
            SaveManager.buyItem((byte) s[at], true);
            break;
        case SceneData.PLAYBACK: {
            // s[at] gives the number of 4-value key entries; the values follow it, and scriptPos
            // also moves past those keys.length shorts.
            int[] keys = new int[s[at] * 4];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = s[at + 1 + i];
            }
            scriptPos += keys.length;
            KeyState.startPlayback(keys);
            scriptWaiting = true;
            break;
        }
        case SceneData.CHALLENGE:
            // Only the first challenge actor in the table is used; its slot gets the fresh copy,
            // and the challenge variable starts at 0 (running).
            for (int i = 1; i < actors.length; i++) {
                if (actors[i] instanceof SpawnSequence) {
                    // Each run takes the challenge afresh, made from its spawn array in its slot:
                    // the last run's retired itself when it ended.
                    Actor seq = cloneActor(actors[i], false);
                    seq.attrs[1] = (short) i;
                    actors[i] = seq;
                    challengeVariable = s[at];
                    gameVariables[challengeVariable] = 0;
                    ((SpawnSequence) seq).enterScene(seq);
                    scriptWaiting = true;
                    break;
                }
            }
            break;
        case SceneData.WALK:
            // The hero walks to (s[at], s[at + 1]) and turns to s[at + 2]; the script waits until
            // pendingCount is 0.
            player.startWalk(s[at], s[at + 1], s[at + 2]);
            scriptWaiting = true;
            break;
        // Unknown opcodes only skip their arguments.
        default:
            break;
        }
    }

    /** Opens an in-game screen from the script; closing it comes back to state 8. */
    private static void openScreen(int frame) {
        GameUi.setFrame(frame);
        setState((byte) 6);
    }

    private static void endScript() {
        currentScript = null;
        window.reset();
        // A command may already have taken the game out of state 8; only from state 8 does the end
        // go back to play.
        if (state == 8) {
            setState((byte) 4);
        }
    }

    /** A key of the key-sequence challenge; a wrong key in strict mode fails it. */
    private static void challengeKey(int code) {
        SpawnSequence seq = SpawnSequence.instance;
        // A key that matchKey rejects stops the challenge and writes 2 (failed) to its variable;
        // waitDone then ends the wait.
        if (!seq.matchKey(code)) {
            SpawnSequence.started = false;
            seq.updateDead();
            gameVariables[challengeVariable] = 2;
        }
    }

    // ------------------------------------------------------------------ input

    /** Maps the device's codes (-1..-7) onto KeyState's 1..7; digits and 1..7 stay. */
    private static int normalizeKey(int code) {
        // Example: -3 becomes 3; values outside -7..-1 are kept.
        return code < 0 && code >= -7 ? -code : code;
    }

    public void keyPressed(int code) {
        code = normalizeKey(code);
        // The activation and more-games screens take raw key codes of their own.
        if (state <= 1) {
            ActivationScreen.setPendingKey(code);
            return;
        }
        // During a running challenge, keys go only to the challenge and never reach KeyState.
        if (SpawnSequence.started && state == 8) {
            challengeKey(code);
            return;
        }
        // The key's bit is added to the held mask and the whole mask is queued, so combinations
        // are queued as one entry.
        KeyState.keyState |= KeyState.keyToMask(code);
        KeyState.enqueueKey(KeyState.keyState);
    }

    protected void keyReleased(int code) {
        // The same normalisation as keyPressed keeps the press and release bits in step.
        KeyState.keyState &= ~KeyState.keyToMask(normalizeKey(code));
    }

    protected void pointerPressed(int x, int y) {
        // Touch is handled only on the activation dialog, the main menu and the GameUi screens;
        // touches in play are ignored.
        switch (state) {
        case 0:
            ActivationScreen.handlePointer(x, y);
            break;
        case 2:
            MainMenu.handlePress(this, x, y);
            break;
        case 5:
        case 6:
        case 9:
        case 17:
            GameUi.handleKeyTouch(this, x, y);
            break;
        default:
            break;
        }
    }

    /** Keys that the touch handlers pressed are released with the touch. */
    protected void pointerReleased(int x, int y) {
        // Every held key is released, including keys held on the keypad at the same time.
        KeyState.keyState = 0;
    }
}
