/*
 * Moves four entries down from the main menu's first entry, fires, then checks the game MIDlet no
 * longer runs.
 */
package base;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: the menu's quit entry ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.frames(2);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet);
    }
}
