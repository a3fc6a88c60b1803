/*
 * Static data only: a prop's group id chooses member sets, and each set lists the pieces to spawn
 * with their sprite, animation, launch angle, speed and offset. Each row follows the field layout
 * given above. For example, the first splinter starts 6 px left of the prop and 10 px above it,
 * and flies at 135 degrees with speed 6. The private constructor keeps the class from being
 * instantiated.
 */
package game;

/**
 * What a destroyed prop (SummonerUnit) throws out. groups[group][i][0] = member-set id; the group
 * is the prop's attrs[16]. members[set][k] = one spawned piece (kind 88):
 * {unused, sprite, animation, unused, angle in degrees, speed, [6], [7], [8], dx, dy, [11]};
 * the piece starts at the prop's position + (dx, dy) and flies at the angle with the speed.
 * [6], [7], [8] and [11] go to the piece's stats[27], [23], [24] and [28].
 */
public final class SpawnData {
    /** Member-set ids of each group. */
    public static final short[][][] groups = {
            // 0: three splinters
            {{0}},
            // 1: splinters and a puff
            {{0}, {1}},
            // 2: none. The pieces are plain actors (kind 88 has no class that flies them): they
            // would stay where they spawned, and hits on them would hold the hero's attack.
            {},
    };

    /** Pieces of each member set. */
    public static final short[][][] members = {
            // 0: three splinters thrown up-left, up and up-right
            {
                    {0, 3, 0, 0, 135, 6, 0, 20, 0, -6, -10, 0},
                    {0, 3, 0, 0, 90, 7, 0, 20, 0, 0, -14, 0},
                    {0, 3, 0, 0, 45, 6, 0, 20, 0, 6, -10, 0},
            },
            // 1: a puff that stays in place
            {
                    {0, 3, 1, 0, 90, 0, 0, 12, 0, 0, -8, 0},
            },
    };

    private SpawnData() {
    }
}
