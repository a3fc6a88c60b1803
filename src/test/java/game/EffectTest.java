/*
 * Checks that an Effect counts the ticks of its animation's cycles. With a count of 1 it reports
 * finished on the fifth draw of a 2 + 3 tick cycle and stays finished. With -1 it reports finished
 * only on every fifth draw. The setup puts a sprite into a fixed slot of the shared CGame.sprites
 * before each test, and the teardown empties that slot.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Effect plays an animation a number of times: Attacker waits for a death animation played once. */
public class EffectTest {
    private static final short SPRITE = 40;

    @Before
    public void sprite() throws IOException {
        // Anim 0: 2 + 3 ticks per cycle.
        CGame.sprites[SPRITE] = SlotDataTest.sprite();
        SlotData.useImageTable(new ItemData[0]);
    }

    @After
    public void free() {
        // Emptied so later code in this JVM finds the slot free again.
        CGame.sprites[SPRITE] = null;
    }

    @Test
    public void aCountedEffectFinishesAfterItsCyclesAndAnEndlessOneAtEachCycleEnd() {
        RecordingGraphics g = new RecordingGraphics();
        // The eighth argument, 0, leaves the effect idle, so it already reports finished before
        // play is called.
        Effect once = new Effect(SPRITE, (short) 0, 0, 0, 0, 0, false, 0, 100);
        assertTrue("idle", once.isFinished());
        // One cycle of 2 + 3 = 5 ticks: draws 1 to 4 leave it running and draw 5 ends it.
        once.play(SPRITE, (short) 0, 0, 0, false, 1);
        for (int tick = 1; tick < 5; tick++) {
            once.draw(g, 10, 10, 100);
            assertFalse("tick " + tick, once.isFinished());
        }
        once.draw(g, 10, 10, 100);
        assertTrue(once.isFinished());
        once.draw(g, 10, 10, 100);
        assertTrue("stays finished", once.isFinished());

        // A count of -1 repeats without end. isFinished is true only on the draw that closes a
        // cycle, so over ten draws it is true at draws 5 and 10.
        Effect endless = new Effect(SPRITE, (short) 0, 200, 120, 0, 0, false, -1, 100);
        int ends = 0;
        for (int tick = 1; tick <= 10; tick++) {
            endless.draw(g, 200, 70, 100);
            if (endless.isFinished()) {
                ends++;
                assertEquals(0, tick % 5);
            }
        }
        assertEquals(2, ends);
    }
}
