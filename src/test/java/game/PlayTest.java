/*
 * Plays scene 0 through CGame's world loop with Emulator, checking hits, drops and pickups, skill
 * cooldowns, the stage result and its reward, death and the inn, and how waiting grunts wake. Each
 * test starts a new game in slot 1, keeps the hero and confirms any achievement card that would
 * hold input. Fights are mostly driven by direct takeHit calls, then frames run until Actor flags
 * show the result: 16384 once dead, 8192 once the loot has dropped. Every wait is bounded, so a
 * stuck game fails an assertion instead of hanging.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play in the first stage through CGame's world loop: fights, drops, the stage's end, death. */
public class PlayTest {
    /**
     * The key tapped to attack, confirm and pick up.
     */
    private static final int FIRE = -5;
    /** Scene 0's actor ids: the first grunt, the one that waits for it, the boss at the end. */
    private static final int FIRST = 4;
    private static final int FOLLOWER = 6;
    private static final int BOSS = 7;
    private GameState hero;

    @Before
    public void firstStage() throws Exception {
        Emulator.startStepping();
        SaveSlots.currentSlot = 1;
        Emulator.newGame();
        assertEquals(0, CGame.sceneId);
        assertEquals(4, CGame.state);
        hero = CGame.player;
        okAchievements();
    }

    /** An achievement reached (here or in an earlier test) holds play until OK. */
    private static void okAchievements() {
        // At most five taps, so a card that stays up cannot loop forever.
        for (int i = 0; i < 5 && GameUi.isAchievementShown(); i++) {
            Emulator.tap(FIRE);
        }
    }

    /**
     * Scene 0's ids FIRST to BOSS all cast to Attacker, as clearTheQuota relies on.
     */
    private static Attacker grunt(int id) {
        return (Attacker) CGame.findActor((short) id);
    }

    /** Runs frames until the actor has dropped its loot (flag 8192); fails after n frames. */
    private static void framesUntilGone(Actor actor, int n) {
        for (int i = 0; i < n && !actor.hasFlag(8192); i++) {
            Emulator.frames(1);
        }
        assertTrue(actor.hasFlag(8192));
    }

    @Test
    public void theHerosBlowsKillAGruntForExperienceAndItsDropIsPickedUp() {
        // Luck 100 makes the drop certain. Each hit loses stats[7] as defence and stats[3] is full
        // health, so this hit leaves 1: with defence 5 and health 40 a hit of 44 costs 39.
        hero.stats[32] = 100;
        Attacker grunt = grunt(FIRST);
        grunt.takeHit(hero, grunt.stats[7] + grunt.stats[3] - 1);
        int experience = hero.experience;
        for (int i = 0; i < 60 && !grunt.hasFlag(16384); i++) {
            // The hero is put 24 short of the grunt's x before every tap so each swing is in
            // reach; at most 60 taps.
            hero.setPosition((short) (grunt.attrs[8] - 24), grunt.attrs[9]);
            Emulator.tap(FIRE);
        }
        framesUntilGone(grunt, 200);
        assertTrue(hero.experience > experience);

        GameState2 drop = null;
        // JumpScene is also a GameState2, so coins are skipped to find the item drop; the last
        // match is kept.
        for (int i = 0; i < ObjectList.items.size(); i++) {
            if (ObjectList.items.elementAt(i) instanceof GameState2 && !(ObjectList.items.elementAt(i) instanceof JumpScene)) {
                drop = (GameState2) ObjectList.items.elementAt(i);
            }
        }
        assertNotNull(drop);
        hero.setPosition(drop.attrs[8], drop.attrs[9]);
        // Fire over an item picks it up (a coin is picked up by walking over it).
        Emulator.tap(FIRE);
        // The grunt's stats[39] is the key its dropped item takes in bagItems.
        assertNotNull(hero.bagItems.get(String.valueOf(grunt.stats[39])));
        assertFalse(ObjectList.items.contains(drop));
    }

    @Test
    public void aHitTakenJustAfterTheHerosOwnBlowLandedStillEnds() {
        Attacker grunt = grunt(FIRST);
        int health = grunt.stats[2];
        // Tap until the grunt's health falls, so that a blow of the hero's has just landed before
        // the grunt's own blow.
        for (int i = 0; i < 60 && grunt.stats[2] == health; i++) {
            hero.setPosition((short) (grunt.attrs[8] - 24), grunt.attrs[9]);
            Emulator.tap(FIRE);
        }
        assertTrue(grunt.stats[2] < health);
        // The grunt's blow, as Attacker lands it.
        hero.setState((short) 23);
        // attrs[3] holds the hero's current state; state 23 has to give way within 40 frames.
        for (int i = 0; i < 40 && hero.attrs[3] == 23; i++) {
            Emulator.frames(1);
        }
        assertTrue(hero.attrs[3] != 23);
    }

