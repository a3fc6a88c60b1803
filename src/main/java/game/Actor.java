/*
 * Base behaviour shared by every scene object: position and eight-way stepping against
 * CGame.tileMap, an animation clock over the sprite in CGame.sprites, body and attack boxes in
 * world pixels, a state machine and HP handling. setState is the single way into a state: it
 * restarts the animation, runs the prepareState hook, then refreshSprite, then copies the new
 * animation's speed into stats[1]. CGame calls updateState once per frame for active actors and
 * render for visible ones; render draws and then advances frameInfo, and queries such as
 * isAnimDone or isHitFrame first let the steps catch up. A scripted walk (state 100, flag 2048) is
 * counted in the static pendingCount, which script waits poll until it falls to 0.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of everything that lives in a scene: the hero, enemies, pets, pickups, props,
 * triggers and stage controllers.
 *
 * attrs is the spawn array: [0] kind, [1] id (slot in CGame.actors), [2] group, [3] state,
 * [4] height above ground, [5] link, [6] sprite (index into CGame.sprites), [7] animation,
 * [8] x, [9] y (world pixels, the feet), [10..13] activation area {l, t, r, b} (all 0: around the
 * body), [14] status bits (16 = boss), [15] direction, [16] facing (0 left, drawn mirrored;
 * 1 right), [17..] class data.
 * stats is the runtime array, made by initState: [0] level, [1] speed, [2] HP, [3] max HP,
 * [4] MP, [5] max MP, [6] attack, [7] defence, ...
 *
 * Directions: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right
 * (0/1, 2/3, 4/7 and 5/6 are opposites).
 *
 * Animation: frameInfo = {step, tick}. Classes that draw themselves (render override) advance
 * the tick with frameInfo[1] += frameStep(); the base render advances it for the others. Steps
 * turn when the tick reaches the step's duration (onKeyFrame or any animation query).
 *
 * Flags (bit values): 8 active, 16 visible, 512 counts for the stage quota, 2048 scripted walk
 * pending, 4096 aura, 8192 removed, 16384 dying.
 */
public class Actor {
    /**
     * Bit values for flags; the dying bit 16384 is written as a literal in isAlive and takeHit.
     */
    private static final int FLAG_ACTIVE = 8;
    private static final int FLAG_VISIBLE = 16;
    private static final int FLAG_WALK = 2048;
    private static final int FLAG_REMOVED = 8192;
    /** Length of a fresh spawn array. */
    private static final int ATTR_COUNT = 21;
    /** Length of the runtime array of a plain object. */
    private static final int STAT_COUNT = 32;
    /** Two actors this close in y (px) stand in the same lane. */
    private static final int LANE = 19;
    /** Fall acceleration of a knocked-up actor, px per step. */
    private static final int GRAVITY = 2;
    /** A box that overlaps nothing. */
    private static final short[] NO_BOX = {Short.MAX_VALUE, Short.MAX_VALUE, Short.MIN_VALUE, Short.MIN_VALUE};

    /** Zero box, for fixed box tables (getHitBoxes). */
    public static byte[] emptyBox = new byte[4];
    /** Pauses every actor (isStunned), e.g. during the level-up effect. */
    public static boolean globalPause;
    /** Actors still on a scripted walk (flag 2048); a script waits for 0. */
    public static int pendingCount;

