package base;

import base.game.Level;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts base.gameMIDlet in MicroEmulator's headless mode, once a test JVM (surefire gives each
 * test class its own), and drives it with the phone's key codes.
 */
public class Phone {
    public static final int FIRE = -5, SOFT1 = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static GameState game;
    public static int vibrations;

    public static GameState start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "base.gameMIDlet"});
            final Device device = DeviceFactory.getDevice();
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class[] {Device.class}, (proxy, method, args) -> {
                        if (method.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }));
            waitFor("the menu", () -> Level.mode == GameState.MODE_MENU && GameState.running);
            game = (GameState) display().getCurrent();
            frames(2);
        }
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, a frame apart: the menus act on the press. */
    public static void tap(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            frames(1);
            display().keyReleased(key);
            frames(1);
        }
    }

    /** Holds the key until the condition holds, then lets it go. */
    public static void hold(int key, String what, BooleanSupplier until) {
        display().keyPressed(key);
        waitFor(what, until);
        display().keyReleased(key);
        frames(1);
    }

    /** Holds the key until the player stops moving, against the edge of the floor. */
    public static void walk(int key) {
        display().keyPressed(key);
        int[] last = {-1, -1};
        waitFor("the player to stop", () -> {
            boolean still = last[0] == game.playerX && last[1] == game.playerY;
            last[0] = game.playerX;
            last[1] = game.playerY;
            frames(3);
            return still && GameState.bannerTimer == 0;
        });
        display().keyReleased(key);
        frames(1);
    }

    /** From any menu screen or level, back to the main menu's first entry. */
    public static void toMainMenu() {
        start();
        for (int i = 0; Level.mode != GameState.MODE_MENU || GameState.screenId != 1; i++) {
            Assert.assertTrue("the main menu", i < 20);
            int s = GameState.screenId;
            if (Level.mode == GameState.MODE_MENU && s == 17) {
                tap(DOWN, DOWN, DOWN, FIRE);
            }
            tap(Level.mode == GameState.MODE_GAME || s > 10 && s < 16 ? BACK : UP);
        }
    }

    public static void newGame() {
        toMainMenu();
        tap(FIRE);
        waitFor("level 1", () -> Level.mode == GameState.MODE_GAME && GameState.running);
    }

    /** A new game walked down the left path to the exit, which picks up the life, hint and points. */
    public static void toExit() {
        newGame();
        walk(DOWN);
    }

    public static void frames(int count) {
        try {
            Thread.sleep(count * GameState.frameDelay + 10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            frames(0);
        }
    }

    /** The colour on the phone's screen at (x, y). */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
