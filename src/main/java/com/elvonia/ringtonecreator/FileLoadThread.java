package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Opens the chosen file on its own thread, then replaces the editor canvas and shows it, with an
 * alert on failure.
 */
final class FileLoadThread extends Thread {
    private final Object path;
    private RingtoneMidlet midlet;

    FileLoadThread(RingtoneMidlet ml, Object path2) {
        this.midlet = ml;
        this.path = path2;
    }

    public final void run() {
        // The creator is reset before opening so that nothing from a previously loaded file
        // remains.
        RingtoneMidlet.resetCreator(this.midlet);
        RingtoneMidlet.creatorOf(this.midlet).openSource((String) this.path);
        RingtoneMidlet.prefsOf(this.midlet).setMusicDirectory(((String) this.path).substring(0, ((String) this.path).lastIndexOf('/') + 1));
        RingtoneMidlet.prefsOf(this.midlet).save();

        Alert alert;
        // With no index the file could not be read. A fresh canvas is still installed so the alert
        // returns to an empty editor.
        if (RingtoneMidlet.creatorOf(this.midlet).getIndex() == null) {
            RingtoneMidlet.setEditor(this.midlet, new RangeCanvas(RingtoneMidlet.creatorOf(this.midlet)));
            alert = new Alert(null, "File access denied!", null, AlertType.INFO);
            Display.getDisplay(this.midlet).setCurrent(alert, RingtoneMidlet.editorOf(this.midlet));
            return;
        } else if (!RingtoneMidlet.creatorOf(this.midlet).getIndex().isValid()) {
            // An invalid file is discarded by resetting again before the new canvas is built
            // around the creator.
            RingtoneMidlet.resetCreator(this.midlet);
            RingtoneMidlet.setEditor(this.midlet, new RangeCanvas(RingtoneMidlet.creatorOf(this.midlet)));
            alert = new Alert(null, "Not a valid MP3 file.", null, AlertType.INFO);
            Display.getDisplay(this.midlet).setCurrent(alert, RingtoneMidlet.editorOf(this.midlet));
            return;
        } else {
            RingtoneMidlet.setEditor(this.midlet, new RangeCanvas(RingtoneMidlet.creatorOf(this.midlet)));
            try {
                RingtoneMidlet.editorOf(this.midlet).loadSong();
                Display.getDisplay(this.midlet).setCurrent(RingtoneMidlet.editorOf(this.midlet));
            } catch (Exception e) {
                // If loading fails, the canvas is cleared so it shows "No Song" behind the error
                // message.
                Alert alert2 = new Alert(null, e.getMessage(), null, AlertType.INFO);
                RingtoneMidlet.editorOf(this.midlet).clearSong();
                Display.getDisplay(this.midlet).setCurrent(alert2, RingtoneMidlet.editorOf(this.midlet));
                e.printStackTrace();
            }
        }
    }
}