    @Test
    public void aCastSkillIsRefusedUntilItsCooldownHasPassed() {
        // No grunt knocks the hero about.
        for (int id = FIRST; id <= BOSS; id++) {
            grunt(id).release();
        }
        // Skill 0's cooldown is cleared so the first '1' casts at once, seen as MP falling.
        CGame.skillCooldowns[0] = 0;
        int mp = hero.stats[4];
        Emulator.tap('1');
        assertTrue(hero.stats[4] < mp);
        Emulator.frames(40);
        Emulator.tap('1');
        // 40 frames later the skill is still cooling down and its refusal is the last logged
        // message; 250 more frames let it pass.
        assertEquals("\u6280\u80fd\u51b7\u5374\u4e2d!", ((LogEntry) CGame.messages.lastElement()).text);
        Emulator.frames(250);
        mp = hero.stats[4];
        // The first key stands the resting hero up, the second casts.
        Emulator.tap('1');
        Emulator.tap('1');
        assertTrue(hero.stats[4] < mp);
    }

    @Test
    public void theQuotaEndsTheStageWithTheResultOkPaysItsRewardAndTheNextRunCountsAfresh() throws Exception {
        hero.takeHit(grunt(FIRST), 0);
        clearTheQuota();
        assertTrue(hero.totalDamage > 0);
        int money = hero.money;
        short reward = GameUi.rewardEnergy;
        assertTrue(reward > 0);
        // 60 frames pass before FIRE confirms the result; the reward read from GameUi earlier is
        // then added to money.
        Emulator.frames(60);
        Emulator.tap(FIRE);
        assertEquals(4, CGame.state);
        assertEquals(money + reward, hero.money);
        // The result's achievement card opens (about 14 frames), then waits for OK.
        Emulator.frames(20);
        okAchievements();

        // The next run, from the town's way out, counts its own records, menu or not.
        Emulator.walkInto(4, 6);
        assertEquals(0, CGame.sceneId);
        assertTrue(hero.stageTicks < 10);
        hero.takeHit(grunt(FIRST), 0);
        int damage = hero.totalDamage;
        Emulator.frames(30);
        // The first -7 opens the menu at frame 0 and the second closes it; the damage counted
        // before stays unchanged through the second clear.
        Emulator.tap(-7);
        assertEquals(0, GameUi.frameIdx);
        Emulator.tap(-7);
        clearTheQuota();
        assertEquals(damage, hero.totalDamage);
    }

    private void clearTheQuota() {
        // Each of the four grunts is woken, killed outright with 9999 and waited on until its loot
        // drops; the stage then has 40 frames to reach state 9, the result.
        for (int id = FIRST; id <= BOSS; id++) {
            Attacker grunt = grunt(id);
            grunt.activate();
            grunt.takeHit(hero, 9999);
            framesUntilGone(grunt, 200);
        }
        for (int i = 0; i < 40 && CGame.state == 4; i++) {
            Emulator.frames(1);
        }
        assertEquals(9, CGame.state);
    }

    @Test
    public void theHeroDiesOnlyAfterTheTownsWayOutAndWakesInTheInnForATenthOfItsMoney() {
        Attacker grunt = grunt(FIRST);
        // Before the town's way out has been passed, even a 9999 hit leaves the hero at 1 health.
        hero.takeHit(grunt, 9999);
        assertEquals(1, hero.stats[2]);
        Emulator.walkInto(4, 6);
        assertEquals(0, CGame.sceneId);
        hero.money = 50;
        // Money 50 becomes 45 after waking in the inn: a tenth is taken.
        hero.stats[10] = 50;
        hero.takeHit(grunt(FIRST), 9999);
        // A dying that lasts over a second.
        for (int i = 0; i < 25; i++) {
            hero.setState((short) 33);
            Emulator.frames(1);
        }
        // Up to 200 frames for state 5; FIRE then wakes the hero in scene 4 at full health
        // stats[3].
        for (int i = 0; i < 200 && CGame.state == 4; i++) {
            Emulator.frames(1);
        }
        assertEquals(5, CGame.state);
        Emulator.tap(FIRE);
        assertEquals(4, CGame.sceneId);
        assertEquals(4, CGame.state);
        assertEquals(45, hero.money);
        assertEquals(hero.stats[3], hero.stats[2]);
        // Out of town the magic comes back each second again after the time spent dying.
        Emulator.walkInto(4, 6);
        // MP emptied; within 25 frames at least one regeneration tick has to restore some.
        hero.stats[4] = 0;
        Emulator.frames(25);
        assertTrue(hero.stats[4] > 0);
    }

