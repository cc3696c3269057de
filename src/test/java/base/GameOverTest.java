package base;

import static org.junit.Assert.assertEquals;

import base.game.Level;

import org.junit.Test;

/** Job 9: losing the last life ends the game: name entry if the score ranks, else the menu. */
public class GameOverTest {

    @Test
    public void theLastLifeEndsTheGame() {
        Phone.newGame();
        PlayTest.lifeLost(Phone.RIGHT, 0);
        PlayTest.lifeLost(Phone.UP, 0);
        PlayTest.lifeLost(Phone.UP, 0);
        assertEquals(0, GameState.lives);
        Phone.hold(Phone.UP, "the trap", () -> GameState.bannerTimer > 0);
        Phone.waitFor("the end of the game", () -> Level.mode == GameState.MODE_MENU);
        // A score of 0 ranks no place.
        assertEquals(1, GameState.screenId);

        Phone.newGame();
        GameState.lives = 0;
        GameState.score = 500;
        Phone.hold(Phone.RIGHT, "the trap", () -> GameState.bannerTimer > 0);
        Phone.waitFor("the end of the game", () -> Level.mode == GameState.MODE_MENU);
        assertEquals(17, GameState.screenId);
    }
}
