/*
 * Drives a companion actor that follows CGame.player, fights enemies and collects items. Each
 * instance is cloned by kind from a shared template table and levels up from per-curve growth
 * formulas. Every frame, updateState picks an intent in priority order: return to the player when
 * 300 or more away, attack the first live targetable enemy while the player attacks, fetch an item
 * lying within 300 of the player, or follow when 50 or more away. It then acts on the current
 * state, which setState gates and refreshSprite maps to an animation. learnSkill and forgetSkill
 * change a static skill bitmask and per-instance stats that recalcStats, the combo logic and the
 * attack code read.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ObjectList extends Actor {
    /**
     * Static bitmask, so it is shared by every instance; group-0 skills set bit 1 << level, so
     * skill 0 (level 0) sets bit 1 and skill 1 (level 1) sets bit 2, which hasSkill(1) and
     * hasSkill(2) test to allow combo steps 1 and 2.
     */
    private static short skillMask;
    // animation index for each state
    private static short[] stateAnims = {0, 0, 2, 18, 45, 5, 6, 7, 11, 12, 13, 14, 15, 22, 23, 24, 44, 0};
    /**
     * Pickup candidates, cast to GameState2 wherever they are read; entries carrying flag 8192 are
     * purged at the start of updateState and again during pickup.
     */
    public static Vector items = new Vector();
    /**
     * Searched linearly by cloneByKind, so only the values matter here, not the keys.
     */
    public static Hashtable templates = new Hashtable(7);
    /**
     * Static chase step length, so the last instance to run initState sets it for all; it falls
     * back to 8 when getBaseSpeed returns 0.
     */
    private static int moveSpeed = 7;
    /**
     * Global switch read by setState and updateState; when false, the enemy-chasing intent and the
     * attack states are refused.
     */
    public static boolean canFight = true;
    // whether skills of a group may be learned together
    private static final boolean[] groupStackable = {true, true, true, false, true, true, true, true, false};
    /**
     * Level of each of the 22 skills within its group, indexed like learnedSkills; for example
     * skill 14 has level 2.
     */
    private static int[] skillLevel = {0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 0, 1, 2, 3, 4, 5};
    /**
     * Group of each skill, indexed like skillLevel; learnSkill and forgetSkill switch on this
     * value, and groupStackable is indexed by it.
     */
    private static int[] skillGroup = {0, 0, 1, 1, 2, 7, 3, 3, 4, 4, 5, 5, 6, 6, 3, 3, 8, 8, 8, 8, 8, 8};
    /**
     * 0 means the player, 1 an enemy and 2 an item; it selects the arrival radius in state 2 (30,
     * 25 or 6) and what happens on arrival.
     */
    private byte targetKind;
    public int petId;
    private Actor target;
    /**
     * Recomputed every frame in updateState: -1 none, 0 fetch item, 1 jump back to the player, 2
     * attack, 4 follow; value 3 is acted on by entering state 4.
     */
    private byte intent;
    /**
     * Position in the melee combo: -1 before the first swing, then 0, 1 or 2 for the swing just
     * started (states 5, 6, 7).
     */
    private byte comboStep;
    /**
     * Set when attackTargets lands a hit; while true, updateState does not advance frameInfo[1] at
     * the end of the frame.
     */
    private boolean hasHit;
    public boolean following = false;
    /** Saved state of the pet (SaveSlots ROL record): its attrs and stats packed as text. */
    public String packedAttrs;
    public String packedStats;
    /**
     * Level of the learned group-3 skill (0 to 3), or -1 when none; state 4 leads into state
     * specialSkill + 8, so levels 0 to 3 give states 8 to 11.
     */
    private short specialSkill = -1;
    public final boolean[] learnedSkills = new boolean[22];
    /**
     * Per-frame movement added to attrs[8] and attrs[9] in state 2; it is zeroed on arrival and
     * recomputed toward goalX/goalY on the other frames.
     */
    private int stepX;
    private int stepY;
    /**
     * Point the companion walks toward in state 2: 5 left of the target's x, at the target's y.
     */
    private int goalX;
    private int goalY;

    /**
     * Only stats is allocated here; attrs must be supplied later, as cloneByKind does before
     * calling loadFromArray.
     */
    public ObjectList() {
        this.stats = new short[38];
        this.stepX = 0;
        this.stepY = 0;
        this.goalX = 0;
        this.goalY = 0;
    }

    /**
     * This does a linear search for the first template whose stats[17] equals kind and returns
     * null when none matches. Only the attrs array is copied, and loadFromArray rebuilds the rest from
     * it.
     */
    public static ObjectList cloneByKind(int kind) {
        // Hashtable enumeration order is unspecified, so "first" here means first in that order
        // when several templates share a kind.
        Enumeration elements = templates.elements();

        ObjectList template;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }

            template = (ObjectList)elements.nextElement();
        } while(template.stats[17] != kind);

        // The copy gets its own attrs array, so changes to the clone never reach the shared
        // template.
        ObjectList copy = new ObjectList();
        copy.attrs = new short[template.attrs.length];
        System.arraycopy(template.attrs, 0, copy.attrs, 0, template.attrs.length);
        copy.loadFromArray(copy.attrs);
        return copy;
    }

    /**
     * Draws the kind-5 template's sprite at the bottom-center of Camera rect (5, 62) in screen
     * space; the two coordinate arguments are ignored. Example: rect {100, 40, 20, 30} with camera
     * offset (10, 5) gives x = 100 + 10 - 10 = 100 and y = 40 + 30 - 5 = 65. A fresh clone is
     * built on every call.
     */
    public static void drawIcon(Graphics g, int frame, short[] parts, int unusedX, int unusedY) {
        short[] rect = Camera.getRect(5, 62);
        SlotData sprite = cloneByKind(5).getSprite();
        int x = rect[0] + rect[2] / 2 - Camera.offsetX;
        int y = rect[1] + rect[3] - Camera.offsetY;
        sprite.paint(g, frame, parts, x, y, false);
    }

    /**
     * Tests one bit of the static skillMask, so the answer is the same for every instance.
     */
    private static boolean hasSkill(int bit) {
        return (skillMask & bit) != 0;
    }

    /**
     * Evaluates a cubic in the level stats[0], using the curve set chosen by stats[14], with each
     * term divided by 100 separately. Example: level 2 with coefficients 100, 0, 50, 1000 gives
     * 800/100 + 0 + 100/100 + 1000/100 = 8 + 1 + 10 = 19. The four results fill stats 3, 6, 7 and
     * 16 in loop order.
     */
    private void recalcStats() {
        short level = this.stats[0];
        short[] values = new short[4];
        int count = 0;

        // only curves 1, 4, 5 and 11 are used here
        for(int curve = 0; curve < 12; ++curve) {
            if (curve == 1 || curve == 4 || curve == 5 || curve == 11) {
                short cubic = WaveData.growthCurves[this.stats[14]][curve][0];
                short square = WaveData.growthCurves[this.stats[14]][curve][1];
                short linear = WaveData.growthCurves[this.stats[14]][curve][2];
                short constant = WaveData.growthCurves[this.stats[14]][curve][3];
                values[count] = (short)(cubic * (level * level * level) / 100 + square * (level * level) / 100 + level * linear / 100 + constant / 100);
                ++count;
            }
        }

        // stats[3] is the cap that stats[2] is refilled to after a level-up, with a flat bonus
        // from stats[30]; stats[6] is outgoing damage, raised by stats[31] percent (40 with 15%
        // becomes 46); stats[7] is the damage reduction used in takeHit, raised by stats[29]
        // percent; stats[16] is the threshold stats[15] must reach to level up.
        this.stats[3] = values[0];
        this.stats[3] += this.stats[30];
        this.stats[6] = values[1];
        this.stats[6] += this.stats[6] * this.stats[31] / 100;
        this.stats[7] = values[2];
        this.stats[7] += this.stats[7] * this.stats[29] / 100;
        this.stats[16] = values[3];
        this.clampStats();
    }

    /**
     * Euclidean distance on attrs[8] and attrs[9]; updateState compares it with 300 (jump back)
     * and 50 (follow).
     */
    private int distanceToPlayer() {
        int dx = this.attrs[8] - CGame.player.attrs[8];
        int dy = this.attrs[9] - CGame.player.attrs[9];
        return GameMath.sqrt(dx * dx + dy * dy);
    }

    /**
     * Runs only on a frame that is both at its end and a hit frame, and hasHit is reset there, so
     * a landed hit pauses the animation for at most that frame.
     */
    private void attackTargets() {
        if (this.atFrameEnd() && this.isHitFrame()) {
            this.hasHit = false;

            // Every enemy in range is processed, so one swing can hit several enemies.
            for(int idx = 0; idx < CGame.enemyCount; ++idx) {
                Actor enemy = CGame.actors[CGame.enemyIds[idx]];
                if (enemy != null && this.isSameLane(enemy) && enemy.isAlive() && enemy.isTargetable() && GameMath.rectsOverlap(this.attackBox(), enemy.getBodyRect())) {
                    boolean dodged;
                    // Enemies in states 4 to 8 dodge at a third of their stats[13] chance; for
                    // example 30 becomes a 10-in-100 roll.
                    if (enemy.attrs[3] == 4 || enemy.attrs[3] == 5 || enemy.attrs[3] == 6 || enemy.attrs[3] == 7 || enemy.attrs[3] == 8) {
                        int dodgeChance = enemy.stats[13] / 3;
                        dodged = GameMath.rollChance(dodgeChance, 100);
                    } else {
                        dodged = GameMath.rollChance(enemy.stats[13], 100);
                    }

                    if (dodged) {
                        // A MobActor's dodge is its state 8; it has no state 9.
                        enemy.setState((short)(enemy instanceof MobActor ? 8 : 9));
                    } else {
                        // Faces the enemy using the x positions of both actors, before it takes
                        // the damage.
                        enemy.nextDir = this.directionTo((int)enemy.attrs[8], (int)this.attrs[8]);
                        // A MobActor or SummonerUnit still takes the damage but is not pushed
                        // into a hit state.
                        if (!(enemy instanceof MobActor) && !(enemy instanceof SummonerUnit)) {
                            // The hit state is 13 plus the attacker's hit direction, so it lands
                            // in the 13-to-15 range that updateState treats as hit reactions.
                            enemy.setState((short)(this.getHitDirection() + 13));
                        }

                        int hitLevel = CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]);
                        // Damage is stats[6] plus a random percentage of it; with stats[6] = 50
                        // and random(10) returning 7 the hit deals 50 + 350 / 100 = 53 before the
                        // enemy's own handling.
                        enemy.takeHit(this, GameMath.random(10) * this.stats[6] / 100 + this.stats[6]);
                        // The effect id is 33 plus random(5), so the spark graphic varies per hit.
                        int effect = GameMath.random(5) + 33;
                        Particle.addParticle(CGame.effectSpriteId, (short)effect, enemy.attrs[8], enemy.attrs[9], (byte)1);
                        // Only hits whose sprite-defined level exceeds 4 shake the screen.
                        if (hitLevel > 4) {
                            CGame.shakeScreen(5, 400);
                        }

                        this.hasHit = true;
                    }
                }
            }
        }

    }

    /**
     * Resets the companion to level 1 with zero experience and full health from the curve set in
     * attrs[17], derives the kind in stats[17] that cloneByKind matches against, places it beside
     * the player when one exists, sets the chase speed and enters idle state 1.
     */
    @Override
    public final void initState() {
        if (this.stats == null) {
            this.stats = new short[38];
        }

        this.stats[14] = this.attrs[17];
        this.stats[15] = 0;
        this.stats[0] = 1;
        // The kind is -1 when the curve set has no links, 5 when it has exactly five, and
        // otherwise its first link.
        this.stats[17] = WaveData.kindLinks[this.stats[14]].length == 0 ? (short)-1 : (WaveData.kindLinks[this.stats[14]].length == 5 ? (short)5 : WaveData.kindLinks[this.stats[14]][0]);
        this.recalcStats();
        // Health is filled only after recalcStats has set the cap in stats[3].
        this.stats[2] = this.stats[3];
        if (CGame.player != null) {
            // The companion is placed near CGame.player, offset by random(11) - 5 on each axis.
            // Pending steps are cleared so it does not drift from the old position.
            short offsetX = (short)(GameMath.random(11) - 5);
            short offsetY = (short)(GameMath.random(11) - 5);
            this.attrs[8] = (short)(offsetX + CGame.player.attrs[8]);
            this.attrs[9] = (short)(offsetY + CGame.player.attrs[9]);
            this.stepX = 0;
            this.stepY = 0;
        }

        this.attrs[7] = 1;
        // The cast to short is stored into an int field; a base speed of 0 is replaced by 8 so the
        // chase in state 2 always moves.
        moveSpeed = (short)this.getBaseSpeed();
        moveSpeed = moveSpeed == 0 ? 8 : moveSpeed;
        this.setAnimIndex((short)0);
        this.setState((short)1);
    }

    /**
     * Draws nothing unless flag 16 is set, flag 8192 is clear and the player is outside town; the
     * sprite is mirrored when attrs[16] is 0, and the status is drawn 50 above the draw point.
     */
    @Override
    public final void render(Graphics g, int x, int y) {
        if (this.hasFlag(16) && !this.hasFlag(8192)) {
            if (!CGame.player.inTown) {
                SlotData sprite = this.getSprite();
                if (sprite != null) {
                    sprite.drawFrame(g, this.attrs[7], this.frameInfo[0], x, y, this.attrs[16] == 0);
                    if (!this.hasFlag(8192)) {
                        this.drawStatus(g, x, y - 50);
                    }
                }
            }

        }
    }

    /**
     * Java precedence makes the gate (stats[2] > 10 and canFight) or newState is 1, 3, 16 or 17,
     * or newState is 2 with a non-enemy target. So at 10 health or below, or when canFight is
     * false, the attack states 4 to 15 and chasing an enemy are refused, while idling, following
     * and pickups still work. State 4 is also refused without a special skill and, when accepted,
     * calls spendMp(-20).
     */
    @Override
    public final void setState(short newState) {
        if (this.stats[2] > 10 && canFight || newState == 1 || newState == 2 && this.targetKind != 1 || newState == 3 || newState == 16 || newState == 17) {
            if (newState == 4) {
                if (this.specialSkill == -1) {
                    return;
                }

                CGame.player.spendMp(-20);
            }

            // The state change is followed by refreshSprite, so the animation always matches
            // attrs[3]; stats[1] becomes the base speed plus the stats[28] bonus on every accepted
            // change.
            this.requestedState = newState;
            // prevState and lastState both record the state being left.
            this.prevState = this.attrs[3];
            this.lastState = this.attrs[3];
            this.attrs[3] = newState;
            this.refreshSprite();
            this.stats[1] = (short)(this.getBaseSpeed() + this.stats[28]);
        }

    }

    /**
     * Runs once per frame: it purges finished items, may trigger the player's item use, checks for
     * a level-up, picks an intent, acts on the current state, then advances the animation. It
     * always returns false.
     */
    @Override
    public final boolean updateState() {
        for(int idx = 0; idx < items.size(); ++idx) {
            GameState2 item = (GameState2)items.elementAt(idx);
            if (item != null && item.hasFlag(8192)) {
                items.removeElementAt(idx--);
            }
        }

        // stats[35] is a health percentage: with 50 and a player cap of 200, an item of type 0 is
        // tried once the player's health is 100 or less. forgetSkill sets -100, which puts the
        // threshold at -200.
        if (CGame.player.stats[2] <= this.stats[35] * CGame.player.stats[3] / 100) {
            CGame.player.tryUseItemOfType((byte)0);
        }

        if (this.hasFlag(16) && !this.hasFlag(8192) && !CGame.player.inTown) {
            // Experience is read from CGame.player.assistPet, not from this instance; when it
            // reaches the threshold the level rises by one, experience resets and health refills
            // to the new cap.
            if (CGame.player.assistPet.stats[15] >= CGame.player.assistPet.stats[16]) {
                ++this.stats[0];
                this.stats[15] = 0;
                this.recalcStats();
                this.stats[2] = this.stats[3];
            }

            // The checks below run in priority order, and only the first that matches sets the
            // intent; otherwise it stays -1.
            this.intent = -1;
            if (this.distanceToPlayer() >= 300) {
                this.targetKind = 0;
                this.target = CGame.player;
                this.intent = 1;
            } else if (CGame.player.isAttacking() && this.stats[2] > 10 && canFight) {
                // The first live, targetable entry in enemyIds order is taken regardless of how
                // far away it is.
                for(int idx = 0; idx < CGame.enemyCount; ++idx) {
                    Actor enemy = CGame.actors[CGame.enemyIds[idx]];
                    if (enemy != null && enemy.isAlive() && enemy.isTargetable()) {
                        this.target = enemy;
                        this.targetKind = 1;
                        this.intent = 2;
                        break;
                    }
                }
            } else if (items.size() != 0) {
                for(int idx = 0; idx < items.size(); ++idx) {
                    GameState2 item = (GameState2)items.elementAt(idx);
                    // Items are eligible only when their attrs[3] is 0 and they lie within 300 of
                    // the player, not of the companion.
                    if (item.attrs[3] == 0) {
                        int dx = CGame.player.attrs[8] - item.attrs[8];
                        int dy = CGame.player.attrs[9] - item.attrs[9];
                        if (GameMath.sqrt(dx * dx + dy * dy) < 300) {
                            this.target = item;
                            this.targetKind = 2;
                            this.intent = 0;
                            break;
                        }
                    }
                }
            } else if (this.distanceToPlayer() >= 50) {
                this.intent = 4;
            }

            if (this.atFrameEnd()) {
                this.onKeyFrame();
            }

            switch(this.attrs[3]) {
                // From idle, an item or enemy intent starts walking, and the far-away intent
                // places the companion 15 right and 2 above the player with the player's facing
                // before state 16.
                case 1:
                    switch(this.intent) {
                        case 0:
                        case 2:
                            this.setState((short)2);
                            break;
                        case 1:
                            this.setPosition((short)(CGame.player.attrs[8] + 15), (short)(CGame.player.attrs[9] - 2));
                            this.nextFacing = CGame.player.attrs[16];
                            this.nextDir = this.directionOf(this.nextFacing);
                            if (this.attrs[15] != this.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }

                            this.setState((short)16);
                            break;
                        case 3:
                            this.setState((short)4);
                            break;
                        case 4:
                            this.target = CGame.player;
                            this.targetKind = 0;
                            this.setState((short)2);
                            break;
                        default:
                            break;
                    }
                    break;
                // The previous frame's step is applied first, then arrival is tested; for example,
                // a target 20 away counts as reached for the player (radius 30) and an enemy
                // (radius 25), but not for an item (radius 6).
                case 2: {
                    this.attrs[8] = (short)(this.attrs[8] + this.stepX);
                    this.attrs[9] = (short)(this.attrs[9] + this.stepY);
                    int dx = this.attrs[8] - this.goalX;
                    int dy = this.attrs[9] - this.goalY;
                    if (GameMath.sqrt(dx * dx + dy * dy) < (this.targetKind == 0 ? 30 : (this.targetKind == 1 ? 25 : 6))) {
                        this.stepX = 0;
                        this.stepY = 0;
                        this.goalX = 0;
                        this.goalY = 0;
                        switch(this.targetKind) {
                            case 0:
                                this.setState((short)1);
                                break;
                            case 1:
                                // attack combo: each step continues only if the next skill is learned
                                switch(this.comboStep) {
                                    case -1:
                                        this.comboStep = 0;
                                        this.setState((short)5);
                                        break;
                                    case 0:
                                        if (hasSkill(1)) {
                                            this.comboStep = 1;
                                            this.setState((short)6);
                                            break;
                                        }
                                        if (hasSkill(2)) {
                                            this.comboStep = 2;
                                            this.setState((short)7);
                                            break;
                                        }
                                        this.comboStep = -1;
                                        this.setState((short)17);
                                        break;
                                    case 1:
                                        if (hasSkill(2)) {
                                            this.comboStep = 2;
                                            this.setState((short)7);
                                            break;
                                        }
                                        this.comboStep = -1;
                                        this.setState((short)17);
                                        break;
                                    case 2:
                                        this.comboStep = -1;
                                        this.setState((short)17);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // On reaching an item the pickup state starts only if the shared list
                            // is still non-empty; otherwise the companion goes back to following
                            // the player.
                            case 2:
                                if (items.size() != 0) {
                                    this.setState((short)3);
                                    break;
                                }
                                this.targetKind = 0;
                                this.target = CGame.player;
                                this.intent = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // The goal sits 5 to the left of the target's x. For an Attacker it uses groundY
                    // rather than attrs[9].
                    if (this.target instanceof Attacker) {
                        this.goalX = this.target.attrs[8] - 5;
                        this.goalY = ((Attacker) this.target).groundY;
                    } else {
                        this.goalX = this.target.attrs[8] - 5;
                        this.goalY = this.target.attrs[9];
                    }

                    // The step points straight at the goal with length moveSpeed, split into x and
                    // y by the scaled cosine and sine.
                    int angle = GameMath.angle(this.goalX - this.attrs[8], this.goalY - this.attrs[9]);
                    this.stepX = GameMath.cosScaled(moveSpeed, angle);
                    this.stepY = GameMath.sinScaled(moveSpeed, angle);
                    // A negative x step faces the companion left (attrs[16] = 0). A zero or
                    // positive step faces it right.
                    if (this.stepX < 0) {
                        this.attrs[16] = 0;
                    } else {
                        this.attrs[16] = 1;
                    }

                    this.nextDir = this.directionOf(this.attrs[16]);
                    if (this.attrs[15] != this.nextDir) {
                        this.applyFacing();
                        this.applyDirection();
                    }

                    switch(this.intent) {
                        case 3:
                            this.setState((short)4);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Waits for the pickup animation, then applies the first touching item to the
                // player and removes it; goals are cleared before returning to idle.
                case 3:
                    if (this.isAnimDone()) {
                        // At most one item is collected per pickup animation. The loop stops after
                        // the first one whose touches call succeeds.
                        for(int idx = 0; idx < items.size(); ++idx) {
                            GameState2 item = (GameState2)items.elementAt(idx);
                            if (item != null) {
                                if (item.hasFlag(8192)) {
                                    items.removeElementAt(idx--);
                                } else if (item.touches(this)) {
                                    item.apply(CGame.player);
                                    items.removeElementAt(idx);
                                    break;
                                }
                            }
                        }

                        this.goalX = 0;
                        this.goalY = 0;
                        this.setState((short)1);
                    }
                    break;
                // After the wind-up animation the companion is placed beside the player with the
                // player's facing and starts its special-skill state.
                case 4:
                    if (this.isAnimDone()) {
                        this.setPosition((short)(CGame.player.attrs[8] + 15), (short)(CGame.player.attrs[9] - 2));
                        this.setState((short)(this.specialSkill + 8));
                        this.nextFacing = CGame.player.attrs[16];
                        this.nextDir = this.directionOf(this.nextFacing);
                        if (this.attrs[15] != this.nextDir) {
                            this.applyFacing();
                            this.applyDirection();
                        }
                    }
                    break;
                // States 5 to 7 are the three combo swings; chooseAction both deals the damage and
                // decides the next swing.
                case 5:
                case 6:
                case 7:
                    this.chooseAction();
                    break;
                // Special-skill states keep hitting and sliding along the current direction at
                // stats[1] until the animation ends.
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    this.attackTargets();
                    this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
                    if (this.isAnimDone()) {
                        this.setState((short)1);
                    }
                    break;
                // Hit-reaction states just return to idle when their animation finishes.
                case 13:
                case 14:
                case 15:
                    this.idle();
                    break;
                case 16:
                    if (this.isAnimDone()) {
                        this.setState((short)1);
                    }
                    break;
                // After a combo pause the companion chases again unless its Attacker target
                // carries flag 8192. In the same frame, intent 1 or 3 can override the chosen
                // state.
                case 17:
                    if (this.isAnimDone()) {
                        if (this.target instanceof Attacker && this.target.hasFlag(8192)) {
                            this.setState((short)1);
                            this.intent = 4;
                            this.targetKind = 0;
                        } else {
                            this.setState((short)2);
                        }
                    }

                    switch(this.intent) {
                        case 1:
                            this.setPosition((short)(CGame.player.attrs[8] + 15), (short)(CGame.player.attrs[9] - 2));
                            this.nextFacing = CGame.player.attrs[16];
                            this.nextDir = this.directionOf(this.nextFacing);
                            if (this.attrs[15] != this.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }

                            this.setState((short)16);
                            break;
                        case 3:
                            this.setState((short)4);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // On a frame that landed a hit, frameInfo[1] is not advanced, which holds the animation
            // for that frame.
            if (this.atFrameEnd() && !this.hasHit) {
                this.frameInfo[1] += this.frameStep();
            }
        }

        return false;
    }

    /**
     * Example: 30 damage against stats[7] = 12 removes 18, and 5 damage removes nothing. Always
     * returns false.
     */
    @Override
    public final boolean takeHit(Actor attacker, int damage) {
        // Incoming damage is reduced by stats[7], to no less than 0, before it is applied. Health
        // is then floored at 1, so this companion is never brought to 0 by damage.
        this.changeHealth(-Math.max(0, damage - this.stats[7]));
        if (this.stats[2] <= 0) {
            this.stats[2] = 1;
        }

        return false;
    }

    @Override
    public final byte[][] getHitBoxes() {
        return null;
    }

    /**
     * At exactly 10 health the companion can still be targeted but setState refuses attacks, since
     * that needs more than 10. Only idle, moving, pickup and combo-pause states are targetable.
     */
    @Override
    public final boolean isTargetable() {
        return this.stats[2] >= 10 && (this.attrs[3] == 1 || this.attrs[3] == 2 || this.attrs[3] == 3 || this.attrs[3] == 17);
    }

    /**
     * Runs each frame of the combo states. When a swing's animation ends it continues the combo if
     * still within 9 of the goal and the next step's skill bit is learned; otherwise it returns to
     * idle, and when the goal has drifted it starts chasing the enemy again.
     */
    @Override
    public final void chooseAction() {
        this.attackTargets();
        if (this.isAnimDone()) {
            // A GameState target ends the combo and switches to following.
            if (this.target instanceof GameState) {
                this.setState((short)1);
                this.intent = 4;
                this.targetKind = 0;
            } else if (this.target.hasFlag(8192)) {
                this.intent = 4;
                this.targetKind = 0;
                this.target = CGame.player;
            } else {
                int dx = this.attrs[8] - this.goalX;
                int dy = this.attrs[9] - this.goalY;
                if (GameMath.sqrt(dx * dx + dy * dy) <= 9) {
                    switch(this.comboStep) {
                        case 0:
                            if (hasSkill(1)) {
                                this.comboStep = 1;
                                this.setState((short)6);
                            } else if (hasSkill(2)) {
                                this.comboStep = 2;
                                this.setState((short)7);
                            } else {
                                // Here the combo counter restarts at 0, while the arrival path in
                                // updateState restarts it at -1.
                                this.comboStep = 0;
                                this.setState((short)1);
                            }
                            break;
                        case 1:
                            if (hasSkill(2)) {
                                this.comboStep = 2;
                                this.setState((short)7);
                            } else {
                                this.comboStep = 0;
                                this.setState((short)1);
                            }
                            break;
                        case 2:
                            this.comboStep = 0;
                            this.setState((short)1);
                    }
                } else {
                    this.intent = 2;
                    this.targetKind = 1;
                    this.setState((short)2);
                }
            }
        }

        // Intents set earlier this frame take over even mid-swing, subject to setState's gate.
        switch(this.intent) {
            case 1:
                this.setState((short)16);
                break;
            case 3:
                this.setState((short)4);
        }

        // Movement uses stats[1] for both axes along attrs[15], so the swing also slides the
        // companion.
        this.moveInDirection(this.attrs[15], this.stats[1], this.stats[1]);
    }

    @Override
    public final void refreshSprite() {
        // stateAnims has 18 entries, so attrs[3] must stay in 0 to 17.
        super.setAnimIndex(stateAnims[this.attrs[3]]);
    }

    /**
     * Marks the skill learned and applies its effect by group. In groups whose groupStackable
     * entry is false, any other learned skill of that group is cleared and its cost is refunded to
     * the player's stats[33]. Example: learning skill 14 (group 3, level 2) while skill 6 is
     * learned clears skill 6, refunds its cost and sets specialSkill to 2.
     */
    public final void learnSkill(int skill) {
        this.learnedSkills[skill] = true;
        if (!groupStackable[skillGroup[skill]]) {
            // drop other skills of the same group and refund their cost
            for(int other = 0; other < 22; ++other) {
                if (skillGroup[other] == skillGroup[skill] && other != skill && this.learnedSkills[other]) {
                    this.learnedSkills[other] = false;
                    CGame.player.stats[33] += WaveData.skillData[other + 40][6];
                }
            }
        }

        int level = skillLevel[skill];
        switch(skillGroup[skill]) {
            case 0:
                // Only skills 0 and 1 are in group 0, so at most bits 1 and 2 are set.
                skillMask = (short)(1 << level | skillMask);
                break;
            case 1:
                // Adds 3 plus twice the level to stats[27]: 3 for level 0, 5 for level 1.
                this.stats[27] = (short)((short)(level * 2 + 3) + this.stats[27]);
                break;
            case 2:
                // Sets the auto item-use threshold; skill 4, the only group-2 skill, has level 0,
                // so it becomes 50 percent.
                this.stats[35] = (short)(level * 30 + 50);
                break;
            case 3:
                this.specialSkill = (byte)level;
                break;
            case 4:
                // Groups 4 to 6 raise a bonus and ask the player to recompute with argument 5;
                // groups 5 and 6 change the percentages recalcStats reads, so it runs first.
                this.stats[28] = (short)((short)(level + 1) + this.stats[28]);
                CGame.player.recomputeStats((byte)5);
                break;
            case 5:
                this.stats[29] = (short)((short)(level * 5 + 10) + this.stats[29]);
                this.recalcStats();
                CGame.player.recomputeStats((byte)5);
                break;
            case 6:
                this.stats[31] = (short)((short)(level * 5 + 5) + this.stats[31]);
                this.recalcStats();
                CGame.player.recomputeStats((byte)5);
                break;
            case 7:
                this.stats[32] = (short)(level * 100 + 100);
                break;
            case 8:
                // Group 8 copies a type and a value from the skill tables at index skill + 40; for
                // type 1, stats[36] becomes (level - 4) * 30 + 20, which is 20 at level 4 and 50
                // at level 5.
                this.stats[33] = WaveData.skillTypes[skill + 40][0];
                this.stats[34] = WaveData.skillData[skill + 40][10];
                if (this.stats[33] == 1) {
                    this.stats[36] = (short)((level - 4) * 30 + 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for the special-skill states 8 to 12, not for the combo swings 5 to 7.
     */
    public final boolean isAttacking() {
        return this.attrs[3] == 8 || this.attrs[3] == 9 || this.attrs[3] == 10 || this.attrs[3] == 11 || this.attrs[3] == 12;
    }

    /**
     * Reverses learnSkill's effect for the skill's group without any refund; group 2 sets -100,
     * which lowers the item-use threshold below zero, and group 3 clears the special skill so
     * setState refuses state 4.
     */
    public final void forgetSkill(int skill) {
        this.learnedSkills[skill] = false;
        int level = skillLevel[skill];
        switch(skillGroup[skill]) {
            case 0:
                skillMask = (short)(skillMask & ~(1 << level));
                break;
            case 1:
                this.stats[27] -= (short)(3 + level * 2);
                break;
            case 2:
                this.stats[35] = -100;
                break;
            case 3:
                this.specialSkill = -1;
                break;
            case 4:
                this.stats[28] = (short)(this.stats[28] - (short)(1 + level));
                CGame.player.recomputeStats((byte)5);
                break;
            case 5:
                this.stats[29] -= (short)(10 + level * 5);
                this.recalcStats();
                CGame.player.recomputeStats((byte)5);
                break;
            case 6:
                this.stats[31] -= (short)(5 + level * 5);
                this.recalcStats();
                CGame.player.recomputeStats((byte)5);
                break;
            case 7:
                this.stats[32] = 0;
                break;
            case 8:
                if (this.stats[33] == 1) {
                    this.stats[36] = 0;
                }

                this.stats[33] = -1;
                this.stats[34] = 0;
        }

    }

    @Override
    public final void idle() {
        if (this.isAnimDone()) {
            this.setState((short)1);
        }

    }
}
