/*
 * Exercises skill slots through the shared hero state. A slot stays locked until the hero's stats
 * allow it. Each learn spends one point from stats[11] and raises the level by one. A reset hands
 * every spent point back, and an unlocked passive raises stats[7] when stats are recomputed.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotTest {
    @Test
    public void aSkillUnlocksAtItsLevelAndLearnsForPoints() {
        GameState hero = HeroItemsTest.hero();
        Slot slot = new Slot((short) 11, 1);
        assertFalse(slot.isUnlocked());
        assertFalse(slot.learn());
        // With stats[0] at 3 and one point in stats[11], this slot unlocks at level 1. Its one
        // learn takes stats[11] from 1 to 0, so the next learn fails.
        hero.stats[0] = 3;
        hero.stats[11] = 1;
        assertTrue(slot.isUnlocked());
        assertEquals(1, slot.getLevel());
        assertTrue(slot.learn());
        assertEquals(2, slot.getLevel());
        assertEquals(0, hero.stats[11]);
        assertFalse(slot.learn());
    }

    @Test
    public void resetReturnsToLevelOneAndGivesThePointsBack() {
        GameState hero = HeroItemsTest.hero();
        Slot slot = new Slot((short) 10, 0);
        hero.stats[11] = 2;
        slot.learn();
        slot.learn();
        // Two learns from level 1 reach level 3 and use both points; the reset below returns the
        // slot to level 1 and stats[11] to 2.
        assertEquals(3, slot.getLevel());
        slot.resetLevel();
        assertEquals(1, slot.getLevel());
        assertEquals(2, hero.stats[11]);
    }

    @Test
    public void anUnlockedPassiveSkillRaisesTheComputedStats() {
        GameState hero = HeroItemsTest.hero();
        hero.stats[0] = 10;
        hero.recomputeStats((byte) 1);
        short defence = hero.stats[7];
        assertTrue(hero.skills[3].isUnlocked());
        // The first recompute's stats[7] is the baseline; the same call made again must add 3 for
        // skills[3].
        hero.recomputeStats((byte) 1);
        assertEquals(defence + 3, hero.stats[7]);
    }
}
