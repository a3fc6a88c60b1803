package game;

import javax.microedition.lcdui.Graphics;

/**
 * Pooled projectile. data[OFFSET_SELF] holds the pool index while in use and -1 while free.
 */
public final class Projectile
{
	// template data.
	private static byte[][] templates = { { 0, 1, 12, 0, 0, -1, 127, 2 }, { 2, 3, 12, 0, 0, -1, 0, 0 },
			{ 4, 5, 12, 0, 0, -1, 0, 0 }, { 6, 7, 12, 0, 4, 0, 20, 6 }, { 8, 9, 12, 0, 0, -1, 0, 2 } };
	
	/** Pool of Projectile objects. */
	public static Projectile[] pool;	
	
	/** Template value of this projectile, added to the action set on a struck target. */
	private int hitType = 0;
	
	
	static
	{
		// init the projectile pool.
		Projectile.pool = new Projectile[40];
		for (int i = 0; i < Projectile.pool.length; i++)
		{
			Projectile.pool[i] = new Projectile();
			// mark the buffer as free.
			Projectile.pool[i].data[0] = -1;
		}	
	}
	
	
	/**
	 * Lowest index that may be free; equals pool.length when the pool is full.
	 */
	private static int freeSlot = 0;
	
	
	
	/** The number of active projectiles. */
	public static int activeCount = 0;
	
	
	/**
	 * 
	 * @param kind			The name of the projectile to create. this
	 * string is examined for specific projectiles and ignored for others.
	 * @param template		Index into the template table.
	 * @param facingLeft	True if the projectile faces and moves left.
	 * @param x
	 * @param y
	 * @param z				Starting height.
	 * @param owner			The actor that fired the projectile.
	 * @return				The new projectile, or null if none could be created.
	 */
	public static Projectile spawn(String kind, int template, boolean facingLeft, int x, int y, int z, Actor owner)
	{
		int flags = 0;
		if (owner instanceof Attacker)
			flags = Projectile.PASS_MAP | Projectile.BLOCK_CHAR | Projectile.BLOCK_SUMMONER;
		else if (owner instanceof GameState)
			flags = Projectile.PASS_MAP | Projectile.BLOCK_ATTACKER | Projectile.BLOCK_SUMMONER;
		else
			flags = Projectile.PASS_MAP | Projectile.BLOCK_CHAR | Projectile.BLOCK_ATTACKER | Projectile.BLOCK_SUMMONER;
		// Column 7 of the template, for example template 3 gives 6.
		int hitType = Projectile.templates[template][7];
		if (facingLeft)
			flags |= Projectile.FACING_LEFT;
		short spriteId = CGame.projectileSpriteId;
		byte anim = Projectile.templates[template][0];
		byte impactAnim = Projectile.templates[template][1];
		int hvel = Projectile.templates[template][2];
		if (facingLeft)
			hvel = -hvel;
		byte vvel = Projectile.templates[template][3];
		byte accel = Projectile.templates[template][4];
		byte lifetime = Projectile.templates[template][5];
		// owner must not be null: its stats are read before any slot check.
		int damage = owner.stats[6] + 5;
		Projectile p = null;		
		
		// Returns null when the pool is full, or when BLOCK_MAP is set and layer 1 at (x, y) is 0
		// or more.
		if (Projectile.freeSlot == Projectile.pool.length)
			p = null;
		else if (!((flags & Projectile.BLOCK_MAP) == Projectile.BLOCK_MAP && CGame.tileMap.getLayerValue((byte) 1, x, y) >= 0))
		{
			// grab the next free slot and initialize the buffer.
			p = Projectile.pool[Projectile.freeSlot];
			p.data[Projectile.OFFSET_SELF] = Projectile.freeSlot;
			p.data[Projectile.OFFSET_IMPACT] = 0;
			p.data[Projectile.OFFSET_FLAGS] = flags;
			p.data[Projectile.OFFSET_ANIMGROUP] = spriteId;
			p.data[Projectile.OFFSET_ANIM] = anim;
			p.data[Projectile.OFFSET_IMPACT_ANIM] = impactAnim;
			p.animState[0] = 0;
			p.animState[1] = 0;
			p.data[Projectile.OFFSET_X] = x;
			p.data[Projectile.OFFSET_Y] = y;			
			p.setArc(z, hvel, vvel, accel);
			p.data[Projectile.OFFSET_LIFETIME] = lifetime;
			p.owner = owner;
			// -1 means no countdown is running.
			p.timer = -1;			
			// advance to the next free slot.
			Projectile.freeSlot++;
			// Slots below freeSlot are always occupied, because destroy lowers freeSlot to any
			// lower freed index. The scan stops at pool.length when the pool is full.
			while (Projectile.freeSlot < Projectile.pool.length)
			{
				if (Projectile.pool[Projectile.freeSlot].data[Projectile.OFFSET_SELF] < 0)
				{
					// mark a free slot.
					break;
				}
				Projectile.freeSlot++;
			}
			Projectile.activeCount++;
		}
		
		if (p != null)
		{
			// set the damage.
			p.data[Projectile.OFFSET_DAMAGE] = damage;
			p.data[Projectile.OFFSET_ACTIVE] = 1;
			p.hitType = hitType;
			p.kind = 0;
			p.bounced = false;
			
			// kind must not be null.
			if (kind.equals("grenade"))
			{
				// grenades keep falling while above the ground.
				p.kind = 1;
			}
		}
		return p;
	}
	
	
	/**
	 * Going through destroy keeps freeSlot, activeCount and tile layer 3 consistent.
	 */
	public static void destroyAll()
	{
		for (int i = 0; i < Projectile.pool.length; i++)
		{
			if (Projectile.pool[i].data[Projectile.OFFSET_SELF] >= 0)
				Projectile.pool[i].destroy();
		}
	}
	
	
	/** Projectile keeps moving regardless of the map. */
	public static final int PASS_MAP = 0x01;
	/** Projectile is stopped by blocked tiles. */
	public static final int BLOCK_MAP = 0x02;
	/** Projectile can hit players. */
	public static final int BLOCK_CHAR = 0x04;
	/** Projectile can hit attackers. */
	public static final int BLOCK_ATTACKER = 0x08;
	/** Projectile can hit summoner units. */
	public static final int BLOCK_SUMMONER = 0x10;
	/** Flip anim upon rendering. */
	public static final int FACING_LEFT = 0x20;
	
