/*
 * Asks a yes-or-no question, with the answer preselected from the stored preference, and reacts to
 * the first Next or Back only. Next stores whether "Yes" is selected, saves the settings and
 * navigates to state 4 for Yes or 6 for No. Back calls advanceState without saving anything.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks whether the user wants to set an end point. The answer is kept in the settings'
 * endPointWanted flag.
 */
public final class EndPointPromptForm extends Form
        implements CommandListener {

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command nextCommand = new Command("Next", Command.SCREEN, 2);
    private ChoiceGroup choice;
    /**
     * Latches after the first handled command so that a repeated press cannot navigate twice.
     */
    private boolean handled;
    
    public EndPointPromptForm() {
        super(" ");
        
        append("Would you like to specify the end point?");
        
        choice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        choice.setFitPolicy(Choice.TEXT_WRAP_ON);
        choice.append("Yes (Advanced)", null);
        choice.append("No", null);
        append(choice);
        
        // Index 0 is the "Yes" entry and index 1 is "No", the order in which they were appended.
        if(RingtoneMidlet.getInstance().getPrefs().isEndPointWanted())
            choice.setSelectedIndex(0, true);
        else 
            choice.setSelectedIndex(1, true);
        
        addCommand(backCommand);
        addCommand(nextCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if(handled) return;
        
        if(c == nextCommand) {
            handled = true;
            
            RingtoneSettings settings = RingtoneMidlet.getInstance().getPrefs();
            // The stored flag and the branch below read the same selected index, so they always
            // agree.
            settings.setEndPointWanted(this.choice.getSelectedIndex() == 0);
            settings.save();
            
            if(this.choice.getSelectedIndex() == 0)  {
                RingtoneMidlet.getInstance().navigate((byte) 4);
            } else {
                RingtoneMidlet.getInstance().navigate((byte) 6);
            }
        } else if(c == backCommand) {
            handled = true;
            // The selection shown on screen is discarded here, and the stored flag keeps its
            // earlier value.
            RingtoneMidlet.getInstance().advanceState();
        }
    }
    
}
