package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * An alert that displays a "please wait" message with a running indicator.
 * Its Exit command closes the application.
 */
public final class WaitAlert implements CommandListener {
    
    private Command exitCommand;
    
    /**
     * The alert never times out; it stays until another screen replaces it.
     */
    public WaitAlert(String title) {
        Alert alert = new Alert(null, title + "...\nPlease Wait.", 
                                  null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        try {
            alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
                        Gauge.CONTINUOUS_RUNNING));
        } catch(IllegalArgumentException e) {
            // MicroEmulator refuses every indicator gauge; the alert is shown without one.
        }
        exitCommand = new Command("Exit", Command.EXIT, 0);
        alert.addCommand(exitCommand);
        alert.setCommandListener(this);
        Display display = Display.getDisplay(RingtoneMidlet.getInstance());
        // Shown at once, so that a result a worker shows soon after is not covered by it.
        display.setCurrent(alert, display.getCurrent());
    }
    
    public void commandAction(Command c, Displayable d) {
        // Exit ends the MIDlet with notifyDestroyed, which does not call destroyApp.
        if(c == exitCommand) {
            RingtoneMidlet.getInstance().notifyDestroyed();
            d.setCommandListener(null);
        }
    }
    
}
