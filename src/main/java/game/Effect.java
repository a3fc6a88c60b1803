/*
 * Plays one animation of a sprite from CGame.sprites. draw() draws the current frame, then ticks
 * the frame state by the accumulated progress, counting down loops each time the state returns to
 * {0, 0}. play() restarts it with new data; the offset and speed set in the constructor are kept
 * across restarts. isFinished() reads loops, wrapped and shown, which draw() updates, so it is
 * meaningful only between draws.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite of CGame.sprites a number of times (loops: -1 forever, 0 idle).
 * draw() draws and advances it; a cycle ends when its state is back at {0, 0}.
 */
public final class Effect {
    private short sprite;
    private short anim;
    private int x;
    private int y;
    /** Offset added to every draw position. */
    private int offsetX;
    private int offsetY;
    private boolean flip;
    private int loops;
    /** Playback speed in percent; 100 = one tick per draw. */
    private int speed;
    private int progress;
    /**
     * wrapped is cleared at the start of every draw() with something to draw, so it reports only
     * whether the latest draw finished a cycle.
     */
    private boolean wrapped;
    /** Drawn since the last play(). */
    private boolean shown;
    /**
     * state is the frame state that SlotData.drawFrame and advanceFrame use; only state[0] is
     * passed to drawFrame, and {0, 0} marks the start of a cycle.
     */
    private final short[] state = new short[2];

    public Effect(short sprite, short anim, int x, int y, int offsetX, int offsetY, boolean flip, int loops, int speed) {
        // The offsets and the speed are set only here, before play(), because play() resets
        // everything else but not these.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.speed = speed;
        play(sprite, anim, x, y, flip, loops);
    }

    /** Restarts the effect with another animation and loop count. */
    public void play(short sprite, short anim, int x, int y, boolean flip, int loops) {
        this.sprite = sprite;
        this.anim = anim;
        this.x = x;
        this.y = y;
        this.flip = flip;
        this.loops = loops;
        state[0] = 0;
        state[1] = 0;
        progress = 0;
        wrapped = false;
        shown = false;
    }

    /** Draws the current frame at screen (x, y) and advances; pct is the playback speed in percent. */
    public void draw(Graphics g, int x, int y, int pct) {
        // The stored x and y are overwritten by every draw, even one that then returns early.
        this.x = x;
        this.y = y;
        // An effect with no loops left, or whose sprite index is out of range or not loaded, draws
        // nothing and does not set shown.
        if (loops == 0 || sprite < 0 || sprite >= CGame.sprites.length || CGame.sprites[sprite] == null) {
            return;
        }
        SlotData s = CGame.sprites[sprite];
        s.drawFrame(g, anim, state[0], x + offsetX, y + offsetY, flip);
        shown = true;
        wrapped = false;
        // Progress gathers pct * speed / 100 per draw, and each full 100 advances one frame. With
        // speed 50 and pct 100, progress gains 50, so the frame moves every second draw. With
        // speed 250 it gains 250: two frames advance and 50 carries to the next draw.
        for (progress += pct * speed / 100; progress >= 100; progress -= 100) {
            s.advanceFrame(anim, state);
            if (state[0] == 0 && state[1] == 0) {
                wrapped = true;
                // A negative loop count is never decremented, so -1 keeps cycling.
                if (loops > 0) {
                    loops--;
                }
                if (loops == 0) {
                    // When the last loop ends, the leftover progress is dropped and no further
                    // frames advance, so the state stays at {0, 0}.
                    progress = 0;
                    break;
                }
            }
        }
    }

    /**
     * True when the loops are used up, a cycle has just ended, or nothing has drawn a counted
     * effect since play() (one that isn't shown, e.g. a death overlay whose condition doesn't
     * hold, holds no one up; an endless one, e.g. a burn, ends with its first cycle).
     */
    public boolean isFinished() {
        return loops == 0 || wrapped || !shown && loops > 0;
    }
}
