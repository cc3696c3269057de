/*
 * Unlocks the cheat, skips to the eighth level and checks that its exit moves to the menu on
 * screen 17, the name entry, with lives at 4, and that a death with the cheat on takes one life
 * and keeps the game running.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.game.Level;

import org.junit.Test;

/** Job 8: the eighth level's exit ends the game; a cheat reaches it. */
public class FinishTest {
    static void unlock() {
        if (!Phone.game.cheatUnlocked) {
            Phone.tap('1', '0', '3', '6', '9', '9');
        }
        assertTrue(Phone.game.cheatUnlocked);
    }

    @Test
    public void theEighthExitEndsTheGameWithoutTakingALife() {
        Phone.newGame();
        unlock();
        // Seven skips from level 0 reach level 7, the eighth.
        Phone.tap('0', '0', '0', '0', '0', '0', '0');
        assertEquals(7, GameState.level);
        Phone.walk(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameState.exitKind);
        Phone.waitFor("the end of the game", () -> Level.mode == GameState.MODE_MENU);
        assertEquals(4, GameState.lives);
        assertEquals(17, GameState.screenId);
    }

    @Test
    public void withTheCheatOnADeathOnlyTakesALife() {
        Phone.newGame();
        unlock();
        PlayTest.lifeLost(Phone.RIGHT, 0);
        assertEquals(2, GameState.lives);
        assertEquals(GameState.MODE_GAME, Level.mode);
    }
}
