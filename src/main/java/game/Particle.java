/*
 * Keeps short-lived sprite animations: up to 90 pooled particles plus 8 fixed layers, where each
 * new layer replaces whatever its slot held. The add methods build a particle in a given mode and
 * place it. drawAll, called with the frame's Graphics, moves, draws and advances every particle
 * and drops those whose loop count runs out. Modes 1 to 3 hold screen coordinates, while mode 4
 * holds world coordinates and subtracts the camera at draw time.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Particle {
	private static Particle[] pool = new Particle[90];
	public static Particle[] layers = new Particle[8];
	private short[] animState = new short[2];
	private short spriteId = 0;
	private short anim = 0;
	private int x = 0;
	private int y = 0;
	private int vx = 0;
	private int vy = 0;
	private int ax = 0;
	private int ay = 0;
	private int maxVy = 0;
	private byte mode = 0;
	private Actor target = null;
	/**
	 * Animation cycles left before removal; -1 never expires, and 0 removes the particle on its
	 * next update.
	 */
	byte loops = 0;

	private Particle(final short spriteId, final short anim, final int px,
			final int py, final Actor tgt, final byte mode,
			final byte loops) {
		this.spriteId = spriteId;
		this.anim = anim;
		this.x = px;
		this.y = py;
		this.target = tgt;
		this.mode = mode;
		this.loops = loops;
	}

	public static void addEffectLayer(final byte layer, final short spriteId,
			final short anim, final int px, final int py,
			final byte loops) {
		final Particle particle = new Particle(spriteId, anim, px, py, null,
				(byte) 4, loops);
		layers[layer] = particle;
	}

	public static void addLayerWithTarget(final byte layer, final short spriteId,
			final short anim, final int px, final int py, final Actor tgt,
			final byte loops) {
		final Particle particle = new Particle(spriteId, anim, px, py, tgt,
				(byte) 1, loops);
		layers[layer] = particle;
	}

	public static void drawAll(final Graphics g) {
		// Pool and layer entries are freed in place when update reports them done, so one pass
		// both draws and cleans up.
		for (int i = 89; i >= 0; i--) {
			if (pool[i] != null && pool[i].update(g)) {
				pool[i] = null;
			}
		}
		for (int i = 7; i >= 0; i--) {
			if (layers[i] != null && layers[i].update(g)) {
				layers[i] = null;
			}
		}
	}

	public static void addParticle(final short spriteId, final short anim,
			final int px, final int py, final byte loops) {
		final Particle particle = new Particle(spriteId, anim, px, py, null,
				(byte) 4, loops);
		// Searches from the top slot down; when all 90 slots are taken, the particle is silently
		// dropped.
		for (int i = 89; i >= 0; i--)
			if (pool[i] == null) {
				pool[i] = particle;
				break;
			}

	}

	public static void addParticleSimple(final short spriteId, final short anim,
			final int px, final int py, final int vx, final int vy,
			final int ax, final int ay, final Actor tgt,
			final byte loops) {
		final Particle particle = new Particle(spriteId, anim, px, py, tgt,
				(byte) 2, loops);
		particle.vx = vx;
		particle.vy = vy;
		particle.ax = ax;
		particle.ay = ay;
		for (int i = 89; i >= 0; i--)
			if (pool[i] == null) {
				pool[i] = particle;
				break;
			}

	}

	public static void addParticleTargeted(final short spriteId, final short anim,
			final int px, final int py, final int vx, final int vy,
			final int ax, final int ay, final int maxVy, final int extraY,
			final Actor tgt, final byte loops) {
		final Particle particle = new Particle(spriteId, anim, px, py, tgt,
				(byte) 3, loops);
		particle.vx = vx;
		particle.vy = vy;
		particle.ax = ax;
		particle.ay = ay;
		particle.maxVy = maxVy;
		for (int i = 89; i >= 0; i--)
			if (pool[i] == null) {
				pool[i] = particle;
				break;
			}

	}

	/**
	 * Both animation counters being zero after advanceFrame is taken as the end of one cycle.
	 */
	public final boolean isFinished() {
		return this.animState[0] == 0 && this.animState[1] == 0;
	}

	public final boolean update(final Graphics g) {
		if (this.loops == 0) {
			return true;
		}

		switch (this.mode) {
		case 1:
			if (this.target != null) {
				// Mode 1 follows its target, converting the target's world position to screen
				// space each frame.
				this.x = this.target.attrs[8] - CGame.cameraX;
				this.y = this.target.attrs[9] - CGame.cameraY;
			}
			break;

		case 2:
			this.x += this.vx;
			this.y += this.vy;
			this.vx += this.ax;
			this.vy += this.ay;
			break;

		case 3:
			this.x += this.vx;
			this.y += this.vy;
			this.vx += this.ax;
			// vy stops changing once it equals maxVy exactly; a step of ay that jumps past maxVy
			// keeps accelerating.
			if (this.vy != this.maxVy) {
				this.vy += this.ay;
			}
			break;
		}

		final SlotData resource = CGame.sprites[this.spriteId];
		if (this.mode == 4)
			resource.drawFrame(g, this.anim, this.animState[0], this.x
					- CGame.cameraX, this.y - CGame.cameraY, false);
		else
			resource.drawFrame(g, this.anim, this.animState[0], this.x, this.y,
					false);
		resource.advanceFrame(this.anim, this.animState);
		// With loops 2, two full cycles are drawn: 2 becomes 1 after the first and 0 after the
		// second, and returning true tells drawAll to free the slot.
		if (isFinished()) {
			if (this.loops != -1)
				this.loops--;
			if (this.loops == 0)
				return true;
		}
		return false;
	}

}
