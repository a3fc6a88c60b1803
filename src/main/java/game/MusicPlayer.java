/*
 * Caches one realized Player per sound id, creating it on first play, and routes each start either
 * to the single music slot or to SoundPlayer's effect slot, stopping whatever held that slot
 * first. A sound that could not be created is marked failed and skipped from then on; unload
 * closes a player and clears any slot that still points at it.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects, one MMAPI Player per sound id, read from /bin/music<id>.wav.
 * A loop count of -1 plays music (forever, one tune at a time); 1 or more plays a sound effect on
 * SoundPlayer's channel. Nothing plays while CGame.soundOn is off.
 */
public final class MusicPlayer {
    /**
     * Ids 0..15 only; play and unload ignore any other id.
     */
    private static Player[] players = new Player[16];
    /** Sounds whose player could not be made (no file, no audio line): not tried again. */
    private static boolean[] failed = new boolean[16];
    /** The music playing now, or null. */
    private static Player music;

    /** Plays sound id; loops -1 = repeat forever (music), n > 0 = n times (sound effect). */
    public static void play(int id, int loops) {
        if (!CGame.soundOn || id < 0 || id >= players.length || failed[id]) {
            return;
        }
        try {
            Player player = players[id];
            if (player == null) {
                InputStream in = GameMath.openResource("/bin/music" + id + ".wav");
                player = in == null ? null : Manager.createPlayer(in, "audio/x-wav");
                if (player == null) {
                    failed[id] = true;
                    return;
                }
                player.realize();
                players[id] = player;
            }
            // Music replaces music and an effect replaces the current effect, so one of each can
            // sound together.
            if (loops < 0) {
                stop();
                music = player;
            } else {
                SoundPlayer.stop();
                SoundPlayer.current = player;
            }
            // Stopping and rewinding first makes a repeated play of a cached player start from the
            // beginning.
            player.stop();
            player.setMediaTime(0);
            // Loop counts map as -1 for music, 1 for 0, else the given n; e.g. play(3, 2) plays
            // twice.
            player.setLoopCount(loops < 0 ? -1 : loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
            // Only a failure before the player was cached marks the id failed; a cached player
            // that fails to start is tried again next time.
            if (players[id] == null) {
                failed[id] = true;
            }
            System.out.println("sound " + id + ": " + e);
        }
    }

    /** Plays sound id as music, repeating. */
    public static void play(int id) {
        play(id, -1);
    }

    /** Stops the music. */
    public static void stop() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                // a closed player has nothing to stop
            }
            music = null;
        }
    }

    /** Closes the player of sound id and frees it. */
    public static void unload(int id) {
        if (id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        Player player = players[id];
        players[id] = null;
        if (player == music) {
            music = null;
        }
        if (player == SoundPlayer.current) {
            SoundPlayer.current = null;
        }
        try {
            player.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
