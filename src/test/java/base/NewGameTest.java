package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import base.game.Level;

import org.junit.Test;

/** Job 4: a new game starts the first level with 3 lives and no score; its icon shows, then goes. */
public class NewGameTest {
    static final int ICON = 0x0040c0;

    @Test
    public void newGameStartsTheFirstLevel() {
        Phone.newGame();
        assertEquals(0, GameState.level);
        assertEquals(GameState.MODE_GAME, Level.mode);
        assertEquals(3, GameState.lives);
        assertEquals(0, GameState.score);
        Phone.waitFor("the level icon", () -> Phone.pixel(100, 118) == ICON);
        Phone.waitFor("the icon to blink out", () -> GameState.hintTimer == 0);
        Phone.frames(2);
        assertNotEquals(ICON, Phone.pixel(100, 118));
    }
}
