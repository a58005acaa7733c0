/*
 * Reads a help text from an application resource when constructed and shows it as a single string.
 * The first Back returns to the screen that was passed in, replacing this form.
 */
package com.elvonia.ringtonecreator;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
    
    private Command backCommand;
    private boolean closed;
    private Displayable previous;
    
    public HelpForm(String location, Displayable previous) {
        super("Help");
        
        this.previous = previous;
        
        backCommand = new Command("Back", Command.BACK, 1);
        
        // Each byte is cast to one char, so the text is read as single-byte characters, and a
        // multi-byte character would appear as several chars.
        InputStream in = getClass().getResourceAsStream(location);
        StringBuffer text = new StringBuffer();
        
        try {
            int ch;
            while((ch = in.read()) != -1) {
                text.append((char)ch);
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            // Errors while closing are ignored. The text read before any read error is still
            // shown.
            try {
                in.close();
            } catch(Exception e) {

            }
        }
        
        append(text.toString());
        
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        // Ensures that only the first Back navigates.
        if(closed) return;
        
        if(c == backCommand) {
            closed = true;
            RingtoneMidlet.getInstance().showReplacing(previous);
        }
    }
    
}
