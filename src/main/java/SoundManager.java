/*
 * Holds two MIDI players, one for the looping background track and one for win and lose jingles,
 * each built from a resource, realized, prefetched and set to volume 80. loadBgm and loadJingle
 * stop and close the current player and swap in a new one without starting it, so background music
 * needs startBgm or restartBgm afterwards, as GameLoop does. Failures are printed and swallowed,
 * leaving the field on whatever player was last assigned.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    private Player bgmPlayer = null;
    Player jinglePlayer = null;
    /**
     * Two flags, zeroed at construction; startBgm and restartBgm set index 0 to 1 and nothing in
     * this class clears it again.
     */
    byte[] playFlags;

    public SoundManager() {
        try {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/logo.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            VolumeControl vol = (VolumeControl) bgmPlayer.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(80);
            }

            jinglePlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/win.mid"), "audio/midi");
            jinglePlayer.realize();
            jinglePlayer.prefetch();
            vol = (VolumeControl) jinglePlayer.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create play flags
        playFlags = new byte[2];

        clearFlags();
    }

    /**
     * phase 0 to 3 selects logo, scene1, scene2 or scene3; any other value leaves the stream null
     * for createPlayer.
     */
    public final void loadBgm(int phase) {
        try {
            // The old player is stopped and closed before the field is replaced, which releases
            // its resources.
            bgmPlayer.stop();
            bgmPlayer.close();

            InputStream res = null;

            if (phase == 0) {
                res = getClass().getResourceAsStream("/sound/logo.mid");
            } else if (phase == 1) {
                res = getClass().getResourceAsStream("/sound/scene1.mid");
            } else if (phase == 2) {
                res = getClass().getResourceAsStream("/sound/scene2.mid");
            } else if (phase == 3) {
                res = getClass().getResourceAsStream("/sound/scene3.mid");
            }

            bgmPlayer = Manager.createPlayer(res, "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            VolumeControl vol = (VolumeControl) bgmPlayer.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * role 0 loads the win clip and 1 the lose clip; other values leave the stream null.
     */
    public final void loadJingle(int role) {
        try {
            jinglePlayer.stop();
            jinglePlayer.close();

            InputStream res = null;

            if (role == 0) {
                res = getClass().getResourceAsStream("/sound/win.mid");
            } else if (role == 1) {
                res = getClass().getResourceAsStream("/sound/lose.mid");
            }

            jinglePlayer = Manager.createPlayer(res, "audio/midi");
            jinglePlayer.realize();
            jinglePlayer.prefetch();
            VolumeControl vol = (VolumeControl) jinglePlayer.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(80);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearFlags() {
        for (int i = 0; i < 2; i++) {
            playFlags[i] = 0;
        }
    }

    public final void startBgm() {
        // With sound off nothing happens, not even stopping the players.
        if (BombCanvas.soundOn) {
            try {
                // Both players are stopped first, since setLoopCount may not be called on a
                // started player; the track is then rewound and set to loop without end (-1).
                stopAll();
                playFlags[0] = 1;
                bgmPlayer.setMediaTime(0);
                bgmPlayer.setLoopCount(-1);
                bgmPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void restartBgm() {
        if (BombCanvas.soundOn) {
            try {
                stopAll();
                playFlags[0] = 1;
                bgmPlayer.setMediaTime(0);
                bgmPlayer.setLoopCount(-1);
                bgmPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each stop has its own try, so a failure on one player does not skip the other.
     */
    public final void stopAll() {
        if (bgmPlayer != null) {
            try {
                bgmPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (jinglePlayer != null) {
            try {
                jinglePlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
