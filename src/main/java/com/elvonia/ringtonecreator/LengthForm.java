/*
 * Form that edits the ringtone length kept in the midlet's preferences. The numeric field starts
 * out holding the saved length. OK parses the field, stores a usable value and saves. Both OK and
 * Back then call navigate with the same code 6.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form for setting the ringtone length.
 */
public final class LengthForm extends Form implements CommandListener {

	private Command backCommand;
	private Command okCommand;
	private TextField lengthField;

	private RingtoneSettings settings;
	/**
	 * Set on the first OK or Back and never cleared here, so any later command on this form is
	 * ignored.
	 */
	private boolean busy;

	public LengthForm() {
		super(" ");

		this.settings = RingtoneMidlet.getInstance().getPrefs();

		backCommand = new Command("Back", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 2);

		append("Total Ringtone length (seconds): ");

		lengthField = new TextField(null,
				"" + settings.getRingtoneLength(), 3,
				TextField.NUMERIC);
		append(lengthField);

		addCommand(backCommand);
		addCommand(okCommand);

		setCommandListener(this);
	}

	public final void commandAction(Command com, Displayable dis) {
		if (busy) {
			return;
		}

		if (com == okCommand) {
			this.busy = true;

			try {
				if (!lengthField.getString().trim().equals("")) {
					// A blank field is skipped, abs drops a minus sign, and zero is not stored, so
					// the old length stays. For example "045" is stored as 45.
					int value = Math.abs(Integer.parseInt(lengthField.getString()));

					if (value != 0) {
						settings.setRingtoneLength(value);
						settings.save();
					}
				}
			} catch (NumberFormatException nfe) {
				// Text that does not parse leaves the stored length unchanged, but the form still
				// navigates away below.
				nfe.printStackTrace();
			}

			RingtoneMidlet.getInstance().navigate((byte) 6);
		} else if (com == backCommand) {
			this.busy = true;

			RingtoneMidlet.getInstance().navigate((byte) 6);
		}
	}

}
