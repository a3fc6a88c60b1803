/*
 * Unit tests for Actor and its subclasses, built on an in-memory sprite: sprite() writes the
 * binary layout that SlotData.read parses, setUp installs it at CGame.sprites[60], and actor()
 * makes actors that use it. The sprite slot, the tile map, Actor.globalPause and
 * Actor.pendingCount are static, so setUp and tearDown reset them to keep tests from affecting
 * each other. Covered are state entry, flags, movement and blocking, scripted walks, hit boxes,
 * animation timing, direction helpers and how each class takes damage.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ActorTest {
    private static final int SPRITE = 60;

    /**
     * Frame 0: body {-10,-40,10,0}. Frame 1: hit level 2, hit direction 1, the same body and an
     * attack box {5,-30,35,-10}. Anim 0: frame 0 for 2 ticks, speed 0. Anim 1: frame 0 twice,
     * speed 3/2. Anim 2: frame 0 (2 ticks), frame 1 (1 tick), frame 0 (2 ticks), speed 5/0.
     */
    static SlotData sprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream starts with a short 0, then the frame count, 2.
        out.writeShort(0);
        out.writeShort(2);
        for (int f = 0; f < 2; f++) {
            // Each frame is a 0 byte, the hit level, the hit direction and the box count (1 for
            // frame 0, 2 for frame 1), followed by the boxes.
            out.writeByte(0);
            out.writeByte(f == 1 ? 2 : 0);
            out.writeByte(f == 1 ? 1 : 0);
            out.writeByte(f == 1 ? 2 : 1);
            box(out, 1, -10, -40, 10, 0);
            if (f == 1) {
                box(out, 2, 5, -30, 35, -10);
            }
        }
        // Steps are {frame, ticks} pairs; anim 2 lasts 2 + 1 + 2 = 5 ticks, which the animation
        // test expects from getDuration.
        int[][] steps = {{0, 2}, {0, 1, 0, 1}, {0, 2, 1, 1, 0, 2}};
        int[][] speeds = {{0, 0}, {3, 2}, {5, 0}};
        out.writeShort(steps.length);
        for (int a = 0; a < steps.length; a++) {
            // Each animation is two speed bytes and a step count, then each step as a short frame
            // index and a byte tick count.
            out.writeByte(speeds[a][0]);
            out.writeByte(speeds[a][1]);
            out.writeByte(steps[a].length / 2);
            for (int i = 0; i < steps[a].length; i += 2) {
                out.writeShort(steps[a][i]);
                out.writeByte(steps[a][i + 1]);
            }
        }
        return SlotData.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static void box(DataOutputStream out, int type, int l, int t, int r, int b) throws IOException {
        // A box is a type byte (1 body, 2 attack) and four shorts, left, top, right and bottom,
        // relative to the actor's position.
        out.writeByte(type);
        out.writeShort(l);
        out.writeShort(t);
        out.writeShort(r);
        out.writeShort(b);
    }

    /** An actor at (x, y) with the test sprite, animation anim, facing right. */
    static Actor actor(int x, int y, int anim) {
        Actor a = new Actor();
        // attrs[6] selects the sprite slot, attrs[7] the animation and attrs[16] the facing.
        a.attrs[6] = SPRITE;
        a.attrs[7] = (short) anim;
        a.attrs[16] = 1;
        a.nextFacing = 1;
        a.setPosition((short) x, (short) y);
        a.stats = new short[16];
        return a;
    }

    @Before
    public void setUp() throws IOException {
        CGame.sprites[SPRITE] = sprite();
        // With a null tile map no move is blocked, which eachDirectionMovesByItsStep relies on.
        CGame.tileMap = null;
        Actor.globalPause = false;
        Actor.pendingCount = 0;
    }

    @After
    public void tearDown() {
        CGame.sprites[SPRITE] = null;
        CGame.tileMap = null;
    }

    @Test
    public void setStateRunsTheEntryHookWithTheNewStateThenPicksAnimationAndSpeedKeepingTheSpawnData() {
        final StringBuffer log = new StringBuffer();
        // The overrides log the order of the entry hook and the animation refresh; refreshSprite
        // picks the animation with the same number as the state.
        Actor a = new Actor() {
            public void prepareState() {
                log.append("enter ").append(attrs[3]).append(' ').append(attrs[15]).append(' ').append(attrs[16])
                        .append(' ').append(stateFrames).append(';');
            }

            public void refreshSprite() {
                log.append("anim;");
                setAnimIndex(attrs[3]);
            }
        };
        a.attrs[6] = SPRITE;
        a.stats = new short[16];
        // The actor starts in state 2 with 9 frames elapsed; nextDir and nextFacing are set to
        // show they are not applied.
        a.attrs[3] = 2;
        a.stateFrames = 9;
        a.attrs[15] = 40;
        a.attrs[16] = 2;
        a.nextDir = 5;
        a.nextFacing = 0;
        a.setState((short) 1);
        // The hook already sees the new state 1 and a frame counter reset to 0, while attrs[15]
        // and attrs[16] keep 40 and 2.
        assertEquals("enter 1 40 2 0;anim;", log.toString());
        assertEquals(2, a.prevState);
        assertEquals(2, a.lastState);
        assertEquals(1, a.requestedState);
        // Anim 1 was written with speeds {3, 2}, and the first of these becomes stats[1].
        assertEquals("speed of the animation chosen for the new state", 3, a.stats[1]);
    }

    @Test
    public void flagsAreIndependentBits() {
        Actor a = new Actor();
        a.setFlag(8);
        a.setFlag(16);
        a.clearFlag(8);
        assertFalse(a.hasFlag(8));
        assertTrue(a.hasFlag(16));
        // activate sets 8 and 16 again after clearFlag removed 8; updateDead then sets 8192 and
        // clears both.
        a.activate();
        assertTrue(a.hasFlag(8) && a.hasFlag(16));
        a.updateDead();
        assertTrue(a.hasFlag(8192));
        assertFalse(a.hasFlag(8) || a.hasFlag(16));
    }

    @Test
    public void eachDirectionMovesByItsStep() {
        // Directions 0..7 are left, right, up, down, then the four diagonals; x moves by the first
        // step (3) and y by the second (2).
        int[][] deltas = {{-3, 0}, {3, 0}, {0, -2}, {0, 2}, {-3, -2}, {3, -2}, {-3, 2}, {3, 2}};
        for (int dir = 0; dir < 8; dir++) {
            Actor a = actor(100, 100, 0);
            assertTrue(a.moveInDirection(dir, 3, 2));
            assertEquals("x of direction " + dir, 100 + deltas[dir][0], a.attrs[8]);
            assertEquals("y of direction " + dir, 100 + deltas[dir][1], a.attrs[9]);
            assertEquals(a.attrs[8], a.curX);
        }
    }

    @Test
    public void aBlockedTileStopsTheStepAndADiagonalSlidesAlongIt() {
        byte[][] layers = new byte[4][];
        layers[1] = new byte[10 * 10];
        java.util.Arrays.fill(layers[1], (byte) -1);
        layers[1][6 * 10 + 7] = 0; // tile (7, 6) = pixels 112..127, 96..111
        CGame.tileMap = new TileMap(10, 10, layers);
        // Moving right by 6 from x 108 gives 114, which is inside the blocked column 7 at row 6 (y
        // 100), so the step fails and x stays.
        Actor a = actor(108, 100, 0);
        assertFalse(a.moveInDirection(1, 6, 6));
        assertEquals(108, a.attrs[8]);
        // Down-right: moving x to 114 is refused, but y alone to 106 (row 6, column 6) is free, so
        // y moves while the call still returns false.
        assertFalse(a.moveInDirection(7, 6, 6));
        assertEquals("x blocked, y free", 108, a.attrs[8]);
        assertEquals(106, a.attrs[9]);
        assertTrue(a.moveInDirection(0, 6, 6));
        assertEquals(102, a.attrs[8]);
    }

    @Test
    public void aScriptedWalkWithZeroStepsUsesTheSpeedAndEndsOnTheGoal() {
        Actor a = actor(100, 100, 0);
        // Speed 4 and a goal 10 px right and 3 px down take a few ticks; the loop stops once the
        // state leaves 100 and is capped at 10 ticks.
        a.stats[1] = 4;
        a.startWalk((short) 110, (short) 103, (short) 0);
        assertEquals(1, Actor.pendingCount);
        a.stats[1] = 4;
        // stats[1] is reset to 4 on every tick so the walk speed stays fixed whatever updateState
        // writes.
        for (int i = 0; i < 10 && a.attrs[3] == 100; i++) {
            a.updateState();
            a.stats[1] = 4;
        }
        assertEquals(110, a.attrs[8]);
        assertEquals(103, a.attrs[9]);
        assertEquals(0, a.attrs[3]);
        assertEquals("the end direction", 0, a.attrs[15]);
        // The walk added itself to pendingCount at its start and is counted out on arrival, and
        // flag 2048 ends cleared.
        assertEquals(0, Actor.pendingCount);
        assertFalse(a.hasFlag(2048));
    }

    @Test
    public void boxesAreInWorldPixelsAndMirroredWhenFacingLeft() {
        Actor a = actor(100, 200, 2);
        // Step 1 of anim 2 shows frame 1. Its body {-10,-40,10,0} plus (100, 200) gives
        // {90,160,110,200}, and its attack box {5,-30,35,-10} gives {105,170,135,190}.
        a.frameInfo[0] = 1;
        assertArrayEquals(new short[] {90, 160, 110, 200}, a.getBodyRect());
        assertArrayEquals(new short[] {105, 170, 135, 190}, a.attackBox());
        a.attrs[16] = 0;
        // Facing left mirrors x about the actor, so the attack box's -35..-5 becomes 65..95.
        assertArrayEquals(new short[] {65, 170, 95, 190}, a.attackBox());
        Actor right = actor(120, 200, 0);
        Actor left = actor(80, 200, 0);
        // The box at 65..95 misses a body at 110..130 but overlaps one at 70..90.
        assertFalse(GameMath.rectsOverlap(a.attackBox(), right.getBodyRect()));
        assertTrue(GameMath.rectsOverlap(a.attackBox(), left.getBodyRect()));
        a.frameInfo[0] = 0;
        assertFalse("a frame without attack box hits nothing", GameMath.rectsOverlap(a.attackBox(), a.getBodyRect()));
    }

    @Test
    public void fixedHitBoxesReplaceTheAnimationBoxes() {
        Actor a = new Actor() {
            public byte[][] getHitBoxes() {
                // The body is {-2,-4,2,0} and the attack box is empty, and these are used even
                // though frame 1 has an attack box of its own.
                return new byte[][] {{-2, -4, 2, 0}, {}};
            }
        };
        a.attrs[6] = SPRITE;
        a.attrs[7] = 2;
        a.attrs[16] = 1;
        a.frameInfo[0] = 1;
        a.setPosition((short) 50, (short) 60);
        assertArrayEquals(new short[] {48, 56, 52, 60}, a.getBodyRect());
        assertFalse(GameMath.rectsOverlap(a.attackBox(), a.getBodyRect()));
    }

    @Test
    public void theAnimationTurnsStepsHitsOnTheFirstTickOfAHitStepAndEnds() {
        Actor a = actor(0, 0, 2);
        boolean[] hit = new boolean[5];
        boolean[] done = new boolean[5];
        int direction = -1;
        // Each pass reads the current step and then advances frameInfo[1], the tick counter, by
        // frameStep.
        for (int t = 0; t < 5; t++) {
            hit[t] = a.isHitFrame();
            if (hit[t]) {
                direction = a.getHitDirection();
            }
            done[t] = a.isAnimDone();
            a.frameInfo[1] += a.frameStep();
        }
        // Ticks 0..1 are step 0; tick 2 is the single tick of step 1, frame 1, which has hit level
        // 2; ticks 3..4 are step 2.
        assertArrayEquals(new boolean[] {false, false, true, false, false}, hit);
        assertArrayEquals(new boolean[] {false, false, false, false, false}, done);
        assertTrue(a.isAnimDone());
        assertEquals(5, a.getDuration());
        assertEquals("the hit direction of the hit step", 1, direction);
        a.frozen = true;
        assertEquals(0, a.frameStep());
    }

    @Test
    public void directionHelpersPairOpposites() {
        Actor a = new Actor();
        a.attrs[16] = 1;
        // Opposites pair 0 with 1, 2 with 3, 4 with 7 and 5 with 6. Facing is 0 for directions 0,
        // 4 and 6, and 1 for the rest, with attrs[16] at 1.
        int[] opposite = {1, 0, 3, 2, 7, 6, 5, 4};
        int[] facing = {0, 1, 1, 1, 0, 1, 0, 1};
        for (int d = 0; d < 8; d++) {
            assertEquals(opposite[d], a.flipDir(d));
            assertEquals(facing[d], a.facingOf((short) d));
        }
        assertEquals("pushed away to the left", 0, Actor.directionTo(50, 80));
        assertEquals(1, Actor.directionTo(90, 80));
        assertEquals(0, a.flipOf((short) 1));
    }

    @Test
    public void aPlainObjectLosesHealthThroughTakeHitAndIsRemovedAtZero() {
        Actor a = actor(0, 0, 0);
        // stats[2] is the HP that takeHit lowers: 30 - 20 = 10. The second 20 would reach -10 and
        // is clamped to 0, which sets 8192 and makes the object untargetable.
        a.stats[2] = 30;
        a.stats[3] = 30;
        a.activate();
        Actor hitter = actor(0, 0, 0);
        assertTrue(a.takeHit(hitter, 20));
        assertEquals(10, a.stats[2]);
        a.takeHit(hitter, 20);
        assertEquals(0, a.stats[2]);
        assertTrue(a.hasFlag(8192));
        assertFalse(a.isTargetable());
    }

    @Test
    public void eachClassTakesAHitThroughItsOwnSlot() {
        Actor hitter = actor(0, 0, 0);
        hitter.stats[6] = 10;

        Actor mob = new MobActor();
        mob.stats = new short[15];
        mob.stats[2] = 30;
        mob.stats[3] = 30;
        mob.attrs[3] = 2;
        // 30 - (10 + 5) = 15, and the second hit takes it to 0.
        assertTrue(mob.takeHit(hitter, 5));
        assertEquals("MobActor subtracts the attacker's attack plus the bonus", 15, mob.stats[2]);
        mob.takeHit(hitter, 5);
        assertEquals("and dies into state 6", 6, mob.attrs[3]);

        ObjectList pet = new ObjectList();
        pet.stats[2] = 20;
        pet.stats[7] = 5;
        // With 20 HP, a 100 hit leaves 1 HP, and takeHit reports false.
        assertFalse(pet.takeHit(hitter, 100));
        assertEquals("the pet never drops below 1", 1, pet.stats[2]);

        Actor prop = new SummonerUnit();
        prop.stats = new short[14];
        prop.stats[2] = 30;
        prop.stats[3] = 30;
        // For this class only the bonus counts: 30 - 10 = 20, and the hitter's attack of 10 is not
        // added.
        assertTrue(prop.takeHit(hitter, 10));
        assertEquals(20, prop.stats[2]);
        assertEquals("a prop shows its damage by its hit state", 3, prop.attrs[3]);
        prop.attrs[16] = 2;
        // 20 more damage reaches 0 and moves it to state 6, with attrs[16] left at 2.
        assertTrue(prop.takeHit(hitter, 20));
        assertEquals("and breaks, throwing its debris group's pieces: none", 6, prop.attrs[3]);
        assertEquals(2, prop.attrs[16]);
    }

    @Test
    public void aPickupGivesItsItemToTheHeroAndIsRemoved() {
        GameState hero = HeroItemsTest.hero();
        GameState2 pickup = new GameState2();
        pickup.initState();
        // A DROP_ITEM pickup with item id 0 in stats[15]; apply adds one bag entry to the hero and
        // marks the pickup with 8192.
        pickup.stats[14] = GameState2.DROP_ITEM;
        pickup.stats[15] = 0;
        pickup.apply(hero);
        assertEquals(1, hero.bagItems.size());
        assertTrue(pickup.hasFlag(8192));
    }
}
