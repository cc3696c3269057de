package base;

import static org.junit.Assert.assertEquals;

import base.game.Level;

import org.junit.Test;

/** Job 13: the keys 1 0 3 6 9 9, then 0, skip to the next level, from the eighth to the first. */
public class CheatTest {
    @Test
    public void theCheatSkipsToTheNextLevelAndWraps() {
        Phone.newGame();
        Phone.tap('1', '0', '3', '6', '9');
        assertEquals(0, GameState.level);
        Phone.tap('9', '0');
        assertEquals(1, GameState.level);
        assertEquals(1, GameState.stageStep);
        assertEquals(1, GameState.hintFlag);
        Phone.tap('0', '0', '0', '0', '0', '0');
        assertEquals(7, GameState.level);
        Phone.tap('0');
        assertEquals(0, GameState.level);
        assertEquals(GameState.MODE_GAME, Level.mode);
    }
}