    public short[] attrs;
    public short[] stats;
    public short[] frameInfo;
    public int flags;
    /** Direction that applyDirection() puts into attrs[15]. */
    public short nextDir;
    /** Facing that applyFacing() puts into attrs[16]. */
    public short nextFacing;
    /**
     * setState stores the state it was asked for here; prevState and lastState both receive the
     * state that was left.
     */
    public short requestedState;
    public short prevState;
    public short lastState;
    /** Ticks in the current state; setState zeroes it, the classes count it. */
    public int stateFrames;
    /** Goal of a scripted walk (state 100). */
    public short targetX;
    public short targetY;
    /** Position after the last moveInDirection. */
    public short curX;
    public short curY;
    /** Failed steps of a scripted walk; the walk gives up at 4. */
    public int blockedSteps;
    /** Direction taken at the end of a scripted walk. */
    public short homeDir;
    /** Draw mode: 0 normal, 1 blinking, 2 hidden. */
    public int drawMode;
    /**
     * frozen makes frameStep return 0, so the animation stops while the actor still updates;
     * stunned makes isStunned true, so updateState returns before doing anything.
     */
    public boolean frozen;
    public boolean stunned;
    /** While set, an Attacker outside its hit and death states is kept idle. */
    public boolean dying;
    /** Sprite parts chosen by equipment: {id, variant} per part. */
    public short[] parts = new short[8];

    /** Completed cycles of the current animation. */
    private int animLoops;

    /**
     * createActor and loadFromArray replace attrs later; this default array only keeps a bare
     * actor usable.
     */
    public Actor() {
        this.attrs = new short[ATTR_COUNT];
        this.frameInfo = new short[2];
        // Frames face right; a fresh actor does too.
        this.attrs[16] = 1;
        this.nextFacing = 1;
    }

    // ---------------------------------------------------------------- flags

    public void setFlag(int bit) {
        this.flags |= bit;
    }

    public void clearFlag(int bit) {
        this.flags &= ~bit;
    }

    public boolean hasFlag(int bit) {
        return (this.flags & bit) != 0;
    }

    // ---------------------------------------------------------------- position and directions

    public void setPosition(short x, short y) {
        // Writing curX/curY too keeps moveToTarget's overshoot check from comparing against a
        // stale position.
        this.attrs[8] = x;
        this.attrs[9] = y;
        this.curX = x;
        this.curY = y;
    }

    /**
     * Moves one tick in direction dir, by sx horizontally and sy vertically (0 and 0 = the
     * actor's speed stats[1]). A step that ends on a blocked tile of CGame.tileMap is not taken
     * (a diagonal one still slides along the free axis). curX/curY get the resulting position.
     * Returns false when the step was blocked.
     */
    public boolean moveInDirection(int dir, int sx, int sy) {
        // The speed comes from stats[1], or from the animation when stats is missing; a stats[1]
        // of 0 yields a step of 0.
        if (sx == 0 && sy == 0) {
            sx = this.stats != null && this.stats.length > 1 ? this.stats[1] : this.getBaseSpeed();
            sy = sx;
        }
        int dx = 0;
        int dy = 0;
        // Any value outside 0..7 leaves dx and dy at 0, so the actor tests its own spot and stays
        // where it is.
        switch (dir) {
            case 0: dx = -sx; break;
            case 1: dx = sx; break;
            case 2: dy = -sy; break;
            case 3: dy = sy; break;
            case 4: dx = -sx; dy = -sy; break;
            case 5: dx = sx; dy = -sy; break;
            case 6: dx = -sx; dy = sy; break;
            case 7: dx = sx; dy = sy; break;
            default: break;
        }
        int x = this.attrs[8];
        int y = this.attrs[9];
        // Example: at (100, 50), dir 5 and speed 3 aim for (103, 47); if that tile is blocked it
        // tries (103, 50), then (100, 47). The method still returns false after such a slide.
        boolean free = !blockedAt(x + dx, y + dy);
        if (free) {
            x += dx;
            y += dy;
        } else if (dx != 0 && dy != 0) {
            if (!blockedAt(x + dx, y)) {
                x += dx;
            } else if (!blockedAt(x, y + dy)) {
                y += dy;
            }
        }
        this.attrs[8] = (short) x;
        this.attrs[9] = (short) y;
        this.curX = (short) x;
        this.curY = (short) y;
        return free;
    }

    /**
     * With no map loaded nothing blocks, so movement is unbounded.
     */
    private static boolean blockedAt(int x, int y) {
        TileMap map = CGame.tileMap;
        return map != null && map.isBlocked(x, y);
    }

