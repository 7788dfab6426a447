// Stand-in for the publisher's portal/ad framework (kjf), which cannot be had: the application
// side of it, the calls the framework makes back into the MIDlet.
package kjf;

public interface GM {

    void kjfInitApp();

    void kjfRestartApp() throws Exception;

    void kjfPauseApp() throws Exception;
}
