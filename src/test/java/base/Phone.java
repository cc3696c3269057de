package base;

import base.game.Level;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts base.gameMIDlet in MicroEmulator's headless mode, once a test JVM, and drives it with key
 * codes as the phone's keypad would. Surefire gives each test class its own JVM.
 */
public class Phone {
    public static final int FIRE = -5, SOFT1 = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static GameState game;

    public static GameState start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "base.gameMIDlet"});
            waitFor("the menu", () -> Level.mode == GameState.MODE_MENU && GameState.running);
            game = (GameState) display().getCurrent();
        }
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
        frames(1);
    }

    public static void release(int key) {
        display().keyReleased(key);
        frames(1);
    }

    /** Presses and releases: enough for the menus, where a press acts at once. */
    public static void tap(int... keys) {
        for (int key : keys) {
            press(key);
            release(key);
        }
    }

    /** Holds the key until the condition holds, then lets it go. */
    public static void hold(int key, String what, BooleanSupplier until) {
        display().keyPressed(key);
        waitFor(what, until);
        display().keyReleased(key);
        frames(1);
    }

    public static void frames(int count) {
        try {
            Thread.sleep(count * GameState.frameDelay + 20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
