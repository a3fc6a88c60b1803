/*
 * Drives the main menu through Emulator's stepping loop with touches, key taps and frames, then
 * asserts on the static state of CGame, MainMenu and SaveSlots. Every test starts in toTheMenu,
 * which puts CGame in state 2 and MainMenu in state 0, so the tests share static state. Screen
 * checks either collect drawn text with RecordingGraphics or read pixels from a 400 x 240 image
 * painted by Emulator.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The main menu's jobs, by touch as the menu is driven, through CGame and MainMenu. */
public class MainMenuTest {
    /**
     * Colours as getRGB returns them, alpha in the top byte: the inside of the chosen role card
     * and the frame around it.
     */
    private static final int FILLED = 0xFF00F2FB;
    private static final int FRAMED = 0xFFFCFDCD;

    @Before
    public void toTheMenu() throws Exception {
        Emulator.startStepping();
        // CGame is switched only when it is elsewhere; MainMenu.state is reset either way, and two
        // frames run before the first input.
        if (CGame.state != 2) {
            CGame.setState((byte) 2);
        }
        MainMenu.state = 0;
        Emulator.frames(2);
    }

    @Test
    public void theSoundPageSwitchesTheSoundAndGoesBack() {
        // Touch (245, 222) opens state 4, where (275, 150) turns sound off and (100, 150) back on;
        // (380, 220) returns to state 0 with the setting kept.
        Emulator.touch(245, 222);
        assertEquals(4, MainMenu.state);
        Emulator.touch(275, 150);
        assertFalse(CGame.soundOn);
        Emulator.touch(100, 150);
        assertTrue(CGame.soundOn);
        Emulator.touch(380, 220);
        assertEquals(0, MainMenu.state);
        assertTrue(CGame.soundOn);
    }

    @Test
    public void helpPagesTurnWithThePageButtonsAndTheKeys() {
        Emulator.touch(330, 220);
        assertEquals(5, MainMenu.state);
        // Page one shows only the forward mark; after the touch at (214, 200) only the backward
        // mark shows, so there are two pages, and key -3 turns back to the first.
        assertTrue(arrows().indexOf(">>") >= 0);
        assertTrue(arrows().indexOf("<<") < 0);
        Emulator.touch(214, 200);
        assertTrue(arrows().indexOf("<<") >= 0);
        assertTrue(arrows().indexOf(">>") < 0);
        Emulator.tap(-3);
        assertTrue(arrows().indexOf("<<") < 0);
        Emulator.touch(370, 220);
        assertEquals(0, MainMenu.state);
    }

    /**
     * Joins every string drawn in one paint into one text, so indexOf finds a mark anywhere on the
     * screen.
     */
    private static String arrows() {
        RecordingGraphics g = new RecordingGraphics();
        Emulator.paint(g);
        return g.texts.toString();
    }

    @Test
    public void theMenuTakesItsKeysOnceItIsShown() {
        // setState runs again although the fixture already reached state 2, and only one frame
        // passes before the keys, so the menu has to take input on its first frame.
        CGame.setState((byte) 2);
        Emulator.frames(1);
        // Down to the continue entry, then OK.
        Emulator.tap(-2);
        Emulator.tap(-5);
        assertEquals(3, MainMenu.state);
    }

    @Test
    public void aNewGameStartsWithTheChosenRoleInTheFirstScene() {
        Emulator.touch(38, 210);
        Emulator.frames(20);
        assertEquals(1, MainMenu.state);
        Emulator.tap(-5);
        Emulator.frames(20);
        Emulator.tap(-3);
        Emulator.frames(3);
        // The filled and framed card is the role described and played, by touch and by key.
        short[] first = Camera.getRect(24, 10);
        // getRect gives {x, y, w, h}, so this touches the centre of element 10, the first card;
        // key -3 then moves the choice to element 11, which becomes role 1.
        Emulator.touch(first[0] + first[2] / 2, first[1] + first[3] / 2);
        assertCard(10, 11);
        Emulator.tap(-3);
        assertCard(11, 10);
        Emulator.tap(-5);
        assertEquals(1, CGame.roleId);
        assertEquals(1, CGame.player.attrs[6]);
        // The story's text scrolls up through its box, then the first scene comes (0 skips it).
        Emulator.frames(100);
        assertEquals(3, CGame.state);
        Emulator.frames(30);
        assertEquals(4, CGame.state);
        assertEquals(0, CGame.sceneId);
        assertNotNull(SaveSlots.slots[0]);
    }

