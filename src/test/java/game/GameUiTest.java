/*
 * Drives the in-game screens of GameUi through the emulator in stepping mode, tapping key codes
 * and touching points as a player would. It then checks the hero's GameState and the shared
 * statics of CGame, MainMenu, SaveSlots and WaveData. Before each test the record stores are wiped
 * (once per JVM), the warehouse caches are cleared, slot 1 is chosen, and a new game is started in
 * scene 4 with the hero at (160, 152). Screens are opened in state 6 and left with back until play
 * state 4 returns. A test that changes a static table restores it in finally.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The in-game screens' jobs, by key as a user drives them, through GameUi and the hero in the town. */
public class GameUiTest {
    /**
     * Device key codes; each is pressed and released a frame apart through Emulator.tap.
     */
    private static final int OK = -5;
    private static final int BACK = -7;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    /**
     * Static, so the stores are deleted only before the first test; what later tests save stays
     * for the rest of the class.
     */
    private static boolean storesCleared;
    private GameState hero;

    @Before
    public void heroInTown() throws Exception {
        Emulator.startStepping();
        if (!storesCleared) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            storesCleared = true;
        }
        // These caches are static in MainMenu and would otherwise carry items from one test into
        // the next.
        MainMenu.cachedItems.clear();
        MainMenu.pendingItems.clear();
        // Reset because the warehouse test ends in slot 2.
        SaveSlots.currentSlot = 1;
        Emulator.newGame();
        // Two frames let the scene change finish before the hero is read.
        CGame.changeScene(4, (short) 160, (short) 152, 1, false);
        Emulator.frames(2);
        hero = CGame.player;
    }

    /** Opens a frame as CGame does (state 6), from a clean frame. */
    private static void open(int frame) {
        GameUi.setFrame(1);
        GameUi.setFrame(frame);
        CGame.setState((byte) 6);
        Emulator.frames(1);
    }

    private static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            Emulator.tap(codes[i]);
        }
    }

    /** Back until the screen is left. */
    private static void leave() {
        // Up to six backs, stopping as soon as state 6 is left; landing anywhere but state 4 fails
        // the test.
        for (int i = 0; i < 6 && CGame.state == 6; i++) {
            Emulator.tap(BACK);
        }
        assertEquals(4, CGame.state);
    }

    private Item bagEntry(int key) {
        // Bag entries are keyed by the item key as a string; for example, template 0 of kind 1 is
        // under "0".
        return (Item) hero.bagItems.get(String.valueOf(key));
    }

    /** Sets the money without the stat bonus that more than 99 opens. */
    private void money(int amount) {
        hero.money = amount;
        hero.stats[10] = (short) amount;
    }

    /** What a paint of the current screen draws. */
    private static RecordingGraphics painted() {
        RecordingGraphics g = new RecordingGraphics();
        GameUi.paint(g);
        return g;
    }

    @Test
    public void theMenuShowsStatusStatisticsAndAchievementsAndBackResumesPlay() {
        // Back during play opens the menu screen, state 6.
        Emulator.tap(BACK);
        assertEquals(6, CGame.state);
        // The captions say what the elements open: the system page and play, not the tabs.
        String captions = painted().texts.toString();
        assertTrue(captions.indexOf("\u7cfb\u7edf") >= 0 && captions.indexOf("\u8fd4\u56de") >= 0);
        assertTrue(captions.indexOf("\u6280\u80fd") < 0 && captions.indexOf("\u80cc\u5305") < 0);
        // The pet and map tabs do nothing there: no caption.
        assertTrue(captions.indexOf("\u5ba0\u7269") < 0 && captions.indexOf("\u5730\u56fe") < 0);
        Emulator.tap(OK);
        Emulator.tap(BACK);
        // Each tab is touched twice at its canvas point before its page is checked.
        Emulator.touch(85, 12);
        Emulator.touch(85, 12);
        assertTrue(painted().texts.toString().indexOf("\u6700\u9ad8\u8fde\u51fb") >= 0);
        Emulator.tap(BACK);
        Emulator.touch(140, 12);
        Emulator.touch(140, 12);
        keys(new int[] {DOWN, DOWN, DOWN});
        // Three downs reach achievement 3, whose label must then be painted.
        assertTrue(painted().texts.toString().indexOf(Achievements.getAchievementLabel((byte) 3)) >= 0);
        Emulator.tap(BACK);
        Emulator.tap(BACK);
        assertEquals(4, CGame.state);
    }

    @Test
    public void theSystemPageSwitchesComboSoundAndMusicShowsHelpAndGoesToTheMainMenu() {
        // Frame 7 is the system page; the first two OKs turn combo off, and LEFT then OK turns it
        // back on.
        open(7);
        keys(new int[] {OK, OK});
        assertFalse(CGame.comboEnabled);
        keys(new int[] {LEFT, OK});
        assertTrue(CGame.comboEnabled);
        assertEquals(5, MainMenu.state);
        Emulator.tap(BACK);
        // Six downs reach the sound switch: OK turns sound off, and UP then OK turns it on again.
        keys(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, OK});
        assertFalse(CGame.soundOn);
        keys(new int[] {UP, OK});
        assertTrue(CGame.soundOn);
        keys(new int[] {DOWN, OK, UP, UP, UP, UP, OK});
        assertTrue(CGame.soundOn);
        // The last entry goes to the main menu: state 2, with the player released to null.
        keys(new int[] {DOWN, DOWN, OK, OK});
        assertEquals(2, CGame.state);
        assertNull(CGame.player);
    }

    @Test
    public void aPotionRestoresHpAndIsRefusedWhenHpIsFull() {
        // The two potions stack into one entry of count 2, and HP in stats[2] is put 60 below the
        // maximum in stats[3].
        hero.addItem(Item.create((short) 1, (short) 0), false);
        hero.addItem(Item.create((short) 1, (short) 0), false);
        hero.stats[2] = (short) (hero.stats[3] - 60);
        open(2);
        keys(new int[] {OK, OK, OK, OK});
        // The details show the name and, unclipped, the text.
        RecordingGraphics g = painted();
        int text = g.texts.indexOf(Item.create((short) 1, (short) 0).getDescription(false));
        assertTrue(text >= 0);
        // Element 5 of that text draw equals the canvas width of 400.
        assertEquals(400, g.textDraws.get(text)[5]);
        keys(new int[] {BACK, OK, DOWN, OK});
        // The potion fills HP to the maximum, and the stack drops to one.
        assertEquals(hero.stats[3], hero.stats[2]);
        assertEquals(1, bagEntry(0).data[2]);
        // A second use at full HP is refused, so the count stays one.
        keys(new int[] {OK, OK, DOWN, OK});
        assertEquals(1, bagEntry(0).data[2]);
        leave();
    }

    @Test
    public void equippingChecksTheLevelTakesTheOldPieceOffAndChangesNumbersAndSprite() {
        // Templates 0, 1 and 2 of kind 0; the hero's level is too low for template 2.
        Item blade = Item.create((short) 0, (short) 0);
        Item fork = Item.create((short) 0, (short) 1);
        Item frostBlade = Item.create((short) 0, (short) 2);
        hero.addEquipment(blade, false);
        hero.addEquipment(fork, false);
        hero.addEquipment(frostBlade, false);
        short attack = hero.stats[6];
        short crit = hero.stats[8];
        open(2);
        // stats[22] holds the worn weapon's key; an item's data[6] is 0 while it is not worn.
        keys(new int[] {OK, RIGHT, OK, OK, DOWN, OK, OK});
        assertEquals(blade.getKey(), hero.stats[22]);
        // The blade adds 8 attack, and parts[6] becomes 1, the sprite part it shows.
        assertEquals(attack + 8, hero.stats[6]);
        assertEquals(1, hero.parts[6]);
        keys(new int[] {RIGHT, OK, DOWN, OK, OK});
        assertEquals(fork.getKey(), hero.stats[22]);
        assertEquals(0, blade.data[6]);
        // The fork gives +7 attack and +1 crit over the base, so the blade's +8 was taken off
        // before the fork's numbers went on.
        assertEquals(attack + 7, hero.stats[6]);
        assertEquals(crit + 1, hero.stats[8]);
        assertEquals(2, hero.parts[6]);
        keys(new int[] {RIGHT, OK, DOWN, OK, OK});
        // The frost blade is refused, so the fork stays worn.
        assertEquals(fork.getKey(), hero.stats[22]);
        assertEquals(0, frostBlade.data[6]);
        leave();
    }

    @Test
    public void theBagComparesTheNumbersWithThePieceWornAndLeavesTheHeroAsItWas() {
        Item cloth = Item.create((short) 0, (short) 4);
        Item robe = Item.create((short) 0, (short) 5);
        hero.addEquipment(cloth, false);
        hero.addEquipment(robe, false);
        hero.equipItem(cloth);
        // 34 is the length of the stats array; the copy is compared after the simulation.
        short[] worn = new short[34];
        System.arraycopy(hero.stats, 0, worn, 0, 34);
        // The robe as if it replaced the cloth: max HP loses the cloth's 30 and gains the robe's
        // 20, stats[5] gains 10, and defence loses 6 and gains 5.
        short[] compared = hero.simulateStats(robe);
        assertEquals(worn[3] - 30 + 20, compared[3]);
        assertEquals(worn[5] + 10, compared[5]);
        assertEquals(worn[7] - 6 + 5, compared[7]);
        assertEquals(cloth.getKey(), hero.stats[23]);
        assertEquals(0, robe.data[6]);
        // The simulation must leave the real stats and the worn piece untouched.
        for (int i = 0; i < 34; i++) {
            assertEquals(worn[i], hero.stats[i]);
        }
    }

    @Test
    public void wornEquipmentIsNotDiscardedButTheRestIs() {
        Item blade = Item.create((short) 0, (short) 0);
        Item armour = Item.create((short) 0, (short) 4);
        hero.addEquipment(blade, false);
        hero.addEquipment(armour, false);
        hero.equipItem(blade);
        open(2);
        // Discarding the worn blade is refused, so it stays in itemsByKey; the next keys discard
        // the unworn armour, which leaves it.
        keys(new int[] {OK, RIGHT, OK, OK, DOWN, DOWN, OK, OK, OK});
        assertNotNull(hero.itemsByKey.get(String.valueOf(blade.getKey())));
        keys(new int[] {RIGHT, OK, DOWN, DOWN, OK, OK});
        assertNull(hero.itemsByKey.get(String.valueOf(armour.getKey())));
        leave();
    }

    @Test
    public void theShopSellsAtItsRateByTheCountAndBuysBackAtHalfPrice() {
        // Shop 0 in store mode 0 sells its first item at rate 10, so three cost 30.
        money(90);
        GameUi.shopId = 0;
        GameUi.storeMode = 0;
        open(22);
        // Two RIGHTs raise the count from 1 to 3 before the OK buys.
        keys(new int[] {OK, OK, OK, RIGHT, RIGHT, OK});
        assertEquals(3, bagEntry(0).data[2]);
        assertEquals(90 - 3 * 10, hero.money);
        keys(new int[] {OK, OK});
        // Six RIGHTs ask for more than the remaining 60 covers, so the OK buys nothing: the count
        // stays 3 and the money 60.
        for (int i = 0; i < 6; i++) {
            Emulator.tap(RIGHT);
        }
        Emulator.tap(OK);
        assertEquals(3, bagEntry(0).data[2]);
        assertEquals(60, hero.money);
        leave();

        open(22);
        // DOWN picks the hero's side: selling 2 pays half the price each, 10 >> 1 = 5, so 60 + 10
        // = 70, and 1 is left.
        keys(new int[] {DOWN, OK, OK, OK, RIGHT, OK});
        assertEquals(1, bagEntry(0).data[2]);
        assertEquals(60 + 2 * (10 >> 1), hero.money);
        leave();

        // Too little money: the offer's OK opens the assist menu, whose OK sells nothing; the
        // shop opens on its store menu again.
        money(5);
        open(22);
        keys(new int[] {OK, OK, OK, OK, OK});
        assertTrue(painted().texts.toString().indexOf("\u6e38\u620f\u8f85\u52a9") >= 0);
        Emulator.tap(OK);
        assertEquals(6, CGame.state);
        leave();
        // With 90 again the same OK path buys one: 90 - 10 = 80.
        money(90);
        open(22);
        keys(new int[] {OK, OK, OK, OK});
        assertEquals(80, hero.money);
        leave();
    }

    @Test
    public void theShopsRateScalesItsPrices() {
        money(90);
        // A rate of 15 makes the first item cost 15. The finally puts 10 back so other tests see
        // the usual table.
        WaveData.shopRates[0][0] = 15;
        try {
            GameUi.shopId = 0;
            GameUi.storeMode = 0;
            open(22);
            keys(new int[] {OK, OK, OK, OK});
            assertEquals(90 - 15, hero.money);
            leave();
        } finally {
            WaveData.shopRates[0][0] = 10;
        }
    }

    @Test
    public void aWarehouseDepositIsWithdrawnInAnotherSlot() throws Exception {
        // Two of template 1, a worn blade and a spare armour; store mode 1 opens the warehouse
        // instead of the shop.
        hero.addItem(Item.create((short) 1, (short) 1), false);
        hero.addItem(Item.create((short) 1, (short) 1), false);
        Item worn = Item.create((short) 0, (short) 0);
        Item spare = Item.create((short) 0, (short) 4);
        hero.addEquipment(worn, false);
        hero.addEquipment(spare, false);
        hero.equipItem(worn);
        GameUi.storeMode = 1;
        open(22);
        keys(new int[] {OK, OK, OK, RIGHT, OK});
        assertNull(bagEntry(1));
        // Depositing the worn blade is refused, so the hero keeps it; after back, the next keys
        // deposit the spare, which leaves itemsByKey.
        keys(new int[] {OK, UP, RIGHT, OK, OK, OK, OK});
        assertNotNull(hero.itemsByKey.get(String.valueOf(worn.getKey())));
        keys(new int[] {BACK, UP, RIGHT, OK, OK, OK});
        assertNull(hero.itemsByKey.get(String.valueOf(spare.getKey())));
        leave();
        // Saving slot 1 writes the warehouse to the store named here, which another slot reads
        // later.
        assertTrue(SaveSlots.saveSlot("RMS_RZSG_PUB", 1));

        // Slot 2: a new game by the main menu's panel reads the warehouse record.
        MainMenu.cachedItems.clear();
        MainMenu.pendingItems.clear();
        // Releasing the game and setting state 2 with MainMenu.state 0 returns to the main menu
        // without restarting the emulator.
        CGame.releaseGame();
        CGame.setState((byte) 2);
        MainMenu.state = 0;
        Emulator.frames(2);
        // The touch opens the new-game panel, and DOWN then OK picks slot 2.
        Emulator.touch(38, 210);
        Emulator.frames(20);
        keys(new int[] {DOWN, OK});
        Emulator.frames(20);
        Emulator.tap(OK);
        Emulator.tap('0');
        Emulator.frames(2);
        assertEquals(2, SaveSlots.currentSlot);
        hero = CGame.player;
        // Starting slot 2 has read the warehouse into cachedItems: two of template 1 under "1".
        assertEquals(2, ((Item) MainMenu.cachedItems.get("1")).data[2]);
        GameUi.storeMode = 1;
        open(22);
        // Withdrawing the stack moves both into the bag and empties the cache.
        keys(new int[] {DOWN, OK, OK, OK, RIGHT, OK});
        assertEquals(2, bagEntry(1).data[2]);
        assertTrue(MainMenu.cachedItems.isEmpty());
        // The armour is withdrawn too: the hero holds one piece, and nothing is left pending.
        keys(new int[] {OK, UP, RIGHT, RIGHT, OK, OK, OK});
        assertEquals(1, hero.itemsByKey.size());
        assertTrue(MainMenu.pendingItems.isEmpty());
        leave();
    }

    @Test
    public void tenMaterialsAreExchangedForMoney() {
        // Twelve of template 7: one exchange takes ten, leaving 2, and pays 300, so 20 + 300 =
        // 320.
        for (int i = 0; i < 12; i++) {
            hero.addItem(Item.create((short) 1, (short) 7), false);
        }
        money(20);
        open(16);
        Emulator.tap(OK);
        assertEquals(2, bagEntry(7).data[2]);
        assertEquals(320, hero.money);
        // More than 99 opens the stat bonus.
        assertEquals(17, CGame.state);
        // Thirty frames let the bonus screen settle before the OK spends some of the money.
        Emulator.frames(30);
        Emulator.tap(OK);
        assertTrue(hero.money < 320);
    }

    @Test
    public void theDrawFillsItsBarAndGivesThePrize() {
        // Box type 9 opens the draw in frame 60; the first OK starts the bar and gives nothing
        // yet.
        GameUi.rewardBoxType = 9;
        open(60);
        Emulator.tap(OK);
        assertTrue(hero.bagItems.isEmpty());
        // A hundred frames fill the bar; the next OK gives one prize, either a bag item or a pet,
        // and returns to play.
        Emulator.frames(100);
        Emulator.tap(OK);
        assertEquals(4, CGame.state);
        assertEquals(1, hero.bagItems.size() + hero.petsByKey.size());
    }

    @Test
    public void aHatchedPetJoinsAsTheAssistPetAndTheAssistPageSwitchesItsSkills() {
        // Template 46 of kind 1 becomes a pet instead of a bag item and is made the assist pet,
        // with stats[0] at 1 and stats[16] above zero.
        hero.addItem(Item.create((short) 1, (short) 46), false);
        assertEquals(1, hero.petsByKey.size());
        ObjectList pet = hero.assistPet;
        assertNotNull(pet);
        assertEquals(1, pet.stats[0]);
        assertTrue(pet.stats[16] > 0);
        // One point in stats[33]: learning the pet skill spends it, and forgetting gives it back.
        hero.stats[33] = 1;
        open(5);
        keys(new int[] {OK, OK, DOWN, OK});
        assertTrue(pet.learnedSkills[0]);
        assertEquals(0, hero.stats[33]);
        keys(new int[] {OK, OK, DOWN, DOWN, OK});
        assertFalse(pet.learnedSkills[0]);
        assertEquals(1, hero.stats[33]);
        // A drain skill (group 8, type 1) takes its drain away when it is forgotten.
        pet.learnSkill(20);
        assertEquals(20, pet.stats[36]);
        pet.forgetSkill(20);
        assertEquals(0, pet.stats[36]);
        leave();
        // Out of town it follows the hero.
        CGame.changeScene(0, (short) 64, (short) 184, 1, false);
        Emulator.frames(1);
        assertSame(pet, CGame.actors[pet.attrs[1]]);
        assertTrue(pet.following);
        // A blow that its defence stops does nothing.
        pet.changeHealth(-pet.stats[3] / 2);
        short health = pet.stats[2];
        pet.takeHit(CGame.actors[4], pet.stats[7] - 1);
        assertEquals(health, pet.stats[2]);
        // It joins the hero's fight, against scene 0's roaming mob (actor 9) too.
        for (int id = 4; id <= 8; id++) {
            CGame.actors[id].release();
        }
        MobActor mob = (MobActor) CGame.actors[9];
        mob.activate();
        for (int i = 0; i < 200 && mob.stats[2] == mob.stats[3]; i++) {
            mob.setPosition((short) (hero.attrs[8] - 40), hero.attrs[9]);
            Emulator.tap(OK);
        }
        assertTrue(mob.stats[2] < mob.stats[3]);
    }

    @Test
    public void anAchievementPopsUpInPlayGivesItsRewardAndOkClosesIt() {
        for (int i = 0; i < 2; i++) {
            hero.addItem(Item.create((short) 1, (short) 0), false);
        }
        // With progress 10 and HP at 50, using one potion completes achievement 3, whose reward
        // adds 100 to max HP.
        hero.achievementProgress[3] = 10;
        hero.stats[2] = 50;
        short maxHp = hero.stats[3];
        open(2);
        keys(new int[] {OK, OK, OK, DOWN, OK});
        assertTrue(hero.achievementsUnlocked[3]);
        assertEquals(maxHp + 100, hero.stats[3]);
        leave();
        // The popup shows during play within 40 frames; OK closes it.
        Emulator.frames(40);
        assertTrue(GameUi.isAchievementShown());
        Emulator.tap(OK);
        Emulator.frames(1);
        assertFalse(GameUi.isAchievementShown());
    }

    @Test
    public void aSaveAndContinueKeepTheBagEquipmentSkillsPetMoneyAndAchievements() {
        // Two potions, a box of template 16, a worn blade and a pet from template 46 go into the
        // save.
        hero.addItem(Item.create((short) 1, (short) 0), false);
        hero.addItem(Item.create((short) 1, (short) 0), false);
        hero.addItem(Item.create((short) 1, (short) 16), false);
        Item blade = Item.create((short) 0, (short) 0);
        hero.addEquipment(blade, false);
        hero.equipItem(blade);
        hero.addItem(Item.create((short) 1, (short) 46), false);
        // The point in stats[11] lets learn raise skill 0 to level 2.
        hero.stats[11] = 1;
        hero.skills[0].learn();
        money(42);
        hero.achievementsUnlocked[2] = true;
        // Leaving the town saves the game to the slot.
        CGame.changeScene(0, (short) 64, (short) 184, 1, true);
        Emulator.frames(1);

        CGame.releaseGame();
        CGame.setState((byte) 2);
        MainMenu.state = 0;
        Emulator.frames(2);
        // The touch picks continue on the main menu, and OK loads slot 1.
        Emulator.touch(115, 221);
        Emulator.frames(20);
        Emulator.tap(OK);
        Emulator.frames(2);
        GameState loaded = CGame.player;
        assertTrue(loaded != hero);
        // The box kept its own key "117" and its template 16 through the save.
        assertEquals(2, ((Item) loaded.bagItems.get("0")).data[2]);
        assertEquals(16, ((Item) loaded.bagItems.get("117")).getTemplateIndex());
        assertEquals(blade.getKey(), loaded.stats[22]);
        assertEquals(1, ((Item) loaded.itemsByKey.get(String.valueOf(blade.getKey()))).data[6]);
        assertEquals(2, loaded.skills[0].getLevel());
        assertNotNull(loaded.assistPet);
        assertEquals(1, loaded.petsByKey.size());
        assertEquals(42, loaded.money);
        assertTrue(loaded.achievementsUnlocked[2]);
    }
}
