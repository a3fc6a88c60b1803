/*
 * Stand-in for the SMS billing SDK (lt.sms.cm.CMSMS), which can't be had here.
 * It sends nothing: after sendSMS (and the second an SMS takes), getSendState answers 101
 * (failed), i.e. unpaid.
 * Only a test's own call to answerForTest may make it answer 100.
 * isMusic answers the sound choice from the setting "game.sound" (default on); moreGame notes
 * the request and ends the program.
 */
package lt.sms.cm;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class CMSMS {
    public static final int SENT = 100;
    public static final int FAILED = 101;
    public static final int PENDING = 0;

    /** How long a sent SMS takes to be answered, in ms. */
    private static final long SEND_MILLIS = 1500;
    private static int sendState = PENDING;
    private static long sentAt;
    private static int answer = FAILED;

    public static boolean isMusic() {
        return !"false".equals(System.getProperty("game.sound"));
    }

    /**
     * The SDK's more-games page takes the phone away from the game. It can't be had here: the
     * request is noted and the game ends as exitGame does.
     */
    public static void moreGame() {
        System.out.println("CMSMS stand-in: more games requested; the page is not available here");
        exitGame();
    }

    /** Ends the program. */
    public static void exitGame() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
        System.exit(0);
    }

    /** Sends nothing; the answer is unpaid unless a test set it. */
    public static void sendSMS(boolean showWait, boolean silent, String code) {
        sendState = answer;
        sentAt = System.currentTimeMillis();
    }

    public static int getSendState() {
        return System.currentTimeMillis() - sentAt < SEND_MILLIS ? PENDING : sendState;
    }

    /** For tests only: the answer that the next sendSMS gives (SENT or FAILED). */
    public static void answerForTest(int state) {
        answer = state;
        sendState = PENDING;
    }
}
