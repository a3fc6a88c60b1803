/*
 * Checks that a paid offer reached in the town draws its product and price lines and, once the
 * purchase is refused, ends in state 2 with no purchase recorded and gameVariables[52] still 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import lt.sms.cm.CMSMS;

/** Paid products go through SaveManager and the stand-ins, which refuse them. */
public class PurchaseTest {
    private CGame game;

    @Before
    public void inGame() throws Exception {
        game = Emulator.startStepping();
        Emulator.newGame();
    }

    @Test
    public void theWarehouseOfferNamesItsProductAndIsRefused() throws Exception {
        // Trigger 1 of scene 4; the key is held for one frame before release, and state 19 holds
        // the offer while framesWhile runs it out.
        Emulator.walkInto(4, 1);
        game.keyPressed(-5);
        Emulator.frames(1);
        game.keyReleased(-5);
        assertEquals(19, CGame.state);
        RecordingGraphics g = new RecordingGraphics();
        Emulator.paint(g);
        assertTrue(g.texts.contains("开启仓库"));
        assertTrue(g.texts.contains("资费2元，发送1条短信，每条2元（不含通信费）"));
        Emulator.framesWhile(19);
        assertEquals(2, CGame.state);
        assertFalse(SaveManager.purchased[1]);
        assertFalse(SaveManager.purchased[6]);
        assertEquals(0, CGame.gameVariables[52]);
    }
}
