/*
 * A single shared flag hands a cleared stage over to the result screen; the class is never
 * instantiated.
 */
package game;

/** The stage-result screen: active from a cleared stage until its frame (GameUi 17) opens. */
public final class StageResult {
    /** Set when a stage reports completion; GameUi clears it when it shows the result. */
    public static boolean active;

    private StageResult() {
    }
}
