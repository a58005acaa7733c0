package unnamed;

import com.elvonia.ringtonecreator.RingtoneMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 *  Controller of the component set for selecting files:
 *  folders navigator, name input form
 */
public final class FileSelectionController implements CommandListener {
    
    private FileBrowser browser;
    
    /** Current file selection operation mode (2 = find). */
    private int mode = -1;
    
    private NameInputForm nameForm;
    
    private boolean dismissed;
    private Display display;
    
    /**
     * Constructor of the file selection dialog.
     * @param display The display of this application.
     */
    public FileSelectionController(Display display) {
        // saves the display
        this.display = display;
        
        // With no creator, only an info alert is shown. The browser and form are built only after
        // it is dismissed, so until then browser is null.
        if (RingtoneMidlet.getInstance().getCreator() == null) {
            Alert alert = new Alert(null, "Select a Song to create your Ringtone.", 
                    null, AlertType.INFO);
            alert.setTimeout(3000);
            alert.setCommandListener(this);
            display.setCurrent(alert);
            return;
        }
        
        // ErrorAlert needs the display before browser.open, because a failed load reports through
        // showError.
        ErrorAlert.setDisplay(display);
        browser = new FileBrowser(this);
        nameForm = new NameInputForm(this);
        
        showBrowser();
    }
    
    /**
     * Opens a new instance of the file browser which
     * start the location scanner.
     */
    private void showBrowser() {
        // Opened before it is shown, so the list is already filled on screen.
        browser.open();
        display.setCurrent(browser);
    }
    
    /**
     * Disposes the components of this current dialog.
     */
    public final void dispose() {
        // browser can still be null if dispose runs before the initial alert is dismissed.
        if (browser != null)    {
            browser.close();
            browser=null;
        }
        nameForm = null;
    }
    
    /**
     *  Resumes the Browser.
     */
    final void resumeBrowser() {
        display.setCurrent(browser);
    }
    
    /**
     * Called when the text of the NameInputForm is confirmed.
     * Delegates the input to the browser.
     * @param input Text entered in the name input form.
     */
    final void onNameEntered(String input) {
        browser.handleInput(input, mode);
        display.setCurrent(browser);
    }
    
    /**
     * Show the specifies error.
     * @param e Error to be show.
     */
    final void showError(Exception e) {
        // After the error alert, the browser is shown again.
        ErrorAlert.showAlert(e.getMessage(), browser);
    }
    
    /**
     *  Prompts the user for a name and switches to the find mode.
     * @param label Label to display on the name input form
     * @param initialValue Initial value for the name input 
     *  field in the name input form.
     * @param mode Requested operation mode (the find mode is always used).
     */
    final void promptName(String label, String initialValue, int mode) {
        nameForm.setPrompt(label, initialValue);
        // The mode argument is ignored; find (2) is always used.
        this.mode = 2;
        display.setCurrent(nameForm);
    }
    
    /**
     * Loads an image.
     * @param path Path of the image to load.
     * @return An Image object, or null if it can't be loaded.
     */
    static Image loadImage(String path) {
        
        Image img = null;
        
        try {
            // Any failure returns null, and entries then show with no icon.
            img = Image.createImage(path);
        } catch (Exception e) {}
        
        return img;
    }
    
    /**
     * Reponds to a command issued on this component.
     * @param c A command object identifying the command.
     * @param d The Displayable on which this command was invoked.
     */
    public final void commandAction(Command c, Displayable d) {
        // ignore any commands once the alert has been dismissed
        if (dismissed)    {
            return;
        }
        
        if (c == Alert.DISMISS_COMMAND) {
            // Set on the first dismissal so the browser is built only once; later commands are
            // ignored.
            dismissed = true;
            ErrorAlert.setDisplay(display);
            browser = new FileBrowser(this);
            nameForm = new NameInputForm(this);
            showBrowser();
        }
    }
}
