/*
 * Restarts a round: the current stage resets its entities and timers, and every projectile is
 * destroyed.
 */
package game;

/** The running level: starts the next round of an endless stage. */
public final class Level {
    /**
     * Next round of the current stage (after its quota was met): every tracked entity is put
     * back at its spawn point and made anew (its initState runs again, so enemies grow with
     * Stage.levelsCleared), the stage timers restart and the stage runs again.
     */
    public static void reset() {
        Stage stage = CGame.currentStage;
        if (stage != null) {
            stage.resetRound();
        }
        // Runs even when no stage is current, so projectiles never outlive a reset.
        Projectile.destroyAll();
    }

    private Level() {
    }
}
