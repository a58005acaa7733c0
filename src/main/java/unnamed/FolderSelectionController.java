package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 *  Controller of the component set for selecting folders:
 *  folders navigator, name input form.
 *
 */
public final class FolderSelectionController {
    
    private FolderBrowser browser;
    
    /** Current folder selection operation mode (3 = create folder). */
    private int mode = -1;
    
    private NameInputForm nameForm;
    
    private Display display;
    
    /**
     * Constructor of the folder selection dialog.
     * @param display The display of this application.
     */
    public FolderSelectionController(Display display) {     
        // saves the disply
        this.display = display;
        
        // ErrorAlert needs the display before browser.open, since a failed load calls showError.
        ErrorAlert.setDisplay(display);
        browser = new FolderBrowser(this);
        nameForm = new NameInputForm(this);
        
        // Opened before being shown so the list is filled when it appears.
        browser.open();
        this.display.setCurrent(browser);
    }
    
    /**
     * Disposes the components of this current dialog.
     */
    public final void dispose() {
        // Removes the file system listener. browser is nulled, so none of the other methods work
        // after this.
        browser.close();
        browser=null;
        nameForm=null;
    }
    
    /**
     * Resumes the Browser.
     */
    final void resumeBrowser() {
        display.setCurrent(browser);
    }
    
    /**
     * Called when the text of the NameInputForm is confirmed.
     * Delegates the input to the browser.
     * @param name Name of the directory to create.
     */
    final void onNameEntered(String name) {
        browser.handleInput(name, mode);
        display.setCurrent(browser);
    }
    
    /**
     * Shows an Error Alert with a custom message.
     * @param ex Error to be shown.
     */
    final void showError(Exception ex) {
        // After the error alert, the browser is shown again.
        ErrorAlert.showAlert(ex.getMessage(), browser);
    }
    
    /**
     *  Displays an informational alert with a custom message.
     * @param message The message to be shown.
     */
    final void showMessage(String message) {
        Alert alert = new Alert(null, message, null, 
                AlertType.INFO);
        alert.setTimeout(3000);
        // Shown for 3000 ms; then the browser returns.
        display.setCurrent(alert, browser);
    }
    
    /**
     *  Prompts the user for the name of a folder to create.
     * @param label Label to display on the name input form.
     * @param initialValue Initial value for the name input field
     *  in the name input form.
     * @param mode Requested operation mode (the create folder mode
     *  is always used).
     */
    final void promptName(String label, String initialValue, int mode) {
        nameForm.setPrompt(label, initialValue);
        // The mode argument is ignored; create folder (3) is always used.
        this.mode = 3;
        display.setCurrent(nameForm);
    }

}
