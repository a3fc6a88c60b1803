package game;

/**
 * Static object with no collision map and no gravity. It keeps params 15 to 20 in savedParams 14
 * to 19.
 */
public final class StatusScene extends Actor {
    @Override
    public final void initState() {
        savedParams = new short[20];
        savedParams[14] = params[15];
        savedParams[15] = params[16];
        savedParams[16] = params[17];
        savedParams[17] = params[18];
        savedParams[18] = params[19];
        savedParams[19] = params[20];
    }

    @Override
    public final byte[][] getCollisionMap() {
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
