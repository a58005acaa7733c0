/*
 * Drives the ringtone MIDlet on one emulated phone through its editing screens (choosing the
 * start, fine-tuning it, the end-point question, choosing and fine-tuning the end, and the volume,
 * help and about screens) by pressing key codes and invoking commands. It then checks the drawn
 * texts, the MMAPI player, the creator's times and the stored settings. Every test first loads the
 * song again through Phone, directly or through fineTuneStartAt, but stored settings carry over
 * from test to test. Tests run in name order, which keeps job19, the one that ends the MIDlet,
 * last. Labels and players change on other threads, so checks poll with waitFor instead of
 * asserting at once.
 */
package com.elvonia.ringtonecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 4 to 7 and 14 to 16, 18: the editor, fine-tune, the end point, and the screens over them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {

    /**
     * Raw key codes passed to the emulated display's keyPressed; Phone's own helpers press the
     * same values directly, -5 to select and -4 to step right on the slider.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Wipes and refills target/phones/editor with song.mp3 and notmp3.mp3, then starts the
        // MIDlet once for the whole class, so every test shares this running instance.
        Phone.start("editor");
    }

    /** RangeCanvas draws the playback label, the length, the position label, then the name. */
    private static String playbackLabel(Canvas editor) {
        // The texts are read again on each call, so a polling check sees the latest paint rather
        // than a stale value.
        return Phone.texts(editor).get(0);
    }

    private static String positionLabel(Canvas editor) {
        // Index 2 is the third text drawn; it holds the chosen position, as opposed to index 0,
        // which follows playback.
        return Phone.texts(editor).get(2);
    }

    /** FineTuneCanvas draws the tuned time first. */
    private static String tunedTime(Canvas fineTune) {
        return Phone.texts(fineTune).get(0);
    }

    private static void waitForLabel(Canvas editor, String label) throws Exception {
        // Each poll rereads the canvas, every 20 ms for up to 10 s, because the position label is
        // updated off the test thread.
        Phone.waitFor("position " + label, () -> label.equals(positionLabel(editor)));
    }

    @Test
    public void job04ChooseTheStart() throws Exception {
        RangeCanvas editor = Phone.load();
        // play: the playback label follows the player
        Phone.key(DOWN);
        Phone.key(SELECT);
        Phone.waitFor("playback to pass a second", () -> "00:01".equals(playbackLabel(editor)));
        // pause, then set: the position jumps to where playback is
        Phone.key(RIGHT);
        Phone.key(SELECT);
        // Waiting for the player to stop first makes sure the next SELECT resumes playback instead
        // of landing while the pause is still pending.
        Phone.waitFor("the pause", () -> !editor.getPlayer().isStarted());
        Phone.key(LEFT);
        Phone.key(SELECT);
        Phone.waitFor("playback to pass two seconds", () -> "00:02".equals(playbackLabel(editor)));
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        // Three steps right reach the set button; pressing it copies the playback time, 00:02,
        // into the position label.
        Phone.key(SELECT);
        waitForLabel(editor, "00:02");
        // stop and cancel: the cancel button goes back to the beginning
        Phone.key(RIGHT);
        Phone.key(SELECT);
        waitForLabel(editor, "00:00");
        // the slider: 1 s and 10 s steps, held keys 30 s, kept within the song; Cancel puts it back
        Phone.key(UP);
        Phone.key(SELECT);
        Phone.key(RIGHT);
        waitForLabel(editor, "00:01");
        Phone.key(DOWN);
        // From 00:01 a 10 s step would give 00:11, but the position is held within the song and
        // shows 00:10.
        waitForLabel(editor, "00:10");
        // A held key moves by 30 s, so 00:10 minus 30 s is held at the beginning, 00:00.
        Phone.display().keyRepeated(LEFT);
        waitForLabel(editor, "00:00");
        Phone.key(RIGHT);
        // RIGHT had moved the position to 00:01; Cancel brings back the 00:00 the slider had when
        // it was entered.
        Phone.command("Cancel");
        waitForLabel(editor, "00:00");
        // by touch: drag the slider button to the middle, release plays from there
        List<String> before = Phone.texts(editor);
        // The private marker and slider fields give the pixel positions the touch events need, so
        // the drag starts on the slider button itself.
        int x = (Integer) Phone.field(editor, "markerX"), y = (Integer) Phone.field(editor, "markerY");
        int sliderX = (Integer) Phone.field(editor, "sliderX"), width = (Integer) Phone.field(editor, "sliderWidth");
        Phone.display().pointerPressed(x, y);
        Phone.display().pointerDragged(sliderX + width / 2, y);
        // Releasing at half the slider's width lands on 00:05, which is then where playback
        // starts.
        Phone.display().pointerReleased(sliderX + width / 2, y);
        waitForLabel(editor, "00:05");
        Phone.waitFor("playback from there", () -> editor.getPlayer().isStarted());
        // The texts captured before the touch still showed 00:00, so the 00:05 can only have come
        // from the drag.
        assertEquals("00:00", before.get(2));
        // pause; Next keeps the whole second and ends the waiting polling thread
        Thread polling = (Thread) Phone.field(editor, "playbackThread");
        Phone.key(DOWN);
        Phone.key(UP);
        Phone.key(RIGHT);
        Phone.key(SELECT);
        // Waiting until the polling thread is blocked makes Next act on a thread parked in wait,
        // which it must wake for the thread to finish.
        Phone.waitFor("the polling thread to wait", () -> polling.getState() == Thread.State.WAITING);
        Phone.command("Next");
        Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune Start");
        // 00:05 is kept as a whole second, 5 × 1000 = 5000 ms.
        assertEquals(5000, RingtoneMidlet.getInstance().getCreator().getStartTime());
        Phone.waitFor("the polling thread to end", () -> !polling.isAlive());
    }

    @Test
    public void job05FineTuneTheStart() throws Exception {
        // Loads the song and sets the start to 2 s with the slider before opening fine-tune, so
        // tuning starts from 00:02:000.
        FineTuneCanvas fineTune = Phone.fineTuneStartAt(2);
        assertEquals("00:02:000", tunedTime(fineTune));
        Phone.key(SELECT);
        Phone.key(LEFT);
        Phone.key(LEFT);
        Phone.key(LEFT);
        // Each LEFT takes 0.1 s off: 2.0 − 0.3 = 1.7 s.
        Phone.waitFor("-0.3 s", () -> "00:01:700".equals(tunedTime(fineTune)));
        for (int i = 0; i < 8; i++) {
            Phone.key(UP);
        }
        // Eight more presses would pass the limit; the tuned time stops at 1 s below the whole
        // second, 00:01:000.
        Phone.waitFor("-1 s at most", () -> "00:01:000".equals(tunedTime(fineTune)));
        Phone.key(RIGHT);
        // RIGHT adds 0.1 s, giving 1.1 s, and SELECT starts the preview from there.
        Phone.key(SELECT);
        // the preview plays from the tuned start, 1.1 s, to 5 s past the whole second, 7 s
        AudioPlayer preview = (AudioPlayer) Phone.field(fineTune, "player");
        Phone.waitFor("the preview", () -> preview.isStarted());
        long length = Phone.player(preview).getDuration();
        // Worked number: the preview ends 5 s past the whole second, 2 + 5 = 7 s, so it lasts 7.0
        // − 1.1 = 5.9 s, or 5,900,000 µs from getDuration, within 0.1 s.
        assertTrue("preview lasts " + length, Math.abs(length - 5900000) < 100000);
        Phone.key(DOWN);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(SELECT);
        Phone.waitFor("the preview to stop", () -> !preview.isStarted());
        Phone.command("Next");
        Phone.waitForScreen(EndPointPromptForm.class);
        // The start is kept as a tenth offset from the whole second: 1.1 s − 2 s = −9 tenths.
        assertEquals(-9, RingtoneMidlet.getInstance().getCreator().getStartTenths());
    }

    @Test
    public void job05AtTheBeginningOnlyLaterStartsAreOffered() throws Exception {
        FineTuneCanvas fineTune = Phone.fineTuneStartAt(0);
        Phone.key(SELECT);
        Phone.key(LEFT);
        // At second 0 there is nothing earlier, so LEFT leaves the time at 00:00:000.
        Phone.waitFor("no earlier start", () -> "00:00:000".equals(tunedTime(fineTune)));
        for (int i = 0; i < 6; i++) {
            Phone.key(DOWN);
        }
        // Six presses end at the upper limit of 1 s past the whole second.
        Phone.waitFor("+1 s at most", () -> "00:01:000".equals(tunedTime(fineTune)));
        Phone.key(SELECT);
        Phone.command("Back");
        RangeCanvas editor = Phone.waitForScreen(RangeCanvas.class, "Choose Start");
        // Going back shows the chosen whole second again, 00:00, without the tuned fraction.
        waitForLabel(editor, "00:00");
    }

    private static EndPointPromptForm toEndPointPrompt() throws Exception {
        Phone.fineTuneStartAt(2);
        Phone.command("Next");
        return Phone.waitForScreen(EndPointPromptForm.class);
    }

    private static void answer(int choice) throws Exception {
        EndPointPromptForm prompt = Phone.waitForScreen(EndPointPromptForm.class);
        ((ChoiceGroup) prompt.get(1)).setSelectedIndex(choice, true);
        Phone.command("Next");
    }

    private static int preselected() throws Exception {
        // The selected index shows which answer the form offers on its own, that is, the
        // remembered one.
        return ((ChoiceGroup) Phone.waitForScreen(EndPointPromptForm.class).get(1)).getSelectedIndex();
    }

    private static javax.microedition.lcdui.List menu() throws Exception {
        // The ringtone menu is the List whose title is a single space.
        return Phone.waitForScreen(javax.microedition.lcdui.List.class, " ");
    }

    @Test
    public void job06EndPointAnswerIsRememberedAndLeadsOn() throws Exception {
        toEndPointPrompt();
        answer(1);
        // Without an end point the menu lists five entries.
        assertEquals(5, menu().size());
        assertFalse(RingtoneMidlet.getInstance().getPrefs().isEndPointWanted());
        Phone.command("Back");
        // Back shows the prompt again with the previous answer already chosen.
        assertEquals(1, preselected());
        answer(0);
        Phone.waitForScreen(RangeCanvas.class, "Choose End");
        // The answer is read through a newly built RingtoneSettings instead of the MIDlet's
        // instance, so it must be kept beyond that object.
        assertTrue(new RingtoneSettings().isEndPointWanted());
        Phone.command("Back");
        assertEquals(0, preselected());
    }

    @Test
    public void job07ChooseAndFineTuneTheEnd() throws Exception {
        toEndPointPrompt();
        answer(0);
        RangeCanvas end = Phone.waitForScreen(RangeCanvas.class, "Choose End");
        // The end chooser opens at the chosen start, 00:02.
        waitForLabel(end, "00:02");
        Phone.key(SELECT);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(SELECT);
        waitForLabel(end, "00:05");
        Phone.command("Next");
        FineTuneCanvas fineTune = Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune End");
        Phone.key(SELECT);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(SELECT);
        // Two RIGHT presses add 0.1 s each to the 5 s end: 5.2 s.
        Phone.waitFor("+0.2 s", () -> "00:05:200".equals(tunedTime(fineTune)));
        // the preview plays the 2 s before the end
        AudioPlayer preview = (AudioPlayer) Phone.field(fineTune, "player");
        Phone.waitFor("the preview", () -> preview.isStarted());
        // The end preview covers the 2 s up to the end, 2,000,000 µs within 0.1 s.
        assertEquals(2000000, Phone.player(preview).getDuration(), 100000);
        Phone.command("Next");
        javax.microedition.lcdui.List menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // With an end point the cut's length comes from the two points, so the length entry
            // must not be offered.
            assertFalse(menu.getString(i).equals("Change Ringtone Length"));
        }
        // the cut runs from the start, 2.0 s, to the end, 5.2 s
        Phone.select("Save Ringtone");
        int[][][] table = RingtoneMidlet.getInstance().getCreator().getIndex().table;
        // table[second][tenth][0] is a byte offset in the song, so the saved file must hold
        // exactly the bytes from 2.0 s to 5.2 s.
        assertEquals(table[5][2][0] - table[2][0][0], Phone.save("end", "C:/Tones/end.mp3").length);
    }

    @Test
    public void job07FineTuneEndStillAnswersWhenNextFails() throws Exception {
        toEndPointPrompt();
        answer(0);
        RangeCanvas end = Phone.waitForScreen(RangeCanvas.class, "Choose End");
        Phone.key(SELECT);
        Phone.key(DOWN);
        Phone.key(SELECT);
        // A 10 s step from 00:02 is held at the song's last second, 00:10.
        waitForLabel(end, "00:10");
        Phone.command("Next");
        FineTuneCanvas fineTune = Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune End");
        Phone.key(SELECT);
        for (int i = 0; i < 5; i++) {
            Phone.key(DOWN);
        }
        Phone.key(SELECT);
        // Fine-tuning still allows up to 1 s past that second, so the end becomes 11.0 s, beyond
        // the song's index.
        Phone.waitFor("+1 s past the song's last second", () -> "00:11:000".equals(tunedTime(fineTune)));
        // the cut's end lies past the index, so the menu cannot be built
        Phone.command("Next");
        Phone.command("Back");
        Phone.waitFor("Back to a new fine-tune", () -> {
            FineTuneCanvas shown = Phone.shown(FineTuneCanvas.class);
            // After the failed Next the canvas must still react to Back, which opens a new
            // Fine-Tune End instance rather than showing the old one.
            return shown != null && shown != fineTune && "Fine-Tune End".equals(shown.getTitle());
        });
    }

    @Test
    public void job14DeviceVolumeFollowsTheGaugeAndIsKept() throws Exception {
        RangeCanvas editor = Phone.load();
        Phone.key(DOWN);
        Phone.key(SELECT);
        Phone.waitFor("playback", () -> editor.getPlayer().isStarted());
        // The volume control is taken from the MMAPI player that AudioPlayer wraps, so the check
        // sees the device level itself.
        VolumeControl volume = (VolumeControl) Phone.player(editor.getPlayer()).getControl("VolumeControl");
        Phone.command("Volume");
        Gauge gauge = (Gauge) Phone.waitForScreen(Form.class, "Device Volume").get(0);
        gauge.setValue(3);
        // Each gauge step is worth 10 volume levels: 3 × 10 = 30.
        Phone.waitFor("level 30", () -> volume.getLevel() == 30);
        Phone.command("Back");
        Phone.waitForScreen(RangeCanvas.class, "Choose Start");
        // The level is also stored; a newly built RingtoneSettings reads back 30.
        assertEquals(30, new RingtoneSettings().getDeviceVolume());
        Phone.key(RIGHT);
        Phone.key(SELECT);
        // Playback went on through the volume screen, and the editor's buttons still respond after
        // Back.
        Phone.waitFor("pause after Back", () -> !editor.getPlayer().isStarted());
    }

    private static void checkHelp(String screen) throws Exception {
        Canvas before = (Canvas) Phone.current();
        Phone.command("Help");
        Form help = Phone.waitForScreen(Form.class, "Help");
        // Each screen's help text comes from help/<screen>.txt in the resources, decoded as
        // ISO-8859-1 so it is compared byte for character.
        String text = new String(Phone.resource("help/" + screen + ".txt"), "ISO-8859-1");
        assertEquals(text, ((StringItem) help.get(0)).getText());
        Phone.command("Back");
        // Back must return to the same canvas object, not a rebuilt one, so the screen's state
        // survives the Help screen.
        assertTrue(before == Phone.waitForScreen(Canvas.class));
    }

    @Test
    public void job15HelpOfEachScreenReturnsToItWorking() throws Exception {
        RangeCanvas editor = Phone.load();
        checkHelp("1");
        Phone.key(DOWN);
        Phone.key(SELECT);
        // Playback still starts after Help, so the editor's keys work again.
        Phone.waitFor("playback after Help", () -> editor.getPlayer().isStarted());
        FineTuneCanvas fineTune = Phone.fineTuneStartAt(3);
        checkHelp("2");
        Phone.key(SELECT);
        Phone.key(RIGHT);
        // After Help on fine-tune, one RIGHT still adds 0.1 s to the 3 s start.
        Phone.waitFor("tuning after Help", () -> "00:03:100".equals(tunedTime(fineTune)));
    }

    @Test
    public void job16AboutShowsTheVersion() throws Exception {
        RangeCanvas editor = Phone.load();
        Phone.command("About");
        Form about = Phone.waitForScreen(Form.class, "About");
        // The version must stand on a line of its own within the About text.
        assertTrue(((StringItem) about.get(0)).getText().contains("\nVersion 1.0\n"));
        Phone.command("Back");
        assertTrue(editor == Phone.waitForScreen(RangeCanvas.class));
    }

    @Test
    public void job18BackGoesOneStepAtATime() throws Exception {
        toEndPointPrompt();
        answer(0);
        Phone.waitForScreen(RangeCanvas.class, "Choose End");
        Phone.command("Next");
        Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune End");
        Phone.command("Next");
        menu();
        Phone.command("Back");
        Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune End");
        Phone.command("Back");
        // Each Back goes exactly one screen back, and the end chooser shows the end again at
        // 00:02.
        waitForLabel(Phone.waitForScreen(RangeCanvas.class, "Choose End"), "00:02");
        Phone.command("Back");
        Phone.waitForScreen(EndPointPromptForm.class);
        Phone.command("Back");
        Phone.waitForScreen(FineTuneCanvas.class, "Fine-Tune Start");
        // Going back to the start side leaves the creator with looped set to false.
        assertFalse(RingtoneMidlet.getInstance().getCreator().isLooped());
        Phone.command("Back");
        waitForLabel(Phone.waitForScreen(RangeCanvas.class, "Choose Start"), "00:02");
        // without an end point the menu steps back to the question
        RingtoneMidlet.getInstance().navigate((byte) 6);
        menu();
        Phone.command("Back");
        Phone.waitForScreen(EndPointPromptForm.class);
    }

    @Test
    public void job19ExitOnTheEditorEndsTheMidlet() throws Exception {
        RingtoneMidlet midlet = RingtoneMidlet.getInstance();
        Phone.load();
        // The MIDlet must be the current one before Exit, so the wait below really sees it end.
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        Phone.command("Exit");
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
