/*
 * Screen for naming and saving the ringtone. It proposes a name built from the source file and
 * shows the folder from the preferences. On save it hands the work to a SaveThread behind a wait
 * alert. Back and the folder command each pass a screen code to the midlet's navigate.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class SaveForm extends Form implements CommandListener {
	
	private final TextField filenameField;
	
	private final Command saveCommand = new Command("SAVE", Command.OK, 1); //NOI18N
	private final Command backCommand = new Command("Back", Command.BACK, 2); //NOI18N
	private final Command changeFolderCommand = new Command("Change Save Folder", Command.ITEM, 1); //NOI18N
	
	private RingtoneCreator ringtone;
	
	public SaveForm(RingtoneCreator ringtone) {
		super("Save Ringtone"); //NOI18N
		this.ringtone = ringtone;
		
		// The default name is the source file name with a Ringtone_ prefix, and the field caps it
		// at 200 characters.
		this.filenameField = new TextField("Filename", "Ringtone_" + ringtone.getFileName(), 200, TextField.ANY); //NOI18N
		this.append(this.filenameField);
		// The folder text is fixed here, so a folder changed later appears only when the form is
		// built again.
		StringItem stringItem = new StringItem("Folder Path", RingtoneMidlet.getInstance().getPrefs().getToneFolderName()); //NOI18N
		this.append(stringItem);
		
		this.addCommand(this.saveCommand);
		this.addCommand(this.backCommand);
		this.addCommand(this.changeFolderCommand);
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.saveCommand) {
			// A blank or whitespace-only name is refused before any thread starts.
			if (this.filenameField.getString().trim().equals("")) { //NOI18N
				RingtoneMidlet.getInstance().showMessage("Enter a filename."); //NOI18N
				return;
			}
			new WaitAlert("Saving"); //NOI18N
			new SaveThread(this).start();
		} else if (command == this.backCommand) {
			RingtoneMidlet.getInstance().navigate((byte) 6);
		} else if (command == this.changeFolderCommand) {
			RingtoneMidlet.getInstance().navigate((byte) 11);
		}
	}
	
	final RingtoneCreator getRingtone() {
		return this.ringtone;
	}
	
	final TextField getFilenameField() {
		return this.filenameField;
	}
	
}
