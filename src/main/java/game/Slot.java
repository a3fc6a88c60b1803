/*
 * Keeps one skill slot's own state and reads everything else about the skill from row type of
 * WaveData.skillData, so a slot whose type is below 0 reports zero cost and points, empty texts
 * and icon -1. isUnlocked sets equipped lazily whenever it is queried, and learn calls it first.
 * learn and resetLevel move skill points between the slot's amount and the hero's stats[11], then
 * have the hero recompute its stats. The cooldown counter is kept between 0 and the cooldown
 * length by setCooldown and setCooldownLength.
 */
package game;

/**
 * One of the hero's 4 skill slots. A skill unlocks when the hero reaches its level (skillData
 * column SK_LEVEL) and starts at level 1; learn() raises the level for skill points (the hero's
 * stats[11]), resetLevel() returns to level 1 and gives the points back.
 * Saved fields: type (skill id), amount (points spent), equipped (unlocked), level, bonus
 * (cooldown length), index (the slot's place, 0..3).
 */
public final class Slot {
    private short type = -1;
    private short amount;
    private boolean equipped;
    private short level;
    /**
     * Cooldown length until setCooldownLength or setBonus replaces it.
     */
    private short bonus = 250;
    private short index;
    /**
     * Not among the saved fields; setCooldownLength keeps it no greater than the length.
     */
    private int cooldown;

    public Slot(int index) {
        this.index = (short) index;
    }

    public Slot(short skillId, int index) {
        this(index);
        this.type = skillId;
    }

    /**
     * Every table lookup goes through here, so an empty slot (type -1) reads 0 instead of indexing
     * row -1.
     */
    private short column(int column) {
        return type < 0 ? 0 : WaveData.skillData[type][column];
    }

    /** MP used by one cast. */
    public short getCost() {
        return column(WaveData.SK_MP);
    }

    /** Skill points that learn() spends on one level; the learn dialog shows it. */
    public short getPoints() {
        return column(WaveData.SK_POINTS);
    }

    /** The 12 stat values the skill adds at its level: [4] flat damage, [9] damage %, passive stat. */
    public short[] getStats() {
        short[] stats = new short[12];
        // Both bonuses grow linearly with level: a damage column of 5 at level 3 gives stats[4] =
        // 15, and at level 0 (not yet unlocked) the skill adds nothing.
        stats[4] = (short) (column(WaveData.SK_DAMAGE) * level);
        stats[9] = (short) (column(WaveData.SK_PERCENT) * level);
        if (isPassive()) {
            // The stat column chooses which of the 12 entries gets the passive amount, so it has
            // to hold a value from 0 to 11.
            stats[column(WaveData.SK_STAT)] += (short) (column(WaveData.SK_STAT_AMOUNT) * level);
        }
        return stats;
    }

    public short getLevel() {
        return level;
    }

    public void setLevel(short level) {
        this.level = level;
    }

    public boolean isPassive() {
        return column(WaveData.SK_PASSIVE) == 1;
    }

    /** Unlocks the skill (at level 1) once the hero's level reaches the skill's level. */
    public boolean isUnlocked() {
        // Once equipped is set, later calls skip the level check; a level already set, for example
        // from a save, is kept rather than reset to 1.
        if (!equipped && type >= 0 && CGame.player != null && CGame.player.stats != null
                && CGame.player.stats[0] >= column(WaveData.SK_LEVEL)) {
            equipped = true;
            if (level == 0) {
                level = 1;
            }
        }
        return equipped;
    }

    public int getCooldown() {
        return cooldown;
    }

    /** Never below 0. */
    public void setCooldown(int cooldown) {
        this.cooldown = cooldown < 0 ? 0 : cooldown;
    }

    public void setCooldownLength(int length) {
        this.bonus = (short) length;
        // Shortening the length also trims a running cooldown to it.
        if (cooldown > length) {
            cooldown = length;
        }
    }

    public String getName() {
        return type < 0 ? "" : WaveData.skillTexts[type][0];
    }

    public String getDescription() {
        return type < 0 ? "" : WaveData.skillTexts[type][1];
    }

    public short getIcon() {
        return type < 0 ? -1 : column(WaveData.SK_ICON);
    }

    public int getDescriptionIndex() {
        return column(WaveData.SK_INFO);
    }

    /** One more level for the skill's point cost; false when locked or short of points. */
    public boolean learn() {
        GameState hero = CGame.player;
        short cost = getPoints();
        // isUnlocked runs first for its side effect, so a learn attempt also unlocks a skill the
        // hero has just reached; with a cost of 5 and stats[11] = 4 it returns false and changes
        // nothing.
        if (!isUnlocked() || hero == null || hero.stats[11] < cost) {
            return false;
        }
        hero.stats[11] -= cost;
        // amount totals every point spent, which is exactly what resetLevel refunds.
        amount += cost;
        level++;
        // The hero's stats are rebuilt after every level change, here and in resetLevel.
        hero.recomputeStats((byte) 1);
        return true;
    }

    /** Back to level 1; the points spent on the skill go back to the hero. */
    public void resetLevel() {
        GameState hero = CGame.player;
        if (hero != null) {
            // Example: two learns at cost 3 leave amount 6, and a reset returns those 6 points and
            // sets level 1, even on a slot that is not unlocked.
            hero.stats[11] += amount;
        }
        amount = 0;
        level = 1;
        if (hero != null) {
            hero.recomputeStats((byte) 1);
        }
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getAmount() {
        return amount;
    }

    public void setAmount(short amount) {
        this.amount = amount;
    }

    public boolean isEquipped() {
        return equipped;
    }

    public void setEquipped(boolean equipped) {
        this.equipped = equipped;
    }

    public short getBonus() {
        return bonus;
    }

    public void setBonus(short bonus) {
        this.bonus = bonus;
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }
}
