/*
 * Runs the game headless in MicroEmulator and gives tests two ways to drive it. start launches the
 * MIDlet once and polls until its display shows the game canvas. startStepping then clears
 * CGame.running to stop the game's own loop and creates an offscreen Graphics. After that, frames,
 * tap, touch and the zone helpers advance the game by calling CGame.update and paint directly,
 * while press works against the running loop in real time. The game and graphics are static, so
 * every test in the JVM shares one game, and the stepping helpers need startStepping first because
 * only it creates the graphics they paint into.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, once per test JVM (each test class runs in
 * its own JVM), and drives it: in real time through the game's own loop, or frame by frame
 * after stopLoop().
 */
public final class Emulator {
    /**
     * Polled by waitFor every 20 ms until it returns true.
     */
    public interface Condition {
        boolean holds();
    }

    private static CGame game;
    private static Graphics graphics;

    /**
     * Synchronized so two callers cannot both launch the emulator; every call after the first
     * returns the cached game.
     */
    public static synchronized CGame start() throws Exception {
        if (game == null) {
            // Set before the emulator starts so AWT opens no window.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "game.CMIDlet"});
            // Polls for up to 20 s until the MIDlet exists and has put a screen on its display;
            // that screen is taken as the game canvas.
            waitFor(new Condition() {
                public boolean holds() {
                    return CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() != null;
                }
            }, 20000);
            game = (CGame) Display.getDisplay(CMIDlet.instance).getCurrent();
        }
        return game;
    }

    /** Starts the game, stops its loop and dismisses the activation dialog: the main menu, frame by frame. */
    public static CGame startStepping() throws Exception {
        start();
        // A non-null graphics shows an earlier call already stopped the loop, so the rest runs
        // once per JVM.
        if (graphics != null) {
            return game;
        }
        // Waits until the loop has set running, so the clear below comes after the loop has
        // started.
        waitFor(new Condition() {
            public boolean holds() {
                return CGame.running;
            }
        }, 5000);
        CGame.running = false;
        // Four frame times give the loop a chance to see the cleared flag and stop before tests
        // call update themselves.
        Thread.sleep(4 * CGame.frameTime);
        // The 400 x 240 offscreen image that every stepped frame paints into.
        graphics = Image.createImage(400, 240).getGraphics();
        // -7 is the same code the UI tests use as their back key.
        game.keyPressed(-7);
        frames(2);
        return game;
    }

    /**
     * A new game with role 0 in scene 0, as the save panel starts one (the slots' labels read
     * first), the story skipped with 0.
     */
    public static void newGame() {
        CGame.resetGame();
        CGame.roleId = 0;
        CGame.startNewGame(0);
        tap('0');
        frames(2);
    }

    /** Loads the scene with the hero at (100, 184), then puts him into trigger number index's zone. */
    public static void walkInto(int scene, int index) {
        CGame.changeScene(scene, (short) 100, (short) 184, 1, false);
        frames(1);
        enterZone(scene, index);
    }

    /** Puts the hero into the zone of trigger number index of the scene's data and runs two frames. */
    public static void enterZone(int scene, int index) {
        short[] zone = SceneData.ACTORS[scene][index];
        // Elements 11 to 14 of the actor record are read as the zone's corners, and the hero is
        // set at their midpoint. For example, corners (100, 160) and (140, 200) put him at (120,
        // 180).
        CGame.player.setPosition((short) ((zone[11] + zone[13]) / 2), (short) ((zone[12] + zone[14]) / 2));
        frames(2);
    }

    /** Runs n frames of the game (update and paint), with the loop stopped. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Update comes before paint, so each painted frame shows the state just updated.
            CGame.update();
            game.paint(graphics);
        }
    }

    /** Runs frames in real time (50 ms apart) while the game stays in the state; fails after 5 s. */
    public static void framesWhile(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Each pass runs one frame and then sleeps a frame time, so timed logic sees real time
        // pass. The deadline is checked before every frame.
        while (CGame.state == state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state);
            }
            frames(1);
            Thread.sleep(CGame.frameTime);
        }
    }

    /** Paints the current state onto g, with the loop stopped. */
    public static void paint(Graphics g) {
        game.paint(g);
    }

    /** A touch at canvas (x, y) and its release, then a frame. */
    public static void touch(int x, int y) {
        // Press and release at the same point, like a tap on the screen.
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        frames(1);
    }

    /** Presses and releases a device key (e.g. -6 the left soft key) over two frames, with the loop stopped. */
    public static void tap(int code) {
        // The frame between press and release lets update see the key held; the frame after the
        // release lets it see the key up.
        game.keyPressed(code);
        frames(1);
        game.keyReleased(code);
        frames(1);
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the first sleep, so one that already holds returns at
        // once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a device key (e.g. -6 the left soft key), a frame apart, in real time. */
    public static void press(int code) throws InterruptedException {
        game.keyPressed(code);
        // Three frame times held and two after, so the running loop can see the key down and then
        // up in separate frames.
        Thread.sleep(3 * CGame.frameTime);
        game.keyReleased(code);
        Thread.sleep(2 * CGame.frameTime);
    }
}
