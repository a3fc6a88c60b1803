/*
 * Static tables for scripted entry paths, run segment by segment. Pattern 0 has 11 pairs, and
 * skipping pair 0 leaves 10 moves of -4 px, which is 40 px per pass, so path 0 with its repeat
 * count of 2 carries an enemy 80 px to the left. Pattern 2 drops a total of 37 px, slowing at the
 * end. Path 2 runs that drop once with animation 0 and then pattern 4 once, which holds still for
 * 8 ticks.
 */
package game;

/**
 * Scripted entry paths of enemies (Attacker, while stats[37] == 0).
 * pathTable[path][segment] = {pattern, repeat count, animation}; the path id is the Attacker's
 * attrs[21] (-1 = none). offsets[pattern] = (dx, dy) pairs, one pair per tick; pair 0 is never
 * applied (the step counter restarts at 1).
 */
public final class SpawnTables {
    /** Patterns of (dx, dy) steps. */
    public static final short[][] offsets = {
            // 0: walk in from the right, 4 px per tick for 10 ticks
            {0, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0, -4, 0},
            // 1: walk in from the left
            {0, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0},
            // 2: drop in from above, then settle
            {0, 0, 0, 8, 0, 8, 0, 8, 0, 6, 0, 4, 0, 2, 0, 1},
            // 3: zigzag to the left
            {0, 0, -3, -3, -3, -3, -3, 3, -3, 3},
            // 4: wait in place for 8 ticks
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /** Paths: segments of {pattern, repeat count, animation}. */
    public static final short[][][] pathTable = {
            // 0: from the right, walking (animation 1)
            {{0, 2, 1}},
            // 1: from the left, walking
            {{1, 2, 1}},
            // 2: drop from above (animation 0), then a short wait
            {{2, 1, 0}, {4, 1, 0}},
            // 3: zigzag twice, then a pause
            {{3, 2, 1}, {4, 1, 0}},
    };

    private SpawnTables() {
    }
}