	public static final int OFFSET_SELF = 0;
	public static final int OFFSET_IMPACT = 1;
	public static final int OFFSET_FLAGS = 2;
	public static final int OFFSET_ANIMGROUP = 3;
	public static final int OFFSET_ANIM = 4;
	public static final int OFFSET_IMPACT_ANIM = 5;
	public static final int OFFSET_X = 6;
	public static final int OFFSET_Y = 7;
	public static final int OFFSET_Z = 8;
	public static final int OFFSET_X_STEP = 9;
	public static final int OFFSET_Y_STEP = 10;
	public static final int OFFSET_Z_STEP = 11;
	public static final int OFFSET_DAMAGE = 14;
	public static final int OFFSET_ACTIVE = 15;
	public static final int OFFSET_LIFETIME = 16;
	
	/** Projectile data.  Use the Projectile.OFFSET attributes to access this. */
	public int[] data;
	
	/** The current frame state of the projectile's animation. */
	private short[] animState;
	
	/** The entity that fired this projectile. */
	private Actor owner;
	
	private boolean bounced;
	
	private int timer;
	
	private int kind;
	
	
	private int age;
	private int curX;
	private int curY;
	
	
	public Projectile()
	{
		this.data = new int[17];
		this.animState = new short[2];
	}
	
	
	private void setArc(int height, int xStep, int yStep, int zStep)
	{
		this.data[Projectile.OFFSET_Z] = height;
		this.data[Projectile.OFFSET_X_STEP] = xStep;
		this.data[Projectile.OFFSET_Y_STEP] = yStep;
		this.data[Projectile.OFFSET_Z_STEP] = zStep;
		this.age = 0;
	}
	
	
	private static boolean checkHit(Projectile p)
	{
		short[] box = CGame.sprites[p.data[Projectile.OFFSET_ANIMGROUP]].getBox((byte) 2, p.data[Projectile.OFFSET_ANIM], p.animState[0]);
		// translate the animation box into world space.
		GameMath.translate(box, p.data[Projectile.OFFSET_X], p.data[Projectile.OFFSET_Y] - p.data[Projectile.OFFSET_Z]);
		
		boolean hit = false;

		if ((p.data[Projectile.OFFSET_FLAGS] & Projectile.BLOCK_CHAR) == Projectile.BLOCK_CHAR)
		{
			if (CGame.player != null)
			{
				short[] body = CGame.player.getBodyRect();
				// Targets count only in the same row: their attrs[9] must be within half a tile
				// height of the projectile y, for example under 8 with 16-pixel tiles.
				if (Math.abs(CGame.player.attrs[9] - p.data[Projectile.OFFSET_Y]) < CGame.tileMap.tileHeight() >> 1 &&
					GameMath.rectsOverlap(box, body) && CGame.player.isTargetable())
				{
					// turn the target according to the projectile's horizontal direction.
					if (p.data[Projectile.OFFSET_X_STEP] > 0)
						CGame.player.nextDir = GameState.toFacing((short) 1);
					else
						CGame.player.nextDir = GameState.toFacing((short) 0);
					// Players get action hitType + 23 and attackers hitType + 13; summoner units get
					// none. Every overlapping player is hit, but the attacker and summoner loops
					// stop at the first hit.
					CGame.player.setState((short) (p.hitType + 23));
					CGame.player.takeHit(p.owner, p.data[Projectile.OFFSET_DAMAGE]);
					hit = true;
				}
			}
		}
		
		if ((p.data[Projectile.OFFSET_FLAGS] & Projectile.BLOCK_ATTACKER) == Projectile.BLOCK_ATTACKER)
		{
			for (int i = 0; i < CGame.enemyCount; i++)
			{
				Actor a = CGame.actors[CGame.enemyIds[i]];
				if (a != null && !a.hasFlag(8192) && a.isTargetable() && Math.abs(a.attrs[9] - p.data[Projectile.OFFSET_Y]) < CGame.tileMap.tileHeight() >> 1 &&
					GameMath.rectsOverlap(box, a.getBodyRect()))
				{
					// only attackers are hit here.
					if (!(a instanceof Attacker))
						continue;
					// turn the target according to the projectile's horizontal direction.
					if (p.data[Projectile.OFFSET_X_STEP] > 0)
						a.nextDir = Actor.toFacing((short) 1);
					else
						a.nextDir = Actor.toFacing((short) 0);
					a.setState((short) (p.hitType + 13));
					a.takeHit(p.owner, p.data[Projectile.OFFSET_DAMAGE]);
					hit = true;
					break;
				}
			}
		}
		
		if ((p.data[Projectile.OFFSET_FLAGS] & Projectile.BLOCK_SUMMONER) == Projectile.BLOCK_SUMMONER)
		{
			for (int i = 0; i < CGame.enemyCount; i++)
			{
				Actor a = CGame.actors[CGame.enemyIds[i]];
				if (a != null && !a.hasFlag(8192) && a.isTargetable() && Math.abs(a.attrs[9] - p.data[Projectile.OFFSET_Y]) < CGame.tileMap.tileHeight() >> 1 &&
					GameMath.rectsOverlap(box, a.getBodyRect()))
				{
					// only summoner units are hit here.
					if (!(a instanceof SummonerUnit))
						continue;
					// turn the target according to the projectile's horizontal direction.
					if (p.data[Projectile.OFFSET_X_STEP] > 0)
						a.nextDir = Actor.toFacing((short) 1);
					else
						a.nextDir = Actor.toFacing((short) 0);
					a.takeHit(p.owner, p.data[Projectile.OFFSET_DAMAGE]);
					hit = true;
					break;
				}
			}
		}
		
		return hit;
	}
	

