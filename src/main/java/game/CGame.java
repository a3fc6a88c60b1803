package game;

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
    public static int frameTime = 50;

    /** The game variables; those whose variableSaveTypes entry is 0 are kept by SaveManager too. */
    public static short[] gameVariables = new short[100];
    public static byte[] variableSaveTypes = new byte[100];

    public static Image menuBackground;
    public static Image soundTitle;
    public static Image soundOnSelected;
    public static Image soundOffNormal;
    public static Image soundOnNormal;
    public static Image soundOffSelected;
    public static Image backIcon;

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
