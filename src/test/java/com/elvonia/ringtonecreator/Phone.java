package com.elvonia.ringtonecreator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screens;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless mode, as the README's start command
 * does, and drives it as a user would. One start per JVM; each test class gets a JVM of its own.
 */
final class Phone {

    static final String MUSIC = "file:///C:/Music/";

    /** The phone's storage folder: each folder in it is a root. */
    static File storage;

    private Phone() {
    }

    /** Starts the MIDlet on a clean phone whose music folder holds the test files. */
    static RingtoneMidlet start(String name) throws Exception {
        File home = new File("target/phones/" + name).getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
        storage = new File(home, ".microemulator/filesystem");
        put("song.mp3", "C:/Music/song.mp3");
        put("notmp3.mp3", "C:/Music/notmp3.mp3");
        Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.file.PhoneFileSystem",
                "--propertiesjad", "RingtoneCreator.jad", "--appclassloader", "system",
                "com.elvonia.ringtonecreator.RingtoneMidlet" });
        return waitFor("the MIDlet to start", () -> RingtoneMidlet.getInstance());
    }

    static File put(String resource, String path) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (InputStream in = Phone.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Loads the test song as the file browser does, and waits for the editor. */
    static RangeCanvas load() throws Exception {
        Displayable before = current();
        RingtoneMidlet.getInstance().goTo((byte) 1, MUSIC + "song.mp3");
        return waitFor("the song in a new editor", () -> {
            RangeCanvas editor = shown(RangeCanvas.class);
            return editor != before && editor != null && texts(editor).contains("song") ? editor : null;
        });
    }

    /** Loads the song, moves the start to a whole second with the slider, and opens fine-tune. */
    static FineTuneCanvas fineTuneStartAt(int second) throws Exception {
        RangeCanvas editor = load();
        key(-5);
        for (int i = 0; i < second; i++) {
            key(-4);
        }
        key(-5);
        waitFor("the slider at " + second, () -> texts(editor).get(2).equals(RingtoneCreator.formatTime(second * 1000)));
        command("Next");
        return waitForScreen(FineTuneCanvas.class, "Fine-Tune Start");
    }

    /** The ringtone menu for a cut from a whole second without an end point. */
    static javax.microedition.lcdui.List menuFrom(int second) throws Exception {
        fineTuneStartAt(second);
        command("Next");
        EndPointPromptForm prompt = waitForScreen(EndPointPromptForm.class);
        ((ChoiceGroup) prompt.get(1)).setSelectedIndex(1, true);
        command("Next");
        return waitForScreen(javax.microedition.lcdui.List.class, " ");
    }

    /** The MMAPI player that an AudioPlayer wraps. */
    static Player player(AudioPlayer audio) throws Exception {
        Field p = AudioPlayer.class.getDeclaredField("p");
        p.setAccessible(true);
        return (Player) p.get(audio);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(new File(Phone.class.getResource("/" + name).toURI()).toPath());
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(storage, path).toPath());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** The screen shown now if it is of this type, else null. */
    static <T> T shown(Class<T> type) {
        Displayable d = current();
        return type.isInstance(d) ? type.cast(d) : null;
    }

    /** Waits for an alert whose text starts so. */
    static void waitForAlert(String start) throws Exception {
        waitFor(start, () -> {
            Alert alert = shown(Alert.class);
            return alert != null && alert.getString().startsWith(start);
        });
    }

    /** Polls until the value is there (not null, not false), or fails after 10 s. */
    static <T> T waitFor(String what, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; showing " + describe(current()));
        return null;
    }

    static <T extends Displayable> T waitForScreen(Class<T> type) throws Exception {
        return waitFor("a " + type.getSimpleName(), () -> shown(type));
    }

    static <T extends Displayable> T waitForScreen(Class<T> type, String title) throws Exception {
        return waitFor(type.getSimpleName() + " " + title, () -> {
            T screen = shown(type);
            return screen != null && title.equals(screen.getTitle()) ? screen : null;
        });
    }

    /** Waits for an alert with this text and closes it as a user would. */
    static void dismiss(String text) throws Exception {
        Alert alert = waitFor("alert \"" + text + "\"", () -> {
            Alert shown = shown(Alert.class);
            return shown != null && text.equals(shown.getString()) ? shown : null;
        });
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor("the alert to close", () -> current() != alert);
    }

    /** Saves the cut from the save form under the typed name, and returns the saved file. */
    static byte[] save(String typed, String path) throws Exception {
        Form form = waitForScreen(Form.class, "Save Ringtone");
        ((TextField) form.get(0)).setString(typed);
        command("SAVE");
        dismiss("Ringtone has been created!");
        return read(path);
    }

    /** Invokes a command by its label on the screen shown now. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Command c = Screens.command(screen, label);
        assertNotNull("no command " + label + " on " + describe(screen), c);
        display().commandAction(c, screen);
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(50);
    }

    /** Selects a List entry by its text, then invokes the command. */
    static void choose(String entry, String command) throws Exception {
        javax.microedition.lcdui.List list = waitForScreen(javax.microedition.lcdui.List.class);
        int index = waitFor("entry " + entry, () -> indexOf(list, entry));
        list.setSelectedIndex(index, true);
        command(command);
    }

    /** Selects an entry of an implicit List that has no select command of its own. */
    static void select(String entry) throws Exception {
        javax.microedition.lcdui.List list = waitForScreen(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(waitFor("entry " + entry, () -> indexOf(list, entry)), true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    static Integer indexOf(javax.microedition.lcdui.List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return null;
    }

    static List<String> texts(Canvas canvas) {
        return Screens.texts(canvas);
    }

    static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "alert \"" + ((Alert) d).getString() + "\"";
        }
        return d == null ? "nothing" : d.getClass().getSimpleName() + " \"" + d.getTitle() + "\"";
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
