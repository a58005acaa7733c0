package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Utility class for showing error messages in a single shared alert.
 *
 */
final class ErrorAlert extends Alert {
    
    /**
     * Set by each controller before its browser opens; showAlert uses it without a null check.
     */
    private static Display display;
    /**
     * One alert is created on first use and reused by every later showAlert call.
     */
    private static ErrorAlert instance = null;
    
    /**
     *  Constructor of the ErrorAlert object.
     */
    private ErrorAlert() {
        super("Error");
        setType(AlertType.ERROR);
        // The alert closes itself after 5000 ms (5 s), then the screen given as nextDisplayable is
        // shown.
        setTimeout(5000);
    }
    
    /**
     *  Saves the display the alert will be displayed.
     * @param newDisplay The display to be used for show the alert.
     */
    static void setDisplay(Display newDisplay) {
        display = newDisplay;
    }
    
    /**
     *  Show the error message alert.
     * @param message Message to show
     * @param nextDisplayable Displayable screen to return to after showing
     *  the alert.
     */
    static void showAlert(String message, Displayable nextDisplayable) {
        if (instance == null) {
            instance = new ErrorAlert();
        }
        instance.setTitle("Error");
        instance.setString(message);
        // With two arguments, setCurrent shows the alert and then nextDisplayable once it is
        // dismissed.
        display.setCurrent(instance, nextDisplayable);
    }
}
