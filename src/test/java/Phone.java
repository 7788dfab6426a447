import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts BnbMIDlet in MicroEmulator's headless emulator, the way the phone starts it, and works the
 * canvas through its own key handlers.
 */
final class Phone {

    final BombCanvas canvas;

    Phone() {
        BnbMIDlet before = BnbMIDlet.getInstance();
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "BnbMIDlet"});
        waitFor("the MIDlet shows its canvas", () -> BnbMIDlet.getInstance() != before
                && Display.getDisplay(BnbMIDlet.getInstance()).getCurrent() instanceof BombCanvas);
        canvas = (BombCanvas) Display.getDisplay(BnbMIDlet.getInstance()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the game loop sleeps between two passes, so that what follows lands whole in the next pass. */
    void betweenPasses() {
        waitFor("the game loop sleeps", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof GameLoop && t.isAlive()) {
                    StackTraceElement[] stack = t.getStackTrace();
                    return stack.length > 0 && stack[0].getMethodName().equals("sleep");
                }
            }
            return false;
        });
    }

    void passes(int count) {
        int end = canvas.passCount + count;
        waitFor(count + " passes", () -> canvas.passCount >= end);
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    void hold(int keyCode) {
        betweenPasses();
        canvas.keyPressed(keyCode);
    }

    void release(int keyCode) {
        betweenPasses();
        canvas.keyReleased(keyCode);
    }

    void press(int keyCode) {
        hold(keyCode);
        waitFor("the key is taken", () -> !isSet(keyCode));
        canvas.keyReleased(keyCode);
    }

    private boolean isSet(int keyCode) {
        return canvas.keySoftLeft + canvas.keySoftRight + canvas.keySelect + canvas.key1 + canvas.key3
                + canvas.keyUp + canvas.keyDown + canvas.keyLeft + canvas.keyRight > 0;
    }

    /** Through the splash with the sound on, and on to the menu. */
    Phone toMenu() {
        waitFor("the splash asks for sound", () -> canvas.splashTick == 45);
        press(-6);
        waitFor("the menu opens", () -> canvas.screenState == 1);
        return this;
    }

    /** From the menu through the selection (character type, level) into the level, all other actors taken out when alone. */
    Phone toLevel(int type, int level, boolean alone) {
        toMenu();
        press(key(Canvas.FIRE));
        waitFor("the selection opens", () -> canvas.screenState == 2 && canvas.drawMode == 0);
        for (int i = 0; i < type; i++) {
            press(key(Canvas.RIGHT));
        }
        for (int i = 0; i < level; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
        waitFor("the level opens", () -> canvas.screenState == 3 && canvas.drawMode == 0 && canvas.phase == 1
                && canvas.actors[0].state == 0);
        if (alone) {
            betweenPasses();
            canvas.actors = new Npc[]{canvas.actors[0]};
        }
        return this;
    }

    Npc player() {
        return canvas.actors[0];
    }

    /** Clears the map to floor and moves the player onto (col, row); returns between two passes once the player stands there. */
    void clearMap(int col, int row) {
        betweenPasses();
        for (int r = 0; r < BombCanvas.mapRows; r++) {
            for (int c = 0; c < BombCanvas.mapCols; c++) {
                BombCanvas.mapTiles[r][c] = 0;
            }
        }
        player().x += (col - player().tileX) * 24;
        player().y += (row - player().tileY) * 24;
        passes(1);
        betweenPasses();
    }

    void exit() {
        canvas.screenState = 99;
        waitFor("the game loop ends", Phone::stopped);
    }

    static boolean stopped() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof GameLoop && t.isAlive()) {
                return false;
            }
        }
        return true;
    }
}
