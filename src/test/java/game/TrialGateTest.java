package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;

import lt.sms.cm.CMSMS;

/** The end of the free part: going on needs the activated game (variable 52). */
public class TrialGateTest {
    /** The coin run's last actor: the gate's trigger. */
    private static final int GATE = SceneData.ACTORS[1].length - 1;
    /**
     * Under target/test-classes this file sits on the test classpath as /bin/unitTest.bin. It
     * exists only while newGame runs, and the finally removes it even when newGame throws.
     */
    private static final File PATCH = new File("target/test-classes/bin/unitTest.bin");
    private CGame game;

    @Before
    public void inGame() throws Exception {
        game = Emulator.startStepping();
        // A patch file of the layout that PatchTable reads, setting variable 52: no file passes the gate.
        PATCH.getParentFile().mkdirs();
        DataOutputStream patch = new DataOutputStream(new FileOutputStream(PATCH));
        patch.writeShort(0);
        patch.writeShort(1);
        patch.writeShort(52);
        patch.writeShort(1);
        patch.writeShort(0);
        patch.close();
        try {
            Emulator.newGame();
        } finally {
            PATCH.delete();
        }
    }

    @Test
    public void theTrialGateStopsAnUnpaidPlayerAndLetsAPaidOneGoOn() throws Exception {
        Emulator.walkInto(1, GATE);
        assertEquals(8, CGame.state);
        game.keyPressed(-5);
        Emulator.frames(1);
        game.keyReleased(-5);
        assertEquals(19, CGame.state);
        Emulator.framesWhile(19);
        assertEquals(2, CGame.state);
        assertEquals(1, CGame.sceneId);

        CGame.setState((byte) 4);
        CMSMS.answerForTest(CMSMS.SENT);
        Emulator.walkInto(1, GATE);
        Emulator.tap(-5);
        Emulator.framesWhile(19);
        assertEquals(4, CGame.state);
        // Product 6 is the one priced 4 yuan in MakeData's l1.bin; the others cost 2.
        assertTrue(SaveManager.purchased[6]);
        assertEquals(1, CGame.gameVariables[52]);

        // Kept: the billing record brings them back.
        SaveManager.purchased[6] = false;
        CGame.gameVariables[52] = 0;
        // Clearing both values first shows that load brings them back from the stored record, not
        // from memory.
        SaveManager.load();
        assertTrue(SaveManager.purchased[6]);
        assertEquals(1, CGame.gameVariables[52]);

        Emulator.walkInto(1, GATE);
        Emulator.tap(-5);
        // With the purchase kept, one tap at the gate goes straight on to scene 4, with no second
        // payment round.
        assertEquals(4, CGame.sceneId);
    }
}
