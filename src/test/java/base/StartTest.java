package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import base.game.GameCanvas;
import base.game.Level;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: the start reads /cfg.d, loads the menu, runs the frames; the splash leaves by key or timer. */
public class StartTest {
    @Test
    public void startReadsTheSettingsAndTheSplashLeaves() {
        Phone.start();
        // The key table takes the soft and arrow keys from /cfg.d.
        int[][] keys = {{9, -6}, {11, -7}, {10, -5}, {6, -1}, {7, -2}, {5, -3}, {4, -4}};
        for (int[] k : keys) {
            assertEquals(k[1], GameState.keyMap[k[0]][0]);
        }
        assertEquals(0, GameState.bgIndex);
        assertEquals(1, GameState.rotateEnabled);
        assertEquals(3, GameCanvas.scale);
        assertEquals(GameState.MODE_MENU, Level.mode);
        int toggle = GameState.frameToggle;
        Phone.waitFor("the next frame", () -> GameState.frameToggle != toggle);
        assertEquals(0, GameState.screenId);
        // Any key, even one with no action, leaves the splash.
        Phone.tap('7');
        assertEquals(1, GameState.screenId);
        // Left alone, the splash moves on by itself after its count of frames.
        GameState.screenId = 0;
        Phone.frames(10);
        assertEquals(0, GameState.screenId);
        Phone.waitFor("the timed move to the menu", () -> GameState.screenId == 1);
    }

    @Test
    public void aResumedMidletKeepsItsGame() throws Exception {
        Phone.start();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        Phone.frames(1);
        assertSame(Phone.game, Phone.display().getCurrent());
    }
}
