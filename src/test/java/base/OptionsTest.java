package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 3: the option screens toggle sound, vibration and the rotated layout and show the on or off
 * label of each; without ISROTATE the rotate entry is hidden and cannot be reached.
 */
public class OptionsTest {
    static final int TEXT = 0xf0f0f0;

    /** Whether the third letter of a label, an OFF's F, shows on the row at y. */
    static boolean off(int y) {
        return shows(141, y + 2);
    }

    static boolean shows(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (Phone.pixel(x, y) == TEXT) {
                return true;
            }
            Phone.frames(1);
        }
        return false;
    }

    static void toOptions() {
        Phone.toMainMenu();
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(11, GameState.screenId);
    }

    @Test
    public void optionsToggleAndShowTheirLabels() {
        toOptions();
        assertArrayEquals(new int[] {1, 1, 0}, GameState.options);
        assertFalse(off(70));
        assertFalse(off(90));
        assertTrue(off(110));
        Phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(13, GameState.screenId);
        assertArrayEquals(new int[] {0, 0, 1}, GameState.options);
        assertTrue(off(70));
        assertTrue(off(90));
        assertFalse(off(110));
        Phone.tap(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertArrayEquals(new int[] {1, 1, 0}, GameState.options);
        assertFalse(off(70));
    }

    @Test
    public void withoutIsRotateTheRotateEntryIsHidden() {
        toOptions();
        assertTrue(shows(26, 112));
        GameState.rotateEnabled = 0;
        try {
            Phone.frames(2);
            assertFalse(shows(26, 112));
            assertFalse(off(110));
            Phone.tap(Phone.DOWN, Phone.DOWN);
            assertEquals(12, GameState.screenId);
        } finally {
            GameState.rotateEnabled = 1;
        }
    }
}
