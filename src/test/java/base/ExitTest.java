/*
 * Picks up the hint, fires at the exit to open the door, then fires again and checks that level 8,
 * the first bonus level, starts with the player at tile (3, 4).
 */
package base;

import static org.junit.Assert.assertEquals;

import base.game.Level;

import org.junit.Test;

/** Job 6: with the hint, fire at the exit opens the door; fire again enters the bonus level. */
public class ExitTest {
    /**
     * The plain colour of the door frames' image, as MakeData writes it.
     */
    static final int DOOR = 0x804010;

    @Test
    public void theHintOpensTheDoorAndTheBonusLevelLiesBehind() {
        Phone.newGame();
        Phone.hold(Phone.DOWN, "the hint", () -> GameState.hintFlag == 1);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameState.stageStep);
        Phone.walk(Phone.DOWN);
        assertEquals(DOOR, Phone.pixel(30, 208));
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameState.stageStep);
        Phone.waitFor("the open door", () -> Phone.pixel(30, 208) != DOOR);
        Phone.tap(Phone.FIRE);
        assertEquals(8, GameState.level);
        assertEquals(GameState.MODE_GAME, Level.mode);
        assertEquals(48, Phone.game.playerX);
        assertEquals(64, Phone.game.playerY);
    }
}
