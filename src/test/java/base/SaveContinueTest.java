/*
 * Plays to the exit, saves with the back key, changes the lives, then continues and checks the
 * level, position, score, items and mover come back.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.game.Level;

import org.junit.Test;

/** Job 11: the back key saves the game and Continue restores it. */
public class SaveContinueTest {
    @Test
    public void backSavesAndContinueRestores() {
        Phone.toExit();
        // Points still flowing into the score are counted, as the save puts them into the score.
        int score = GameState.score + GameState.pendingScore;
        Phone.tap(Phone.BACK);
        assertEquals(GameState.MODE_MENU, Level.mode);
        assertEquals(2, GameState.screenId);
        assertEquals(score, GameState.score);
        int mover = Phone.game.map.offsetX[0];
        // Changed after saving, so getting four back shows the lives come from the save.
        GameState.lives = 1;
        Phone.tap(Phone.UP, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the saved level", () -> Level.mode == GameState.MODE_GAME);
        assertEquals(0, GameState.level);
        assertEquals(24, Phone.game.playerX);
        assertEquals(284, Phone.game.playerY);
        assertEquals(4, GameState.lives);
        assertEquals(score, GameState.score);
        assertEquals(1, GameState.hintFlag);
        // The mover may have moved a little, so only a match within 20 is asked.
        assertTrue(Math.abs(Phone.game.map.offsetX[0] - mover) < 20);
        assertEquals(1, GameState.items[1][1]);
        assertEquals(0, GameState.items[3][1]);
    }
}
