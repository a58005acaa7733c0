/*
 * Stand-in for the phone's JSR-135 javax.microedition.media.Manager, in place of MicroEmulator's
 * (whose createPlayer(String) returns null and whose MP3 players need a sound card). Only the
 * members that the MIDlet calls. Its players are SilentPlayers: a phone with no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {

    private Manager() {
    }

    /**
     * Reads the media at the locator through Connector; a missing file fails with an IOException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                return createPlayer(in, "audio/mpeg");
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Reads the stream to its end.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            media.write(buffer, 0, read);
        }
        return new SilentPlayer(media.toByteArray(), type);
    }
}
