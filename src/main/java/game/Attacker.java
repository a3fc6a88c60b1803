/*
 * Implements an enemy actor that first walks a scripted path and then, in free mode, picks actions
 * from the player's position on each tick. initState copies the spawn configuration in attrs into
 * stats and derives level-scaled values from growth curves. updateState runs status effects,
 * falling and path following, then a cooldown-driven chooser that sets actionCode, and finally a
 * per-state switch over attrs[3] that turns actionCode into movement, attacks and state changes.
 * takeHit, changeHealth and performAttack form the damage path: armour and pet reduction, status
 * effects, floating numbers, then the death state, where the kill reward is paid and loot is
 * dropped. initState must run before updateState, because the stats array, health and pathPoints
 * are only set up there. A static helper also paints a HUD level-progress bar.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * attrs[3] holds the current state and attrs[15] the current direction. attrs[16] is the facing,
 * and attrs[16] == 0 is passed as the flip argument to drawFrame and Projectile.spawn. The
 * per-instance fields below split into path data, status-effect timers, fall physics and one
 * countdown per free-mode behaviour.
 */
public final class Attacker extends Actor {
    /**
     * Indexed by state number; element 0 is the animation index that refreshSprite applies. State
     * 100 bypasses the table.
     */
    private static short[][] stateAnim;
    /**
     * Six RGB values, read by drawLevelProgress as one colour per level band.
     */
    private static int[] levelColors;
    /**
     * The 12 growth-curve results for this actor's level, kept so that performAttack can read the
     * kill reward from row 11 after stats have been changed.
     */
    private short[] levelStats;
    /**
     * Counts ticks while airborne. Position and velocity only update on even counts, so a fall
     * runs at half the tick rate.
     */
    private int fallFrame;
    /**
     * Added to attrs[9] on each even fall tick, then increased by fallAccel.
     */
    private short fallVelocity;
    private short fallAccel;
    /**
     * The first performAttack call pays experience and sets this. Later calls go to the loot
     * branch instead.
     */
    private boolean rewardPaid;
    /**
     * pulseAttack flips this on each animation end. The first end arms it and the second leaves
     * for state 22.
     */
    private boolean guardToggle;
    private boolean attackLanded;
    /**
     * One row per path segment. The columns are described where updateState reads them.
     */
    private short[][] pathPoints;
    /**
     * Remaining ticks for freeze and aura together. Each active effect decrements it once per
     * tick, so with both running it falls by 2 per grounded tick.
     */
    private int effectTicks;
    /**
     * Health removed by each freeze damage tick, and the percentage used by the burn drain when a
     * GameState is the source.
     */
    private int tickDamage;
    /**
     * Live health, clamped to 0..maxHealth by changeHealth. stats[2] is a separate counter used
     * for the death overlay.
     */
    private int health;
    /**
     * Free-mode ticks since the last accepted hit; takeHit uses it to decide whether stats[15]
     * restarts.
     */
    private int ticksSinceHit;
    /**
     * True between a knock-up in takeHit and landing back on groundY in updateState.
     */
    private boolean airborne;
    private Effect freezeEffect;
    private Effect burnEffect;
    private Effect auraEffect;
    private Effect deathAnim;
    private boolean frozen;
    private boolean burning;
    /**
     * While set and on the ground, flag 4096 is held on and effectTicks counts down. It also makes
     * isTargetable return true on its second test.
     */
    public boolean auraActive;
    /**
     * Landing line for falls. While grounded it follows attrs[9] on every tick; while airborne it
     * stays fixed.
     */
    public short groundY;
    /**
     * Added to 4 to pick the attack state. Leaving state 1 resets it to 0, but
     * setState(attackVariant + 4) reads it before that reset.
     */
    private int attackVariant;
    /**
     * Recomputed on each free-mode tick. 0 means nothing chosen, 1-8 lead to state 2, 9-16 to
     * state 3, 17 to state 8, 18 to an attack state and 19 to state 24.
     */
    private int actionCode;
    /**
     * Direction captured during the first ticks of the spell behaviour and reused until it ends.
     * Its initial -1 matches no case, so actionCode stays 0 then.
     */
    private int spellOctant;
    private int maxHealth;
    /**
     * Set each free tick when nextDir is the paired opposite of the current direction. States 2
     * and 3 then return to idle instead of moving.
     */
    private boolean reversing;
    private boolean burnFinished;
    /**
     * Number of extra path passes already started, compared with stats[36] when the last segment
     * ends.
     */
    private int cycleCount;
    /**
     * The seven countdowns below are -1 when idle. Each free-mode branch resets every other one to
     * -1, so at most one runs at a time, and a running one keeps its branch selected until it
     * drops back to -1.
     */
    private int dashCooldown;
    private int strikeCooldown;
    private int spellCooldown;
    private int rangedCooldown;
    private int leapCooldown;
    private int burstCooldown;
    private int retreatCooldown;
    /**
     * Created only when stats[49] == 1, and render draws it under the same test.
     */
    private Effect specialAnim;
    /**
     * Selects the alternate digit frames in changeHealth.
     */
    boolean criticalHit;

    /**
     * Draws a three-pixel border, then fills a 150 px bar in the current level's colour over the
     * previous level's colour, and prints the level number beside an icon. Nothing is drawn in
     * game state 9 or when progress is zero or negative.
     */
    public static void drawLevelProgress(Graphics graphics, int progress) {
        if (CGame.state == 9) {
            return;
        }
        if (progress <= 0) {
            return;
        }
        // Outer and inner outlines share one colour, with a lighter line between them.
        graphics.setColor(4863554);
        graphics.drawRect(123, 42, 154, 16);

        graphics.setColor(16768117);
        graphics.drawRect(124, 43, 152, 14);

        graphics.setColor(4863554);
        graphics.drawRect(125, 44, 150, 12);
        // Every 500 points is one level, with the remainder shown in the bar. Example: progress
        // 1250 gives level 3 and remainder 250, so the bar is 250 * 150 / 500 + 1 = 76 px wide.
        // Progress 500 gives level 1 and remainder 0, a 1 px bar.
        int level = (progress - 1) / 500 + 1;
        progress %= 500;
        // Level 1 uses colour 0 and level 2 uses colour 1. Other levels cycle through the six
        // colours by level % 6, with multiples of 6 mapped to 3 instead of 0.
        int colorIndex = level % Attacker.levelColors.length;
        if (colorIndex == 0 && level != 1) {
            colorIndex = 3;
        }
        if (level == 2) {
            colorIndex = 1;
        }
        if (level == 1) {
            colorIndex = 0;
        }
        // Past level 1, the bar's whole width is first filled with the previous colour, so the
        // finished level shows behind the new one.
        if (level > 1 && colorIndex != 0) {
            graphics.setColor(Attacker.levelColors[colorIndex - 1]);
            graphics.fillRect(125, 44, 151, 13);
        }
        graphics.setColor(Attacker.levelColors[colorIndex]);
        graphics.fillRect(125, 44, progress * 150 / 500 + 1, 13);

        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so 290, 55 is the icon's bottom-left
        // corner. The label shows level - 1.
        graphics.drawImage(CGame.levelIcon, 290, 55, 36);
        HudPainter.drawSmallText(graphics, (level - 1) + "", 300, 48);

        // The clip is reset to the full 400 by 240 area after drawing.
        graphics.setClip(0, 0, 400, 240);
    }

    // Maps the angle towards the given point onto one of eight directions.
    private short octantTo(final int px, final int py, final int directions) {
        // attrs[8] and attrs[9] are this actor's x and y throughout the class. The angle is taken
        // from here towards the given point.
        int angleDeg = GameMath.angle(px - attrs[8], py - attrs[9]);
        // The switch always takes case 8, so the result is always one of 0 to 7.
        int octant;
        switch (8) {
            case 8: {
                // The bands are 32 degrees wide starting above 16. An angle of 16 or less, or
                // above 240, always yields 1. The indices are not in angular order, so the
                // octant-to-code tables in updateState() depend on this exact assignment.
                octant = 16 < angleDeg && angleDeg <= 48 ? 7
                        : 48 < angleDeg && angleDeg <= 80 ? 3
                        : 80 < angleDeg && angleDeg <= 112 ? 6
                        : 112 < angleDeg && angleDeg <= 144 ? 0
                        : 144 < angleDeg && angleDeg <= 176 ? 4
                        : 176 < angleDeg && angleDeg <= 208 ? 2
                        : 208 < angleDeg && angleDeg <= 240 ? 5 : 1;
                break;
            }
            default: {
                octant = -1;
                break;
            }
        }
        return (short) octant;
    }

    /**
     * Handler for state 27, which updateState enters when a fall from state 14 lands. On the
     * second animation end it goes to state 22. At frame ends it swings at the player, and
     * attackPlayer itself also requires a hit frame.
     */
    private void pulseAttack() {
        if (this.isAnimDone()) {
            if (this.guardToggle) {
                this.setState((short)22);
                this.guardToggle = false;
                return;
            }
            this.guardToggle = true;
        }
        if (this.atFrameEnd()) {
            this.attackPlayer();
        }
    }

