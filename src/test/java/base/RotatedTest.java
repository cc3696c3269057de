package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: with the rotated layout the level loads turned, plays the same and saves unturned. */
public class RotatedTest {
    @Test
    public void aRotatedLevelPlaysTheSame() {
        OptionsTest.toOptions();
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameState.options[2]);
        Phone.newGame();
        // The start (24, 24) turned: x = 320 - (24 + 16).
        assertEquals(280, Phone.game.playerX);
        assertEquals(24, Phone.game.playerY);
        // The level icon stands upright.
        Phone.waitFor("the turned level icon", () -> Phone.pixel(80, 140) == NewGameTest.ICON);
        Phone.walk(Phone.LEFT);
        assertEquals(4, GameState.lives);
        assertEquals(1, GameState.hintFlag);
        Phone.tap(Phone.BACK);
        assertEquals(24, Phone.game.playerX);
        assertEquals(289, Phone.game.playerY);
        Phone.tap(Phone.UP, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the saved level", () -> Phone.game.playerX == 15);
        assertEquals(24, Phone.game.playerY);
        Phone.tap(Phone.FIRE, Phone.FIRE);
        assertEquals(8, GameState.level);
        assertEquals(240, Phone.game.playerX);
        assertEquals(48, Phone.game.playerY);
    }
}
