package game;

/**
 * Static object with no collision map and no gravity. It keeps attrs 15 to 20 in stats 14
 * to 19.
 */
public final class StatusScene extends Actor {
    @Override
    public final void initState() {
        stats = new short[20];
        stats[14] = attrs[15];
        stats[15] = attrs[16];
        stats[16] = attrs[17];
        stats[17] = attrs[18];
        stats[18] = attrs[19];
        stats[19] = attrs[20];
    }

    @Override
    public final byte[][] getHitBoxes() {
        return null;
    }

    @Override
    public final boolean hasGravity() {
        return false;
    }

    @Override
    public final void prepareState() {
    }
}
