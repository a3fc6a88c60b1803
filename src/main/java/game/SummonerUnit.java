/*
 * Acts as an enemy that moves through damage-band states as it is hit. When its health runs out it
 * strikes nearby targets, spawns the members of a spawn group, and at the end of its animation
 * rolls item, equipment and coin drops. Health lives in stats[2] (current) and stats[3] (maximum),
 * both set from attrs[15]. attrs[3] holds the state that updateState dispatches on and that
 * refreshSprite maps straight to an animation.
 */
package game;

public final class SummonerUnit extends Actor {
	/**
	 * One animation per state 0 to 8, indexed by attrs[3].
	 */
	private static final short stateAnims[][] = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 },
			{ 5 }, { 6 }, { 7 }, { 8 } };

	public boolean triggered = false;
	private boolean finished;
	/** Spawn group put into attrs[16] by syncTarget. */
	public short spawnGroup;

	@Override
	public final void initState() {
		this.stats = new short[14];
		final short value = this.attrs[15];
		this.stats[3] = value;
		this.stats[2] = value;
		setState(this.attrs[7]);
	}

	@Override
	public final void setState(final short state) {
		// Once finished is set, every state change is ignored, so the unit stays in state 7.
		if (!this.finished)
			super.setState(state);
	}

	@Override
	public final boolean updateState() {
		if (isStunned())
			return false;
		// States 1, 3 and 5 are hit reactions that wait out their animation; state 6 deals area
		// damage and then drops loot; state 7 runs updateDead.
		switch (this.attrs[3]) {
		case 1: // '\001'
		case 3: // '\003'
		case 5: // '\005'
			idle();
			break;

		case 6: // '\006'
			performAttack();
			break;

		case 7: // '\007'
			updateDead();
			break;
		}
		return false;
	}

	@Override
	public final boolean takeHit(final Actor attacker, final int damage) {
		// Hits are ignored during states 6 and 8, and the health lost is the hit direction plus
		// the damage.
		if (this.attrs[3] == 6 || this.attrs[3] == 8)
			return false;
		changeHealth(-(attacker.getHitDirection() + damage));
		if (this.stats[2] <= 0) {
			setState((short) 6);
			// attrs[5] is saved here and restored after spawning, so spawning leaves it as it was.
			final short savedLink = this.attrs[5];
			final short group = this.attrs[16];
			final short memberSets[][] = SpawnData.groups[group];
			// The labelled break stops all spawning at the first createActor call that returns
			// null, leaving any earlier spawns in place.
			spawn: for (int i = 0; i < memberSets.length; i++) {
				final short memberSet = memberSets[i][0];
				final short pieces[][] = SpawnData.members[memberSet];
				for (byte k = 0; k < pieces.length; k++) {
					final short piece[] = pieces[k];
					final short[] minionParams = new short[15];
					minionParams[2] = this.attrs[2];
					minionParams[0] = 88;
					minionParams[5] = -1;
					minionParams[6] = piece[1];
					minionParams[7] = piece[2];
					// The piece's offsets in piece[9] and piece[10] are added to this actor's
					// position.
					minionParams[8] = (short) (piece[9] + this.attrs[8]);
					minionParams[9] = (short) (piece[10] + this.attrs[9]);
					final Actor minion = CGame.createActor(minionParams, true);
					if (minion == null)
						break spawn;
					minion.initState();
					minion.setFlag(16);
					minion.setFlag(8);
					// piece[4] is in degrees and is converted to a 256-step angle, so 90 gives (90
					// << 8) / 360 = 64. That angle and piece[5] feed cosScaled and sinScaled for
					// stats[21] and stats[22], and the y component is negated.
					minion.stats[21] = (short) GameMath.cosScaled(
							piece[5],
							(piece[4] << 8) / 360);
					minion.stats[22] = (short) GameMath.sinScaled(
							piece[5],
							(piece[4] << 8) / 360);
					minion.stats[22] = (short) (-minion.stats[22]);
					minion.stats[23] = piece[7];
					minion.stats[24] = piece[8];
					minion.stats[25] = this.attrs[1];
					minion.stats[26] = memberSet;
					minion.stats[27] = piece[6];
					minion.stats[28] = piece[11];
				}
			}
			this.attrs[5] = savedLink;
		} else {
			// The damage band is (max - current) * 3 / max, doubled, plus one for a hit state.
			// With max 100 and current 40, 60 * 3 / 100 = 1, giving state 3. idle uses the same
			// band plus zero, giving 0, 2 or 4.
			setState((short) (((this.stats[3] - this.stats[2]) * 3 / this.stats[3] << 1) + 1));
		}
		return true;
	}

	@Override
	public final byte[][] getHitBoxes() {
		return null;
	}

	@Override
	public final void performAttack() {
		// Damage is dealt only on the hit frame at frame end. The player takes 100 with hit state
		// hit direction + 23, and overlapping enemies in the same lane take 200, with Attacker
		// targets also getting hit state + 13.
		if (atFrameEnd() && isHitFrame()) {
			final short hitBox[] = attackBox();
			if (CGame.player != null
					&& !CGame.player.hasFlag(8192)
					&& CGame.player.isTargetable()
					&& isSameLane(CGame.player)
					&& GameMath.rectsOverlap(hitBox, CGame.player.getBodyRect())) {
				CGame.player.nextDir = directionTo(CGame.player.attrs[8],
						this.attrs[8]);
				CGame.player.setState((short) (getHitDirection() + 23));
				CGame.player.takeHit(this, 100);
			}
			for (int i = 0; i < CGame.enemyCount; i++) {
				final Actor other = CGame.findActor(CGame.enemyIds[i]);
				if (other != null && !other.hasFlag(8192) && other.isTargetable()
						&& isSameLane(other)
						&& GameMath.rectsOverlap(hitBox, other.getBodyRect())) {
					if (other instanceof Attacker) {
						other.nextDir = directionTo(other.attrs[8],
								this.attrs[8]);
						other.setState((short) (getHitDirection() + 13));
						other.takeHit(this, 200);
					}
					if (other instanceof SummonerUnit) {
						other.nextDir = directionTo(other.attrs[8],
								this.attrs[8]);
						other.takeHit(this, 200);
					}
				}
			}
		}
		if (isAnimDone()) {
			// dropIndex starts at -1 and grows with the item drop and with each coin, and each
			// coin sits dropIndex * 4 pixels to the right. With an item dropped, coins land at +4,
			// +8 and so on; without one, the first coin lands at +0.
			int dropIndex = -1;
			if (this.stats[2] <= 0) {
				Actor itemTemplate;
				// The item chance adds the player's stats[32] to attrs[18]; the drop also needs
				// the template to be a GameState2 and attrs[17] to be zero or more.
				if (GameMath.rollChance(CGame.player.stats[32]
						+ this.attrs[18])
						&& (itemTemplate = CGame.findActor(GameState2.dropTemplateId)) instanceof GameState2
						&& this.attrs[17] >= 0) {
					dropIndex++;
					final GameState2 itemDrop = (GameState2) CGame
							.cloneActor(itemTemplate, false);
					if (itemDrop != null) {
						itemDrop.setPosition(this.attrs[8],
								this.attrs[9]);
						itemDrop.attrs[7] = WaveData.itemData[this.attrs[17]][0];
						itemDrop.stats[14] = GameState2.DROP_ITEM;
						itemDrop.stats[15] = this.attrs[17];
						ObjectList.items.addElement(itemDrop);
					}
				}
				if (GameMath.rollChance(this.attrs[20])
						&& this.attrs[19] != -1) {
					final Actor equipTemplate = CGame
							.findActor(GameState2.dropTemplateId);
					if (equipTemplate instanceof GameState2) {
						final GameState2 equipDrop = (GameState2) CGame
								.cloneActor(equipTemplate, false);
						if (equipDrop != null) {
							equipDrop.setPosition(this.attrs[8],
									this.attrs[9]);
							equipDrop.attrs[7] = WaveData.equipData[this.attrs[19]][0];
							equipDrop.stats[14] = GameState2.DROP_EQUIPMENT;
							equipDrop.stats[15] = this.attrs[19];
							ObjectList.items.addElement(equipDrop);
						}
					}
				}
				if (GameMath.rollChance(this.attrs[26])
						&& this.attrs[25] != 0) {
					for (int j = 0; j < this.attrs[25]; j++) {
						final Actor coinTemplate = CGame
								.findActor(GameState2.coinTemplateId);
						if (coinTemplate instanceof JumpScene) {
							dropIndex++;
							final JumpScene coin;
							if ((coin = (JumpScene) CGame.cloneActor(coinTemplate,
									false)) != null) {
								coin.setPosition((short) (this.attrs[8] + (dropIndex << 2)),
										this.attrs[9]);
								ObjectList.items.addElement(coin);
							}
						}
					}
				}
			}
			// State 7 is set before finished, because setState ignores every call afterwards.
			setState((short) 7);
			this.finished = true;
			clearFlag(16);
			clearFlag(8);
			setFlag(16384);
		}
	}

	@Override
	public final boolean isTargetable() {
		if (this.finished)
			return false;
		return this.attrs[3] != 6 && this.attrs[3] != 8
				&& !hasFlag(8192);
	}

	@Override
	public final void setDirection(final short direction) {
		this.attrs[15] = direction;
		refreshSprite();
	}

	@Override
	public final void refreshSprite() {
		super.setAnimIndex(stateAnims[this.attrs[3]][0]);
	}

	@Override
	public final void idle() {
		// After a hit animation ends, the unit returns to the idle state for its current damage
		// band, or to state 8 once health is gone.
		if (isAnimDone())
			if (this.stats[2] <= 0) {
				setState((short) 8);
			} else {
				setState((short) (((this.stats[3] - this.stats[2]) * 3 / this.stats[3] << 1) + 0));
			}
	}

	@Override
	public final void syncTarget() {
		// takeHit reads the spawn group from attrs[16], so spawnGroup only takes effect if this
		// runs before the unit dies.
		this.attrs[16] = spawnGroup;
	}
}
