/*
 * Works the main menu after Phone.toMenu, which answers the splash sound prompt with -6 so sound
 * starts on. The cursor moves with DOWN or UP and FIRE chooses: one step down toggles sound, two
 * steps down open paged help. UP from the first entry reaches exit, which ends the game loop and
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void splashSoundOnOpensMenuAndSoundEntryTurnsItOff() {
        Phone phone = new Phone().toMenu();
        assertTrue(BombCanvas.soundOn);
        assertTrue(phone.canvas.soundToggle);
        phone.press(phone.key(Canvas.DOWN));
        phone.press(phone.key(Canvas.FIRE));
        // soundToggle is the canvas's menu state and soundOn the static flag; both must turn off
        // together.
        Phone.waitFor("sound is off", () -> !phone.canvas.soundToggle);
        assertFalse(BombCanvas.soundOn);
        phone.exit();
    }

    @Test
    public void helpPagesTurnAndStopAtTheLastPage() {
        Phone phone = new Phone().toMenu();
        BombCanvas c = phone.canvas;
        phone.press(phone.key(Canvas.DOWN));
        phone.press(phone.key(Canvas.DOWN));
        phone.press(phone.key(Canvas.FIRE));
        Phone.waitFor("the help text shows", () -> c.lineCount > 0);
        // Pages count from 0, so the last page is lineCount / linesPerPage; for example, 25 lines
        // at 10 per page give pages 0, 1 and 2.
        int lastPage = c.lineCount / c.linesPerPage;
        assertTrue("help fills more than one page", lastPage > 0);
        // UP on page 0 and DOWN on the last page must both leave pageIndex where it is.
        phone.press(phone.key(Canvas.UP));
        assertEquals("no page before the first", 0, c.pageIndex);
        for (int page = 1; page <= lastPage; page++) {
            phone.press(phone.key(Canvas.DOWN));
            assertEquals(page, c.pageIndex);
        }
        phone.press(phone.key(Canvas.DOWN));
        assertEquals("no page after the last", lastPage, c.pageIndex);
        phone.press(phone.key(Canvas.UP));
        assertEquals(lastPage - 1, c.pageIndex);
        int lines = c.lineCount;
        phone.betweenPasses();
        // While hidden the canvas shows a single line (lineCount 1); resuming with -7 must bring
        // back the full help text with its old line count.
        c.hideNotify();
        assertTrue(c.paused);
        assertEquals(1, c.lineCount);
        phone.press(-7);
        assertFalse(c.paused);
        assertEquals("the help text comes back", lines, c.lineCount);
        phone.exit();
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = new Phone().toMenu();
        BnbMIDlet midlet = BnbMIDlet.getInstance();
        phone.press(phone.key(Canvas.UP));
        phone.press(phone.key(Canvas.FIRE));
        // The harness's exit sets this same screenState 99, so both ways of stopping end the loop
        // through that state.
        Phone.waitFor("the game loop ends", Phone::stopped);
        Phone.waitFor("the MIDlet is gone", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(99, phone.canvas.screenState);
    }
}
