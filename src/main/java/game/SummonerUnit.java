package game;

public final class SummonerUnit extends Actor {
	private static final short spriteIds[][] = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 },
			{ 5 }, { 6 }, { 7 } };

	public boolean marked = false;
	private boolean finished;

	@Override
	public final void initState() {
		this.state = new short[14];
		final short[] state = this.state;
		final short[] state2 = this.state;
		final short value = this.params[15];
		state2[3] = value;
		state[2] = value;
		setFrame(this.params[7]);
	}

	@Override
	public final void setFrame(final short frame) {
		if (!this.finished)
			super.setFrame(frame);
	}

	@Override
	public final boolean updateState() {
		if (isStunned())
			return false;
		switch (this.params[3]) {
		case 1: // '\001'
		case 3: // '\003'
		case 5: // '\005'
			rest();
			break;

		case 6: // '\006'
			finishAndSpawn();
			break;

		case 7: // '\007'
			updateDead();
			break;
		}
		return false;
	}

	@Override
	public final boolean hitBy(final Actor attacker, final int damage) {
		if (this.params[3] == 6 || this.params[3] == 8)
			return false;
		adjustHealth(-(attacker.getPower() + damage));
		if (this.state[2] <= 0) {
			setFrame((short) 6);
			final short tempFrame = this.params[5];
			final short actor_set = this.params[16];
			final short grid[][] = SpawnData.groups[actor_set];
			spawn: for (int i = 0; i < grid.length; i++) {
				final short roleOffset = grid[i][0];
				final short actorPositions[][] = SpawnData.members[roleOffset];
				for (byte k = 0; k < actorPositions.length; k++) {
					final short actorPosition[] = actorPositions[k];
					final short[] minionParams = new short[15];
					minionParams[2] = this.params[2];
					minionParams[0] = 88;
					minionParams[5] = -1;
					minionParams[6] = actorPosition[1];
					minionParams[7] = actorPosition[2];
					minionParams[8] = (short) (actorPosition[9] + this.params[8]);
					minionParams[9] = (short) (actorPosition[10] + this.params[9]);
					final Actor minion = CGame.createActor(minionParams, true);
					if (minion == null)
						break spawn;
					minion.initState();
					minion.addFlag(16);
					minion.addFlag(8);
					minion.state[21] = (short) GameMath.cosScale(
							actorPosition[5],
							(actorPosition[4] << 8) / 360);
					minion.state[22] = (short) GameMath.sinScale(
							actorPosition[5],
							(actorPosition[4] << 8) / 360);
					final short[] state3 = minion.state;
					state3[22] = (short) (-state3[22]);
					minion.state[23] = actorPosition[7];
					minion.state[24] = actorPosition[8];
					minion.state[25] = this.params[1];
					minion.state[26] = roleOffset;
					minion.state[27] = actorPosition[6];
					minion.state[28] = actorPosition[11];
				}
			}
			this.params[5] = tempFrame;
		} else {
			setFrame((short) (((this.state[3] - this.state[2]) * 3 / this.state[3] << 1) + 1));
		}
		return true;
	}

	@Override
	public final byte[][] getHitBoxes() {
		return null;
	}

	@Override
	public final void finishAndSpawn() {
		if (canAttack() && inRange()) {
			final short hitBox[] = getHitBox();
			if (CGame.player != null
					&& !CGame.player.hasFlag(8192)
					&& CGame.player.isTargetable()
					&& canHit(CGame.player)
					&& GameMath.intersects(hitBox, CGame.player.getBox())) {
				CGame.player.facing = directionTo(CGame.player.params[8],
						this.params[8]);
				CGame.player.setFrame((short) (getLevel() + 23));
				CGame.player.hitBy(this, 100);
			}
			for (int i = 0; i < CGame.actorCount; i++) {
				final Actor other = CGame.getActor(CGame.actorIds[i]);
				if (other != null && !other.hasFlag(8192) && other.isTargetable()
						&& canHit(other)
						&& GameMath.intersects(hitBox, other.getBox())) {
					if (other instanceof Attacker) {
						other.facing = directionTo(other.params[8],
								this.params[8]);
						other.setFrame((short) (getLevel() + 13));
						other.hitBy(this, 200);
					}
					if (other instanceof SummonerUnit) {
						other.facing = directionTo(other.params[8],
								this.params[8]);
						other.hitBy(this, 200);
					}
				}
			}
		}
		if (isReady()) {
			int cannonball_count = -1;
			if (this.state[2] <= 0) {
				Actor ca;
				if (GameMath.chance(CGame.mainActors[0].state[32]
						+ this.params[18])
						&& (ca = CGame.getActor(CannonBallActor.templateId)) instanceof CannonBallActor
						&& this.params[17] >= 0) {
					cannonball_count++;
					final CannonBallActor cb = (CannonBallActor) CGame
							.cloneActor(ca, false);
					if (cb != null) {
						cb.setPosition((short) this.params[8],
								this.params[9]);
						cb.params[7] = (short) WaveData.bonusDrops[this.params[17]][0];
						cb.state[14] = 2;
						cb.state[15] = this.params[17];
						ObjectList.objects.addElement(cb);
					}
				}
				if (GameMath.chance(this.params[20])
						&& this.params[19] != -1) {
					final Actor ca2 = CGame
							.getActor(CannonBallActor.templateId);
					if (ca2 instanceof CannonBallActor) {
						final CannonBallActor cb2 = (CannonBallActor) CGame
								.cloneActor(ca2, false);
						if (cb2 != null) {
							cb2.setPosition(this.params[8],
									this.params[9]);
							cb2.params[7] = (short) WaveData.itemDrops[this.params[19]][0];
							cb2.state[14] = 1;
							cb2.state[15] = this.params[19];
							ObjectList.objects.addElement(cb2);
						}
					}
				}
				if (GameMath.chance(this.params[26])
						&& this.params[25] != 0) {
					for (int j = 0; j < this.params[25]; j++) {
						final Actor ca5 = CGame
								.getActor(CannonBallActor.jumpTemplateId);
						if (ca5 instanceof JumpScene) {
							cannonball_count++;
							final JumpScene jump;
							if ((jump = (JumpScene) CGame.cloneActor(ca5,
									false)) != null) {
								jump.setPosition((short) (this.params[8] + (cannonball_count << 2)),
										this.params[9]);
								ObjectList.objects.addElement(jump);
							}
						}
					}
				}
			}
			setFrame((short) 7);
			this.finished = true;
			removeFlag(16);
			removeFlag(8);
			addFlag(16384);
		}
	}

	@Override
	public final boolean isTargetable() {
		if (this.finished)
			return false;
		return this.params[3] != 6 && this.params[3] != 8
				&& !hasFlag(8192);
	}

	@Override
	public final void setStat(final short tmp) {
		this.params[15] = tmp;
		refreshSprite();
	}

	@Override
	public final void refreshSprite() {
		super.setSprite(spriteIds[this.params[3]][0]);
	}

	@Override
	public final void rest() {
		if (isReady())
			if (this.state[2] <= 0) {
				setFrame((short) 8);
			} else {
				setFrame((short) (((this.state[3] - this.state[2]) * 3 / this.state[3] << 1) + 0));
			}
	}

	@Override
	public final void syncTarget() {
		this.params[16] = spawnGroup;
	}
}