	public static void updateAll()
	{		
		// update from newest projectiles to oldest projectiles.
		for (int i = Projectile.pool.length-1; i >= 0; i--)
		{
			if (Projectile.pool[i].data[Projectile.OFFSET_SELF] < 0)
				continue;		
			Projectile p = Projectile.pool[i];
			
			// advance the animation frame.
			CGame.sprites[p.data[Projectile.OFFSET_ANIMGROUP]].advanceFrame((short) p.data[Projectile.OFFSET_ANIM], p.animState);

			// see if the projectile's timer is being used.
			if (p.timer >= 0)
			{
				// used timer; kill projectile when time reaches zero.
				if (--p.timer != -1)
					continue;
			}
			else
			{
				// timer isn't being used.
				if (p.data[Projectile.OFFSET_IMPACT] == 1)
				{
					// In the impact state hits still apply every frame. The slot is freed only
					// once the animation state returns to frame 0, step 0.
					Projectile.checkHit(p);
					
					if (p.animState[0] == 0 && p.animState[1] == 0)
					{
						// the impact animation has ended; destroy the projectile.
						p.destroy();
					}					
					
					continue;
				}
				else
				{
					// A hit in flight skips movement and falls through to expire(), which switches
					// to the impact animation or frees the slot.
					if (Projectile.checkHit(p))
					{
						// expire the projectile (e.g. stop movement).
					}
					else
					{					
						p.curX = p.data[Projectile.OFFSET_X] ;
						p.curY = p.data[Projectile.OFFSET_Y] ;
						
						boolean expire = false;						
						
						p.age++;
						
						
						if (p.data[OFFSET_X_STEP] != 0)
						{
							// Each frame adds step times age to the position, so movement speeds
							// up. With step 12 the projectile moves 12, then 24, then 36, which is
							// 72 after three frames.
							p.curX += p.data[OFFSET_X_STEP] * p.age;
						}
						if (p.data[OFFSET_Y_STEP] != 0)
						{
							p.curY += p.data[OFFSET_Y_STEP] * p.age;
						}
						if (p.data[OFFSET_Z_STEP] != 0 || (p.data[OFFSET_Z] > 0 && p.kind > 0))
						{
							// Height changes by zStep*age - 4*age*age each frame, since the shift
							// halves -8*age*age. With zStep 4 that is 0 at age 1 and -8 at age 2.
							// Grenades (kind 1) keep updating while above ground even with a zero
							// z step.
							p.data[OFFSET_Z] += p.data[OFFSET_Z_STEP] * p.age + ((p.age * (-8*p.age)) >> 1);								
							// Expires once height reaches 0, or when the same change applied again
							// would reach 0. setArc(0,0,0,0) then zeroes height and all steps.
							if (p.data[OFFSET_Z] <= 0 || p.data[OFFSET_Z] + ((p.data[OFFSET_Z_STEP] * p.age) + ((p.age * (-8*p.age)) >> 1)) <= 0)
							{
								expire = true;
								p.setArc(0, 0, 0, 0);
							}						
						}
						
						if (expire)
						{								
							// First landing restarts the arc at height 30, with x step 2 in the
							// travel direction, y step 2 and z step 3. curX/curY were already
							// computed, so this frame still moves by the old steps.
							if (!p.bounced)
							{
								p.bounced = true;
								// bounce once before coming to rest.
								int bounceStep = 2;
								p.setArc(30, (p.data[Projectile.OFFSET_FLAGS] & Projectile.FACING_LEFT) == Projectile.FACING_LEFT ? -bounceStep : bounceStep, bounceStep, bounceStep+1);
							}							
							else
							{
								if (p.data[Projectile.OFFSET_LIFETIME] == -1)
								{
									p.expire();
									continue;
								}
								// Second landing starts a countdown of lifetime seconds in 50 ms
								// frames, for example 20 -> 400 frames. A lifetime of 0 gives
								// timer 0, which expires on the next frame.
								p.timer = (p.data[Projectile.OFFSET_LIFETIME]*1000) / 50;
							}
						}
						
						
						if (GameMath.pointInRect(p.curX, p.curY, CGame.mapBounds) &&
							// bounds check OK.  reject the move if the projectile will hit a tile.
							((p.data[Projectile.OFFSET_FLAGS] & Projectile.PASS_MAP) == Projectile.PASS_MAP ||
							 ((p.data[Projectile.OFFSET_FLAGS] & Projectile.BLOCK_MAP) == Projectile.BLOCK_MAP && !CGame.tileMap.isBlocked(p.curX, p.curY))))
						{								
							// clear the projectile's entry at its old position in the tile map.
							CGame.tileMap.setLayerValue((byte) 3, p.data[Projectile.OFFSET_X], p.data[Projectile.OFFSET_Y], (byte) 0);
							
							// update projectile information.
							p.data[Projectile.OFFSET_X] = p.curX;
							p.data[Projectile.OFFSET_Y] = p.curY;
							
							// put the projectile's index - 127 in the map.
							CGame.tileMap.setLayerValue((byte) 3, p.data[Projectile.OFFSET_X], p.data[Projectile.OFFSET_Y], (byte) ((-127) + p.data[Projectile.OFFSET_SELF]));
						}
						else
						{													
							p.expire();
							continue;
						}
					}
				}
			}		
			
			p.expire();
		}
	}

	
	private void expire()
	{
		if (this.data[Projectile.OFFSET_IMPACT_ANIM] == -1)
			this.destroy();
		else								
		{
			// switch to the impact animation; the impact state keeps
			// checking hits until that animation ends.
			this.data[Projectile.OFFSET_ANIM] = this.data[Projectile.OFFSET_IMPACT_ANIM];
			this.animState[0] = 0;
			this.animState[1] = 0;
			this.data[Projectile.OFFSET_IMPACT] = 1;
		}
	}


