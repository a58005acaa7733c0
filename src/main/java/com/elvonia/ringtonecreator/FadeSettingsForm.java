/*
 * Edits whether a clip fades in and out, and the length of each fade in seconds, with the fields
 * prefilled from the clip. On Back it parses both lengths, updates the clip's fade flags, mirrors
 * the two lengths into the shared settings, saves them, and navigates to state 6. Only the first
 * Back is handled.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FadeSettingsForm extends Form
        implements CommandListener {
    
    private RingtoneCreator clip;
    private Command backCommand;
    private ChoiceGroup fadeInChoice, fadeOutChoice;
    private TextField fadeInLength, fadeOutLength;
    /**
     * Set on the first Back so that the save and navigation run once.
     */
    private boolean finished;
    
    public FadeSettingsForm(RingtoneCreator clip) {
        super("Fade Settings");
        
        this.clip = clip;
      
        fadeInChoice = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE);
        fadeInChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        fadeInChoice.append("Enable Fade In", null);
        if(clip.isFadeIn())
            fadeInChoice.setSelectedIndex(0, true);
        append(fadeInChoice);
        
        // A NUMERIC field with a maximum size of 2 limits typed lengths to at most two characters.
        fadeInLength = new TextField("Fade In Length (seconds)", 
                     String.valueOf(clip.getFadeInLength()),
                     2, TextField.NUMERIC);
        append(fadeInLength);
        
        fadeOutChoice = new ChoiceGroup(" ", ChoiceGroup.MULTIPLE);
        fadeOutChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        fadeOutChoice.append("Enable Fade Out", null);
        if(clip.isFadeOut())
            fadeOutChoice.setSelectedIndex(0, true);
        append(fadeOutChoice);
        
        fadeOutLength = new TextField("Fade Out Length (seconds)", 
                     String.valueOf(clip.getFadeOutLength()),
                     2, TextField.NUMERIC);
        append(fadeOutLength);
        
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if(finished) return;
        
        if(c == backCommand) {
            finished = true;
            
            try {
                // An empty or unparsable field throws, so the clip keeps its previous length after
                // the exception is printed. Math.abs turns an entered "-5" into 5.
                clip.setFadeInLength(Math.abs(Integer.parseInt(fadeInLength.getString())));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            // getSelectedFlags returns how many entries are checked, so 1 means the single box is
            // ticked. A ticked box with length 0 still turns the fade off.
            clip.setFadeIn(fadeInChoice.getSelectedFlags(new boolean[1]) == 1
                         && clip.getFadeInLength() != 0);
            
            try {
                clip.setFadeOutLength(Math.abs(Integer.parseInt(fadeOutLength.getString())));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            clip.setFadeOut(fadeOutChoice.getSelectedFlags(new boolean[1]) == 1
                          && clip.getFadeOutLength() != 0);
            
            // Both lengths are stored even when their fade is disabled, so they remain the
            // defaults for later use.
            RingtoneSettings settings = RingtoneMidlet.getInstance().getPrefs();
            settings.setFadeInDuration(clip.getFadeInLength());
            settings.setFadeOutDuration(clip.getFadeOutLength());
            settings.save();
            
            RingtoneMidlet.getInstance().navigate((byte) 6);
        }
    }
    
}
