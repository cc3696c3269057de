package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 10: the name entry grid, the high-score table with the new entry blinking, and the table kept
 * in the record store across a restart.
 */
public class HighScoreTest {
    static final int TEXT = 0xf0f0f0;

    @Test
    public void aNewHighScoreIsNamedShownAndKept() {
        Phone.toMainMenu();
        GameState.score = 1230;
        GameState.screenId = 17;
        Phone.frames(2);
        // Delete with no letter entered does nothing.
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(26, GameState.inputCursor);
        assertEquals(0, GameState.nameLength);
        // Up from the first row stops at 0; a ninth letter is not taken.
        Phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT);
        Phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(8, GameState.nameLength);
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE);
        assertEquals(7, GameState.nameLength);
        assertEquals(255, GameState.nameBuffer[7]);
        Phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals(15, GameState.screenId);
        assertEquals(1230, GameState.slotScores[0]);
        assertEquals(2, GameState.slotGrid[0][6]);
        assertEquals(0, GameState.lastSavedSlot);
        // Eight rows; the new one blinks until the back key.
        Phone.waitFor("the eighth row", () -> Phone.pixel(41, 55 + 7 * 14 + 2) == TEXT);
        boolean[] seen = new boolean[2];
        Phone.waitFor("the new row to blink", () -> {
            seen[Phone.pixel(41, 57) == TEXT ? 1 : 0] = true;
            return seen[0] && seen[1];
        });
        Phone.tap(Phone.BACK);
        assertEquals(-1, GameState.lastSavedSlot);
        assertEquals(5, GameState.screenId);

        // A restarted game reads the table from the record store.
        GameState.slotScores[0] = 0;
        new GameState((gameMIDlet) MIDletBridge.getCurrentMIDlet());
        assertEquals(1230, GameState.slotScores[0]);
        assertEquals(2, GameState.slotGrid[0][0]);
        assertTrue(GameState.slotScores[1] == 0);
    }
}
