package game;

public final class SummonerUnit extends Actor {
	private static final short spriteIds[][] = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 },
			{ 5 }, { 6 }, { 7 }, { 8 } };

	public boolean marked = false;
	private boolean finished;
	/** Spawn group put into attrs[16] by syncTarget. */
	public short spawnGroup;

	@Override
	public final void initState() {
		this.stats = new short[14];
		final short[] state = this.stats;
		final short[] state2 = this.stats;
		final short value = this.attrs[15];
		state2[3] = value;
		state[2] = value;
		setState(this.attrs[7]);
	}

	@Override
	public final void setState(final short frame) {
		if (!this.finished)
			super.setState(frame);
	}

	@Override
	public final boolean updateState() {
		if (isStunned())
			return false;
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
		if (this.attrs[3] == 6 || this.attrs[3] == 8)
			return false;
		changeHealth(-(attacker.getAttackPower() + damage));
		if (this.stats[2] <= 0) {
			setState((short) 6);
			final short tempFrame = this.attrs[5];
			final short actor_set = this.attrs[16];
			final short grid[][] = SpawnData.groups[actor_set];
			spawn: for (int i = 0; i < grid.length; i++) {
				final short roleOffset = grid[i][0];
				final short actorPositions[][] = SpawnData.members[roleOffset];
				for (byte k = 0; k < actorPositions.length; k++) {
					final short actorPosition[] = actorPositions[k];
					final short[] minionParams = new short[15];
					minionParams[2] = this.attrs[2];
					minionParams[0] = 88;
					minionParams[5] = -1;
					minionParams[6] = actorPosition[1];
					minionParams[7] = actorPosition[2];
					minionParams[8] = (short) (actorPosition[9] + this.attrs[8]);
					minionParams[9] = (short) (actorPosition[10] + this.attrs[9]);
					final Actor minion = CGame.createActor(minionParams, true);
					if (minion == null)
						break spawn;
					minion.initState();
					minion.setFlag(16);
					minion.setFlag(8);
					minion.stats[21] = (short) GameMath.cosScaled(
							actorPosition[5],
							(actorPosition[4] << 8) / 360);
					minion.stats[22] = (short) GameMath.sinScaled(
							actorPosition[5],
							(actorPosition[4] << 8) / 360);
					final short[] state3 = minion.stats;
					state3[22] = (short) (-state3[22]);
					minion.stats[23] = actorPosition[7];
					minion.stats[24] = actorPosition[8];
					minion.stats[25] = this.attrs[1];
					minion.stats[26] = roleOffset;
					minion.stats[27] = actorPosition[6];
					minion.stats[28] = actorPosition[11];
				}
			}
			this.attrs[5] = tempFrame;
		} else {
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
		if (atFrameEnd() && isHitFrame()) {
			final short hitBox[] = attackBox();
			if (CGame.player != null
					&& !CGame.player.hasFlag(8192)
					&& CGame.player.isTargetable()
					&& isSameLane(CGame.player)
					&& GameMath.rectsOverlap(hitBox, CGame.player.getBodyRect())) {
				CGame.player.nextDir = directionTo(CGame.player.attrs[8],
						this.attrs[8]);
				CGame.player.setState((short) (getAttackPower() + 23));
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
						other.setState((short) (getAttackPower() + 13));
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
			int cannonball_count = -1;
			if (this.stats[2] <= 0) {
				Actor ca;
				if (GameMath.rollChance(CGame.player.stats[32]
						+ this.attrs[18])
						&& (ca = CGame.findActor(GameState2.dropTemplateId)) instanceof GameState2
						&& this.attrs[17] >= 0) {
					cannonball_count++;
					final GameState2 cb = (GameState2) CGame
							.cloneActor(ca, false);
					if (cb != null) {
						cb.setPosition((short) this.attrs[8],
								this.attrs[9]);
						cb.attrs[7] = (short) WaveData.itemData[this.attrs[17]][0];
						cb.stats[14] = 2;
						cb.stats[15] = this.attrs[17];
						ObjectList.items.addElement(cb);
					}
				}
				if (GameMath.rollChance(this.attrs[20])
						&& this.attrs[19] != -1) {
					final Actor ca2 = CGame
							.findActor(GameState2.dropTemplateId);
					if (ca2 instanceof GameState2) {
						final GameState2 cb2 = (GameState2) CGame
								.cloneActor(ca2, false);
						if (cb2 != null) {
							cb2.setPosition(this.attrs[8],
									this.attrs[9]);
							cb2.attrs[7] = (short) WaveData.equipData[this.attrs[19]][0];
							cb2.stats[14] = 1;
							cb2.stats[15] = this.attrs[19];
							ObjectList.items.addElement(cb2);
						}
					}
				}
				if (GameMath.rollChance(this.attrs[26])
						&& this.attrs[25] != 0) {
					for (int j = 0; j < this.attrs[25]; j++) {
						final Actor ca5 = CGame
								.findActor(GameState2.coinTemplateId);
						if (ca5 instanceof JumpScene) {
							cannonball_count++;
							final JumpScene jump;
							if ((jump = (JumpScene) CGame.cloneActor(ca5,
									false)) != null) {
								jump.setPosition((short) (this.attrs[8] + (cannonball_count << 2)),
										this.attrs[9]);
								ObjectList.items.addElement(jump);
							}
						}
					}
				}
			}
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
	public final void setDirection(final short tmp) {
		this.attrs[15] = tmp;
		refreshSprite();
	}

	@Override
	public final void refreshSprite() {
		super.setAnimIndex(spriteIds[this.attrs[3]][0]);
	}

	@Override
	public final void idle() {
		if (isAnimDone())
			if (this.stats[2] <= 0) {
				setState((short) 8);
			} else {
				setState((short) (((this.stats[3] - this.stats[2]) * 3 / this.stats[3] << 1) + 0));
			}
	}

	@Override
	public final void syncTarget() {
		this.attrs[16] = spawnGroup;
	}
}
