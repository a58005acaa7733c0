/*
 * Lets the user choose a signed volume adjustment as a direction plus a size from 0 to 5, and
 * applies it to the ringtone only when Back is pressed.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VolumeForm extends Form implements CommandListener {

	private ChoiceGroup directionChoice;
	private Gauge volumeGauge;
	private Command backCommand;
	private RingtoneCreator ringtone;
	/**
	 * Set on the first Back so repeated presses cannot apply the value or navigate twice.
	 */
	private boolean closed;
	
	public VolumeForm(RingtoneCreator ringtone) {
		super("Volume Settings"); //NOI18N
		this.ringtone = ringtone;
		this.directionChoice = new ChoiceGroup(" ", ChoiceGroup.EXCLUSIVE); //NOI18N
		this.directionChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
		this.directionChoice.append("Increase Volume", null); //NOI18N
		this.directionChoice.append("Decrease Volume", null); //NOI18N
		this.append(this.directionChoice);
		// The stored adjustment is split into sign and size: -3 selects Decrease and sets the
		// gauge to 3, while zero or a positive value leaves Increase, the first entry, selected.
		if (ringtone.getVolumeAdjust() < 0) {
			this.directionChoice.setSelectedIndex(1, true);
		}
		this.volumeGauge = new Gauge("Volume Adjustment", true, 5, Math.abs(ringtone.getVolumeAdjust())); //NOI18N
		this.append(this.volumeGauge);
		this.backCommand = new Command("Back", Command.BACK, 1); //NOI18N
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (this.closed) {
			return;
		}
		if (c == this.backCommand) {
			this.closed = true;
			int adjust = this.volumeGauge.getValue();
			int selectedIndex = this.directionChoice.getSelectedIndex();
			// Decrease negates the gauge value, e.g. 4 becomes -4; a gauge at 0 gives 0 in either
			// direction.
			if (selectedIndex == 1) {
				adjust = -adjust;
			}
			this.ringtone.setVolumeAdjust(adjust);
			RingtoneMidlet.getInstance().navigate((byte) 6);
		}
	}
	
}
