/*
 * Holds an immutable column and row pair for a map cell; it has no behaviour beyond its two
 * getters.
 */
package game;

/** A map cell given by column and row, such as the inn's revive point. */
public final class Cell {
    private final short col;
    private final short row;

    public Cell(short col, short row) {
        this.col = col;
        this.row = row;
    }

    public short getCol() {
        return col;
    }

    public short getRow() {
        return row;
    }
}