    /** Turns to direction d at once (and the pending direction with it). */
    public void setDirection(short d) {
        // Setting nextDir as well stops a later applyDirection from reverting the turn;
        // refreshSprite then restarts the animation.
        this.attrs[15] = d;
        this.nextDir = d;
        this.refreshSprite();
    }

    public void applyFacing() {
        this.attrs[16] = this.nextFacing;
    }

    public void applyDirection() {
        this.attrs[15] = this.nextDir;
    }

    /** Facing of direction dir; up and down keep the current facing. */
    public short facingOf(short dir) {
        // Left-leaning directions give 0 and right-leaning give 1; pure up and down (2, 3) keep
        // the facing the actor already has.
        switch (dir) {
            case 0:
            case 4:
            case 6:
                return 0;
            case 1:
            case 5:
            case 7:
                return 1;
            default:
                return this.attrs[16];
        }
    }

    /** Direction of facing f: 0 left, 1 right. */
    public short directionOf(short facing) {
        return (short) (facing == 0 ? 0 : 1);
    }

    /** The other facing. */
    public short flipOf(short facing) {
        return (short) (facing == 0 ? 1 : 0);
    }

    /** The opposite direction: 0/1, 2/3, 4/7, 5/6. */
    public short flipDir(int dir) {
        switch (dir) {
            case 0: return 1;
            case 1: return 0;
            case 2: return 3;
            case 3: return 2;
            case 4: return 7;
            case 7: return 4;
            case 5: return 6;
            case 6: return 5;
            default: return (short) dir;
        }
    }

    /** Horizontal direction from otherX towards selfX, the way a hit pushes this actor. */
    public static short directionTo(int selfX, int otherX) {
        // Ties (selfX == otherX) give 1, so an actor standing on the same x is pushed right.
        return (short) (selfX < otherX ? 0 : 1);
    }

    /** Direction of a horizontal motion: positive = 1 (right), else 0 (left). */
    public static short toFacing(short motion) {
        // A motion of 0 counts as left.
        return (short) (motion > 0 ? 1 : 0);
    }

    // ---------------------------------------------------------------- animation

    /** The sprite of attrs[6], or null when it is not loaded. */
    public SlotData getSprite() {
        SlotData[] sprites = CGame.sprites;
        // An id outside the table, or a sprite not loaded yet, gives null, and every animation
        // query then reports zero frames.
        int id = this.attrs[6];
        return sprites != null && id >= 0 && id < sprites.length ? sprites[id] : null;
    }

    public void setAnimIndex(short anim) {
        this.attrs[7] = anim;
        this.resetAnim();
    }

    /**
     * animLoops is zeroed here, so isAnimDone only counts cycles completed since the last reset or
     * setState.
     */
    public void resetAnim() {
        this.frameInfo[0] = 0;
        this.frameInfo[1] = 0;
        this.animLoops = 0;
    }

    private int frameCount() {
        SlotData s = this.getSprite();
        return s == null ? 0 : s.getFrameCount(this.attrs[7]);
    }

    /** Turns the steps whose time is up; past the last step the animation starts again. */
    private void syncFrame() {
        SlotData s = this.getSprite();
        int n = s == null ? 0 : s.getFrameCount(this.attrs[7]);
        if (n == 0) {
            return;
        }
        // A step index left over from another animation with more steps is pulled back to 0 before
        // durations are read.
        if (this.frameInfo[0] < 0 || this.frameInfo[0] >= n) {
            this.frameInfo[0] = 0;
        }
        // Example with durations {3, 2} and tick 6: step 0 uses 3 (tick 3, step 1), step 1 uses 2
        // (tick 1, wrap to 0, one loop), then 1 < 3 stops. Durations of 0 or less count as 1 and
        // the guard caps the loop at 1000 turns, so it always ends.
        for (int guard = 0; guard < 1000; guard++) {
            int d = s.getFrameDuration(this.attrs[7], this.frameInfo[0]);
            if (d <= 0) {
                d = 1;
            }
            if (this.frameInfo[1] < d) {
                return;
            }
            this.frameInfo[1] -= d;
            if (++this.frameInfo[0] >= n) {
                this.frameInfo[0] = 0;
                this.animLoops++;
            }
        }
    }

