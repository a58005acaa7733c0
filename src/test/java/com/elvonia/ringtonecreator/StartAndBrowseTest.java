/*
 * Drives the ringtone MIDlet through the phone screens as a user would: starting it, browsing
 * folders up to the roots, filtering with Find, loading a song and refusing bad files.
 * @BeforeClass starts one phone session and puts three files into C:/Music/Album, and every test
 * then runs in that same session. NAME_ASCENDING runs the tests in name order, and each test
 * starts on the screen the one before it left. For example, job02 begins on the roots list that
 * job01 ends on.
 */
package com.elvonia.ringtonecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 3: start, browse and find, load a song. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndBrowseTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("browse");
        // Album gets a non-MP3 file named cover.jpg and two copies of the song, one with an
        // upper-case name; job02 expects only the two MP3s to be listed, so the browser must hide
        // cover.jpg and match the extension regardless of case.
        Phone.put("notmp3.mp3", "C:/Music/Album/cover.jpg");
        Phone.put("song.mp3", "C:/Music/Album/Second Song.mp3");
        Phone.put("song.mp3", "C:/Music/Album/SONG2.MP3");
    }

    /**
     * Reads every entry the list shows and sorts them, so the assertions do not depend on display
     * order.
     */
    private static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        // String order puts upper case before lower case: "SONG2.MP3" sorts before "Second
        // Song.mp3" because 'O' comes before 'e', and "Album/" comes before "notmp3.mp3".
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void job01StartPromptsThenBrowsesTheMusicFolderUpToTheRoots() throws Exception {
        Phone.dismiss("Select a Song to create your Ringtone.");
        List browser = Phone.waitForScreen(List.class, "Music/");
        assertEquals(Arrays.asList("..", "Album/", "notmp3.mp3", "song.mp3"), entries(browser));
        // Two steps up by ".." go from Music/ to C:/ and then to the list of roots.
        Phone.choose("..", "Select");
        Phone.waitForScreen(List.class, "C:/");
        Phone.choose("..", "Select");
        assertEquals(Arrays.asList("C:/", "E:/"), entries(Phone.waitForScreen(List.class, "[Roots]")));
    }

    @Test
    public void job02BrowseFindShowAllAndBack() throws Exception {
        // Starts from the roots list that job01 left on screen.
        Phone.choose("C:/", "Select");
        Phone.choose("Music/", "Select");
        Phone.choose("Album/", "Select");
        List album = Phone.waitForScreen(List.class, "Album/");
        assertEquals(Arrays.asList("..", "SONG2.MP3", "Second Song.mp3"), entries(album));
        Phone.choose("..", "Select");
        Phone.waitForScreen(List.class, "Music/");
        Phone.command("Find");
        javax.microedition.lcdui.Form find = Phone.waitForScreen(javax.microedition.lcdui.Form.class);
        ((javax.microedition.lcdui.TextField) find.get(0)).setString("SoN");
        Phone.command("OK");
        List found = Phone.waitForScreen(List.class, "Music/");
        // Polls the same List object instead of asserting at once; the wait for 4 entries below
        // shows that Show All refills this same list in place.
        Phone.waitFor("the find result", () -> found.size() == 3);
        assertEquals(Arrays.asList("..", "Album/", "song.mp3"), entries(found));
        Phone.command("Show All");
        Phone.waitFor("all files again", () -> found.size() == 4);
        Phone.command("Back");
        // Back leaves the browser for the editor, which shows "No Song" because nothing has been
        // loaded yet.
        RangeCanvas editor = Phone.waitForScreen(RangeCanvas.class, "Choose Start");
        assertTrue(Phone.texts(editor).contains("No Song"));
    }

    @Test
    public void job03LoadASongOpensTheEditorWithItsNameAndLength() throws Exception {
        RingtoneMidlet.getInstance().navigate((byte) 0);
        // The step above must have led to a list that holds song.mp3.
        Phone.choose("song.mp3", "Select");
        RangeCanvas editor = Phone.waitForScreen(RangeCanvas.class, "Choose Start");
        java.util.List<String> texts = Phone.texts(editor);
        assertTrue(texts.toString(), texts.contains("song"));
        assertTrue(texts.toString(), texts.contains("00:11"));
        // Loading a song is expected to save its folder as the music directory preference.
        assertEquals(Phone.MUSIC, RingtoneMidlet.getInstance().getPrefs().getMusicDirectory());
    }

    @Test
    public void job03NoMp3IsRefused() throws Exception {
        RingtoneMidlet.getInstance().navigate((byte) 0);
        Phone.choose("notmp3.mp3", "Select");
        Phone.dismiss("Not a valid MP3 file.");
        assertTrue(Phone.texts(Phone.waitForScreen(RangeCanvas.class, "Choose Start")).contains("No Song"));
    }

    @Test
    public void job03UnreadableFileIsRefused() throws Exception {
        // run() is called on the test's own thread, so the load has already failed by the time
        // dismiss looks for the alert.
        new FileLoadThread(RingtoneMidlet.getInstance(), Phone.MUSIC + "missing.mp3").run();
        Phone.dismiss("File access denied!");
        assertTrue(Phone.texts(Phone.waitForScreen(RangeCanvas.class)).contains("No Song"));
    }

    @Test
    public void job19ExitOnTheWaitAlertEndsTheMidlet() throws Exception {
        RingtoneMidlet midlet = RingtoneMidlet.getInstance();
        File pipe = new File(Phone.storage, "C:/Music/slow.mp3");
        // A named pipe blocks any reader until a writer opens it, so loading slow.mp3 stays stuck
        // behind the Loading alert; this needs the mkfifo command to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        midlet.goTo((byte) 1, Phone.MUSIC + "slow.mp3");
        Phone.waitForAlert("Loading...");
        // Checks that the MIDlet is still current before Exit, so the wait that follows shows that
        // Exit ended it.
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        Phone.command("Exit");
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Opening the pipe for writing and then closing it gives the blocked reader end of file,
        // so the loading thread can finish.
        new FileOutputStream(pipe).close();
    }
}
