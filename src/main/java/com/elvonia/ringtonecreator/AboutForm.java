package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutForm extends Form implements CommandListener {

    private Command backCommand;
    private Displayable previous;

    public AboutForm(Displayable p) {
        super("About");
        previous = p;
        backCommand = new Command("Back",Command.BACK,1);
        append("MP3 Ringtone Creator\n" +
                "Version " + RingtoneMidlet.getInstance().getAppProperty("MIDlet-Version") + "\n" +
                "Copyright(C) 2011 Brightfield Apps");
        addCommand(backCommand);
        setCommandListener(this);
    }

    private boolean closing = false;

    public final void commandAction(Command c, Displayable s) {
        if(closing) {
            return;
        }
        if(c == backCommand) {
            // Set before switching screens, so a repeated Back press cannot trigger a second
            // return.
            closing = true;
            RingtoneMidlet.getInstance().showReplacing(previous);
        }
    }

}
