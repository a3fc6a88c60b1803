package game;

import javax.microedition.lcdui.Graphics;

/**
 * Invisible actor that tracks the entities of a stage and decides when the stage is cleared.
 *
 */
public final class Stage extends Actor
{
	public byte spawnState;
	
	static int levelsCleared;	
	
	private static final int SPAWNSTATE_INACTIVE = -1;
	public static final int SPAWNSTATE_QUOTA = 0;
	public static final int SPAWNSTATE_MONSTERCULL = 1;
	public static final int SPAWNSTATE_TIMECULL = 2;
	
	
	/** IDs of the entities tracked by this stage. */
	private short entityCount;
	private short[] entityIds;
	/** Spawn point {x, y} of each tracked entity, for resetRound. */
	private short[] spawnPoints;
	/** Stage time in ticks since restart. */
	int ticks;
	
	
	public Stage()
	{
		// At most 127 entities; track() ignores any beyond that.
		this.entityIds = new short[127];
		this.spawnPoints = new short[127 * 2];
	}


	@Override
	public final void initState()
	{
		stats = new short[39];
		stats[14] = this.attrs[15];
		stats[15] = this.attrs[16];
		stats[16] = this.attrs[17];
		// Converts seconds to frames, for example 3 s at 50 ms -> 60.
		stats[17] = (short)(this.attrs[18]*1000 / CGame.frameTime);
		stats[18] = (short)(this.attrs[19]*1000 / CGame.frameTime);
		stats[19] = this.attrs[20];
		stats[22] = (short)(this.attrs[21]*1000 / CGame.frameTime);
		for (int i = 0; i < 12; i++)
			stats[i+24] = this.attrs[i+22];
	}
	
	
	public final void updateEntities(boolean areaOnly)
	{
		for (int i = 0; i < entityCount; i++)
		{
			Actor a = CGame.findActor(entityIds[i]);
			if (a == null || a.hasFlag(8192) || a.hasFlag(8) || a.hasFlag(16))
				continue;
			// With areaOnly set, only area-triggered entities are checked.
			if (areaOnly && a.attrs[17] != 1)
				continue;
			switch (a.attrs[17])
			{
				// activate the entity once the view box reaches its area.
				case 1:
				{
					if (GameMath.rectsOverlap(CGame.viewRect, a.getArea()))
						a.activate();
					break;
				}
				
				// activate once the parent is terminated.
				case 2:
				{
					Actor parent = CGame.findActor(a.attrs[19]);
					if (parent != null && parent.hasFlag(8192))
						a.activate();
					break;
				}
				
				// activate once the stage timer reaches the entity's delay.
				case 3:
				{
					// Delay attrs[18] in seconds at 50 ms ticks, for example 4 -> 80.
					if (ticks >= (a.attrs[18]*1000 / 50))
						a.activate();
					break;
				}
				
				// activate once the parent's stat 2 drops below the entity's threshold.
				case 4:
				{
					Actor parent = CGame.findActor(a.attrs[19]);
					if (parent != null && parent.stats[2] < a.attrs[18])
						a.activate();
					break;
				}
			}
		}
	}


	public final void track(Actor a)
	{
		// uniquely identify this entity.
		short id = a.attrs[1];
		if (entityCount < entityIds.length)
		{
			spawnPoints[entityCount * 2] = a.attrs[8];
			spawnPoints[entityCount * 2 + 1] = a.attrs[9];
			entityIds[entityCount++] = id;
		}
	}


	/**
	 * Next round of an endless stage: every tracked entity goes back to its spawn point and is
	 * made anew (initState), the untriggered ones start at once, and the stage runs again with
	 * fresh timers. levelsCleared is kept.
	 */
	public final void resetRound()
	{
		ticks = 0;
		stats[20] = stats[17];
		stats[21] = stats[18];
		stats[23] = 0;
		clearFlag(16384);
		clearFlag(8192);
		for (int i = 0; i < entityCount; i++)
		{
			Actor a = CGame.findActor(entityIds[i]);
			if (a == null)
				continue;
			a.clearFlag(8192);
			a.clearFlag(16384);
			a.clearFlag(8);
			a.clearFlag(16);
			a.setPosition(spawnPoints[i * 2], spawnPoints[i * 2 + 1]);
			a.initState();
			if (a.attrs[17] == 0)
				a.activate();
		}
		activate();
		CGame.currentStage = this;
	}


