/*
 * Checks GameState's bag and equipment rules on a bare hero built without the emulator. The rules
 * covered are stacking and removal down to zero, boxes that take one entry each while the MainMenu
 * warehouse stacks, a timed item used up at once, and equipping limited by level. hero() fills
 * only what these rules need and makes the new state CGame.player before its stats are computed.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroItemsTest {
    /** A level 1 hero of class 0 with its stats computed, set as CGame.player. */
    static GameState hero() {
        GameState hero = new GameState();
        // stats[0] is the level; worn-piece slots 22 to 26 at -1 mean nothing is worn.
        hero.stats = new short[34];
        hero.stats[0] = 1;
        for (int slot = 22; slot <= 26; slot++) {
            hero.stats[slot] = -1;
        }
        short[] skillIds = WaveData.classSkills[0];
        for (int i = 0; i < 4; i++) {
            // Every other id of the class's skill list is taken: ids at 0, 2, 4 and 6 fill skill
            // slots 0 to 3.
            hero.skills[i] = new Slot(skillIds[i << 1], i);
        }
        CGame.player = hero;
        hero.recomputeStats((byte) 0);
        return hero;
    }

    @Test
    public void itemsOfOneTemplateStackAndLeaveTheBagAtZero() {
        GameState hero = hero();
        hero.addItem(Item.create((short) 1, (short) 0), false);
        hero.addItem(Item.create((short) 1, (short) 0), false);
        assertEquals(1, hero.bagItems.size());
        Item stack = (Item) hero.bagItems.get("0");
        assertEquals(2, stack.data[2]);
        // Each removal returns true and takes one off; at zero the entry leaves the bag.
        assertTrue(hero.removeItem(stack, 1));
        assertEquals(1, stack.data[2]);
        assertTrue(hero.removeItem(stack, 1));
        assertNull(hero.bagItems.get("0"));
    }

    @Test
    public void boxesKeepOneEntryEachAndTheWarehouseStacks() {
        GameState hero = hero();
        hero.addItem(Item.create((short) 1, (short) 16), false);
        hero.addItem(Item.create((short) 1, (short) 16), false);
        // Each box gets its own key, 117 then 118, with a count of 1, while addOrStackItem adds 2
        // + 3 = 5 under "1".
        assertEquals(1, ((Item) hero.bagItems.get("117")).data[2]);
        assertEquals(1, ((Item) hero.bagItems.get("118")).data[2]);
        MainMenu.cachedItems.clear();
        MainMenu.addOrStackItem(Item.create((short) 1, (short) 1), 2);
        MainMenu.addOrStackItem(Item.create((short) 1, (short) 1), 3);
        assertEquals(1, MainMenu.cachedItems.size());
        assertEquals(5, ((Item) MainMenu.cachedItems.get("1")).data[2]);
    }

    @Test
    public void aTimedItemIsUsedUpLikeAnInstantOne() {
        GameState hero = hero();
        hero.addItem(Item.create((short) 1, (short) 3), false);
        short defence = hero.stats[7];
        assertEquals(0, hero.consumeItem((Item) hero.bagItems.get("3")));
        // Template 3 adds 20% defence at once with integer division; for example, defence 30
        // becomes 30 + 6 = 36. consumeItem returns 0 and the entry is gone.
        assertEquals(defence + defence * 20 / 100, hero.stats[7]);
        assertNull(hero.bagItems.get("3"));
    }

    @Test
    public void wearingAPieceAddsItsStatsWhenTheLevelAllows() {
        GameState hero = hero();
        short attack = hero.stats[6];
        Item sword = Item.create((short) 0, (short) 0);
        hero.addEquipment(sword, false);
        // equipItem returns 0 on success and 1 when the level is too low for template 2, leaving
        // attack and the worn key unchanged.
        assertEquals(0, hero.equipItem(sword));
        assertEquals(attack + 8, hero.stats[6]);
        assertEquals(sword.getKey(), hero.stats[22]);

        Item frostBlade = Item.create((short) 0, (short) 2);
        hero.addEquipment(frostBlade, false);
        assertEquals(1, hero.equipItem(frostBlade));
        assertEquals(attack + 8, hero.stats[6]);
        // Removing the worn sword returns false.
        assertFalse(hero.removeEquipment(sword, 1));
    }
}
