// Stand-in for the publisher's portal/ad framework (kjf), which cannot be had. It shows no
// screen and loads nothing: it lets the application initialise itself and always lets it go on.
package kjf;

public final class M {

    private static GM started = null;

    private M() {
    }

    /**
     * On an application's first call it builds itself through kjfInitApp. The framework's splash
     * settings (colours, font, image, portal address and ids) are taken and not used.
     */
    public static boolean onStartApp(GM app, int a, int b, int c, int color, String font, String image, String text,
            String url, String ids, int mode, boolean flag) {
        if (started != app) {
            started = app;
            app.kjfInitApp();
        }
        return true;
    }

    public static boolean canDoNext() {
        return true;
    }

    public static boolean onDestroyApp() {
        return true;
    }
}
