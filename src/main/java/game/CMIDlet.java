/*
 * Starts the game once: the first startApp records this MIDlet in instance, creates the CGame
 * canvas, makes it the current display and runs it on a new thread. destroyApp only clears
 * CGame.running.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: keeps the instance, creates the full-screen game canvas, shows it and starts its
 * loop.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private CGame game;

    protected void startApp() {
        // startApp can be called again after a pause, so the null check keeps a second canvas and
        // a second game thread from being created.
        if (game == null) {
            instance = this;
            game = new CGame();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Nothing here waits for the game thread; only the shared CGame.running flag is cleared.
        CGame.running = false;
    }
}
