// Stand-in for the publisher's portal/ad framework (kjf), which cannot be had: its controller,
// which here has nothing to set up.
package kjf.ctrl;

public final class MM {

    private MM() {
    }

    public static void init() {
    }
}
