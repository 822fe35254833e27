/*
 * Checks that choosing exit on the title stops the game thread within ten seconds and leaves
 * BJGame no longer the emulator's current MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends GameTest {

    @Test
    public void exitFromTheTitleEndsTheGame() {
        keys("runModeSelect", LEFT, FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (gameThread.isAlive() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertFalse(gameThread.isAlive());
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof BJGame);
    }
}
