/*
 * Drives the emulator through the activation screens against a local HTTP server. It checks that a
 * failed activation shows its status code, is not saved, and still lets the game go on to state 2.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.BindException;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.ActivationServer;

public class ActivationTest {
    @Test
    public void refusedActivationLeavesTheGameUnactivatedAndGoesOn() throws Exception {
        HttpServer server = null;
        try {
            // If the port is taken, server stays null, so the finally block leaves the other
            // listener running.
            server = ActivationServer.start(ActivationServer.PORT);
        } catch (BindException inUse) {
            // The stand-in started as the README says is already answering there.
        }
        try {
            Emulator.start();
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // Waits up to 5 s for state 0 with the pay prompt shown before any key is
                    // sent.
                    return CGame.state == 0 && ActivationScreen.payPromptShown;
                }
            }, 5000);
            // Key -6 is pressed twice: the first press shows the message checked next, and the
            // second sends the request, answered within 15 s by the retry screen.
            Emulator.press(-6);
            assertTrue(ActivationScreen.message.startsWith("尊敬的客户"));
            Emulator.press(-6);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return ActivationScreen.retryShown;
                }
            }, 15000);
            assertEquals("激活失败(状态码: 1300)", ActivationScreen.message);
            assertFalse(ActivationScreen.savedActivated);
            // Key -7 goes back to the pay prompt, and a second -7 moves the game to state 2 within
            // 2 s, still unactivated.
            Emulator.press(-7);
            assertTrue(ActivationScreen.payPromptShown);
            Emulator.press(-7);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return CGame.state == 2;
                }
            }, 2000);
            assertFalse(ActivationScreen.savedActivated);
        } finally {
            if (server != null) {
                server.stop(0);
            }
        }
    }
}