    /** Advances the animation by ticks (the base render calls it with 1 every frame). */
    public void advanceAnim(int ticks) {
        this.frameInfo[1] += ticks;
        this.syncFrame();
    }

    /** True once the current animation has played to its end (an animation without steps is always done). */
    public boolean isAnimDone() {
        this.syncFrame();
        // True from the first wrap past the last step until the animation is reset, not only on
        // the tick of the wrap.
        return this.animLoops > 0 || this.frameCount() == 0;
    }

    /** True while the animation runs this tick: a loaded animation and no global pause. */
    public boolean atFrameEnd() {
        return !globalPause && this.frameCount() > 0;
    }

    /** True on the first tick of a step that carries a hit (hit level above 0). */
    public boolean isHitFrame() {
        // The step is caught up first, so the tick is 0 only on the first tick of a step; a hit
        // step therefore fires once, not on every tick it lasts.
        this.syncFrame();
        SlotData s = this.getSprite();
        return s != null && this.frameInfo[1] == 0 && s.getHitLevel(this.attrs[7], this.frameInfo[0]) > 0;
    }

    /** Ticks the animation advances this tick: 1, or 0 while frozen or paused. */
    public int frameStep() {
        return this.frozen || globalPause ? 0 : 1;
    }

    /** Called on each animation tick: turns the step when its time is up. */
    public void onKeyFrame() {
        this.syncFrame();
    }

    /** Horizontal speed of the current animation, px per tick. */
    public int getBaseSpeed() {
        SlotData s = this.getSprite();
        return s == null ? 0 : s.getSpeed(this.attrs[7]);
    }

    /** Vertical speed of the current animation, px per tick. */
    public int verticalSpeed() {
        SlotData s = this.getSprite();
        return s == null ? 0 : s.getVerticalSpeed(this.attrs[7]);
    }

    /** Ticks the current animation has played (all cycles). */
    public int getElapsed() {
        this.syncFrame();
        SlotData s = this.getSprite();
        // Example: durations {3, 2}, step 1, tick 1 and two finished loops give 3 + 1 + 2 * 5 =
        // 14.
        int t = this.frameInfo[1];
        for (int i = 0; s != null && i < this.frameInfo[0]; i++) {
            t += s.getFrameDuration(this.attrs[7], i);
        }
        return t + this.animLoops * this.getDuration();
    }

    /** Length of one cycle of the current animation, in ticks. */
    public int getDuration() {
        // Without a sprite frameCount is 0, so the loop never touches the null sprite and the
        // result is 0.
        SlotData s = this.getSprite();
        int t = 0;
        int n = this.frameCount();
        for (int i = 0; i < n; i++) {
            t += s.getFrameDuration(this.attrs[7], i);
        }
        return t;
    }

    /** Launch speed of a hit that knocks this actor up: the vertical speed of its animation. */
    public int getFallVelocity() {
        return this.verticalSpeed();
    }

    /** Fall acceleration while knocked up; 0 (lands at once) without gravity or launch. */
    public int getFallAccel() {
        // A knock-up with no launch speed lands at once instead of falling with GRAVITY.
        return this.hasGravity() && this.getFallVelocity() != 0 ? GRAVITY : 0;
    }

    // ---------------------------------------------------------------- boxes

