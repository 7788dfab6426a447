/*
 * MIDlet entry point: kjfInitApp builds the Display and BombCanvas and records the instance,
 * startApp shows that canvas once M.onStartApp returns true, and exitapp or destroyApp take the
 * screen down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import kjf.GM;
import kjf.M;
import kjf.ctrl.MM;

public class BnbMIDlet extends MIDlet implements GM {

    private Display display;
    private BombCanvas canvas;
    /**
     * Null until kjfInitApp runs, so getInstance returns null before that.
     */
    private static BnbMIDlet self = null;

    /**
     * canvas is only assigned in kjfInitApp, so that must have run before startApp gets past the
     * check, or showCanvas is called on null.
     */
    public void startApp() {
        MM.init();
        if (!M.onStartApp(this, 0, 0, 0, 0xffffff, "BOLD", "/ppt.png", null, "http://portal.example/jh.jsp?app007_832", "0000,app007,partnertb,partner_jh,", 0, true)) {
            return;
        }
        canvas.showCanvas();
    }

    public static BnbMIDlet getInstance() {
        return self;
    }

    public void exitapp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseApp() {
        if (!M.canDoNext()) {
            return;
        }
    }

    public void destroyApp(boolean unconditional) {
        if (!M.onDestroyApp()) {
            return;
        }
        canvas = null;
        display.setCurrent(null);
        notifyDestroyed();
    }

    public void kjfRestartApp() throws Exception {
        startApp();
    }

    public void kjfPauseApp() throws Exception {
        pauseApp();
    }

    public void kjfInitApp() {
        canvas = null;
        display = Display.getDisplay(this);
        canvas = new BombCanvas(display, this);
        self = this;
    }
}
