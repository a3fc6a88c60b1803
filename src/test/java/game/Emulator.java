package game;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window, once per test JVM, and drives it. */
public final class Emulator {
    public interface Condition {
        boolean holds();
    }

    private static CGame game;

    public static synchronized CGame start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "game.CMIDlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    return CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() != null;
                }
            }, 20000);
            game = (CGame) Display.getDisplay(CMIDlet.instance).getCurrent();
        }
        return game;
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a device key (e.g. -6 the left soft key), a frame apart. */
    public static void press(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(3 * CGame.frameTime);
        game.keyReleased(code);
        Thread.sleep(2 * CGame.frameTime);
    }
}
