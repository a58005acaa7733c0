/*
 * Runs the app as a set of numbered screens, with state holding the current number. goTo records
 * the number, releases every screen held in the fields and builds the screen for that number,
 * while advanceState moves from the fine-tune, end-point prompt and menu steps to the step before
 * them. All screens share one RingtoneCreator, which resetCreator replaces, and reach this object
 * through the static getInstance, which returns null until startApp has run.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.FileSelectionController;
import unnamed.FolderSelectionController;

public class RingtoneMidlet extends MIDlet {

    // id of the current screen (0-11); also selects the help text file
    private byte state;
    /**
     * Set in startApp; other classes read it through getInstance.
     */
    private static RingtoneMidlet midlet;
    private FileSelectionController fileSelection;
    private RingtoneCreator ringtoneCreator;
    private RangeCanvas editor;
    private FineTuneCanvas fineTune;
    private RingtoneMenu menu;
    private FolderSelectionController folderSelection;
    /**
     * Rebuilt on every startApp call.
     */
    private RingtoneSettings prefs = null;

    public void startApp() {
        RingtoneMidlet.midlet = this;
        prefs = new RingtoneSettings();
        Displayable cur = Display.getDisplay(this).getCurrent();
        // Only an empty display leads to file selection, so a resume keeps the screen that was
        // showing.
        if(cur == null) {
            goTo((byte)0,null);
        }
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
        
    }

    public static RingtoneMidlet getInstance() {
        return midlet;
    }

    public final RingtoneSettings getPrefs() {
        return prefs;
    }

    public final RingtoneCreator getCreator() {
        return ringtoneCreator;
    }

    public final void navigate(byte screen) {
        goTo(screen,null);
    }

    /**
     * Releases each held screen and clears its field; goTo, advanceState and makeEditor call it
     * first, so no earlier screen stays held when the next is built.
     */
    private void releaseScreens() {
        if(editor != null) {
            editor.release();
            editor = null;
        }
        if(fineTune != null) {
            fineTune.releasePlayer();
            fineTune = null;
        }
        if(fileSelection != null) {
            fileSelection.dispose();
            fileSelection = null;
        }
        if(folderSelection != null) {
            folderSelection.dispose();
            folderSelection = null;
        }
        if(menu != null) {
            menu.stopPreview();
            menu = null;
        }
    }

    /**
     * Maps each step to the one before: 2 to 1 and 5 to 4 reopen the editor at the start or end
     * time, 3 to 2 reopens start fine-tuning and clears looped, and 6 goes to 5 when looped or
     * else to the end-point prompt as 3. Other states only release the screens.
     */
    public final void advanceState() {
        releaseScreens();
        if(state == 2) {
            state = 1;
            editor = new RangeCanvas(ringtoneCreator);
            // If loading fails the editor is still shown, with an alert carrying the error message
            // shown over it first.
            try {
                editor.loadSong();
                editor.setPosition(ringtoneCreator.getStartTime());
                Display.getDisplay(this).setCurrent(editor);
            } catch(Exception e) {
                Alert alert = new Alert(null,e.getMessage(),null,AlertType.INFO);
                editor.clearSong();
                Display.getDisplay(this).setCurrent(alert,editor);
                e.printStackTrace();
            }
        } else if(state == 5) {
            state = 4;
            editor = new RangeCanvas(ringtoneCreator);
            try {
                editor.loadSong();
                editor.setPosition(ringtoneCreator.getEndTime());
                Display.getDisplay(this).setCurrent(editor);
            } catch(Exception e) {
                Alert alert = new Alert(null,e.getMessage(),null,AlertType.INFO);
                editor.clearSong();
                Display.getDisplay(this).setCurrent(alert,editor);
                e.printStackTrace();
            }
        } else if(state == 3) {
            state = 2;
            ringtoneCreator.setLooped(false);
            fineTune = new FineTuneCanvas(ringtoneCreator);
            Display.getDisplay(this).setCurrent(fineTune);
        } else if(state == 6) {
            if(ringtoneCreator.isLooped()) {
                state = 5;
                fineTune = new FineTuneCanvas(ringtoneCreator);
                Display.getDisplay(this).setCurrent(fineTune);
            } else {
                state = 3;
                Display.getDisplay(this).setCurrent(new EndPointPromptForm());
            }
        }
    }

    public final void goTo(byte screen, Object object) {
        this.state = screen;
        releaseScreens();

        if(screen == 0) {
            this.fileSelection = new FileSelectionController(Display.getDisplay(this));
        } else if(screen == 1) {
            // A path argument loads the file on a FileLoadThread behind a wait alert; without one
            // the editor reopens the song already in the creator.
            if(object != null) {
                new WaitAlert("Loading");
                new FileLoadThread(this,(String)object).start();
            } else {
                editor = new RangeCanvas(ringtoneCreator);
                try {
                    editor.loadSong();
                    Display.getDisplay(this).setCurrent(editor);
                } catch(Exception e) {
                    Alert alert = new Alert(null,e.getMessage(),null,AlertType.INFO);
                    editor.clearSong();
                    Display.getDisplay(this).setCurrent(alert,editor);
                    e.printStackTrace();
                }
            }
        } else if(screen == 2) {
            // Entering start fine-tuning resets the tenths offset to 0; screen 5 does the same for
            // the end.
            ringtoneCreator.setStartTenths(0);
            fineTune = new FineTuneCanvas(ringtoneCreator);
            Display.getDisplay(this).setCurrent(fineTune);
        } else if(screen == 3) {
            Display.getDisplay(this).setCurrent(new EndPointPromptForm());
        } else if(screen == 4) {
            // Screen 4 picks the end point, so the cut becomes looped and its end comes from
            // endSecond.
            ringtoneCreator.setLooped(true);
            editor = new RangeCanvas(ringtoneCreator);
            try {
                editor.loadSong();
                Display.getDisplay(this).setCurrent(editor);
            } catch(Exception e) {
                Alert alert = new Alert(null,e.getMessage(),null,AlertType.INFO);
                editor.clearSong();
                Display.getDisplay(this).setCurrent(alert,editor);
                e.printStackTrace();
            }
        } else if(screen == 5) {
            ringtoneCreator.setEndTenths(0);
            fineTune = new FineTuneCanvas(ringtoneCreator);
            Display.getDisplay(this).setCurrent(fineTune);
        } else if(screen == 6) {
            menu = new RingtoneMenu(ringtoneCreator);
        } else if(screen == 7) {
            // A folder passed in is saved as the tone directory before the save form opens.
            if(object != null) {
                prefs.setToneDirectory((String)object);
                prefs.save();
            }
            Display.getDisplay(this).setCurrent(new SaveForm(ringtoneCreator));
        } else if(screen == 8) {
            Display.getDisplay(this).setCurrent(new LengthForm());
        } else if(screen == 9) {
            Display.getDisplay(this).setCurrent(new FadeSettingsForm(ringtoneCreator));
        } else if(screen == 10) {
            Display.getDisplay(this).setCurrent(new VolumeForm(ringtoneCreator));
        } else if(screen == 11) {
            folderSelection = new FolderSelectionController(Display.getDisplay(this));
        }
    }

    /**
     * Clears all cut menu and returns a new editor without showing it; the caller decides when
     * to display it.
     */
    public final Displayable makeEditor() {
        releaseScreens();
        ringtoneCreator.reset();
        editor = new RangeCanvas(ringtoneCreator);
        return editor;
    }

    public final void show(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }
    
    /**
     * Used when leaving a screen opened over the editor or fine-tune screen, as the about form's
     * Back does; it re-enables the editor and resumes fine-tuning before switching.
     */
    public final void showReplacing(Displayable d) {
        if(editor != null) {
            editor.enable();
        }
        if(fineTune != null) {
            fineTune.resume();
        }
        Display.getDisplay(this).setCurrent(d);
    }

    public final void showMessage(String s) {
        // The alert goes over the current screen, so dismissing it returns there.
        showAlert(s,Display.getDisplay(this).getCurrent());
    }

    public final void showMessageOver(String s, Displayable parent) {
        showAlert(s,parent);
    }

    private void showAlert(String s, Displayable d) {
        Alert alert = new Alert(null,s,null,AlertType.INFO);
        Display.getDisplay(this).setCurrent(alert,d);
    }

    public final void showHelp() {
        // The state number picks the help file: state 6 reads "/help/6.txt", and the current
        // screen is passed along.
        Display.getDisplay(this).setCurrent(new HelpForm("/help/" + state + ".txt",Display.getDisplay(this).getCurrent()));
    }

    final void resetCreator() {
        if(ringtoneCreator != null) {
            ringtoneCreator.release();
            ringtoneCreator = null;
        }
        // The new creator takes its fade lengths from the current preferences.
        ringtoneCreator = new RingtoneCreator(prefs);
    }

    final void setEditor(RangeCanvas r) {
        editor = r;
    }

    final RangeCanvas getEditor() {
        return editor;
    }

}