    /**
     * Handler for state 22: returns to idle once the animation ends.
     */
    private void idleWhenDone() {
        if (this.isAnimDone()) {
            this.setState((short)1);
        }
    }

    /**
     * Handler for state 23. stateFrames is reset by setState and counted in free mode, so the
     * pause lasts just over 40 free-mode ticks.
     */
    private void idleAfterDelay() {
        if (this.stateFrames > 40) {
            this.setState((short)1);
        }
    }

    /**
     * Handler for state 24. A non-negative attrs[22] selects a projectile type and spawns it; a
     * negative one makes the same frame a melee swing instead.
     */
    private void fireBullet() {
        if (this.atFrameEnd()) {
            if (this.attrs[22] >= 0) {
                final short left = this.attackBox()[0];
                final short top = this.attackBox()[1];
                // The projectile starts at the attack box's left edge and the actor's feet line.
                // It gets the distance from the box top to the feet as a height, plus a text label
                // built from attrs[1] and the bullet id.
                Projectile.spawn("Enemy " + this.attrs[1] + ": bulletID=" + this.attrs[22], this.attrs[22], this.attrs[16] == 0, left, this.attrs[9], Math.abs(top - this.attrs[9]), this);
            }
            else {
                this.attackPlayer();
            }
        }
        // The animation end is checked after the firing frame, so a shot on the last frame still
        // goes out before idle.
        if (this.isAnimDone()) {
            this.setState((short)1);
        }
    }

    /**
     * Used by states 15, 16 and 20. On a hit frame at a frame end, the attack box knocks every
     * other live, targetable enemy in the same lane, then strikes objects as well.
     */
    private void affectNearbyActors() {
        if (this.atFrameEnd() && this.isHitFrame()) {
            for (int i = 0; i < CGame.enemyCount; ++i) {
                final Actor actor = CGame.actors[CGame.enemyIds[i]];
                if (actor != null && actor != this && this.isSameLane(actor) && actor.isAlive() && actor.isTargetable() && GameMath.rectsOverlap(this.attackBox(), actor.getBodyRect())) {
                    // The struck actor's pending direction and facing are set before setState,
                    // because setState applies them.
                    actor.nextDir = directionTo((int)actor.attrs[8], (int)this.attrs[8]);
                    actor.nextFacing = this.attrs[16];
                    // Other actors are put into a hit state offset by 13 from the hit direction.
                    // The damage passed is 5 - stats[6]; for example, 12 gives -7.
                    actor.setState((short)(this.getHitDirection() + 13));
                    actor.takeHit(this, -(this.stats[6] - 5));
                }
            }
            this.hitNearbyEntities();
        }
    }

