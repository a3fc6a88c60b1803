/*
 * Plays one looping sprite animation at a fixed spot: setAnimation rewinds to frame 0, update
 * advances the frame and tick counter once per call, and paint draws whatever frame is current.
 * With no sprite both update and paint do nothing.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu's animated picture: one sprite played at a position, looping its animation.
 */
public final class MenuView {
    public int frame;
    public int frameTimer;
    public int animation;
    private SlotData sprite;
    private int x;
    private int y;
    private final short[] state = new short[2];

    public MenuView(SlotData sprite) {
        this.sprite = sprite;
    }

    /** Selects an animation and restarts it at its first frame. */
    public void setAnimation(int animation) {
        this.animation = animation;
        frame = 0;
        frameTimer = 0;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Draws the current frame at the position. */
    public void paint(Graphics g) {
        if (sprite != null) {
            sprite.drawFrame(g, animation, frame, x, y, false);
        }
    }

    /** Advances the animation by one tick, looping at its end. */
    public void update() {
        if (sprite == null) {
            return;
        }
        // advanceFrame works on a short pair in place, so frame and timer are copied in, advanced
        // and copied back; one array serves every tick.
        state[0] = (short) frame;
        state[1] = (short) frameTimer;
        sprite.advanceFrame(animation, state);
        frame = state[0];
        frameTimer = state[1];
    }

    public boolean isAtFrame(int f) {
        return frame == f;
    }
}
