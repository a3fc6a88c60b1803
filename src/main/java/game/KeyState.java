/*
 * Tracks keypad input once per frame as bit masks. Live input arrives through keyState or a
 * six-slot ring queue, and scripted input replays from playbackQueue while playbackActive is set.
 * update() must run once each frame; it works out held keys, newly pressed keys (bits set this
 * frame but not the last) and double taps, which isHeld, isJustPressed and anyPressed then read.
 * reset() clears the live state but leaves lastTapKeys and the playback queue untouched.
 */
package game;

import java.util.Vector;

public final class KeyState {
	public static int keyState;
	private static int heldKeys;
	private static int pressedKeys;
	private static int doubleTapKeys;
	private static int lastTapKeys;
	private static int frameCounter;
	private static int[] keyQueue = new int[6];
	private static int queueHead;
	private static int queueTail;
	public static boolean playbackActive;
	private static Vector playbackQueue = new Vector();

	/**
	 * Both the digit-key character codes and the small codes 1 to 7 map to single bits, so '4'
	 * (52) and 3 both give 4. A code of -1 gives 524288, and any other code gives 0, which sets no
	 * bit.
	 */
	public static int keyToMask(final int keyCode) {
		int mask = 0;
		switch (keyCode) {
		case 50: // '2'
		case 1:
			mask = 1;
			break;

		case 56: // '8'
		case 2:
			mask = 2;
			break;

		case 52: // '4'
		case 3:
			mask = 4;
			break;

		case 54: // '6'
		case 4:
			mask = 8;
			break;

		case 53: // '5'
		case 5:
			mask = 262144;
			break;

		case 55: // '7'
			mask = 2048;
			break;

		case 6:
			mask = 65536;
			break;

		case 57: // '9'
			mask = 8192;
			break;

		case 7:
			mask = 131072;
			break;

		case 35: // '#'
			mask = 32768;
			break;

		case 42: // '*'
			mask = 16384;
			break;

		case 48: // '0'
			mask = 16;
			break;

		case 49: // '1'
			mask = 32;
			break;

		case 51: // '3'
			mask = 128;
			break;

		case -1:
			mask = 524288;
			break;

		default:
			mask = 0;
			break;
		}
		return mask;
	}

	public static void reset() {
		heldKeys = 0;
		pressedKeys = 0;
		doubleTapKeys = 0;
		frameCounter = 0;
		keyState = 0;
		for (int i = 0; i < 6; i++)
			keyQueue[i] = 0;

		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * Appends without clearing, so a new script queues behind any unfinished one. Values are kept
	 * as strings, and update() reads them back in groups of four.
	 */
	public static void startPlayback(final int keys[]) {
		playbackActive = true;
		for (int i = 0; i < keys.length; i++)
			playbackQueue.addElement(String.valueOf(keys[i]));

	}

	public static boolean anyPressed() {
		return pressedKeys != 0;
	}

	/**
	 * One slot always stays empty so that a full queue can be told from an empty one, which means
	 * at most five keys can wait. With head 0 and tail 5, (5 + 1) % 6 is 0, so the key is refused.
	 * Queued values are later used as masks as they stand.
	 */
	public static boolean enqueueKey(final int keyCode) {
		if ((queueTail + 1) % 6 == queueHead)
			return false;
		keyQueue[queueTail] = keyCode;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	public static void update() {
		int mask;
		int key;
		if (playbackActive) {
			// An empty queue ends playback; in state 8 the current state is set again.
			if (playbackQueue.size() == 0) {
				playbackActive = false;
				if (CGame.state == 8)
					CGame.setState(CGame.state);
				return;
			}
			// playback entries come in groups of four: key, key state, hold frames, gap frames
			final int holdFrames = Integer.parseInt((String) playbackQueue
					.elementAt(2));
			final int playbackKeyState = Integer.parseInt((String) playbackQueue
					.elementAt(1));
			final int gapFrames = Integer.parseInt((String) playbackQueue
					.elementAt(3));
			key = Integer.parseInt((String) playbackQueue.elementAt(0));
			switch (key) {
			default:
				mask = -1;
				break;

			case 0: // '\0'
				mask = 16;
				break;

			case 1: // '\001'
				mask = 32;
				break;

			case 2: // '\002'
				mask = 1;
				break;

			case 3: // '\003'
				mask = 128;
				break;

			case 4: // '\004'
				mask = 4;
				break;

			case 5: // '\005'
				mask = 262144;
				break;

			case 6: // '\006'
				mask = 8;
				break;

			case 7: // '\007'
				mask = 2048;
				break;

			case 8: // '\b'
				mask = 2;
				break;

			case 9: // '\t'
				mask = 8192;
				break;

			case 10: // '\n'
				mask = 16384;
				break;

			case 11: // '\013'
				mask = 32768;
				break;
			}
			if (playbackKeyState == 2)
				heldKeys &= ~mask;
			// Each frame holdFrames counts down while the mapped key is applied; a negative value
			// never counts down, so its group stays. At zero nothing is held, then gapFrames more
			// frames each call reset(), and only after that are the four entries removed, highest
			// index first so the lower indexes stay valid.
			if (holdFrames == 0) {
				mask &= ~mask;
				if (gapFrames > 0) {
					reset();
					playbackQueue.removeElementAt(3);
					playbackQueue.insertElementAt(String.valueOf(gapFrames - 1), 3);
					return;
				}
				playbackQueue.removeElementAt(3);
				playbackQueue.removeElementAt(2);
				playbackQueue.removeElementAt(1);
				playbackQueue.removeElementAt(0);
			} else if (holdFrames > 0) {
				playbackQueue.removeElementAt(2);
				playbackQueue.insertElementAt(String.valueOf(holdFrames - 1), 2);
			}
			// Edge detection: with 4 held last frame and 12 now, pressed becomes 8.
			pressedKeys = mask & ~heldKeys;
			heldKeys = mask;
		} else {
			// A queued key takes priority over the live keyState, one per frame in arrival order.
			if (queueTail == queueHead) {
				key = keyState;
			} else {
				key = keyQueue[queueHead];
				queueHead = (queueHead + 1) % 6;
			}
			pressedKeys = key & ~heldKeys;
			heldKeys = key;
		}
		frameCounter++;
		// A press that repeats the same mask within 10 frames of the first tap counts as a double
		// tap. For example, a first tap resets frameCounter to 0, and the same press five frames
		// later finds it at 5. lastTapKeys is then cleared so a third tap starts a new pair, and
		// doubleTapKeys lasts only until a frame with no new press.
		if (pressedKeys != 0) {
			if (lastTapKeys != 0 && frameCounter < 10
					&& lastTapKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastTapKeys = 0;
			} else {
				frameCounter = 0;
				doubleTapKeys = 0;
				lastTapKeys = pressedKeys;
			}
		} else if (doubleTapKeys != 0)
			doubleTapKeys = 0;
	}

	public static boolean isHeld(final int keyMask) {
		return (heldKeys & keyMask) != 0;
	}

	public static boolean isJustPressed(final int keyMask) {
		// A zero mask asks whether nothing at all was pressed this frame.
		if (keyMask == 0 && pressedKeys == 0) {
			return true;
		} else {
			return (pressedKeys & keyMask) != 0;
		}
	}
}
