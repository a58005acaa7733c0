package unnamed;

import com.elvonia.ringtonecreator.RingtoneMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Shows the permission request message from a separate thread.
 *
 */
final class PermissionAlertThread extends Thread {
    
    /**
     * Also used as the alert's command listener, so dismissing the alert is handled by
     * FileBrowser.commandAction.
     */
    private FileBrowser owner;
    
    PermissionAlertThread(FileBrowser owner) {
        this.owner = owner;
    }
    
    /**
     * Asks the user for the permissions of the system
     * to access the file system.
     */
    public final void run() {
        String message;
        // The third retry gets the stronger message. The count then becomes 4, and the browser
        // exits on that dismissal.
        if (owner.getRetryCount() == 3) {
            message = "Change application permissions to allow data access.";
        } else {
            message = "Data access permissions required.";
        }
        
        owner.setRetryCount(owner.getRetryCount() + 1);
        
        Alert alert = new Alert(null, message, null, 
                AlertType.INFO);
        // A 3000 ms alert; timing out also sends DISMISS_COMMAND to owner.
        alert.setTimeout(3000);
        alert.setCommandListener(owner);
        Display.getDisplay(RingtoneMidlet.getInstance()).setCurrent(alert, owner);
    }
}