    @Test
    public void theDrainForksBurnShowsOnTheGruntItStruckForOneCycle() {
        // The fork asks for level 5.
        hero.stats[0] = 5;
        Item fork = Item.create((short) 0, (short) 3);
        hero.addEquipment(fork, false);
        assertEquals(0, hero.equipItem(fork));
        Attacker grunt = grunt(FIRST);
        hero.stats[2] = 100;
        // Each round refills the grunt and hits it for 30 until the drain raises the hero's health
        // above 100, for at most 500 rounds.
        for (int i = 0; i < 500 && hero.stats[2] == 100; i++) {
            grunt.changeHealth(grunt.stats[3]);
            grunt.takeHit(hero, 30);
        }
        assertTrue(hero.stats[2] > 100);
        Emulator.frames(4);
        assertTrue(burns(grunt));
        Emulator.frames(10);
        assertFalse(burns(grunt));
    }

    /** Whether a draw of the actor holds a frame of the burn overlay (32 x 40 and 36 x 44). */
    private static boolean burns(Actor actor) {
        RecordingGraphics g = new RecordingGraphics();
        actor.render(g, 100, 100);
        // Only region sizes are matched, so any drawRegion of 32 x 40 or 36 x 44 counts as the
        // overlay.
        for (int[] region : g.regions) {
            if (region[2] == 32 && region[3] == 40 || region[2] == 36 && region[3] == 44) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aHitTakesTheDefenceOffAndOneThatArmourStopsStillCostsOne() {
        Attacker grunt = grunt(FIRST);
        // A hit of defence + 10 costs exactly 10, leaving stats[3] - 10.
        assertTrue(grunt.takeHit(hero, grunt.stats[7] + 10));
        assertEquals(grunt.stats[3] - 10, grunt.stats[2]);
        // Health 1 is left; a hit that the defence stops takes it.
        grunt.changeHealth(11 - grunt.stats[3]);
        assertFalse(grunt.hasFlag(16384));
        // A hit 5 under the defence still costs one point, so it kills and returns true; a further
        // hit on the dead grunt returns false.
        assertTrue(grunt.takeHit(hero, grunt.stats[7] - 5));
        assertTrue(grunt.hasFlag(16384));
        assertFalse(grunt.takeHit(hero, 100));
        // It dies as a blow's kill does, though no blow took its stats[2] to 0.
        framesUntilGone(grunt, 200);
    }

    @Test
    public void dropsFallByTheirChanceWithTheHerosLuckOnTop() {
        int dropped = ObjectList.items.size();
        Attacker unlucky = grunt(FIRST);
        // With stats 40, 42 and 48 zeroed and the hero's luck stats[32] at 0, nothing drops.
        unlucky.stats[40] = 0;
        unlucky.stats[42] = 0;
        unlucky.stats[48] = 0;
        hero.stats[32] = 0;
        unlucky.takeHit(hero, 9999);
        framesUntilGone(unlucky, 200);
        assertEquals(dropped, ObjectList.items.size());

        Attacker lucky = grunt(5);
        lucky.activate();
        lucky.stats[40] = 0;
        lucky.stats[48] = 0;
        hero.stats[32] = 100;
        lucky.takeHit(hero, 9999);
        framesUntilGone(lucky, 200);
        // The item drop and the grunt's two coins.
        assertEquals(dropped + 3, ObjectList.items.size());

        // A coin walked over pays its worth.
        JumpScene coin = (JumpScene) ObjectList.items.lastElement();
        int money = hero.money;
        // State 0 and re-placing the hero on the coin each frame keep it there until money
        // changes; this coin is worth 5.
        hero.setState((short) 0);
        for (int i = 0; i < 40 && hero.money == money; i++) {
            hero.setPosition(coin.attrs[8], coin.attrs[9]);
            Emulator.frames(1);
        }
        assertEquals(money + 5, hero.money);
    }

    @Test
    public void aWaitingGruntWakesWhenItsLeaderIsGoneAndTheBossWhenTheViewReachesIt() {
        Attacker follower = grunt(FOLLOWER);
        Attacker boss = grunt(BOSS);
        Emulator.frames(2);
        assertFalse(follower.hasFlag(8));
        assertFalse(boss.hasFlag(8));
        Attacker leader = grunt(FIRST);
        leader.takeHit(hero, 9999);
        framesUntilGone(leader, 200);
        Emulator.frames(1);
        assertTrue(follower.hasFlag(8));
        assertFalse(boss.hasFlag(8));
        hero.setPosition((short) (boss.attrs[8] - 100), boss.attrs[9]);
        Emulator.frames(20);
        assertTrue(boss.hasFlag(8));
    }
}
