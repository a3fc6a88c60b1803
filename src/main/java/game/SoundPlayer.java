/*
 * Holds the single sound-effect Player that MusicPlayer.play sets, so that stop can halt it apart
 * from the music; stop clears the reference even when stopping the player throws.
 */
package game;

import javax.microedition.media.Player;

/**
 * The sound-effect channel: MusicPlayer.play starts short sounds (a loop count of 1 or more) here,
 * so that they can be stopped apart from the music.
 */
public final class SoundPlayer {
    /** The sound effect playing now, or null. */
    static Player current;

    /** Stops the current sound effect. */
    public static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
                // a player that is already closed has nothing to stop
            }
            current = null;
        }
    }
}
