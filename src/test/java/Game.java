import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Plays the real MIDlet in MicroEmulator's headless host (memory RMS), through the canvas' own
 * key handlers, the way a player's keys reach it.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The item types of the menu a key was last pressed in, if any: a new menu has new arrays. */
    static byte[] pressedMenu;

    interface Condition {
        boolean holds();
    }

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        await("the canvas", new Condition() {
            public boolean holds() {
                return MainMidlet.game != null;
            }
        });
    }

    /** From the start to the main menu, answering the sound question. */
    static void toMainMenu(boolean sound) {
        start();
        while (!(GameCanvas.gameState == 4 && GameCanvas.previousState == 11)) {
            press(SELECT);
            sleep(100);
        }
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        awaitMenu(2);
    }

    /**
     * Skips the lines of a cutscene with the right soft key until the game goes on, or until the
     * final art (stage 34) waits for a key.
     */
    static void skipCutscene() {
        awaitState(10);
        await("the end of the cutscene", new Condition() {
            public boolean holds() {
                if (GameCanvas.gameState == 12) {
                    press(RIGHT_SOFT);
                    sleep(100);
                }
                return GameCanvas.gameState != 10 && GameCanvas.gameState != 12 || GameCanvas.sceneStage == 34;
            }
        });
    }

    static void awaitDriving(final int sceneStage) {
        await("a run in scene stage " + sceneStage, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 7 && GameCanvas.sceneStage == sceneStage;
            }
        });
    }

    static void press(int keyCode) {
        pressedMenu = GameCanvas.itemTypes;
        MainMidlet.game.keyPressed(keyCode);
        MainMidlet.game.keyReleased(keyCode);
    }

    static void hold(int keyCode, int ms) {
        MainMidlet.game.keyPressed(keyCode);
        sleep(ms);
        MainMidlet.game.keyReleased(keyCode);
    }

    /**
     * Presses the key and waits for the game to take it from its one event slot: menus, text boxes
     * and the slot panel clear it once they have done what it asks.
     */
    static void pressTaken(int keyCode) {
        press(keyCode);
        awaitKeyTaken();
    }

    static void awaitKeyTaken() {
        await("the key to be taken", new Condition() {
            public boolean holds() {
                return GameCanvas.inputEvent == 0;
            }
        });
    }

    /** Holds the key until the game shows what it does, then lets go. */
    static void holdUntil(int keyCode, String what, Condition condition) {
        MainMidlet.game.keyPressed(keyCode);
        await(what, condition);
        MainMidlet.game.keyReleased(keyCode);
    }

    /** Waits for runMenu to be open over the given state. */
    static void awaitMenu(final int state) {
        await("a menu over state " + state, new Condition() {
            public boolean holds() {
                byte[] types = GameCanvas.itemTypes;
                return GameCanvas.gameState == 4 && GameCanvas.previousState == state && types != null && types != pressedMenu;
            }
        });
        sleep(50);
    }

    static void awaitState(final int state) {
        await("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        });
    }

    /** Moves the selection of the open menu down to the item with the key, then selects it. */
    static void choose(int key) {
        for (int i = 0; GameCanvas.itemKeys[GameCanvas.selectedIndex] != key; i++) {
            if (i > 20) {
                throw new AssertionError("no menu item " + key);
            }
            pressTaken(DOWN);
        }
        press(SELECT);
    }

    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    /** Level and day of the run saved in RMS. */
    static String savedRun() {
        DataInputStream save = GameCanvas.openRecordStream("save");
        try {
            return "level " + save.readInt() + ", day " + save.readInt();
        } catch (IOException e) {
            throw new AssertionError(e);
        } finally {
            GameCanvas.closeStore(GameCanvas.recordStore);
        }
    }

    /** The emulator's screen, as the game last painted it. */
    static Image screen() {
        sleep(150);
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    /** Waits for the screen to show the colour at the point. */
    static void awaitPixel(String what, final int x, final int y, final int rgb) {
        await(what, new Condition() {
            public boolean holds() {
                return pixel(screen(), x, y) == rgb;
            }
        });
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
