package game;

public final class TriggerZone extends Actor {
	private boolean forced;

	@Override
	public final void initState() {
	}

	@Override
	public final boolean updateState() {
		if (CGame.activeTrigger == this)
			return false;
		final GameState state = CGame.player;
		final short[] shape = getShape();
		if (this.forced
				|| GameMath.inside(state.params[8], state.params[9],
						shape)) {
			if (CGame.activeTrigger != null && CGame.activeTrigger != this) {
				CGame.activeTrigger.triggerState = -1;
				CGame.activeTrigger.addFlag(8192);
				CGame.activeTrigger.removeFlag(8);
				CGame.activeTrigger.removeFlag(16);
			}
			CGame.currentScript = CGame
					.loadScript(this.params[1]);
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
