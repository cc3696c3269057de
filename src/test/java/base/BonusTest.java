package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.game.Level;

import org.junit.Test;

/**
 * Job 7: the bonus level moves a tile at a time and pushes crates onto their targets; the room runs
 * from tile 2 to 8, the player starts at (3, 4), the crates stand at (5, 4) and (5, 6), their
 * targets at (8, 4) and (8, 6).
 */
public class BonusTest {
    static void toBonus() {
        Phone.toExit();
        Phone.tap(Phone.FIRE, Phone.FIRE);
        assertEquals(8, GameState.level);
    }

    /** Holds the key until a step starts, or for a second, then waits for the step's end. */
    static boolean step(int key) {
        Phone.display().keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (GameState.slideCounter == 0 && System.currentTimeMillis() < end) {
            Phone.frames(0);
        }
        boolean moved = GameState.slideCounter > 0;
        Phone.display().keyReleased(key);
        Phone.waitFor("the step's end", () -> GameState.slideCounter == 0);
        Phone.frames(1);
        return moved;
    }

    static void steps(int key, int count) {
        for (int i = 0; i < count; i++) {
            assertTrue(step(key));
        }
    }

    static void at(int tileX, int tileY) {
        assertEquals(tileX * 16, Phone.game.playerX);
        assertEquals(tileY * 16, Phone.game.playerY);
    }

    @Test
    public void cratesOnEveryTargetLeadToTheNextLevel() {
        toBonus();
        steps(Phone.RIGHT, 4);
        at(7, 4);
        assertEquals(1, Phone.game.map.grid[8][4]);
        steps(Phone.LEFT, 3);
        steps(Phone.DOWN, 2);
        steps(Phone.RIGHT, 2);
        assertEquals(-1, GameState.transitionTimer);
        steps(Phone.RIGHT, 1);
        assertTrue(GameState.transitionTimer > 0);
        Phone.waitFor("the next level", () -> GameState.level == 1 && Level.mode == GameState.MODE_GAME);
    }

    @Test
    public void pushesIntoASecondCrateOrAWallAreRefusedAndBackReturns() {
        toBonus();
        steps(Phone.UP, 1);
        steps(Phone.RIGHT, 2);
        steps(Phone.DOWN, 1);
        assertFalse(step(Phone.DOWN));
        at(5, 4);
        steps(Phone.LEFT, 1);
        steps(Phone.DOWN, 1);
        steps(Phone.RIGHT, 3);
        assertFalse(step(Phone.RIGHT));
        at(7, 5);
        assertEquals(1, Phone.game.map.grid[8][5]);
        Phone.tap(Phone.BACK);
        assertEquals(0, GameState.level);
        assertEquals(24, Phone.game.playerX);
        assertEquals(250, Phone.game.playerY);
    }
}
