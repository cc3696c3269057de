/*
 * Taps keys through the main menu and checks where each lands, by the timers MakeData writes: up
 * at the top and down at the bottom stay put, fire and the left soft key both open options, back
 * returns.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: on each menu screen the keys lead where the screen's timers say. */
public class MenuTest {
    static void expect(int screen, int... keys) {
        Phone.tap(keys);
        assertEquals(screen, GameState.screenId);
    }

    @Test
    public void keysLeadThroughTheMenu() {
        Phone.toMainMenu();
        expect(1, Phone.UP);
        expect(3, Phone.DOWN);
        expect(4, Phone.DOWN);
        expect(11, Phone.FIRE);
        expect(4, Phone.BACK);
        expect(11, Phone.SOFT1);
        expect(4, Phone.BACK);
        expect(5, Phone.DOWN);
        expect(15, Phone.FIRE);
        expect(5, Phone.BACK);
        expect(6, Phone.DOWN);
        expect(6, Phone.DOWN);
        expect(1, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void continueWithNothingSavedSaysSo() {
        Phone.toMainMenu();
        expect(16, Phone.DOWN, Phone.FIRE);
        // Any key, here 7, leaves screen 16 for screen 3.
        expect(3, '7');
    }
}
