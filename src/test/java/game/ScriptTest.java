/*
 * Walks the hero into the town's trigger zones and checks the script each runs: the shop keeper's
 * talk and shop, a dialog's lines, the way out and the trainer's key challenge. Before each test a
 * game is started if none is, and the hero is placed in scene 4 at (160, 152) with two frames run,
 * so every test begins in state 4.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The town's trigger zones and their scripts, through CGame's script runner. */
public class ScriptTest {
    @Before
    public void inTown() throws Exception {
        Emulator.startStepping();
        if (CGame.player == null) {
            Emulator.newGame();
        }
        CGame.changeScene(4, (short) 160, (short) 152, 1, false);
        Emulator.frames(2);
        assertEquals(4, CGame.state);
    }

    /** Puts the hero into the zone of trigger number index of the town, without loading the town again. */
    private static void walkInto(int index) {
        Emulator.enterZone(4, index);
    }

    @Test
    public void theShopKeeperTalksAndOpensTheShopAgainAfterAnotherZone() {
        walkInto(0);
        // State 8 is the dialog; OK opens state 6 with store mode 0 and shop 0, and -7 plus two
        // frames returns to state 4.
        assertEquals(8, CGame.state);
        assertTrue(DialogBox.visible);
        Emulator.tap(-5);
        assertEquals(6, CGame.state);
        assertEquals(0, GameUi.storeMode);
        assertEquals(0, GameUi.shopId);
        Emulator.tap(-7);
        Emulator.frames(2);
        assertEquals(4, CGame.state);

        // Another zone, then the shop again: a zone fires again once the hero has left it.
        walkInto(4);
        assertEquals(8, CGame.state);
        Emulator.tap(-5);
        Emulator.tap(-7);
        assertEquals(4, CGame.state);
        walkInto(0);
        assertEquals(8, CGame.state);
    }

    @Test
    public void eachLineOfADialogWaitsForItsOwnOk() {
        short[] keeper = SceneData.SCRIPTS[0];
        // The keeper's script becomes two SAY steps and END, and the saved array is put back in
        // finally so later tests see the usual script.
        SceneData.SCRIPTS[0] = new short[] {SceneData.SAY, 0, SceneData.SAY, 5, SceneData.END};
        try {
            walkInto(0);
            Emulator.tap(-5);
            assertTrue(DialogBox.visible);
            Emulator.tap(-5);
            assertEquals(4, CGame.state);
        } finally {
            SceneData.SCRIPTS[0] = keeper;
        }
    }

    @Test
    public void theWayOutLeadsToTheFirstStage() {
        walkInto(6);
        assertEquals(0, CGame.sceneId);
        assertEquals(4, CGame.state);
        // The way out lands the hero at x 64 in scene 0.
        assertEquals(64, CGame.player.attrs[8]);
    }

    @Test
    public void theTrainersChallengePassesWithTheRightKeys() {
        startChallenge();
        // Keys 2, 8, 5, 4, 6 set gameVariables[60] to 1 and show a dialog; a wrong second key sets
        // it to 2.
        tapAll(new int[] {'2', '8', '5', '4', '6'});
        Emulator.frames(20);
        assertEquals(1, CGame.gameVariables[60]);
        assertTrue(DialogBox.visible);
        assertEquals(8, CGame.state);
        Emulator.tap(-5);
        assertEquals(4, CGame.state);
    }

    @Test
    public void aWrongKeyFailsTheStrictChallengeAndTheNextVisitTriesAgain() {
        startChallenge();
        tapAll(new int[] {'2', '6'});
        Emulator.frames(2);
        assertEquals(2, CGame.gameVariables[60]);
        assertTrue(DialogBox.visible);
        Emulator.tap(-5);
        // Two frames back at (160, 152) take the hero out of zone 5, so the next walk into it
        // fires again.
        CGame.player.setPosition((short) 160, (short) 152);
        Emulator.frames(2);
        startChallenge();
        tapAll(new int[] {'2', '8', '5', '4', '6'});
        Emulator.frames(20);
        assertEquals(1, CGame.gameVariables[60]);
    }

    /** The trainer's line, then the challenge. */
    private static void startChallenge() {
        walkInto(5);
        assertTrue(DialogBox.visible);
        Emulator.tap(-5);
        assertEquals(8, CGame.state);
        // SpawnSequence.started shows the challenge has begun once the trainer's line is
        // confirmed.
        assertTrue(SpawnSequence.started);
    }

    private static void tapAll(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Emulator.tap(keys[i]);
        }
    }
}
