package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 5: moving on the floor, the items, and the traps and movers that take a life. */
public class PlayTest {
    static final int ICONS = 0xe03030;

    /** Holds the key until a banner starts, then waits for it to take a life. */
    static void lifeLost(int key, int exitKind) {
        Phone.hold(key, "a banner", () -> GameState.bannerTimer > 0);
        assertEquals(exitKind, GameState.exitKind);
        int lives = GameState.lives;
        Phone.waitFor("the banner's end", () -> GameState.bannerTimer == 0);
        assertEquals(lives - 1, GameState.lives);
    }

    @Test
    public void walkingDownTheLeftPathPicksUpLifeHintAndPoints() {
        Phone.toExit();
        assertEquals(4, GameState.lives);
        assertEquals(1, GameState.hintFlag);
        Phone.waitFor("the points to flow into the score", () -> GameState.pendingScore == 0);
        assertEquals(GameState.scoreValues[GameState.items[2][0]], GameState.score);
        assertEquals(0, GameState.items[3][1]);
        // Three life icons of four lives, and the hint icon.
        Phone.frames(1);
        assertEquals(ICONS, Phone.pixel(2 + 2 * 17 + 5, 7));
        assertNotEquals(ICONS, Phone.pixel(2 + 3 * 17 + 5, 7));
        assertEquals(ICONS, Phone.pixel(88, 7));
    }

    @Test
    public void theFeetStayInsideTheFloor() {
        Phone.newGame();
        Phone.walk(Phone.LEFT);
        assertEquals(14, Phone.game.playerX);
        Phone.walk(Phone.UP);
        assertEquals(4, Phone.game.playerY);
        // The corridor between the rooms is two tiles wide.
        Phone.hold(Phone.DOWN, "the corridor", () -> Phone.game.playerY >= 145);
        Phone.walk(Phone.RIGHT);
        assertEquals(29, Phone.game.playerX);
    }

    @Test
    public void theTrapTakesALifeAndVibratesWhenVibrationIsOn() {
        Phone.newGame();
        Phone.vibrations = 0;
        lifeLost(Phone.RIGHT, 0);
        assertEquals(1, Phone.vibrations);
        // The player is put back below the trap; walking up finds it again.
        assertEquals(39, Phone.game.playerY);
        GameState.options[1] = 0;
        lifeLost(Phone.UP, 0);
        GameState.options[1] = 1;
        assertEquals(1, Phone.vibrations);
    }

    @Test
    public void aMoverTakesALife() {
        Phone.newGame();
        Phone.hold(Phone.RIGHT, "the movers' field", () -> Phone.game.playerX >= 80);
        // Standing in the second mover's lane.
        Phone.hold(Phone.DOWN, "the lane", () -> Phone.game.playerY >= 64);
        lifeLost(Phone.FIRE, 1);
    }
}