    private short[] worldBox(byte type) {
        // type 1 is the body box and type 2 the attack box; a fixed table is indexed by type - 1
        // and copied into a new array, so mirroring never alters the table.
        byte[][] fixed = this.getHitBoxes();
        short[] box = null;
        if (fixed != null) {
            int i = type - 1;
            if (i < fixed.length && fixed[i] != null && fixed[i].length >= 4) {
                box = new short[] {fixed[i][0], fixed[i][1], fixed[i][2], fixed[i][3]};
            }
        } else {
            SlotData s = this.getSprite();
            if (s != null) {
                this.syncFrame();
                box = s.getBox(type, this.attrs[7], this.frameInfo[0]);
            }
        }
        if (box == null) {
            return null;
        }
        // Example: a right-facing box {2, -30, 10, 0} becomes {-10, -30, -2, 0} when facing left;
        // the box is then shifted by the feet position attrs[8], attrs[9].
        if (this.attrs[16] == 0) {
            // Frames face right; a left-facing actor is mirrored about its origin.
            short l = box[0];
            box[0] = (short) -box[2];
            box[2] = (short) -l;
        }
        GameMath.translate(box, this.attrs[8], this.attrs[9]);
        return box;
    }

    /** Body box {l, t, r, b} in world pixels; a point at the feet when the frame has none. */
    public short[] getBodyRect() {
        short[] box = this.worldBox((byte) 1);
        return box != null ? box : new short[] {this.attrs[8], this.attrs[9], this.attrs[8], this.attrs[9]};
    }

    /** Attack box {l, t, r, b} in world pixels; a box that overlaps nothing when the frame has none. */
    public short[] attackBox() {
        short[] box = this.worldBox((byte) 2);
        // A fresh copy is returned, so a caller that changes the box cannot alter NO_BOX.
        return box != null ? box : new short[] {NO_BOX[0], NO_BOX[1], NO_BOX[2], NO_BOX[3]};
    }

    /** Activation area {l, t, r, b}: attrs[10..13], or the body box when they are all 0. */
    public short[] getArea() {
        // The length check keeps short spawn arrays from failing; any non-zero coordinate makes
        // the whole stored rectangle count.
        if (this.attrs.length > 13 && (this.attrs[10] != 0 || this.attrs[11] != 0 || this.attrs[12] != 0 || this.attrs[13] != 0)) {
            return new short[] {this.attrs[10], this.attrs[11], this.attrs[12], this.attrs[13]};
        }
        return this.getBodyRect();
    }

    // ---------------------------------------------------------------- state and stats

    /** Status bits from the spawn data (attrs[14]); 16 = boss. */
    public boolean hasStatus(int bit) {
        return this.attrs.length > 14 && (this.attrs[14] & bit) != 0;
    }

    /** Paused: the global pause or a stun; update returns at once. */
    public boolean isStunned() {
        return globalPause || this.stunned;
    }

    /** Neither removed nor dying. */
    public boolean isAlive() {
        // Removed (8192) and dying (16384) are checked independently; either one makes the actor
        // dead.
        return !this.hasFlag(FLAG_REMOVED) && !this.hasFlag(16384);
    }

    /** Keeps HP and MP within 0..max (a max of 0 means none). */
    public void clampStats() {
        if (this.stats == null) {
            return;
        }
        // The loop runs for i = 2 (HP against max HP) and i = 4 (MP against max MP). Example: HP
        // 120 with max 100 becomes 100, and HP -5 becomes 0. A max of 0 leaves only the lower
        // bound.
        for (int i = 2; i + 1 < this.stats.length && i <= 4; i += 2) {
            if (this.stats[i + 1] > 0 && this.stats[i] > this.stats[i + 1]) {
                this.stats[i] = this.stats[i + 1];
            }
            if (this.stats[i] < 0) {
                this.stats[i] = 0;
            }
        }
    }

    /** The spawn array becomes arr; the pending direction and facing, animation and walk target follow it. */
    public void loadFromArray(short[] arr) {
        // arr itself becomes attrs, not a copy, so later writes to the actor also change the
        // caller's array.
        this.attrs = arr;
        if (arr.length > 16) {
            this.nextDir = arr[15];
            this.nextFacing = arr[16];
        }
        this.resetAnim();
        // Putting the walk target on the spawn point keeps a later walk or syncTarget from
        // starting off a stale goal.
        this.curX = this.targetX = arr[8];
        this.curY = this.targetY = arr[9];
    }

