/*
 * Wraps one MMAPI Player for previewing audio, built from a locator or from an MP3 input stream
 * and then realized. Each method first checks that a player exists and does nothing, or returns 0
 * or false, when there is none. Starting through play or resume also applies the device volume
 * kept in the app preferences.
 */
package com.elvonia.ringtonecreator;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {

    /**
     * Parallel arrays: the same index pairs a file extension with its MIME type.
     */
    private static String[] types = new String[] { "wav","mp3","mid","amr","wma" };
    private static String[] formats = new String[] { "audio/x-wav","audio/mpeg","audio/midi","audio/AMR","audio/wma" };

    private Player p;

    public AudioPlayer() {

    }

    public AudioPlayer(String pathname) throws IOException, MediaException {
        p = Manager.createPlayer(pathname);
        p.realize();
    }

    /**
     * The stream is always read as audio/mpeg. Failures are printed, not thrown; if creating the
     * player fails, the previous player stays in place.
     */
    public final void load(InputStream is) {
        try {
            p = Manager.createPlayer(is, "audio/mpeg");
            try {
                is.close();
            } catch(Exception e) {

            }
            p.realize();
        } catch(Exception e) {
            System.out.println("Problem creating player: " + e.toString());
        }
    }

    public final void applyVolume() {
        try {
            if(p == null) {
                return;
            }
            // Playback volume follows the device volume setting; VolumeControl takes 0 to 100.
            int volume = RingtoneMidlet.getInstance().getPrefs().getDeviceVolume();
            // getControl returns null where volume control is unsupported; the exception that
            // setLevel then raises is caught and printed here.
            VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
            vc.setLevel(volume);
        } catch(Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void play() throws MediaException {
        if(p == null) {
            return;
        }
        // Captures the position before start and sets it again afterwards, so playback goes on
        // from where it stood.
        long pos = p.getMediaTime();
        p.start();
        p.setMediaTime(pos);
        applyVolume();
    }

    public final void resume() throws MediaException {
        if(p == null) {
            return;
        }
        p.start();
        applyVolume();
    }

    public final void stop() throws MediaException {
        if(p == null) {
            return;
        }
        if(p.getState() != Player.CLOSED) {
            p.stop();
        }
    }

    /**
     * Returns the player's own value in microseconds, not the milliseconds that setMediaTime
     * takes.
     */
    public final long getMediaTime() {
        if(p == null) {
            return 0;
        }
        return p.getMediaTime();
    }

    /**
     * pos is in milliseconds and is multiplied by 1000 because Player media time is in
     * microseconds, so 2500 ms becomes 2,500,000. A pos of 0 is passed as Player.TIME_UNKNOWN
     * instead.
     */
    public final void setMediaTime(long pos) throws MediaException {
        if(p == null) {
            return;
        }
        if(pos == 0) {
            p.setMediaTime(Player.TIME_UNKNOWN);
        } else {
            p.setMediaTime(pos * 1000);
        }
    }

    public final void close() {
        if(p == null) {
            return;
        }
        if(p.getState() != Player.CLOSED) {
            p.close();
            p = null;
        }
    }

    public final boolean isStarted() {
        if(p == null) {
            return false;
        } else if(p.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    public final void addListener(PlayerListener pl) {
        if(p == null) {
            return;
        }
        p.addPlayerListener(pl);
    }

    public final void removeListener(PlayerListener pl) {
        if(p == null) {
            return;
        }
        p.removePlayerListener(pl);
    }

}
