/*
 * Runs a script when the player stands inside the actor's area, or on the next update after
 * trigger() is called. Only one zone is active at a time: firing deactivates the previous zone and
 * marks it with triggerState -1, and the active zone never fires again while it stays active.
 */
package game;

public final class TriggerZone extends Actor {
	/** -1 once another trigger zone took over. */
	public int triggerState;
	private boolean forced;

	@Override
	public final void initState() {
	}

	@Override
	public final boolean updateState() {
		if (CGame.activeTrigger == this)
			return false;
		final GameState player = CGame.player;
		final short[] area = getArea();
		if (this.forced
				|| GameMath.pointInRect(player.attrs[8], player.attrs[9],
						area)) {
			if (CGame.activeTrigger != null && CGame.activeTrigger != this) {
				CGame.activeTrigger.triggerState = -1;
				CGame.activeTrigger.setFlag(8192);
				CGame.activeTrigger.clearFlag(8);
				CGame.activeTrigger.clearFlag(16);
			}
			CGame.currentScript = CGame
					.loadScript(this.attrs[1]);
			CGame.activeTrigger = this;
			return true;
		}
		return false;
	}

	@Override
	public final byte[][] getHitBoxes() {
		return new byte[][] { Actor.emptyBox, {} };
	}

	@Override
	public final boolean isTargetable() {
		return false;
	}

	@Override
	public final void refreshSprite() {
	}

	public final void trigger() {
		this.forced = true;
	}
}