    /** Starts the actor: it is updated (8) and drawn (16). */
    public void activate() {
        this.setFlag(FLAG_ACTIVE);
        this.setFlag(FLAG_VISIBLE);
    }

    /** Stops the actor; an actor holding the boss spotlight or the stage gives it up. */
    public void release() {
        // Clearing 8 and 16 takes the actor out of updateWorld and paintActors; resetting the
        // spotlight and handing CGame.mapBounds to setArea frees the boss bar and the camera arena
        // this actor held.
        this.clearFlag(FLAG_ACTIVE);
        this.clearFlag(FLAG_VISIBLE);
        if (CGame.spotlightActor == this) {
            CGame.spotlight = false;
            CGame.spotlightActor = null;
        }
        if (CGame.currentStage == this) {
            CGame.setArea(CGame.mapBounds, 0);
        }
    }

    /** Removal allowed now: not while a script waits for this actor's walk. */
    public boolean canRemove() {
        return !this.hasFlag(FLAG_WALK);
    }

    /** Removes the actor from play. */
    public void updateDead() {
        // Clearing 8 and 16 stops updates and drawing at once; the 8192 bit makes buildActorLists
        // skip the actor and makes ObjectList.items and contactActors drop it.
        this.clearFlag(FLAG_VISIBLE);
        this.clearFlag(FLAG_ACTIVE);
        this.setFlag(FLAG_REMOVED);
    }

    /** Sets a sprite part chosen by equipment. */
    public void setPart(int part, int id, int variant) {
        // Part p is stored at parts[2p] and parts[2p + 1]; with 8 entries only parts 0..3 are kept
        // and other indices are ignored.
        if (part >= 0 && part * 2 + 1 < this.parts.length) {
            this.parts[part * 2] = (short) id;
            this.parts[part * 2 + 1] = (short) variant;
        }
    }

    /** Starts a scripted walk to (x, y), ending in direction endDir (state 100, flag 2048). */
    public void startWalk(short x, short y, short endDir) {
        this.targetX = x;
        this.targetY = y;
        this.homeDir = endDir;
        this.blockedSteps = 0;
        // pendingCount rises only when the walk flag was not already set, so restarting a walk
        // mid-way does not count twice; moveToTarget lowers it when the walk ends.
        if (!this.hasFlag(FLAG_WALK)) {
            this.setFlag(FLAG_WALK);
            ++pendingCount;
        }
        // State 100 is what updateState dispatches to moveToTarget.
        this.setState((short) 100);
    }

    // ---------------------------------------------------------------- drawing

    /** Small HP bar (stats[2] of stats[3]) centred on x with its top at y. */
    public void drawStatus(Graphics g, int x, int y) {
        if (this.stats == null || this.stats.length < 4 || this.stats[3] <= 0) {
            return;
        }
        int w = 30;
        // Example: HP 45 of 90 fills 45 * 30 / 90 = 15 of the 30 px; the clamp keeps overheal or
        // negative HP inside the frame.
        int fill = Math.max(0, Math.min(w, this.stats[2] * w / this.stats[3]));
        g.setColor(0x202020);
        g.fillRect(x - w / 2 - 1, y - 1, w + 2, 5);
        g.setColor(0xE02020);
        g.fillRect(x - w / 2, y, fill, 3);
    }

    /** HP bar at the top of the screen while this actor is the hero's target and no boss bar shows. */
    public void drawHealthBar(Graphics g, int hp, int max) {
        // Only the actor whose slot id attrs[1] matches the hero's targetIndex draws, and never
        // while the boss spotlight bar is up.
        if (CGame.spotlight || max <= 0 || CGame.player == null || CGame.player.targetIndex != this.attrs[1]) {
            return;
        }
        int w = 100;
        // Example: hp 30 of max 120 fills 25 of the 100 px.
        int fill = Math.max(0, Math.min(w, hp * w / max));
        g.setColor(0x202020);
        g.fillRect(149, 29, w + 2, 7);
        g.setColor(0xE02020);
        g.fillRect(150, 30, fill, 5);
    }

