/*
 * Runs an on-screen key-sequence prompt as a scene actor. Steps are triples read from attrs in
 * initState (prompt text, key-sequence text, effect animation), and matchKey checks each key
 * against the current step's sequence. While showing, paint draws a blinking prompt bar with the
 * step's icon, then the final text, and calls cleanup once the last effect ends. enterScene loads
 * the first sequence only once per run, guarded by the static started flag that cleanup clears.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class SpawnSequence extends Actor {
	public static SpawnSequence instance = new SpawnSequence();
	public static boolean started;
	private static int blinkColor = 0x2FF6EF;
	private static int blinkTimer = 0;
	private static SlotData icon = null;
	private static short[] iconAnimState = new short[7];
	public boolean showing;
	private int[] sequence;
	private int sequencePos;
	private int timer;
	private short[] steps;
	private short stepCount;
	private byte effectCount;
	private boolean strict;
	private short finalText;
	private Effect[] effects;
	private boolean done;
	private int stepIndex = 0;

	/**
	 * Turns each character of the step's key text into a code: 'a' becomes 6, 'b' becomes 7, and
	 * any other character keeps its character code, so "2a" gives {50, 6}.
	 */
	private void loadSequence() {
		final int textLength = CGame.texts[steps[this.stepIndex * 3
				+ 1]].length();
		final int[] keys = new int[textLength];
		for (int i = 0; i < textLength; i++) {
			keys[i] = CGame.texts[steps[this.stepIndex
					* 3 + 1]].charAt(i);
			if (keys[i] == 97)
				keys[i] = 6;
			if (keys[i] == 98)
				keys[i] = 7;
		}

		sequence = keys;
	}

	private void cleanup() {
		started = false;
		setFlag(8192);
		clearFlag(8);
		for (int i = effects.length; --i > 0;)
			if (effects[i] != null)
				effects[i] = null;

		effects = null;
	}

	@Override
	public final void initState() {
		// attrs[15] to attrs[18] set showing, strictness, step count and final text, and step i's
		// triple starts at attrs[19 + 3 * i].
		strict = attrs[16] == 1;
		showing = this.attrs[15] == 1;
		stepCount = this.attrs[17];
		effects = new Effect[stepCount + 1];
		finalText = this.attrs[18];
		steps = new short[stepCount * 3];
		for (int i = 0; i < stepCount; i++) {
			steps[i * 3 + 0] = this.attrs[i * 3
					+ 19];
			steps[i * 3 + 1] = this.attrs[i * 3
					+ 20];
			steps[i * 3 + 2] = this.attrs[i * 3
					+ 21];
			// Only steps with a positive animation get an Effect, packed into the first free slot,
			// so the filled slots follow those steps in order and effectCount counts them.
			if (steps[i * 3 + 2] > 0) {
				final short spriteId = CGame.effectSpriteId;
				final int anim = steps[i * 3 + 2];
				for (int slot = 0; slot < effects.length; slot++)
					if (effects[slot] == null) {
						effects[slot] = new Effect(spriteId, (short) anim,
								200, 120, 0, 0,
								false, -1, 100);
						break;
					}
				effectCount++;
			}
		}
	}

	public final void enterScene(final Actor actor) {
		instance = (SpawnSequence) actor;
		if (!started) {
			started = true;
			loadSequence();
		}
	}

	public final void paint(final Graphics g) {
		if (this.showing) {
			int y;
			if (CGame.state == 17)
				y = 30;
			else
				y = 200;
			// blinkTimer is tested before it increments, so the colour flips once every seven
			// paints.
			if (blinkTimer++ > 5) {
				blinkTimer = 0;
				blinkColor = blinkColor == 0x2FF6EF ? 0xffffffff
						: 0x2FF6EF;
			}
			// Anchor 17 is HCENTER | TOP, so the text centres at x 200 of the 400-wide bar.
			GameMath.fillTranslucentRect(g, 0, y, 400, 22, 0xAC000000);
			final StringBuffer stringbuffer = new StringBuffer();
			// After the last step the final text stays up for ten paints; then showing turns false
			// and the done branch below finishes.
			if (done) {
				if (++timer > 10)
					this.showing = false;
				else
					TextRenderer.drawString(
							g,
							stringbuffer.append(CGame.texts[finalText])
									.toString(), 200, y + 5, 17, blinkColor);
			} else {
				TextRenderer.drawString(
						g,
						stringbuffer.append(
								CGame.texts[steps[this.stepIndex * 3 + 0]])
								.toString(), 200, y + 5, 17, blinkColor);
				if (steps[this.stepIndex * 3 + 2] != -1) {
					(icon = CGame.sprites[9]).drawFrame(
							g,
							steps[this.stepIndex * 3
									+ 2] + 102, iconAnimState[0], 200,
							120, false);
					icon.advanceFrame(0, iconAnimState);
				}
				icon = null;
				if (effects[this.effectCount] != null)
					effects[this.effectCount].draw(g, 100, 1, 100);
			}
		} else if (done) {
			if (effects[this.effectCount] != null) {
				effects[this.effectCount].draw(g, 200, 120, 100);
				if (effects[this.effectCount].isFinished())
					cleanup();
			} else {
				cleanup();
			}
		} else if (effects[this.stepIndex] != null)
			effects[this.stepIndex].draw(g, 200, 70, 100);
	}

	@Override
	public final byte[][] getHitBoxes() {
		return null;
	}

	@Override
	public final boolean isTargetable() {
		return false;
	}

	final boolean matchKey(int keyCode) {
		if (done) {
			return true;
		}

		// map direction codes to the digit keys used in the sequence text
		switch (keyCode) {
		// Direction codes 1 to 5 become the digit-character codes that loadSequence keeps, so code
		// 1 matches a '2' in the text; codes 6 and 7 pass through unchanged and match 'a' and 'b'.
		case 1:
			keyCode = 50;
			break;
		case 2:
			keyCode = 56;
			break;
		case 3:
			keyCode = 52;
			break;
		case 4:
			keyCode = 54;
			break;
		case 5:
			keyCode = 53;
			break;
		}
		// While the prompt is hidden, every sixth key restarts partial progress.
		if (!this.showing) {
			if (++timer >= 6) {
				timer = 0;
				sequencePos = 0;
			}
		}
		// A wrong key leaves progress where it was, and only in strict mode is it reported as
		// false. Finishing a sequence moves on to the next step or, after the last step, sets
		// done, after which every key is accepted.
		if (keyCode == sequence[sequencePos]) {
			sequencePos++;
			if (sequencePos == sequence.length) {
				sequencePos = 0;
				this.stepIndex++;
				if (this.stepIndex >= stepCount)
					done = true;
				else
					loadSequence();
			}
		} else if (strict)
			return false;

		return true;
	}

	@Override
	public final void refreshSprite() {
	}

}
