/*
 * Drives the ringtone menu on its own emulated phone and checks what each entry produces: the
 * preview's working file, fade and volume changes to each frame's global_gain, the stored length,
 * saving with its name and folder rules and its error alert, and the settings that come back after
 * a restart. Saved files are compared byte for byte with exact slices of the source song, found
 * through a frame index built from the same bytes. The last two tests call RingtoneCreator
 * directly to check how start and end times map to index entries and that a save without a name is
 * refused. A reset before each test puts back the length and save folder that earlier tests
 * change.
 */
package com.elvonia.ringtonecreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Mp3Frames;

/** Jobs 8 to 13 and 17: the ringtone menu, its forms and the saved file; the cut's rules. */
public class RingtoneMenuTest {

    /**
     * The default save folder; saved files land under C:/Tones in the phone's storage.
     */
    private static final String TONES = "file:///C:/Tones/";

    private static byte[] song;
    /**
     * Index of the song built from the same bytes: table[second][tenth][0] is the byte offset of
     * that point.
     */
    private static int[][][] table;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Starts this class's own phone under target/phones/menu, separate from the editor tests.
        Phone.start("menu");
        song = Phone.resource("song.mp3");
        table = new unnamed.FrameIndex(new java.io.ByteArrayInputStream(song)).table;
    }

    /** The cut's length and the save folder as a new phone has them; each test changes them. */
    @Before
    public void defaults() {
        // A length of 30 s runs past the song's end, so a cut from second 0 ends at the song's 10
        // s entry.
        RingtoneMidlet.getInstance().getPrefs().setRingtoneLength(30);
        RingtoneMidlet.getInstance().getPrefs().setToneDirectory(TONES);
    }

    /** The source bytes from one index entry to another. */
    private static byte[] cut(int fromSecond, int fromTenth, int toSecond, int toTenth) {
        // A half-open byte range: for example, cut(8, 0, 10, 0) copies from the offset at 8.0 s up
        // to, but not including, the one at 10.0 s.
        return Arrays.copyOfRange(song, table[fromSecond][fromTenth][0], table[toSecond][toTenth][0]);
    }

    private static Form open(String entry, String title) throws Exception {
        Phone.select(entry);
        return Phone.waitForScreen(Form.class, title);
    }

    /** Saves from the menu under a name and returns the file's bytes. */
    private static byte[] save(String name, String folder) throws Exception {
        open("Save Ringtone", "Save Ringtone");
        // The path is relative to the phone's storage, for example C:/Tones/faded.mp3.
        return Phone.save(name, folder + name + ".mp3");
    }

    /** global_gain changes, frame by frame, from the plain cut to the saved one. */
    private static int[] gainChanges(byte[] plain, byte[] saved) {
        // Frame offsets come from the plain cut, so both files must have the same length; the gain
        // changes are made in place, frame by frame.
        List<Integer> frames = Mp3Frames.offsets(plain, 0);
        assertEquals(plain.length, saved.length);
        int[] change = new int[frames.size()];
        for (int i = 0; i < change.length; i++) {
            change[i] = Mp3Frames.gain(saved, frames.get(i)) - Mp3Frames.gain(plain, frames.get(i));
            // Each changed frame must still pass its CRC check.
            assertTrue(Mp3Frames.crcHolds(saved, frames.get(i)));
        }
        return change;
    }

    @Test
    public void job08PreviewPlaysAWorkingFileThatIsRemovedAfterwards() throws Exception {
        // From 8 s, with the 30 s length held to the song, the preview covers 8.0 s to 10.0 s.
        javax.microedition.lcdui.List menu = Phone.menuFrom(8);
        File work = new File(Phone.storage, "C:/Tones/process_9472.mp3");
        Phone.select("Preview Ringtone");
        Phone.waitFor("Stop Preview", () -> "Stop Preview".equals(menu.getString(menu.getSelectedIndex())));
        // While the preview plays, the working file holds exactly the cut's bytes.
        assertArrayEquals(cut(8, 0, 10, 0), Phone.read("C:/Tones/process_9472.mp3"));
        Phone.select("Stop Preview");
        Phone.waitFor("Preview Ringtone", () -> "Preview Ringtone".equals(menu.getString(0)));
        // Stopping the preview removes the working file.
        assertFalse(work.exists());
        // played to its end, 2 s later
        Phone.select("Preview Ringtone");
        Phone.waitFor("Stop Preview", () -> "Stop Preview".equals(menu.getString(0)));
        // Played out, the 2 s preview turns the entry back and also deletes the working file.
        Phone.waitFor("the end of the preview", () -> "Preview Ringtone".equals(menu.getString(0)) && !work.exists());
    }

    @Test
    public void job09FadeRampsTheStartAndTheEndAndBecomesTheDefault() throws Exception {
        Phone.menuFrom(0);
        Form fade = open("Add Fade", "Fade Settings");
        ((ChoiceGroup) fade.get(0)).setSelectedIndex(0, true);
        ((TextField) fade.get(1)).setString("1");
        ((ChoiceGroup) fade.get(2)).setSelectedIndex(0, true);
        ((TextField) fade.get(3)).setString("2");
        Phone.command("Back");
        // Fade in for 1 s and fade out for 2 s over the whole 0 to 10 s cut.
        int[] change = gainChanges(cut(0, 0, 10, 0), save("faded", "C:/Tones/"));
        int n = change.length;
        assertEquals(-48, change[0]);
        // The fade in lowers the first frame's gain by 48 and leaves frame 39 untouched.
        assertEquals(0, change[39]);
        assertEquals(0, change[n - 78]);
        // The 2 s fade out spans twice as many frames: frame n − 78 is untouched, and the last
        // frame is lowered by 48.
        assertEquals(-48, change[n - 1]);
        RingtoneSettings settings = new RingtoneSettings();
        // The durations just typed are stored and offered the next time.
        assertEquals(1, settings.getFadeInDuration());
        assertEquals(2, settings.getFadeOutDuration());
        // fade in alone leaves the end as it is
        Phone.menuFrom(0);
        fade = open("Add Fade", "Fade Settings");
        ((ChoiceGroup) fade.get(0)).setSelectedIndex(0, true);
        Phone.command("Back");
        // Only item 0, the fade in, is chosen; the stored durations stay as they were.
        change = gainChanges(cut(0, 0, 10, 0), save("fadedIn", "C:/Tones/"));
        assertEquals(-48, change[0]);
        // The last frame keeps its gain, so no fade out was applied.
        assertEquals(0, change[n - 1]);
    }

    private static void adjustVolume(int direction, int steps) throws Exception {
        Form volume = open("Adjust Volume", "Volume Settings");
        ((ChoiceGroup) volume.get(0)).setSelectedIndex(direction, true);
        ((Gauge) volume.get(1)).setValue(steps);
        Phone.command("Back");
    }

    @Test
    public void job10VolumeStepsChangeGlobalGainByThree() throws Exception {
        Phone.menuFrom(0);
        // Direction 0 raises the volume: 2 steps × 3 = +6 global_gain on every frame.
        adjustVolume(0, 2);
        for (int change : gainChanges(cut(0, 0, 10, 0), save("louder", "C:/Tones/"))) {
            assertEquals(6, change);
        }
        Phone.menuFrom(0);
        // Direction 1 lowers it: 1 step × −3.
        adjustVolume(1, 1);
        for (int change : gainChanges(cut(0, 0, 10, 0), save("softer", "C:/Tones/"))) {
            assertEquals(-3, change);
        }
    }

    private static void setLength(String text) throws Exception {
        Form length = open("Change Ringtone Length", " ");
        ((TextField) length.get(1)).setString(text);
        Phone.command("OK");
        Phone.waitForScreen(javax.microedition.lcdui.List.class, " ");
    }

    @Test
    public void job11LengthIsStoredAndCuts() throws Exception {
        Phone.menuFrom(1);
        setLength("3");
        // An empty length and zero are not kept; the earlier 3 stays stored.
        setLength("");
        setLength("0");
        assertEquals(3, new RingtoneSettings().getRingtoneLength());
        // From 1 s with a 3 s length the file holds 1.0 s to 4.0 s.
        assertArrayEquals(cut(1, 0, 4, 0), save("three", "C:/Tones/"));
    }

    @Test
    public void job12SaveWritesTheCutUnderItsNameThenOpensAFreshEditor() throws Exception {
        Phone.menuFrom(0);
        Form form = open("Save Ringtone", "Save Ringtone");
        // The suggested name is built from the song's name.
        assertEquals("Ringtone_song", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("  ");
        Phone.command("SAVE");
        // A name made only of spaces is refused with an alert.
        Phone.dismiss("Enter a filename.");
        // Surrounding spaces are dropped and the file is saved with a lower-case .mp3 extension.
        byte[] saved = Phone.save(" My Tone.MP3 ", "C:/Tones/My Tone.mp3");
        // After saving, a new editor opens with no song loaded.
        assertTrue(Phone.texts(Phone.waitForScreen(RangeCanvas.class, "Choose Start")).contains("No Song"));
        assertArrayEquals(cut(0, 0, 10, 0), saved);
    }

    @Test
    public void job12SaveIntoARemovedFolderShowsTheErrorOverTheForm() throws Exception {
        File gone = new File(Phone.storage, "C:/Gone");
        gone.mkdir();
        RingtoneMidlet.getInstance().getPrefs().setToneDirectory("file:///C:/Gone/");
        Phone.menuFrom(0);
        Form form = open("Save Ringtone", "Save Ringtone");
        // The folder is removed only after the form is shown, so the save itself runs into the
        // missing folder.
        gone.delete();
        // the event thread is busy (painting, say) while the save fails
        CountDownLatch busy = new CountDownLatch(1);
        // Blocking the event thread until the latch opens checks that the error alert appears even
        // while that thread is busy.
        Display.getDisplay(RingtoneMidlet.getInstance()).callSerially(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Phone.command("SAVE");
        Phone.waitForAlert("Destination folder does not exist.");
        busy.countDown();
        Phone.dismiss("Destination folder does not exist.");
        // Dismissing the alert returns to the same form object, so the typed name is kept.
        assertTrue(Phone.waitForScreen(Form.class, "Save Ringtone") == form);
    }

    @Test
    public void job13SaveFolderIsChosenCreatedAndRemembered() throws Exception {
        Phone.menuFrom(0);
        open("Save Ringtone", "Save Ringtone");
        // a root, from the list of roots
        Phone.command("Change Save Folder");
        // The folder browser opens in the music folder, and each .. goes up one level until the
        // list of roots.
        Phone.waitForScreen(javax.microedition.lcdui.List.class, "Music/");
        Phone.choose("..", "Open");
        Phone.waitForScreen(javax.microedition.lcdui.List.class, "C:/");
        Phone.choose("..", "Open");
        Phone.choose("E:/", "Select Folder");
        // The form shows the chosen folder without the file URL prefix.
        assertEquals("E:/", ((StringItem) Phone.waitForScreen(Form.class, "Save Ringtone").get(1)).getText());
        // a new folder
        Phone.command("Change Save Folder");
        Phone.waitForScreen(javax.microedition.lcdui.List.class, "Music/");
        Phone.choose("..", "Open");
        Phone.waitForScreen(javax.microedition.lcdui.List.class, "C:/");
        Phone.command("Create Folder");
        ((TextField) Phone.waitForScreen(Form.class).get(0)).setString("Mine");
        Phone.command("OK");
        // The new folder appears in the list with a trailing slash and can be chosen directly.
        Phone.choose("Mine/", "Select Folder");
        Form form = Phone.waitForScreen(Form.class, "Save Ringtone");
        assertEquals("C:/Mine/", ((StringItem) form.get(1)).getText());
        // The choice is stored as a file URL.
        assertEquals("file:///C:/Mine/", new RingtoneSettings().getToneDirectory());
        assertArrayEquals(cut(0, 0, 10, 0), Phone.save("mine", "C:/Mine/mine.mp3"));
    }

    @Test
    public void job17SettingsComeBackAtTheNextStart() throws Exception {
        Phone.menuFrom(0);
        setLength("7");
        Form fade = open("Add Fade", "Fade Settings");
        ((TextField) fade.get(1)).setString("4");
        ((TextField) fade.get(3)).setString("9");
        Phone.command("Back");
        Phone.waitForScreen(javax.microedition.lcdui.List.class, " ");
        Phone.command("Back");
        ((ChoiceGroup) Phone.waitForScreen(EndPointPromptForm.class).get(1)).setSelectedIndex(0, true);
        Phone.command("Next");
        Phone.waitForScreen(RangeCanvas.class, "Choose End");
        Phone.command("Volume");
        ((Gauge) Phone.waitForScreen(Form.class, "Device Volume").get(0)).setValue(6);
        Phone.command("Back");
        Phone.waitForScreen(RangeCanvas.class, "Choose End");
        // Sets the save folder to E:/ through the MIDlet's own navigation.
        RingtoneMidlet.getInstance().goTo((byte) 7, "file:///E:/");

        // Calling startApp again loads the settings anew; each value set above must come back.
        RingtoneMidlet.getInstance().startApp();
        RingtoneSettings settings = RingtoneMidlet.getInstance().getPrefs();
        assertEquals(7, settings.getRingtoneLength());
        assertEquals(4, settings.getFadeInDuration());
        assertEquals(9, settings.getFadeOutDuration());
        assertTrue(settings.isEndPointWanted());
        // Gauge step 6 is stored as 60 volume levels.
        assertEquals(60, settings.getDeviceVolume());
        assertEquals("file:///E:/", settings.getToneDirectory());
        // The music folder is the one the song was loaded from.
        assertEquals(Phone.MUSIC, settings.getMusicDirectory());
    }

    @Test
    public void cutBoundsCarryTheOffsetAndFollowTheEndPoint() throws Exception {
        RingtoneCreator creator = new RingtoneCreator(RingtoneMidlet.getInstance().getPrefs());
        creator.openSource(Phone.MUSIC + "song.mp3");
        // 3999 ms still falls in second 3.
        creator.setStartTime(3999);
        creator.setStartTenths(-3);
        creator.setLooped(true);
        creator.setEndTime(5000);
        // Worked numbers: 3 s − 0.3 s = 2.7 s gives table[2][7]; 5 s + 10 tenths carries over to
        // 6.0 s and gives table[6][0].
        creator.setEndTenths(10);
        creator.createRingtone(TONES, "bounds");
        assertArrayEquals(cut(2, 7, 6, 0), Phone.read("C:/Tones/bounds.mp3"));
        // a preview before the end stops at part 0
        assertEquals(table[5][0][0] - table[0][0][0], creator.extractSegment(-8, 0).available());
    }

    @Test
    public void createRingtoneRefusesAMissingName() throws Exception {
        RingtoneCreator creator = new RingtoneCreator(RingtoneMidlet.getInstance().getPrefs());
        creator.openSource(Phone.MUSIC + "song.mp3");
        try {
            creator.createRingtone(TONES, null);
            throw new AssertionError("saved without a name");
        } catch (Exception e) {
            // The missing name is reported through the exception's message.
            assertEquals("Error: Missing filename.", e.getMessage());
        }
    }
}
