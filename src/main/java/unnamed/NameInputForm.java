package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 *  Form for entering a text string.
 */
final class NameInputForm extends Form implements CommandListener {
    
    /**
     * Either controller. Anything that is not a FileSelectionController is cast to
     * FolderSelectionController.
     */
    private final Object owner;
    /**
     * Up to 64 characters of any text.
     */
    private final TextField nameField = new TextField(" ", "", 64, 
            TextField.ANY);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);    
    
    /**
     * Constructor of the name input form.
     * @param owner The owner of this form (instance of 
     *  FolderSelectionController or FileSelectionController).
     */
    NameInputForm(Object owner) {
        super(" ");
        this.owner = owner;
        
        append(nameField);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    
    /**
     * Sets the label and the initial text of the input field.
     * @param label Label to display on the name input form.
     * @param initialValue Initial value for the name input field.
     */
    public final void setPrompt(String label, String initialValue) {
        // The form is reused, so every prompt replaces both the label and the previous text.
        nameField.setLabel(label);
        nameField.setString(initialValue);
    }
    
    /**
     * Reponds to a command issued on this component.
     * @param c A command object identifying the command.
     * @param d The Displayable on which this command was invoked.
     */
    public final void commandAction(Command c, Displayable d) {
        
        if (c == okCommand) {
            
            // The text is passed on even when empty. FileBrowser ignores an empty find;
            // FolderBrowser does not check.
            if (owner instanceof FileSelectionController) {
                ((FileSelectionController) owner).
                        onNameEntered(nameField.getString());
            } else {
                ((FolderSelectionController) owner).
                        onNameEntered(nameField.getString());
            }
            
        } else if (c == cancelCommand) {
            
            // Cancel returns to the browser without changing the stored mode.
            if (owner instanceof FileSelectionController) {
                ((FileSelectionController) owner).resumeBrowser();
            } else {
                ((FolderSelectionController) owner).resumeBrowser();
            }   
        }
    }
}
