/*
 * Turns a lying pickup into an owned item: apply reads the drop type from stats[14] and the table
 * row from stats[15], builds the matching Item and hands it to the hero, then retires the actor.
 * touches is the collection test that decides when apply should run, comparing body boxes and
 * refusing while flag 8192 is set.
 */
package game;

/**
 * A pickup lying in the scene: a dropped item or piece of equipment (JumpScene, the coin, extends
 * it). Droppers clone the template actor dropTemplateId (items) or coinTemplateId (coins), place it, set attrs[7] to
 * the icon animation and stats[14]/stats[15] to the drop type and table row, and add it to
 * ObjectList.items. State 0 = lying on the ground, collectable.
 */
public class GameState2 extends Actor {
    /** Drop type in stats[14]: equipment (WaveData.equipData row stats[15]). */
    public static final short DROP_EQUIPMENT = 1;
    /** Drop type in stats[14]: item (WaveData.itemData row stats[15]). */
    public static final short DROP_ITEM = 2;

    /** Actor id of the item-drop template. */
    public static short dropTemplateId = -1;
    /** Actor id of the coin template (a JumpScene). */
    public static short coinTemplateId = -1;

    /** Gives the pickup to the hero and removes it from the scene. */
    public void apply(GameState hero) {
        // Stats shorter than 16 entries, an unknown drop type or a row outside its table add
        // nothing, yet the pickup is still removed below.
        if (hero != null && this.stats != null && this.stats.length > 15) {
            short id = this.stats[15];
            switch (this.stats[14]) {
                case DROP_EQUIPMENT:
                    if (id >= 0 && id < WaveData.equipData.length) {
                        hero.addEquipment(Item.create((short) 0, id), true);
                    }
                    break;
                case DROP_ITEM:
                    // Item rows can be null where an id has no template, so the row itself is
                    // checked before Item.create reads it.
                    if (id >= 0 && id < WaveData.itemData.length && WaveData.itemData[id] != null) {
                        hero.addItem(Item.create((short) 1, id), true);
                    }
                    break;
                default:
                    break;
            }
        }
        this.updateDead();
    }

    /**
     * The collector's body box overlaps this pickup: its body box, or a 16 x 16 box standing on its
     * feet when its frame has none.
     */
    public boolean touches(Actor collector) {
        if (collector == null || this.hasFlag(8192)) {
            return false;
        }
        short[] box = this.getBodyRect();
        // A frame without a body box gives a zero-size box at the feet; e.g. feet (100, 200)
        // become the box 92,184 .. 108,200.
        if (box[0] == box[2] && box[1] == box[3]) {
            box = new short[] {(short) (box[0] - 8), (short) (box[1] - 16), (short) (box[0] + 8), box[1]};
        }
        return GameMath.rectsOverlap(collector.getBodyRect(), box);
    }
}