    /**
     * Objects only need to be targetable, in the same lane and overlapping the attack box. They
     * receive a hit with 0 damage.
     */
    private void hitNearbyEntities() {
        for (int i = 0; i < CGame.objectCount; ++i) {
            final Actor actor = CGame.actors[CGame.objectIds[i]];
            if (actor != null) {
                if (this.isSameLane(actor)) {
                    if (actor.isTargetable()) {
                        if (GameMath.rectsOverlap(this.attackBox(), actor.getBodyRect())) {
                            actor.takeHit(this, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hits the player and the assist pet independently, so one swing can strike both. It only acts
     * at a frame end that is also a hit frame, and finishes by striking objects.
     */
    private void attackPlayer() {
        if (this.atFrameEnd() && this.isHitFrame()) {
            // Reset on each swing and set only when player or pet is struck; updateState() reads it
            // afterwards.
            this.attackLanded = false;
            // The player must exist, be targetable, share the lane and overlap the attack box.
            if (CGame.player != null && CGame.player.isTargetable() && this.isSameLane(CGame.player) && GameMath.rectsOverlap(this.attackBox(), CGame.player.getBodyRect())) {
                CGame.player.nextDir = directionTo((int)CGame.player.attrs[8], (int)this.attrs[8]);
                // The player is turned to the flip of this actor's facing.
                CGame.player.nextFacing = flipOf(this.attrs[16]);
                // The player's hit state is the hit direction + 23; pets and other actors use + 13.
                CGame.player.setState((short)(this.getHitDirection() + 23));
                // This value only decides whether the hit effect is triggered. The damage itself
                // is stats[6].
                final int hitLevel = CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]);
                CGame.player.takeHit(this, this.stats[6]);
                if (hitLevel > 1) {
                    // A hit level above 1 shakes the screen.
                    CGame.shakeScreen(1, 400);
                }
                // The sound plays only for player hits; pet hits are silent.
                MusicPlayer.play(9, 1);
                this.attackLanded = true;
            }
            if (CGame.player.assistPet != null && CGame.player.assistPet.isTargetable() && this.isSameLane(CGame.player.assistPet) && GameMath.rectsOverlap(this.attackBox(), CGame.player.assistPet.getBodyRect())) {
                CGame.player.assistPet.nextDir = directionTo((int)CGame.player.assistPet.attrs[8], (int)this.attrs[8]);
                CGame.player.assistPet.nextFacing = flipOf(this.attrs[16]);
                CGame.player.assistPet.setState((short)(this.getHitDirection() + 13));
                final int petHitLevel = CGame.sprites[this.attrs[6]].getHitLevel(this.attrs[7], this.frameInfo[0]);
                CGame.player.assistPet.takeHit(this, this.stats[6]);
                if (petHitLevel > 1) {
                    CGame.shakeScreen(1, 400);
                }
                this.attackLanded = true;
            }
            // Objects are struck whether or not the player or pet was hit.
            this.hitNearbyEntities();
        }
    }

    /**
     * Cooldowns start idle at -1. levelStats holds the 12 stats computed in initState().
     */
    public Attacker() {
        // The three status overlays start on animation 66 and are switched to their own animations
        // by play() in takeHit.
        this.freezeEffect = new Effect(CGame.effectSpriteId, (short)66, 0, 0, 0, 0, false, 0, 100);
        this.burnEffect = new Effect(CGame.effectSpriteId, (short)66, 0, 0, 0, 0, false, 0, 100);
        this.auraEffect = new Effect(CGame.effectSpriteId, (short)66, 0, 0, 0, 0, false, 0, 100);
        this.dashCooldown = -1;
        this.strikeCooldown = -1;
        this.spellCooldown = -1;
        this.rangedCooldown = -1;
        this.leapCooldown = -1;
        this.burstCooldown = -1;
        this.retreatCooldown = -1;
        // Row count matches the 12 growth-curve rows read in initState.
        this.levelStats = new short[12];
        this.spellOctant = -1;
    }

    /**
     * Rebuilds stats from attrs, computes level-scaled stats and health, and either loads the
     * scripted path or enters the configured start state. It reads Stage.levelsCleared and
     * WaveData.growthCurves, so both must be ready.
     */
    @Override
    public final void initState() {
        // These four stats grow by Stage.levelsCleared on every reset, so repeated resets keep
        // adding. It must happen before the copies below. attrs[46] becomes the level in
        // stats[45], and 48, 50 and 52 become drop chances.
        super.attrs[46] += Stage.levelsCleared;
        super.attrs[48] += Stage.levelsCleared;
        super.attrs[50] += Stage.levelsCleared;
        super.attrs[52] += Stage.levelsCleared;
        // A fresh array on each call, so every stats value not copied below starts at 0, including
        // the path segment index stats[35].
        super.stats = new short[51];
        super.nextDir = super.attrs[15];
        super.nextFacing = super.attrs[16];
        // stats[16] and stats[17] are the width and height of the strike trigger zone. Zero or
        // negative values fall back to 600 by 200.
        super.stats[16] = super.attrs[25];
        super.stats[17] = super.attrs[26];
        if (super.stats[16] <= 0) {
            super.stats[16] = 600;
        }
        if (super.stats[17] <= 0) {
            super.stats[17] = 200;
        }
        // Width and height pairs for the remaining trigger zones: 18/19 dash, 20/21 leap, 22/23
        // ranged, 24/25 spell and 26/27 burst. stats[28] is the strike roll chance.
        super.stats[18] = super.attrs[27];
        super.stats[19] = super.attrs[28];
        super.stats[20] = super.attrs[29];
        super.stats[21] = super.attrs[30];
        super.stats[22] = super.attrs[31];
        super.stats[23] = super.attrs[32];
        super.stats[24] = super.attrs[33];
        super.stats[25] = super.attrs[34];
        super.stats[26] = super.attrs[35];
        super.stats[27] = super.attrs[36];
        super.stats[28] = super.attrs[37];
        // Roll chances: 31 dash, 32 leap, 29 ranged and 30 spell. State 9 also uses 32 and 29 as
        // gates for its follow-ups.
        super.stats[31] = super.attrs[40];
        super.stats[32] = super.attrs[41];
        super.stats[29] = super.attrs[38];
        super.stats[30] = super.attrs[39];
        super.stats[13] = super.attrs[23];
        // stats[33] is the burst roll chance and stats[34] the follow-up chance in state 9.
        // takeHit reads the same two slots from an ObjectList source as effect type and chance.
        super.stats[33] = super.attrs[42];
        super.stats[34] = super.attrs[43];
        // stats[38] is the state entered when the scripted path ends, or at once when there is no
        // path.
        super.stats[38] = super.attrs[44];
        // 39 and 41 are the item and equipment drop ids, with 40 and 42 as their chances. -1
        // disables a drop.
        super.stats[39] = super.attrs[47];
        super.stats[40] = super.attrs[48];
        super.stats[41] = super.attrs[49];
        super.stats[42] = super.attrs[50];
        super.stats[43] = super.attrs[51];
        super.stats[47] = super.attrs[52];
        // stats[44] selects the growth-curve table and stats[45] is the level.
        super.stats[44] = super.attrs[45];
        super.stats[45] = super.attrs[46];
        // stats[46] is the coin count and stats[48] the coin chance.
        super.stats[46] = super.attrs[55];
        super.stats[48] = super.attrs[56];
        super.stats[49] = super.attrs[53];
        // Compared with the assist pet's stats[17] in takeHit.
        super.stats[50] = (short)(super.attrs[54] - 1);
        this.dashCooldown = -1;
        this.strikeCooldown = -1;
        this.spellCooldown = -1;
        this.rangedCooldown = -1;
        this.leapCooldown = -1;
        this.retreatCooldown = -1;
        this.burstCooldown = -1;
        final short level = super.stats[45];
        // Each stat is a cubic polynomial of the level.
        for (int i = 0; i < 12; ++i) {
            final short cubic = WaveData.growthCurves[super.stats[44]][i][0];
            final short quadratic = WaveData.growthCurves[super.stats[44]][i][1];
            final short linear = WaveData.growthCurves[super.stats[44]][i][2];
            final short constant = WaveData.growthCurves[super.stats[44]][i][3];
            // Each term is divided by 100 separately and truncated. Example: level 10 with
            // coefficients 1, 20, 300, 500 gives 10 + 20 + 30 + 5 = 65.
            final int value = cubic * (level * level * level) / 100 + quadratic * (level * level) / 100 + linear * level / 100 + constant / 100;
            if (i == 1) {
                this.maxHealth = value;
            }
            // maxHealth keeps the int result, while the stored copy is cast to short and wraps
            // above 32767.
            this.levelStats[i] = (short)value;
        }
        // Row 1 is health, row 3 goes to stats[4] and [5], row 4 is the damage dealt on hits, row
        // 5 is the defense subtracted in takeHit, and row 7 is move speed. Row 11 is the kill reward
        // used in performAttack.
        super.stats[2] = super.stats[3] = this.levelStats[1];
        this.health = this.maxHealth;
        super.stats[4] = super.stats[5] = this.levelStats[3];
        super.stats[6] = this.levelStats[4];
        super.stats[7] = this.levelStats[5];
        super.stats[8] = this.levelStats[6];
        // setState overwrites stats[1] with getBaseSpeed(), so this row-7 speed lasts only until the
        // next state change.
        super.stats[1] = this.levelStats[7];
        // A new death overlay on each reset, so a reused actor starts it from the beginning.
        this.deathAnim = new Effect(CGame.effectSpriteId, (short)66, 0, 0, 0, 0, false, 0, 100);
        if (super.stats[49] == 1) {
            this.specialAnim = new Effect(CGame.effectSpriteId, (short)68, 0, 0, 0, 0, false, -1, 100);
        }
        // attrs[21] is the path table index, and -1 means no scripted path.
        if (super.attrs[21] != -1) {
            this.pathPoints = new short[SpawnTables.pathTable[super.attrs[21]].length][5];
            for (int j = 0; j < this.pathPoints.length; ++j) {
                for (int k = 0; k < this.pathPoints[0].length; ++k) {
                    // Column 3 starts at 1, so the offset pair at indices 0 and 1 of each pattern
                    // is never applied.
                    this.pathPoints[j][0] = SpawnTables.pathTable[super.attrs[21]][j][0];
                    this.pathPoints[j][1] = SpawnTables.pathTable[super.attrs[21]][j][1];
                    this.pathPoints[j][2] = 0;
                    this.pathPoints[j][3] = 1;
                    this.pathPoints[j][4] = SpawnTables.pathTable[super.attrs[21]][j][2];
                }
            }
            // The first segment's animation is shown from the start.
            super.setAnimIndex(this.pathPoints[0][4]);
            // stats[37] is 0 while the scripted path is followed and 1 for free behaviour.
            super.stats[37] = 0;
        }
        else {
            super.stats[37] = 1;
            // Without a path, the actor goes straight to free behaviour in the start state.
            this.setState(super.stats[38]);
        }
    }

    /**
     * Applies a heal or damage amount to health, shows its digits as particles, and starts dying
     * when health reaches zero outside state 20.
     */
    @Override
    public final void changeHealth(final int amount) {
        this.health += amount;
        if (this.health < 0) {
            this.health = 0;
        }
        else if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        // Heals and damage show the same digits, because the sign is dropped.
        final String digits = String.valueOf(Math.abs(amount));
        // One particle per digit of the absolute amount. Frames start at 41, or at 51 when criticalHit
        // is set. For example, -125 shows frames 42, 43 and 46, 15 px apart and 52 px above the
        // feet.
        final int digitBase = (this.criticalHit ? 10 : 0) + 41;
        for (int i = 0; i < digits.length(); ++i) {
            // Subtracting 48, the code of '0', turns each character into a digit 0 to 9 added to
            // the base frame.
            Particle.addParticleSimple(CGame.effectSpriteId, (short)(digits.charAt(i) + digitBase - 48), super.attrs[8] + i * 15 - CGame.cameraX, super.attrs[9] - 52 - CGame.cameraY, 0, 0, 0, 0, null, (byte)1);
        }
        // State 20 is excluded here; updateState's state 20 handler sends it to 26 once its animation
        // ends with no health left.
        if (this.health <= 0 && super.attrs[3] != 20) {
            // Flag 16384 makes later takeHit calls refuse the hit and only reset state 12.
            this.setState((short)12);
            this.setFlag(16384);
        }
    }

    /**
     * x and y are the sprite's screen position. The status overlays are placed from the world
     * position minus the camera instead.
     */
    @Override
    public final void render(final Graphics graphics, final int x, final int y) {
        final SlotData slot = this.getSprite();
        // Without a sprite slot, nothing is drawn, not even the overlays.
        if (slot == null) {
            return;
        }
        slot.drawFrame(graphics, super.attrs[7], super.frameInfo[0], x, y, super.attrs[16] == 0);
        // Flag 8192, set after loot drops, hides the health bar and status label.
        if (!this.hasFlag(8192)) {
            // While status 16 is on, this actor registers as the spotlight target instead of
            // drawing its own health bar. performAttack releases it.
            if (this.hasStatus(16)) {
                CGame.spotlight = true;
                CGame.spotlightActor = this;
            }
            else {
                this.drawHealthBar(graphics, this.health, this.maxHealth);
            }
            // Status icons are drawn 50 px above the sprite position.
            this.drawStatus(graphics, x, y - 50);
        }
        if (this.frozen) {
            // The freeze overlay sits 40 px higher than the other overlays.
            this.freezeEffect.draw(graphics, super.attrs[8] - CGame.cameraX, super.attrs[9] - 40 - CGame.cameraY, 100);
        }
        if (this.burning) {
            this.burnEffect.draw(graphics, super.attrs[8] - CGame.cameraX, super.attrs[9] - CGame.cameraY, 100);
        }
        if (this.auraActive) {
            this.auraEffect.draw(graphics, super.attrs[8] - CGame.cameraX, super.attrs[9] - CGame.cameraY, 100);
        }
        // The death overlay shows once stats[2] reaches 0.
        if (super.stats[2] <= 0) {
            this.deathAnim.draw(graphics, super.attrs[8] - CGame.cameraX, super.attrs[9] - CGame.cameraY, 100);
        }
        if (super.stats[49] == 1) {
            this.specialAnim.draw(graphics, super.attrs[8] - CGame.cameraX, super.attrs[9] - CGame.cameraY, 100);
        }
    }

    /**
     * Switches to a new state, applies pending facing and direction, resets the state tick counter
     * and reloads the animation and its speed.
     */
    @Override
    public final void setState(final short state) {
        // prevState must be saved before attrs[3] changes; the switches below read both.
        super.prevState = super.attrs[3];
        super.attrs[3] = state;
        this.stateFrames = 0;
        // nextFacing and nextDir are applied here, so callers set them before calling setState.
        this.applyFacing();
        this.applyDirection();
        switch (super.prevState) {
            // Leaving idle clears the chosen attack variant.
            case 1: {
                this.attackVariant = 0;
                break;
            }
        }
        switch (super.attrs[3]) {
            // Entering state 10 ends scripted path mode.
            case 10: {
                super.stats[37] = 1;
                break;
            }
        }
        // getBaseSpeed() is read only after the new animation is selected; keep this order.
        this.refreshSprite();
        super.stats[1] = (short)this.getBaseSpeed();
    }

    /**
     * Runs one tick. Effects and falling are handled first, then either path following when
     * stats[37] is 0 or free mode when the actor is not stunned. The return value is always false.
     */
    @Override
    public final boolean updateState() {
        // The freeze countdown runs even while stunned or on a path.
        if (this.frozen) {
            --this.effectTicks;
            if (this.effectTicks <= 0) {
                this.frozen = false;
            }
            // effectTicks is shared by freeze and aura, and performAttack zeroes it. Freeze damage
            // lands whenever the remaining ticks are a multiple of frameTime, including 0 on the
            // last tick.
            if (this.effectTicks % CGame.frameTime == 0L) {
                this.changeHealth(-this.tickDamage);
            }
        }
        // Burning ends when its overlay animation finishes, not on a timer.
        if (this.burning) {
            this.burnFinished = (this.burnEffect == null || this.burnEffect.isFinished());
            if (this.burnFinished) {
                this.burning = false;
            }
        }
        // The aura only counts down while the actor stands on groundY.
        if (this.auraActive && super.attrs[9] == this.groundY) {
            this.setFlag(4096);
            --this.effectTicks;
            if (this.effectTicks <= 0) {
                this.clearFlag(4096);
                this.auraActive = false;
            }
        }
        // Example with fallVelocity -6 and fallAccel 2: tick 0 moves y by -6 and velocity becomes
        // -4, tick 1 moves nothing, tick 2 moves by -4, and so on until y is back at groundY.
        if (this.airborne) {
            if (this.fallFrame % 2 == 0) {
                super.attrs[9] += this.fallVelocity;
                this.fallVelocity += this.fallAccel;
            }
            // A zero acceleration lands the actor on the first airborne tick. A fall in state 14
            // becomes state 27, and attrs[4] returns to 0 from the 100 set in takeHit.
            if (super.attrs[9] >= this.groundY || this.fallAccel == 0) {
                super.attrs[9] = this.groundY;
                if (super.attrs[3] == 14) {
                    this.setState((short)27);
                }
                super.attrs[4] = 0;
                this.airborne = false;
            }
            ++this.fallFrame;
        }
        else {
            // While grounded, the landing line follows the current y.
            this.groundY = super.attrs[9];
        }
        // A dying actor outside the hit and death states 12-16, 22 and 26 is forced back to idle
        // each tick.
        if (super.dying && super.attrs[3] != 12 && super.attrs[3] != 13 && super.attrs[3] != 14 && super.attrs[3] != 15 && super.attrs[3] != 16 && super.attrs[3] != 22 && super.attrs[3] != 26) {
            this.setState((short)1);
        }
        if (super.stats[37] == 0) {
            // Follow the scripted path before switching to free behaviour.
            if (super.stats[37] != 1) {
                final short[][] offsets = SpawnTables.offsets;
                // pathPoints columns: 0 pattern, 1 repeat count, 2 repeats done, 3 current step, 4
                // animation. stats[35] is the current segment.
                final short pattern = this.pathPoints[super.stats[35]][0];
                final short step = this.pathPoints[super.stats[35]][3];
                // Each pattern row holds dx, dy pairs, and step n reads elements 2n and 2n + 1.
                // Example: step 2 reads elements 4 and 5.
                final int nextX = super.attrs[8] + offsets[pattern][step << 1];
                final short currentY = super.attrs[9];
                int nextY = offsets[pattern][(step << 1) + 1] + currentY;
                // Positions beyond the map edges are pulled back to half a tile inside the map.
                final int clampedX = nextX <= 0 ? CGame.tileMap.tileWidth() >> 1
                        : nextX >= CGame.tileMap.mapWidth() ? CGame.tileMap.mapWidth() - (CGame.tileMap.tileWidth() >> 1) : nextX;
                if (nextY <= 0) {
                    nextY = CGame.tileMap.tileHeight() >> 1;
                }
                else if (nextY >= CGame.tileMap.mapHeight()) {
                    nextY = CGame.tileMap.mapHeight() - (CGame.tileMap.tileHeight() >> 1);
                }
                this.setPosition((short)clampedX, (short)nextY);
                // Example: a pattern of 3 pairs with repeat count 2 applies steps 1 and 2, resets
                // the step to 1, applies them again, then moves to the next segment.
                ++this.pathPoints[super.stats[35]][3];
                if (this.pathPoints[super.stats[35]][3] >= offsets[this.pathPoints[super.stats[35]][0]].length / 2) {
                    ++this.pathPoints[super.stats[35]][2];
                    if (this.pathPoints[super.stats[35]][2] < this.pathPoints[super.stats[35]][1]) {
                        this.pathPoints[super.stats[35]][3] = 1;
                    }
                    else {
                        // The next segment's done count is cleared and its animation applied. Its
                        // step column keeps the 1 it was given at load or at the last loop reset.
                        ++super.stats[35];
                        if (super.stats[35] < this.pathPoints.length) {
                            this.pathPoints[super.stats[35]][2] = 0;
                            this.setAnimIndex(this.pathPoints[super.stats[35]][4]);
                        }
                        else if (super.stats[36] == -1) {
                            // stats[36] == -1 loops the whole path forever.
                            super.stats[35] = 0;
                            for (int row = 0; row < this.pathPoints.length; ++row) {
                                for (int col = 0; col < this.pathPoints[0].length; ++col) {
                                    this.pathPoints[row][2] = 0;
                                    this.pathPoints[row][3] = 1;
                                }
                            }
                        }
                        else if (super.stats[36] > this.cycleCount + 1) {
                            // With stats[36] = 3 the path restarts twice (cycleCount 0→1→2), so
                            // it runs three times in all before switching to free behaviour.
                            super.stats[35] = 0;
                            for (int row = 0; row < this.pathPoints.length; ++row) {
                                for (int col = 0; col < this.pathPoints[0].length; ++col) {
                                    this.pathPoints[row][2] = 0;
                                    this.pathPoints[row][3] = 1;
                                }
                            }
                            ++this.cycleCount;
                        }
                        else {
                            // After the last pass the actor leaves scripted mode and enters the
                            // state configured in stats[38].
                            super.stats[37] = 1;
                            this.setState(super.stats[38]);
                        }
                    }
                }
            }
        }
        else if (!this.isStunned()) {
            ++this.stateFrames;
            ++this.ticksSinceHit;
            // actionCode starts at 0 on each tick, so a branch that sets no code leaves the actor
            // without an action.
            this.actionCode = 0;
            // Straight-line distance to the player. Together with dy, it defines close range,
            // distance 16 or less and dy 4 or less, used by several branches below.
            final int distance = GameMath.sqrt(Math.abs((super.attrs[8] - CGame.player.attrs[8]) * (super.attrs[8] - CGame.player.attrs[8]) + (super.attrs[9] - CGame.player.attrs[9]) * (super.attrs[9] - CGame.player.attrs[9])));
            Math.abs(super.attrs[8] - CGame.player.attrs[8]);
            final int dy = Math.abs(super.attrs[9] - CGame.player.attrs[9]);
            // Pick the next action from the player's position and the per-action trigger zones.
            if (!GameMath.pointInRect(super.attrs[8], super.attrs[9], new short[] { (short)(CGame.viewRect[0] - 10), CGame.viewRect[1], (short)(CGame.viewRect[2] + 10), CGame.viewRect[3] })) {
                this.dashCooldown = -1;
                this.spellCooldown = -1;
                this.rangedCooldown = -1;
                this.leapCooldown = -1;
                this.burstCooldown = -1;
                this.retreatCooldown = -1;
                // A countdown started at 15 reaches -1 on the 17th tick: one tick sets 15 and
                // sixteen decrements follow. Countdowns of 5, 2 and 1 last 7, 4 and 3 ticks.
                if (this.strikeCooldown < 0) {
                    this.strikeCooldown = 15;
                }
                else if (this.strikeCooldown >= 0) {
                    --this.strikeCooldown;
                }
                final short octant = this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                // A passing first roll gives codes 9-16 and a passing second roll codes 1-8. If
                // both fail, the actor attacks with code 18.
                if (GameMath.rollChance(80, 100)) {
                    if (CGame.tileMap.isBlocked(super.attrs[8] + 16, super.attrs[9]) || CGame.tileMap.isBlocked(super.attrs[8] - 16, super.attrs[9])) {
                        this.actionCode = 2;
                    }
                    switch (octant) {
                        case 0: {
                            this.actionCode = 11;
                            break;
                        }
                        case 1: {
                            this.actionCode = 12;
                            break;
                        }
                        case 2: {
                            this.actionCode = 9;
                            break;
                        }
                        case 3: {
                            this.actionCode = 10;
                            break;
                        }
                        case 4: {
                            this.actionCode = 13;
                            break;
                        }
                        case 5: {
                            this.actionCode = 14;
                            break;
                        }
                        case 6: {
                            this.actionCode = 15;
                            break;
                        }
                        case 7: {
                            this.actionCode = 16;
                            break;
                        }
                    }
                }
                else if (GameMath.rollChance(80, 100)) {
                    switch (octant) {
                        case 0: {
                            this.actionCode = 3;
                            break;
                        }
                        case 1: {
                            this.actionCode = 4;
                            break;
                        }
                        case 2: {
                            this.actionCode = 1;
                            break;
                        }
                        case 3: {
                            this.actionCode = 2;
                            break;
                        }
                        case 4: {
                            this.actionCode = 5;
                            break;
                        }
                        case 5: {
                            this.actionCode = 6;
                            break;
                        }
                        case 6: {
                            this.actionCode = 7;
                            break;
                        }
                        case 7: {
                            this.actionCode = 8;
                            break;
                        }
                    }
                }
                else {
                    this.actionCode = 18;
                }
            }
            else if ((this.strikeCooldown >= 0 && this.dashCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[16] / 2), (short)(super.attrs[9] - super.stats[17] / 2), (short)(super.attrs[8] + super.stats[16] / 2), (short)(super.attrs[9] + super.stats[17] / 2) }) && GameMath.rollChance(super.stats[28]) && this.dashCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) {
                // Reached when the strike cooldown is already running and every other cooldown is
                // idle. It is also reached when the player's box (10 px wide, 20 px tall above the
                // feet) overlaps the strike zone, stats[16] by stats[17] centred on this actor,
                // and stats[28] rolls true with every other cooldown idle. && binds tighter than
                // ||, so the first clause alone keeps a started behaviour going. The zone branches
                // are tested in a fixed order: strike, dash, leap, ranged, spell, burst. When
                // several zones overlap, the earlier one wins.
                if (distance <= 16 && dy <= 4) {
                    this.strikeCooldown = -1;
                    this.dashCooldown = -1;
                    this.spellCooldown = -1;
                    this.rangedCooldown = -1;
                    this.retreatCooldown = -1;
                    this.burstCooldown = -1;
                    if (this.leapCooldown < 0) {
                        this.leapCooldown = 1;
                    }
                    else if (this.leapCooldown >= 0) {
                        --this.leapCooldown;
                    }
                    this.actionCode = 18;
                    this.attackVariant = GameMath.random(3);
                }
                else {
                    this.dashCooldown = -1;
                    this.spellCooldown = -1;
                    this.rangedCooldown = -1;
                    this.leapCooldown = -1;
                    this.burstCooldown = -1;
                    this.retreatCooldown = -1;
                    if (this.strikeCooldown < 0) {
                        this.strikeCooldown = 15;
                    }
                    else if (this.strikeCooldown >= 0) {
                        --this.strikeCooldown;
                    }
                    // Traced through this table and the nextDir table below, each octant comes
                    // back as the same direction number, so the actor heads toward the player.
                    switch (this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8)) {
                        case 0: {
                            this.actionCode = 3;
                            break;
                        }
                        case 1: {
                            this.actionCode = 4;
                            break;
                        }
                        case 2: {
                            this.actionCode = 1;
                            break;
                        }
                        case 3: {
                            this.actionCode = 2;
                            break;
                        }
                        case 4: {
                            this.actionCode = 5;
                            break;
                        }
                        case 5: {
                            this.actionCode = 6;
                            break;
                        }
                        case 6: {
                            this.actionCode = 7;
                            break;
                        }
                        case 7: {
                            this.actionCode = 8;
                            break;
                        }
                    }
                }
            }
            else if ((this.dashCooldown >= 0 && this.strikeCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[18] / 2), (short)(super.attrs[9] - super.stats[19] / 2), (short)(super.attrs[8] + super.stats[18] / 2), (short)(super.attrs[9] + super.stats[19] / 2) }) && GameMath.rollChance(super.stats[31]) && this.strikeCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) {
                this.strikeCooldown = -1;
                this.spellCooldown = -1;
                this.rangedCooldown = -1;
                this.leapCooldown = -1;
                this.retreatCooldown = -1;
                this.burstCooldown = -1;
                if (this.dashCooldown < 0) {
                    this.dashCooldown = 15;
                }
                else if (this.dashCooldown >= 0) {
                    --this.dashCooldown;
                }
                switch (flipDir((int)this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8))) {
                    case 0: {
                        this.actionCode = 3;
                        break;
                    }
                    case 1: {
                        this.actionCode = 4;
                        break;
                    }
                    case 2: {
                        this.actionCode = 1;
                        break;
                    }
                    case 3: {
                        this.actionCode = 2;
                        break;
                    }
                    case 4: {
                        this.actionCode = 5;
                        break;
                    }
                    case 5: {
                        this.actionCode = 6;
                        break;
                    }
                    case 6: {
                        this.actionCode = 7;
                        break;
                    }
                    case 7: {
                        this.actionCode = 8;
                        break;
                    }
                }
            }
            else if ((this.leapCooldown >= 0 && this.dashCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[20] / 2), (short)(super.attrs[9] - super.stats[21] / 2), (short)(super.attrs[8] + super.stats[20] / 2), (short)(super.attrs[9] + super.stats[21] / 2) }) && GameMath.rollChance(super.stats[32]) && this.dashCooldown < 0 && this.spellCooldown < 0 && this.rangedCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) {
                // At close range, leap hands over to a 15-tick dash countdown without setting an
                // action code. Otherwise it attacks with code 18 for up to 7 ticks.
                if (distance <= 16 && dy <= 4) {
                    this.strikeCooldown = -1;
                    this.spellCooldown = -1;
                    this.rangedCooldown = -1;
                    this.leapCooldown = -1;
                    this.retreatCooldown = -1;
                    this.burstCooldown = -1;
                    if (this.dashCooldown < 0) {
                        this.dashCooldown = 15;
                    }
                    else if (this.dashCooldown >= 0) {
                        --this.dashCooldown;
                    }
                }
                else {
                    this.strikeCooldown = -1;
                    this.dashCooldown = -1;
                    this.spellCooldown = -1;
                    this.rangedCooldown = -1;
                    this.retreatCooldown = -1;
                    this.burstCooldown = -1;
                    if (this.leapCooldown < 0) {
                        this.leapCooldown = 5;
                    }
                    else if (this.leapCooldown >= 0) {
                        --this.leapCooldown;
                    }
                    this.actionCode = 18;
                    this.attackVariant = GameMath.random(3);
                }
            }
            else if ((this.rangedCooldown >= 0 && this.dashCooldown < 0 && this.spellCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[22] / 2), (short)(super.attrs[9] - super.stats[23] / 2), (short)(super.attrs[8] + super.stats[22] / 2), (short)(super.attrs[9] + super.stats[23] / 2) }) && GameMath.rollChance(super.stats[29]) && this.dashCooldown < 0 && this.spellCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) {
                // Ranged branch: the direction to the player is fixed only on the first tick, and
                // code 17 leads to state 8.
                this.strikeCooldown = -1;
                this.dashCooldown = -1;
                this.spellCooldown = -1;
                this.leapCooldown = -1;
                this.retreatCooldown = -1;
                this.burstCooldown = -1;
                if (this.rangedCooldown < 0) {
                    super.nextDir = this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                    this.rangedCooldown = 5;
                }
                else if (this.rangedCooldown >= 0) {
                    --this.rangedCooldown;
                }
                this.actionCode = 17;
            }
            else if ((this.spellCooldown >= 0 && this.dashCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[24] / 2), (short)(super.attrs[9] - super.stats[25] / 2), (short)(super.attrs[8] + super.stats[24] / 2), (short)(super.attrs[9] + super.stats[25] / 2) }) && GameMath.rollChance(super.stats[30]) && this.dashCooldown < 0 && this.rangedCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.burstCooldown < 0 && this.retreatCooldown < 0) {
                // At close range, spell switches to a one-tick leap attack. Otherwise it runs for
                // 17 ticks.
                if (distance <= 16 && dy <= 4) {
                    this.strikeCooldown = -1;
                    this.dashCooldown = -1;
                    this.spellCooldown = -1;
                    this.rangedCooldown = -1;
                    this.retreatCooldown = -1;
                    this.burstCooldown = -1;
                    if (this.leapCooldown < 0) {
                        this.leapCooldown = 1;
                    }
                    else if (this.leapCooldown >= 0) {
                        --this.leapCooldown;
                    }
                    this.actionCode = 18;
                    this.attackVariant = GameMath.random(3);
                }
                else {
                    this.strikeCooldown = -1;
                    this.dashCooldown = -1;
                    this.leapCooldown = -1;
                    this.rangedCooldown = -1;
                    this.retreatCooldown = -1;
                    this.burstCooldown = -1;
                    if (this.spellCooldown < 0) {
                        this.spellCooldown = 15;
                    }
                    else if (this.spellCooldown >= 0) {
                        --this.spellCooldown;
                    }
                    // The direction is refreshed only while the countdown is 15 down to 11, the
                    // first five ticks, then held for the rest.
                    if (this.spellCooldown > 10) {
                        this.spellOctant = this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                    }
                    switch (this.spellOctant) {
                        case 0: {
                            this.actionCode = 11;
                            break;
                        }
                        case 1: {
                            this.actionCode = 12;
                            break;
                        }
                        case 2: {
                            this.actionCode = 9;
                            break;
                        }
                        case 3: {
                            this.actionCode = 10;
                            break;
                        }
                        case 4: {
                            this.actionCode = 13;
                            break;
                        }
                        case 5: {
                            this.actionCode = 14;
                            break;
                        }
                        case 6: {
                            this.actionCode = 15;
                            break;
                        }
                        case 7: {
                            this.actionCode = 16;
                            break;
                        }
                    }
                }
            }
            else if ((this.burstCooldown >= 0 && this.dashCooldown < 0 && this.spellCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.rangedCooldown < 0 && this.retreatCooldown < 0) || GameMath.rectsOverlap(new short[] { (short)(CGame.player.attrs[8] - 5), (short)(CGame.player.attrs[9] - 20), (short)(CGame.player.attrs[8] + 5), CGame.player.attrs[9] }, new short[] { (short)(super.attrs[8] - super.stats[26] / 2), (short)(super.attrs[9] - super.stats[27] / 2), (short)(super.attrs[8] + super.stats[26] / 2), (short)(super.attrs[9] + super.stats[27] / 2) }) && GameMath.rollChance(super.stats[33]) && this.dashCooldown < 0 && this.spellCooldown < 0 && this.leapCooldown < 0 && this.strikeCooldown < 0 && this.rangedCooldown < 0 && this.retreatCooldown < 0) {
                this.strikeCooldown = -1;
                this.dashCooldown = -1;
                this.spellCooldown = -1;
                this.leapCooldown = -1;
                this.retreatCooldown = -1;
                this.rangedCooldown = -1;
                if (this.burstCooldown < 0) {
                    this.burstCooldown = 5;
                }
                else if (this.burstCooldown >= 0) {
                    --this.burstCooldown;
                }
                super.nextDir = this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8);
                this.actionCode = 19;
            }
            else if (distance <= 16 && dy <= 4) {
                this.strikeCooldown = -1;
                this.spellCooldown = -1;
                this.rangedCooldown = -1;
                this.leapCooldown = -1;
                this.retreatCooldown = -1;
                this.burstCooldown = -1;
                if (this.dashCooldown < 0) {
                    this.dashCooldown = 15;
                }
                else if (this.dashCooldown >= 0) {
                    --this.dashCooldown;
                }
            }
            else {
                this.strikeCooldown = -1;
                this.dashCooldown = -1;
                this.spellCooldown = -1;
                this.leapCooldown = -1;
                this.burstCooldown = -1;
                this.rangedCooldown = -1;
                if (this.retreatCooldown < 0) {
                    this.retreatCooldown = 2;
                }
                else if (this.retreatCooldown >= 0) {
                    --this.retreatCooldown;
                }
                this.actionCode = 0;
            }
            this.reversing = false;
            // The facing always tracks the player's octant, even while moving away.
            super.nextFacing = facingOf(this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8));
            // Codes 0 and 17-19 leave nextDir as the branch above set it.
            switch (this.actionCode) {
                case 1:
                case 9: {
                    super.nextDir = 2;
                    break;
                }
                case 2:
                case 10: {
                    super.nextDir = 3;
                    break;
                }
                case 3:
                case 11: {
                    super.nextDir = 0;
                    break;
                }
                case 4:
                case 12: {
                    super.nextDir = 1;
                    break;
                }
                case 5:
                case 13: {
                    super.nextDir = 4;
                    break;
                }
                case 6:
                case 14: {
                    super.nextDir = 5;
                    break;
                }
                case 7:
                case 15: {
                    super.nextDir = 6;
                    break;
                }
                case 8:
                case 16: {
                    super.nextDir = 7;
                    break;
                }
            }
            // Facings 2/3, 0/1, 4/7 and 5/6 are paired. When the new facing is the partner of the
            // current direction attrs[15], states 2 and 3 drop to idle instead of walking on.
            if (super.nextDir == 2 && super.attrs[15] == 3) {
                this.reversing = true;
            }
            else if (super.nextDir == 3 && super.attrs[15] == 2) {
                this.reversing = true;
            }
            else if (super.nextDir == 0 && super.attrs[15] == 1) {
                this.reversing = true;
            }
            else if (super.nextDir == 1 && super.attrs[15] == 0) {
                this.reversing = true;
            }
            else if (super.nextDir == 4 && super.attrs[15] == 7) {
                this.reversing = true;
            }
            else if (super.nextDir == 7 && super.attrs[15] == 4) {
                this.reversing = true;
            }
            else if (super.nextDir == 5 && super.attrs[15] == 6) {
                this.reversing = true;
            }
            else if (super.nextDir == 6 && super.attrs[15] == 5) {
                this.reversing = true;
            }
            // onKeyFrame runs before the state handler on each frame end.
            if (this.atFrameEnd()) {
                this.onKeyFrame();
            }
            switch (super.attrs[3]) {
                case 0: {
                    // State 0 waits 40 ticks, then goes idle.
                    if (this.stateFrames > 40) {
                        this.setState((short)1);
                    }
                    break;
                }
                case 1: {
                    switch (this.actionCode) {
                        case 0: {
                            // After 40 idle ticks with nothing chosen, rollChance(70, 100) decides
                            // between walking (2) and a pause (23).
                            if (this.stateFrames > 40) {
                                if (GameMath.rollChance(70, 100)) {
                                    this.setState((short)2);
                                }
                                else {
                                    this.setState((short)23);
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            // When a walk is chosen, the actor first turns to face nextDir. It
                            // only starts walking on a later tick when the direction already
                            // matches.
                            if (super.attrs[15] != super.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                                break;
                            }
                            this.setState((short)2);
                            break;
                        }
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.setState((short)3);
                            break;
                        }
                        case 17: {
                            this.setState((short)8);
                            break;
                        }
                        case 18: {
                            // Attack variants enter states 4 to 6.
                            this.setState((short)(this.attackVariant + 4));
                            break;
                        }
                        case 19: {
                            this.setState((short)24);
                            break;
                        }
                    }
                    break;
                }
                // State 2 is driven by chooseAction.
                case 2: {
                    this.chooseAction();
                    break;
                }
                case 3: {
                    // Turning back to the opposite direction stops the movement and returns to
                    // idle first.
                    if (this.reversing) {
                        this.setState((short)1);
                        break;
                    }
                    switch (this.actionCode) {
                        case 0: {
                            this.setState((short)1);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            if (super.attrs[15] != super.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                            break;
                        }
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            if (super.attrs[15] != super.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                            break;
                        }
                        case 17: {
                            this.setState((short)8);
                            break;
                        }
                        case 18: {
                            // From state 3, code 18 enters state 7, not the attack states 4-6 used
                            // from idle.
                            this.setState((short)7);
                            break;
                        }
                        case 19: {
                            this.setState((short)24);
                            break;
                        }
                    }
                    // State 3 also hurts the player or pet on hit frames while moving.
                    if (this.atFrameEnd()) {
                        this.attackPlayer();
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // The attack states move along the facing rather than the chosen direction.
                    super.nextDir = directionOf(super.attrs[16]);
                    this.applyDirection();
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    if (this.atFrameEnd()) {
                        this.attackPlayer();
                    }
                    // After the swing, the action chosen this tick decides the follow-up state
                    // once the animation ends.
                    switch (this.actionCode) {
                        case 0: {
                            if (this.isAnimDone()) {
                                this.setState((short)1);
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            if (this.isAnimDone()) {
                                this.setState((short)2);
                            }
                            if (super.attrs[15] != super.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;
                        }
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            if (this.isAnimDone()) {
                                this.setState((short)3);
                            }
                            if (super.attrs[15] != super.nextDir) {
                                this.applyFacing();
                                this.applyDirection();
                            }
                            break;
                        }
                        case 17: {
                            this.setState((short)8);
                            break;
                        }
                        case 18: {
                            if (this.isAnimDone()) {
                                this.setState((short)1);
                            }
                            break;
                        }
                        case 19: {
                            this.setState((short)24);
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    // setState reloads stats[1] before the move below, so the move on the
                    // finishing tick already uses the new state's speed.
                    if (this.isAnimDone()) {
                        this.setState((short)1);
                    }
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    if (this.atFrameEnd()) {
                        this.attackPlayer();
                    }
                    break;
                }
                case 8: {
                    if (this.isAnimDone()) {
                        this.setState((short)1);
                    }
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    if (this.atFrameEnd()) {
                        this.attackPlayer();
                    }
                    break;
                }
                // State 9 turns toward the player on each tick. At the animation end, stats[34]
                // decides between a follow-up and idle.
                case 9: {
                    this.isHitFrame();
                    super.nextDir = directionOf(facingOf(this.octantTo(CGame.player.attrs[8], CGame.player.attrs[9], 8)));
                    this.applyDirection();
                    if (this.isAnimDone()) {
                        // If stats[34] rolls true but none of the follow-ups does, nothing
                        // changes this tick and state 9 continues.
                        if (GameMath.rollChance(super.stats[34])) {
                            // Follow-ups 4 and 5 need a non-zero leap chance in stats[32], and
                            // state 8 needs a non-zero ranged chance in stats[29].
                            if (GameMath.rollChance(30, 100) && super.stats[32] != 0) {
                                this.setState((short)4);
                            }
                            else if (GameMath.rollChance(30, 100) && super.stats[32] != 0) {
                                this.setState((short)5);
                            }
                            else if (GameMath.rollChance(30, 100) && super.stats[29] != 0) {
                                this.setState((short)8);
                            }
                        }
                        else {
                            this.setState((short)1);
                        }
                    }
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    if (this.atFrameEnd()) {
                        this.attackPlayer();
                    }
                    break;
                }
                case 10: {
                    // State 10 holds for up to 30 ticks while the player's targetIndex is not -1.
                    // After that, both this actor and the player are released.
                    if (this.stateFrames <= 30 && CGame.player.targetIndex != -1) {
                        break;
                    }
                    this.setState((short)1);
                    CGame.player.setState((short)0);
                    break;
                }
                case 12:
                case 26: {
                    // The death states run performAttack on every tick.
                    this.performAttack();
                    break;
                }
                case 13: {
                    // The hit state ends only on the ground, snapping y to groundY.
                    if (this.isAnimDone() && !this.airborne) {
                        super.attrs[9] = this.groundY;
                        this.setState((short)1);
                    }
                    this.moveInDirection(super.attrs[15], this.getBaseSpeed(), super.stats[1]);
                    // On frame ends with a non-zero verticalSpeed(), stats[1] takes that value for
                    // the following ticks.
                    if (this.atFrameEnd() && this.verticalSpeed() != 0) {
                        super.stats[1] = (short)this.verticalSpeed();
                    }
                    break;
                }
                case 14: {
                    // State 14 normally ends through the landing code above, which switches it to
                    // 27 first.
                    if (this.isAnimDone() && !this.airborne) {
                        super.attrs[9] = this.groundY;
                        this.setState((short)1);
                    }
                    this.moveInDirection(super.attrs[15], this.getBaseSpeed(), super.stats[1]);
                    break;
                }
                case 15: {
                    // States 15 and 16 knock other enemies while this actor slides, then recover
                    // through state 22.
                    if (this.isAnimDone()) {
                        this.setState((short)22);
                    }
                    this.affectNearbyActors();
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    break;
                }
                case 16: {
                    if (this.isAnimDone()) {
                        this.setState((short)22);
                    }
                    this.affectNearbyActors();
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    break;
                }
                case 17:
                case 18: {
                    // States 17 and 18 both lead into state 10 when their animation ends.
                    if (this.isAnimDone()) {
                        this.setState((short)10);
                    }
                    break;
                }
                case 19: {
                    if (this.isAnimDone()) {
                        this.setState((short)22);
                    }
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    break;
                }
                case 20: {
                    // State 20 is the only place that turns a lethal hit taken during it into
                    // death state 26.
                    if (this.isAnimDone()) {
                        if (this.health <= 0) {
                            this.setState((short)26);
                            this.setFlag(16384);
                        }
                        else {
                            this.setState((short)22);
                        }
                    }
                    this.affectNearbyActors();
                    this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                    break;
                }
                case 22: {
                    this.idleWhenDone();
                    break;
                }
                case 23: {
                    this.idleAfterDelay();
                    break;
                }
                case 24: {
                    this.fireBullet();
                    break;
                }
                case 27: {
                    this.pulseAttack();
                    break;
                }
                case 100: {
                    this.moveToTarget();
                    break;
                }
            }
            // attackLanded keeps its value from the most recent attackPlayer call. So frameInfo[1]
            // advances only on frame ends after a swing that missed both player and pet.
            if (this.atFrameEnd() && !this.attackLanded) {
                super.frameInfo[1] += this.frameStep();
            }
        }
        return false;
    }

    /**
     * Lane test with a 19 px tolerance. Example: at y 100, another actor at 119 is in the lane and
     * one at 120 is not. Another Attacker is compared by its groundY, so an airborne one counts
     * from its landing line.
     */
    @Override
    public final boolean isSameLane(final Actor actor) {
        if (actor instanceof Attacker) {
            final Attacker attacker = (Attacker)actor;
            return Math.abs(attacker.groundY - super.attrs[9]) <= 19;
        }
        return Math.abs(actor.attrs[9] - super.attrs[9]) <= 19;
    }

    @Override
    public final boolean takeHit(final Actor source, final int damage) {
        // The knock-up is computed before the hit is accepted, so even refused hits can launch the
        // actor if fallVelocity is non-zero.
        this.fallVelocity = (short)this.getFallVelocity();
        this.fallAccel = (short)this.getFallAccel();
        if (!this.airborne && this.fallVelocity != 0) {
            this.airborne = true;
            this.fallFrame = 0;
            // attrs[4] is 100 while airborne and reset to 0 on landing.
            super.attrs[4] = 100;
            this.groundY = super.attrs[9];
        }
        boolean hit;
        if (!this.hasFlag(8192) && !this.hasFlag(16384)) {
            // Any accepted hit ends scripted path following.
            if (super.stats[37] == 0) {
                super.stats[37] = 1;
            }
            int taken = damage - super.stats[7];
            // The pet reduces damage further only when its stats[17] equals this actor's
            // stats[50] (attrs[54] - 1 from initState). Example: damage 30, defense stats[7] = 12,
            // pet bonus 5 gives 13 taken.
            if (CGame.player.assistPet != null && GameMath.compare(CGame.player.assistPet.stats[17], this.stats[50]) == 0) {
                taken -= CGame.player.assistPet.stats[0];
            }
            // The amount after all reductions is reported to achievement 4, even when zero or
            // negative.
            Achievements.updateProgress((byte)4, taken);
            // Hits that armour fully absorbs still cost 1 health. stats[2], which drives the
            // death overlay, is lowered only by positive damage.
            if (taken <= 0) {
                this.changeHealth(-1);
            }
            else {
                super.stats[2] -= taken;
                this.changeHealth(-taken);
            }
            short effectChance;
            short effectType;
            // Effects come from the first hero's equipped card when a GameState hits, and from the
            // attacker's own stats[34]/stats[33] when an ObjectList hits.
            if (source instanceof GameState) {
                // stats[22] is the key of the player's equipped card, and -1 means no card.
                if (CGame.player.stats[22] != -1) {
                    final Item classCard = (Item)CGame.player.itemsByKey.get(String.valueOf(CGame.player.stats[22]));
                    effectChance = WaveData.equipData[classCard.getTemplateIndex()][5];
                    effectType = WaveData.equipData[classCard.getTemplateIndex()][6];
                }
                else {
                    effectType = -1;
                    effectChance = 0;
                }
            }
            else if (source instanceof ObjectList) {
                effectChance = source.stats[34];
                effectType = source.stats[33];
            }
            else {
                effectType = -1;
                effectChance = 0;
            }
            // effectTicks and tickDamage are overwritten whenever the source carries an effect
            // type, before the chance roll. A failed roll can therefore still change the timing of
            // a freeze or aura already running. Example: a 3 s skill with a frameTime of 50 gives
            // 3 * 1000 / 50 = 60 ticks.
            if (effectType != -1) {
                this.effectTicks = (short)(WaveData.skillData[effectType][3] * 1000 / CGame.frameTime);
                this.tickDamage = WaveData.skillData[effectType][1];
            }
            // effectType 0 freezes, 1 drains and burns, and 2 starts the aura. Other types roll
            // but do nothing.
            if (effectChance != 0 && GameMath.rollChance(effectChance)) {
                switch (effectType) {
                    case 0: {
                        this.frozen = true;
                        this.freezeEffect.play(CGame.effectSpriteId, (short)69, 0, 0, false, -1);
                        break;
                    }
                    case 1: {
                        int drained;
                        if (source instanceof GameState) {
                            // Example: tickDamage 20 and damage 50 drain 20 * 50 / 100 = 10, added
                            // to the player's and the pet's health.
                            drained = this.tickDamage * damage / 100;
                        }
                        else if (source instanceof ObjectList) {
                            drained = CGame.player.assistPet.stats[36] * damage / 100;
                        }
                        else {
                            drained = 0;
                        }
                        CGame.player.changeHealth(drained);
                        if (CGame.player.assistPet != null) {
                            CGame.player.assistPet.changeHealth(drained);
                        }
                        this.burning = true;
                        this.burnEffect.play(CGame.effectSpriteId, (short)70, 0, 0, false, -1);
                        break;
                    }
                    case 2: {
                        this.auraActive = true;
                        this.auraEffect.play(CGame.effectSpriteId, (short)71, 0, 0, false, -1);
                        break;
                    }
                }
            }
            GameState.needScoreShow = true;
            // Hits more than 5 free-mode ticks apart restart stats[15] from stats[14]. Closer
            // hits keep subtracting from the running value.
            if (this.ticksSinceHit > 5) {
                super.stats[15] = super.stats[14];
            }
            this.ticksSinceHit = 0;
            // stats[15] goes down by the source's own stats[6] on every accepted hit.
            super.stats[15] -= source.stats[6];
            hit = true;
        }
        else {
            // A refused hit only re-enters state 12. stats[37] is unchanged and nothing is dealt.
            this.setState((short)12);
            hit = false;
        }
        return hit;
    }

    @Override
    public final byte[][] getHitBoxes() {
        return null;
    }

    /**
     * Runs on every tick of death states 12 and 26. The first call pays the reward. Once the
     * animation and the death overlay have both finished, it rolls drops and sets the flags that
     * hide the actor and stop it being targeted. The actor keeps moving throughout.
     */
    @Override
    public final void performAttack() {
        if (this.hasStatus(16)) {
            CGame.spotlight = false;
            CGame.spotlightActor = null;
        }
        if (!this.rewardPaid) {
            // Example: reward 40, player stats[0] 3 and level 10. The pet gets 20 from the
            // undoubled amount, and since 3 + 6 < 10 the player gets 80.
            int reward = this.levelStats[11];
            if (CGame.player.assistPet != null) {
                CGame.player.assistPet.stats[15] += reward / 2;
            }
            if (CGame.player.stats[0] + 6 < super.stats[45]) {
                reward += reward;
            }
            CGame.player.experience += reward;
            this.deathAnim.play(CGame.effectSpriteId, (short)66, 120, 160, false, 1);
            // stateFrames restarts at 2 so the death sequence counts from a fixed point.
            this.stateFrames = 2;
            this.rewardPaid = true;
        }
        else if (this.isAnimDone() && this.deathAnim.isFinished()) {
            // Drop loot once the death animation has finished.
            final short luckBonus = CGame.player.stats[32];
            int dropIndex = -1;
            // The player's stats[32] adds to every drop chance.
            if (super.stats[39] != -1 && GameMath.rollChance(super.stats[40] + luckBonus)) {
                final Actor itemTemplate = CGame.findActor(GameState2.dropTemplateId);
                if (itemTemplate instanceof GameState2) {
                    // dropIndex becomes 0 whenever the item template is found, even if no clone
                    // could be made.
                    ++dropIndex;
                    final GameState2 itemDrop = (GameState2)CGame.cloneActor(itemTemplate, false);
                    // cloneActor returns null when the actor table is full.
                    if (itemDrop != null) {
                    short dropX = super.attrs[8];
                    short dropY = this.groundY;
                    // When layer 2 reads 1 just below the landing point, the item is placed at the
                    // player's position instead.
                    if (CGame.tileMap.getLayerValue((byte)2, dropX, this.groundY + 10) == 1) {
                        dropX = CGame.player.attrs[8];
                        dropY = CGame.player.attrs[9];
                    }
                    itemDrop.setPosition(dropX, dropY);
                    itemDrop.attrs[7] = WaveData.itemData[super.stats[39]][0];
                    itemDrop.stats[14] = GameState2.DROP_ITEM;
                    itemDrop.stats[15] = super.stats[39];
                    ObjectList.items.addElement(itemDrop);
                    }
                }
            }
            if (GameMath.rollChance(super.stats[42] + luckBonus) && super.stats[41] != -1) {
                final Actor equipTemplate = CGame.findActor(GameState2.dropTemplateId);
                if (equipTemplate instanceof GameState2) {
                    // The equipment drop shifts 4 px right when the item template was found, and 0
                    // px when it was not.
                    final int offset = dropIndex + 1;
                    final GameState2 equipDrop = (GameState2)CGame.cloneActor(equipTemplate, false);
                    if (equipDrop != null) {
                        equipDrop.setPosition((short)(super.attrs[8] + (offset << 2)), (short)(this.groundY + 3));
                        equipDrop.attrs[7] = WaveData.equipData[super.stats[41]][0];
                        equipDrop.stats[14] = GameState2.DROP_EQUIPMENT;
                        equipDrop.stats[15] = super.stats[41];
                        ObjectList.items.addElement(equipDrop);
                    }
                }
            }
            if (GameMath.rollChance(super.stats[48] + luckBonus) && super.stats[46] != 0) {
                // Every coin is cloned at the same point, 3 px below groundY.
                for (int i = 0; i < super.stats[46]; ++i) {
                    final Actor coinTemplate = CGame.findActor(GameState2.coinTemplateId);
                    if (coinTemplate instanceof JumpScene) {
                        final JumpScene coin = (JumpScene)CGame.cloneActor(coinTemplate, false);
                        if (coin != null) {
                            coin.setPosition(super.attrs[8], (short)(this.groundY + 3));
                            ObjectList.items.addElement(coin);
                        }
                    }
                }
            }
            // Flag 8192 hides the health bar and label, blocks further hits and makes isTargetable
            // false. Clearing 16 and 8 also fails isTargetable's flag test.
            this.setFlag(8192);
            this.clearFlag(16);
            this.clearFlag(8);
            // Zeroing effectTicks ends any freeze or aura on the next tick.
            this.effectTicks = 0;
        }
        // Movement continues during the whole death sequence with the current speed.
        this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
    }

    @Override
    public final boolean isTargetable() {
        // && binds tighter than ||. States 12 and 26 return false even with stats null, and
        // negative health counts only when stats exists.
        if (super.stats != null && this.health < 0 || super.attrs[3] == 12 || super.attrs[3] == 26) {
            return false;
        }
        // State 13 stays targetable for 8 units past its duration, and states 15 and 16 only
        // before theirs. An active aura makes the actor targetable regardless of flags and the
        // other states.
        return (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && super.attrs[3] != 12 && (super.attrs[3] != 13 || this.getElapsed() - this.getDuration() < 8) && (super.attrs[3] != 15 || this.getElapsed() - this.getDuration() < 0) && (super.attrs[3] != 16 || this.getElapsed() - this.getDuration() < 0) && super.attrs[3] != 22 && super.attrs[3] != 26 && super.attrs[3] != 20 && super.attrs[3] != 27) || this.auraActive;
    }

    /**
     * Handler for state 2, mirroring the idle dispatch. Codes 1-8 keep walking here instead of
     * re-entering state 2, and code 18 picks one of the attack states 4 to 6.
     */
    @Override
    public final void chooseAction() {
        if (this.reversing) {
            this.setState((short)1);
            return;
        }
        switch (this.actionCode) {
            case 0: {
                this.setState((short)1);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (super.attrs[15] != super.nextDir) {
                    this.applyFacing();
                    this.applyDirection();
                }
                this.moveInDirection(super.attrs[15], super.stats[1], super.stats[1]);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                this.setState((short)3);
                break;
            }
            case 17: {
                this.setState((short)8);
                break;
            }
            case 18: {
                this.setState((short)(this.attackVariant + 4));
                break;
            }
            case 19: {
                this.setState((short)24);
                break;
            }
        }
    }

    @Override
    public final void refreshSprite() {
        // State 100, the walk to a target, always uses animation 1.
        if (super.attrs[3] == 100) {
            super.setAnimIndex((short)1);
            return;
        }
        // States outside the table keep their current animation.
        if (super.attrs[3] < Attacker.stateAnim.length) {
            super.setAnimIndex(Attacker.stateAnim[super.attrs[3]][0]);
        }
    }

    /**
     * Handler for state 100. It closes the x gap first, then the y gap, one direction at a time.
     * When already at the target, direction 1 is kept.
     */
    @Override
    public final void moveToTarget() {
        int dir = 1;
        if (super.attrs[8] < this.targetX) {
            dir = 1;
        }
        else if (super.attrs[8] > this.targetX) {
            dir = 0;
        }
        else if (super.attrs[9] < this.targetY) {
            dir = 3;
        }
        else if (super.attrs[9] > this.targetY) {
            dir = 2;
        }
        if (dir != super.attrs[15]) {
            this.setDirection((short)dir);
            super.nextFacing = facingOf((short)dir);
            this.applyFacing();
        }
        // The move is called with speeds 0 and 0. Each failed move counts towards the four-failure
        // limit below.
        if (!this.moveInDirection(super.attrs[15], 0, 0)) {
            ++this.blockedSteps;
        }
        // After the move, a position that curX or curY shows has passed the target is snapped onto
        // it, so the exact-match test below can succeed.
        switch (super.attrs[15]) {
            case 0: {
                if (this.curX < this.targetX) {
                    super.attrs[8] = this.targetX;
                }
                break;
            }
            case 1: {
                if (this.curX > this.targetX) {
                    super.attrs[8] = this.targetX;
                }
                break;
            }
            case 2: {
                if (this.curY < this.targetY) {
                    super.attrs[9] = this.targetY;
                }
                break;
            }
            case 3: {
                if (this.curY > this.targetY) {
                    super.attrs[9] = this.targetY;
                }
                break;
            }
        }
        // Four failed moves or reaching the target end the walk. The direction and orientation
        // saved in homeDir are restored, and a pending flag 2048 releases one pendingCount.
        if (this.blockedSteps >= 4 || (super.attrs[8] == this.targetX && super.attrs[9] == this.targetY)) {
            this.setState((short)1);
            this.setDirection(this.homeDir);
            super.nextFacing = facingOf(this.homeDir);
            this.applyFacing();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                --this.pendingCount;
            }
        }
    }

    static {
        // Rows run from state 0 to 27. States 0 and 1 share animation 0, and states 25 to 27 share
        // 24.
        Attacker.stateAnim = new short[][] { { 0 }, { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, new short[0], { 11 }, { 12 }, { 13 }, { 14 }, { 15 }, { 16 }, { 16 }, { 17 }, { 18 }, new short[0], { 20 }, { 21 }, { 22 }, { 24 }, { 24 }, { 24 } };
        Attacker.levelColors = new int[] { 16711680, 65280, 255, 16776960, 65535, 16711935 };
    }
}