    // ---------------------------------------------------------------- virtual slots

    /** Makes the runtime array and enters the spawn state. */
    public void initState() {
        // The base array is all zeros, so a max HP of 0 makes takeHit reject hits on such an
        // actor.
        this.stats = new short[STAT_COUNT];
        this.setState(this.attrs[3]);
    }

    /** Draws the current frame with its origin at screen (x, y), then advances the animation. */
    public void render(Graphics g, int x, int y) {
        SlotData s = this.getSprite();
        if (s != null) {
            // The step is caught up before drawing, and the tick advances only after drawing, so
            // the first tick of every step reaches the screen.
            this.syncFrame();
            s.drawFrame(g, this.attrs[7], this.frameInfo[0], x, y, this.attrs[16] == 0, this.drawMode);
        }
        this.advanceAnim(this.frameStep());
    }

    /**
     * Enters state s: the old state goes to prevState and lastState, the animation restarts,
     * the state timer is zeroed, then the state-entry hook, the animation choice and the speed
     * of the new animation. attrs[15] and [16] stay: plain objects keep spawn data there.
     */
    public void setState(short s) {
        this.requestedState = s;
        // The old state is read before attrs[3] changes; afterwards it would already hold the new
        // one.
        this.prevState = this.attrs[3];
        this.lastState = this.attrs[3];
        this.resetAnim();
        this.attrs[3] = s;
        this.stateFrames = 0;
        // The hook runs before refreshSprite, and the speed is read last because getBaseSpeed
        // depends on the animation that refreshSprite has just chosen.
        this.prepareState();
        this.refreshSprite();
        if (this.stats != null && this.stats.length > 1) {
            this.stats[1] = (short) this.getBaseSpeed();
        }
    }

    /** One tick; true when the actor finished its job (a trigger fired, a stage cleared). */
    public boolean updateState() {
        // A stunned or globally paused actor does not count stateFrames either.
        if (this.isStunned()) {
            return false;
        }
        ++this.stateFrames;
        switch (this.attrs[3]) {
            case 100:
                this.moveToTarget();
                break;
            default:
                break;
        }
        return false;
    }

    /** Takes a hit of amount from attacker; false when it had no effect. */
    public boolean takeHit(Actor attacker, int amount) {
        // Removed actors and actors with no max HP ignore hits entirely.
        if (this.hasFlag(FLAG_REMOVED) || this.stats == null || this.stats.length < 4 || this.stats[3] <= 0) {
            return false;
        }
        this.changeHealth(-amount);
        // In this base version a hit to 0 HP marks the actor dying and removes it on the same
        // tick.
        if (this.stats[2] <= 0) {
            this.setFlag(16384);
            this.updateDead();
        }
        return true;
    }

    /** Fixed boxes {body, attack} (byte {l, t, r, b}, facing right) instead of the animation's, or null. */
    public byte[][] getHitBoxes() {
        return null;
    }

    /** Can be hit: HP not -1, active, visible and not removed. */
    public boolean isTargetable() {
        // An HP of exactly -1 marks an actor that can never be hit.
        if (this.stats != null && this.stats.length > 2 && this.stats[2] == -1) {
            return false;
        }
        return this.hasFlag(FLAG_VISIBLE) && this.hasFlag(FLAG_ACTIVE) && !this.hasFlag(FLAG_REMOVED);
    }

    /** Chooses the animation of the current state; a plain object keeps its animation and restarts it. */
    public void refreshSprite() {
        this.resetAnim();
    }

    /** State-entry hook, called by setState after the state changed; plain objects need nothing. */
    public void prepareState() {
    }