    @Test
    public void aUsedSlotIsDeletedOnlyAfterTheConfirmation() {
        // writeSlot(2, 4) fills slots[1], one below the slot number. Key '0' on the used slot only
        // asks; -7 backs out and keeps it, while '0' then -5 removes it.
        writeSlot(2, 4);
        Emulator.touch(38, 210);
        Emulator.frames(20);
        Emulator.tap(-2);
        Emulator.tap('0');
        Emulator.frames(10);
        Emulator.tap(-7);
        Emulator.frames(10);
        assertNotNull(SaveSlots.slots[1]);
        Emulator.tap('0');
        Emulator.frames(10);
        Emulator.tap(-5);
        Emulator.frames(10);
        assertNull(SaveSlots.slots[1]);
    }

    @Test
    public void continueLoadsTheSavedSlotIntoItsScene() {
        // Slot 3 lands in slots[2]; once (115, 221) opens state 3, two downward taps reach that
        // entry and -5 loads it.
        writeSlot(3, 4);
        CGame.sceneId = 0;
        Emulator.touch(115, 221);
        Emulator.frames(20);
        assertEquals(3, MainMenu.state);
        Emulator.tap(-2);
        Emulator.tap(-2);
        Emulator.tap(-5);
        Emulator.frames(3);
        assertEquals(4, CGame.state);
        assertEquals(4, CGame.sceneId);
        assertEquals(7, CGame.player.stats[0]);
        assertTrue(CGame.player.inTown);
        // Out of the town, where the level check runs, the hero keeps the level, HP and MP saved.
        CGame.changeScene(0, (short) 100, (short) 180, 1, false);
        Emulator.frames(3);
        assertEquals(7, CGame.player.stats[0]);
        assertEquals(150, CGame.player.stats[2]);
        assertEquals(20, CGame.player.stats[4]);
    }

    /** The chosen role's card is filled (its border just inside) and framed (just outside); the other's neither. */
    private static void assertCard(int chosen, int other) {
        // One frame is painted off screen; d = 1 samples just inside a card's top left corner and
        // d = -2 just outside it.
        Image screen = Image.createImage(400, 240);
        Emulator.paint(screen.getGraphics());
        assertEquals(FILLED, cardPixel(screen, chosen, 1));
        assertEquals(FRAMED, cardPixel(screen, chosen, -2));
        assertTrue(cardPixel(screen, other, 1) != FILLED);
        assertTrue(cardPixel(screen, other, -2) != FRAMED);
    }

    /** The colour at (d, d) from role card elem's top left corner. */
    private static int cardPixel(Image screen, int elem, int d) {
        short[] r = Camera.getRect(24, elem);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, r[0] + d, r[1] + d, 1, 1);
        return pixel[0];
    }

    /** A hero of level 7 saved in scene sceneId to slot. */
    private static void writeSlot(int slot, int sceneId) {
        // attrs is a copy of SceneData.HERO, so the shared table is not changed; after initState,
        // level, HP and MP (stats 0, 2 and 4) are set to 7, 150 and 20.
        GameState hero = new GameState();
        hero.attrs = new short[SceneData.HERO.length];
        System.arraycopy(SceneData.HERO, 0, hero.attrs, 0, hero.attrs.length);
        CGame.player = hero;
        hero.initState();
        hero.stats[0] = 7;
        hero.stats[2] = 150;
        hero.stats[4] = 20;
        CGame.sceneId = sceneId;
        // Both records are saved to the same slot, then the player is cleared so the test sees
        // only what loading restores.
        SaveSlots.saveSlot("RMS_RZSG_ROL", slot);
        SaveSlots.saveSlot("RMS_RZSG_SEN", slot);
        CGame.player = null;
    }
}
