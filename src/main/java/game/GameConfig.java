package game;

/**
 * Fixed settings of this build.
 */
public final class GameConfig {
    /** Page opened by the main menu's "more games" entry: a local page, nothing outside this machine. */
    public static String moreGamesUrl = "http://127.0.0.1:18080/moregames";
}