    /** Scripted walk (state 100): x first, then y; at the goal, or after 4 blocked steps, stop. */
    public void moveToTarget() {
        short dir;
        // The walk closes the x gap first and only then the y gap; at the goal it picks 1 (right).
        if (this.attrs[8] < this.targetX) {
            dir = 1;
        } else if (this.attrs[8] > this.targetX) {
            dir = 0;
        } else if (this.attrs[9] < this.targetY) {
            dir = 3;
        } else if (this.attrs[9] > this.targetY) {
            dir = 2;
        } else {
            dir = 1;
        }
        if (dir != this.attrs[15]) {
            this.setDirection(dir);
        }
        this.nextFacing = this.facingOf(dir);
        this.applyFacing();
        // The walk steps at the actor's speed, and only steps that return false count toward the
        // limit of 4.
        if (!this.moveInDirection(this.attrs[15], 0, 0)) {
            ++this.blockedSteps;
        }
        // A step past the goal ends on it.
        switch (this.attrs[15]) {
            case 0: if (this.curX < this.targetX) this.attrs[8] = this.targetX; break;
            case 1: if (this.curX > this.targetX) this.attrs[8] = this.targetX; break;
            case 2: if (this.curY < this.targetY) this.attrs[9] = this.targetY; break;
            case 3: if (this.curY > this.targetY) this.attrs[9] = this.targetY; break;
            default: break;
        }
        // On arrival or after 4 blocked steps the actor drops to state 0, turns to homeDir and
        // releases its share of pendingCount, which lets a waiting script go on.
        if (this.blockedSteps >= 4 || this.attrs[8] == this.targetX && this.attrs[9] == this.targetY) {
            this.setState((short) 0);
            this.setDirection(this.homeDir);
            this.nextFacing = this.facingOf(this.homeDir);
            this.applyFacing();
            if (this.hasFlag(FLAG_WALK)) {
                this.clearFlag(FLAG_WALK);
                --pendingCount;
            }
        }
    }

    /** Adds amount to HP (stats[2]) within 0..max. */
    public void changeHealth(int amount) {
        if (this.stats == null || this.stats.length < 4) {
            return;
        }
        // The sum is cast to short first, then clampStats pulls it back into 0..max.
        this.stats[2] = (short) (this.stats[2] + amount);
        this.clampStats();
    }

    /** Hit direction of the current frame; the victim enters hit state value + 13 (hero + 23). */
    public int getHitDirection() {
        SlotData s = this.getSprite();
        if (s == null) {
            return 0;
        }
        this.syncFrame();
        return s.getDirection(this.attrs[7], this.frameInfo[0]);
    }

    /** The other actor stands within the lane tolerance in y. */
    public boolean isSameLane(Actor other) {
        // Example: feet at y 100 and 119 differ by 19 and share a lane; at 120 they do not.
        return Math.abs(other.attrs[9] - this.attrs[9]) <= LANE;
    }

    /** Adds money; the hero (GameState) keeps it in money, the base adds it to stats[15]. */
    public void addMoney(int amount) {
        // Without a 16-entry runtime array the money is dropped.
        if (this.stats != null && this.stats.length > 15) {
            this.stats[15] = (short) (this.stats[15] + amount);
        }
    }

    /** Falls back after a knock-up. */
    public boolean hasGravity() {
        return true;
    }

    /** The walk target becomes the current position. */
    public void syncTarget() {
        this.targetX = this.attrs[8];
        this.targetY = this.attrs[9];
    }

    /** Death step: once the animation is done the actor is removed. */
    public void performAttack() {
        // Used as the dying step: removal waits until the death animation has completed one cycle.
        if (this.isAnimDone()) {
            this.updateDead();
        }
    }

    /** AI step: moves on in the current direction at the current speed. */
    public void chooseAction() {
        // The same stats[1] is passed for both axes; a blocked step is ignored and the actor just
        // stays.
        if (this.stats != null && this.stats.length > 1 && this.stats[1] != 0) {
            this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
        }
    }

    /** Hit recovery: back to state 0 once the animation is done. */
    public void idle() {
        // Leaves the hit state only once the hit animation has played through.
        if (this.isAnimDone()) {
            this.setState((short) 0);
        }
    }
}