	@Override
	public final byte[][] getHitBoxes(){ return null; }
	@Override
	public final void refreshSprite(){}
	@Override
	public final boolean isTargetable(){ return false; }
	@Override
	public final void render(Graphics g, int x, int y){}
	
	
	/** Must be called after stage initialization!*/
	public final void restart()
	{
		Stage.levelsCleared = 0;
		ticks = 0;
		
		stats[20] = stats[17];
		stats[21] = stats[18];
		
		CGame.setArea(getArea(), 15);
		CGame.setSceneType((this.stats[15] == 1 ? 15 : 14));				
		
		// activate the entities that have no trigger.
		for (int i = 0; i < entityCount; i++)
		{
			Actor a = CGame.findActor(entityIds[i]);
			if (a == null || a.hasFlag(8192) || a.attrs[17] != 0)
				continue;
			a.activate();
		}
		
		activate();
		
		CGame.currentStage = this;
		CGame.window.mode = 0;
		CGame.window.selection = 0;
		CGame.window.offset = 0;
		CGame.window.keyMask = 49;
	}

	
	@Override
	public final boolean updateState()
	{
		// The stage runs only while flag 8 is set. ticks advances even while suspended.
		if (hasFlag(8))
		{
			ticks++;
			
			if (isStunned())
			{
				return false;
			}
			
			// update sub-entities.
			updateEntities(false);
			
			/* completion countdown */
			if (stats[23] > 0)
			{
				stats[23]--;
				if (stats[23] == 0)
				{
					/* stage cleared: set action 12 on every tracked attacker. */
					if (stats[16] == 1)
					{
						for (int i = 0; i < entityCount; i++)
						{
							Actor a = CGame.findActor(entityIds[i]);
							if (a == null || a.hasFlag(8192) || !(a instanceof Attacker))
								continue;
							a.setState((short) 12);
						}
					}
					
					// update() returns true only here, on completion.
					release();
					setFlag(8192);													
					return true;
				}
				// otherwise, timer is still counting down.
				return false;
			}
			else
			{
				// count down the cull timers.
				if (stats[20] > 0)
					stats[20]--;
				if (stats[21] > 0)
					stats[21]--;
				
				spawnState = Stage.SPAWNSTATE_INACTIVE;
				
				/* check whether any tracked entity still has flag 512 */
				boolean noMobsLeft = false;
				// With no tracked entities, noMobsLeft stays false, so only the cull timers can
				// end the stage.
				if (this.entityCount != 0)
				{
					noMobsLeft = true;
					for (int i = 0; i < entityCount; i++)
					{
						Actor a = CGame.findActor(entityIds[i]);
						if (a == null || a.hasFlag(8192))
							continue;
						if (a.hasFlag(512))
						{
							noMobsLeft = false;
							break;
						}					
					}
				}
				
				// Priority is quota first, then monster cull, then time cull.
				if (noMobsLeft)
				{
					spawnState = Stage.SPAWNSTATE_QUOTA;
				}				
				else if (stats[17] > 0 && stats[20] == 0)
					spawnState = Stage.SPAWNSTATE_MONSTERCULL; 
				else if (stats[18] > 0 && stats[21] == 0)
					spawnState = Stage.SPAWNSTATE_TIMECULL;
				
				// if we're ready to perform our job...
				if (spawnState != Stage.SPAWNSTATE_INACTIVE)
				{
					// The length check avoids reading past a shorter attrs array. Quota with
					// attrs[34] == 1 jumps to the next level instead of counting down.
					if (attrs.length > 34 && attrs[34] == 1 && spawnState == Stage.SPAWNSTATE_QUOTA)
					{
						/* progress to the next level */
						Stage.levelsCleared++;
						CGame.setState(CGame.nextLevelState);
						Level.reset();
						CGame.window.reset();
						ObjectList.items.removeAllElements();
						return false;
					}
					
					/* start the completion countdown, at least one tick long. */
					if (stats[22] <= 0)
					{
						stats[23] = 1;								
					}
					else
						stats[23] = stats[22]; 						
					
					setFlag(16384);
				}
			}
		}			
		
		return false;
	}
}
