package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas: a loop of 50 ms frames and the state machine. States: 0 the activation dialog,
 * 1 the more-games screen (instead of the dialog once the game is activated), 2 the main menu.
 */
public final class CGame extends Canvas implements Runnable {
    public static boolean running;
    public static byte state;
    public static byte previousState;
    /** Milliseconds per frame. */
    public static int frameTime = 50;
    public static int eventCounter;
    /** The state that follows a cleared stage quota. */
    public static byte nextLevelState = 4;
    public static int screen;
    public static int pendingScreen;
    public static DialogBox pendingDialog;

    // The scene and its actors.
    public static int sceneId;
    public static Actor[] actors = new Actor[128];
    public static short[] enemyIds = new short[128];
    public static int enemyCount;
    public static short[] objectIds = new short[128];
    public static int objectCount;
    public static Vector triggers = new Vector();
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
    public static Cell revivePoint = new Cell((short) 10, (short) 6);

    // The world camera and map.
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect = new short[4];
    public static short[] mapBounds = new short[4];
    public static TileMap tileMap;

    // Sprites and images.
    public static SlotData[] sprites = new SlotData[76];
    public static ItemData[] itemData = new ItemData[256];
    public static int slotIndex = 10;
    public static short effectSpriteId = 9;
    public static short projectileAnim = 8;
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
    public static String[] texts = new String[0];
    public static String[] helpText = new String[] {""};
    public static String[] aboutText = new String[] {""};
    public static String[] pageLines;
    public static String cursorLabel = "";
    public static String noticeText;
    public static boolean showNotice;
    /** On-screen messages (LogEntry). */
    public static Vector messages = new Vector();

    // Settings and saved state.
    public static boolean soundOn = true;
    /** The game variables; those whose variableSaveTypes entry is 0 are kept by SaveManager too. */
    public static short[] gameVariables = new short[100];
    public static byte[] variableSaveTypes = new byte[100];
    public static int coins;
    public static boolean vibrationEnabled;
    public static boolean comboEnabled = true;
    public static boolean hudDirty;
    /** Off: the game runs on the emulator. */
    public static boolean deviceCheck = false;
    public static int[] skillCooldowns = new int[4];

    static {
        for (int i = 0; i < variableSaveTypes.length; i++) {
            variableSaveTypes[i] = 1;
        }
        // Variable 52 (the game is activated) belongs to the device, not to a save slot.
        variableSaveTypes[52] = 0;
    }

    public CGame() {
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

    public static void setState(byte newState) {
        previousState = state;
        state = newState;
    }

    public static void loadMenuImages() {
        menuBackground = GameMath.loadImage("menuBackground", menuBackground);
        soundTitle = GameMath.loadImage("soundTitle", soundTitle);
        soundOnSelected = GameMath.loadImage("soundOnSelected", soundOnSelected);
        soundOffNormal = GameMath.loadImage("soundOffNormal", soundOffNormal);
        soundOnNormal = GameMath.loadImage("soundOnNormal", soundOnNormal);
        soundOffSelected = GameMath.loadImage("soundOffSelected", soundOffSelected);
        backIcon = GameMath.loadImage("backIcon", backIcon);
    }

    public void run() {
        running = true;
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
            if (!ActivationScreen.processMoreGameKey() || ActivationScreen.confirmed) {
                setState((byte) 2);
            }
            break;
        default:
            KeyState.update();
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
        default:
            fillBackground(g, 0);
            break;
        }
    }

    public static void fillBackground(Graphics g, int color) {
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
        return platform == null || platform.toLowerCase().indexOf("microemu") >= 0;
    }

    public static void resetKeys() {
        KeyState.reset();
        KeyState.keyState = 0;
    }

    /** Shakes the screen with the given strength for the given time. */
    public static void shakeScreen(int strength, int millis) {
        shakeStrength = strength;
        shakeFrames = millis / frameTime;
    }

    private static int shakeStrength;
    private static int shakeFrames;

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public static void focusOn(Actor actor, int speed) {
        setCamera(actor.attrs[8] - 200, actor.attrs[9] - 120);
    }

    /** Locks the camera to an area {l, t, r, b}; the second value is the scene type. */
    public static void setArea(short[] area, int type) {
    }

    public static void setSceneType(int type) {
    }

    public static short[] loadScript(short id) {
        return null;
    }

    public static Actor findActor(int id) {
        return id >= 0 && id < actors.length ? actors[id] : null;
    }

    public static int freeActorSlot() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public static Actor createActor(short[] attrs, boolean register) {
        return null;
    }

    public static Actor cloneActor(Actor template, boolean register) {
        return null;
    }

    public static void loadScene(int id) {
    }

    public static void startNewGame(int id) {
    }

    public static void changeScene(int id) {
    }

    public static void changeScene(int id, short x, short y, int direction, boolean save) {
    }

    public static void resetGame() {
    }

    public static void releaseGame() {
    }

    /** Maps the device's codes (-1..-7) onto KeyState's 1..7; digits and 1..7 stay. */
    private static int normalizeKey(int code) {
        return code < 0 && code >= -7 ? -code : code;
    }

    public void keyPressed(int code) {
        code = normalizeKey(code);
        if (state <= 1) {
            ActivationScreen.setPendingKey(code);
            return;
        }
        KeyState.keyState |= KeyState.keyToMask(code);
        KeyState.enqueueKey(KeyState.keyState);
    }

    protected void keyReleased(int code) {
        KeyState.keyState &= ~KeyState.keyToMask(normalizeKey(code));
    }

    protected void pointerPressed(int x, int y) {
        if (state == 0) {
            ActivationScreen.handlePointer(x, y);
        }
    }

    /** Keys that the touch handlers pressed are released with the touch. */
    protected void pointerReleased(int x, int y) {
        KeyState.keyState = 0;
    }
}
