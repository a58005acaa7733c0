/*
 * Loads a chosen file on a background thread and then decides which screen to show. It resets the
 * midlet's creator, opens the path as its source, stores the path's directory in the preferences,
 * and branches on the resulting index. A null index shows an access-denied alert. An invalid index
 * resets the creator again and alerts. Otherwise a new RangeCanvas loads the song and is shown.
 * Each branch installs a fresh RangeCanvas as the editor first, so every alert falls back to it.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

final class FileLoadThread extends Thread {
    private final String path;
    private RingtoneMidlet midlet;

    FileLoadThread(RingtoneMidlet midlet, String path) {
        this.midlet = midlet;
        this.path = path;
    }

    public final void run() {
        this.midlet.resetCreator();
        this.midlet.getCreator().openSource(this.path);
        // Keeps everything up to and including the last slash, so "/music/a.mp3" gives "/music/".
        // With no slash, lastIndexOf is -1 and the stored directory is the empty string.
        this.midlet.getPrefs().setMusicDirectory(this.path.substring(0, this.path.lastIndexOf('/') + 1));
        this.midlet.getPrefs().save();

        Alert alert;
        if (this.midlet.getCreator().getIndex() == null) {
            this.midlet.setEditor(new RangeCanvas(this.midlet.getCreator()));
            alert = new Alert(null, "File access denied!", null, AlertType.INFO);
            Display.getDisplay(this.midlet).setCurrent(alert, this.midlet.getEditor());
            return;
        } else if (!this.midlet.getCreator().getIndex().isValid()) {
            // Resets a second time, so the editor built next is given the reset creator rather
            // than the one that opened this file.
            this.midlet.resetCreator();
            this.midlet.setEditor(new RangeCanvas(this.midlet.getCreator()));
            alert = new Alert(null, "Not a valid MP3 file.", null, AlertType.INFO);
            Display.getDisplay(this.midlet).setCurrent(alert, this.midlet.getEditor());
            return;
        } else {
            this.midlet.setEditor(new RangeCanvas(this.midlet.getCreator()));
            try {
                this.midlet.getEditor().loadSong();
                Display.getDisplay(this.midlet).setCurrent(this.midlet.getEditor());
            } catch (Exception e) {
                Alert alert2 = new Alert(null, e.getMessage(), null, AlertType.INFO);
                // loadSong sets the duration and song name before creating the player, which can
                // throw. clearSong puts the labels back to the no-song state shown behind the
                // alert.
                this.midlet.getEditor().clearSong();
                Display.getDisplay(this.midlet).setCurrent(alert2, this.midlet.getEditor());
                e.printStackTrace();
            }
        }
    }
}