	/**
	 * Call only on an in-use slot. activeCount is decremented unconditionally, and freeSlot is
	 * compared before SELF is overwritten.
	 */
	private void destroy()
	{									
		if (this.data[Projectile.OFFSET_SELF] < Projectile.freeSlot)
		{
			Projectile.freeSlot = this.data[Projectile.OFFSET_SELF];
			if (this.data[Projectile.OFFSET_SELF] < 0)
				System.out.println("destroy(): error!");
		}
		
		// flag the buffer as 'free' for future projectile creations.
		this.data[Projectile.OFFSET_SELF] = -1;
		this.owner = null;
		Projectile.activeCount--;
		// clear projectile flag in the tile map.
		CGame.tileMap.setLayerValue((byte) 3, this.data[Projectile.OFFSET_X], this.data[Projectile.OFFSET_Y], (byte) 0);
	}
	
	
	public final void render(Graphics g, int x, int y)
	{
		int z = y - this.data[Projectile.OFFSET_Z];
		
		CGame.sprites[this.data[Projectile.OFFSET_ANIMGROUP]].drawFrame(g, this.data[Projectile.OFFSET_ANIM], this.animState[0], x, z,
				(this.data[Projectile.OFFSET_FLAGS] & Projectile.FACING_LEFT) == Projectile.FACING_LEFT);
		
		if (this.timer >= 0 )
		{
			g.setColor(0xFF0000);
			// Remaining countdown in whole seconds, for example 400 frames -> 20.
			g.drawString(String.valueOf(((this.timer*50) / 1000)), x, z-10, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
