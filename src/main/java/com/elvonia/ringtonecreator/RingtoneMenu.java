/*
 * Builds the action list shown for a loaded ringtone and sends each choice either to preview
 * playback or to another screen. Preview starts on a PreviewThread through startPreview. It ends
 * through stopPreview, called by PreviewPlayerListener or by the Stop entry, and both relabel the
 * entry at previewIndex. An error found while scanning folders blocks preview and save.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RingtoneMenu implements CommandListener {
	
	private AudioPlayer previewer;
	private PreviewPlayerListener playerListener;
	private RingtoneCreator ringtone;

	private List menu;
	private Command backCommand;
	/**
	 * Set before each navigation so that later commands are ignored.
	 */
	private boolean busy;
	private String errorMessage;
	
	/**
	 * Position of the first appended entry, 0, whose label toggles between preview and stop.
	 */
	int previewIndex;

	public RingtoneMenu(RingtoneCreator ringtone) {
		this.ringtone = ringtone;

		this.menu = new List(" ", List.IMPLICIT); //NOI18N
		this.previewIndex = this.menu.append("Preview Ringtone", null); //NOI18N
		this.menu.append("Save Ringtone", null); //NOI18N
		this.menu.append("Add Fade", null); //NOI18N
		this.menu.append("Adjust Volume", null); //NOI18N
		if (!ringtone.isLooped()) {
			this.menu.append("Change Ringtone Length", null); //NOI18N
		}

		this.backCommand = new Command("Back", Command.BACK, 1);
		this.menu.addCommand(this.backCommand);
		this.menu.setCommandListener(this);
		this.menu.setFitPolicy(List.TEXT_WRAP_ON);

		// 0 means success, 1 means too little space, and anything else is a read failure. On
		// failure the message is shown over the menu instead of the menu being made current here.
		byte result = ringtone.scanRoots();
		if (result == 0) {
			// we're good, do nothing
			
		} else if (result == 1) {
			this.errorMessage = "Not enough space to create a Ringtone."; //NOI18N
			RingtoneMidlet.getInstance().showMessageOver(this.errorMessage, this.menu);
			return;
		} else {
			this.errorMessage = "Problem reading folders. Cannot create Ringtone."; //NOI18N
			RingtoneMidlet.getInstance().showMessageOver(this.errorMessage, this.menu);
			return;
		}
		
		Display.getDisplay(RingtoneMidlet.getInstance()).setCurrent(this.menu);
	}

	public final void commandAction(Command c, Displayable d) {
		if (this.busy) {
			return;
		}
		if (c == this.backCommand) {
			this.busy = true;
			RingtoneMidlet.getInstance().advanceState();
			return;
		}
		// Entries are matched by their current label, so the preview entry starts or stops
		// depending on the text it last got.
		String s = this.menu.getString(this.menu.getSelectedIndex());
		if (s.equals("Preview Ringtone")) {
			if (this.errorMessage != null) {
				RingtoneMidlet.getInstance().showMessage(this.errorMessage);
				return;
			}
			new WaitAlert("Processing");
			// The thread, not this handler, shows the menu again once playback has started or
			// failed.
			new PreviewThread(this).start();
		} else if (s.equals("Stop Preview")) {
			this.stopPreview();
			this.menu.set(this.previewIndex, "Preview Ringtone", null); //NOI18N
		} else if (s.equals("Save Ringtone")) {
			if (this.errorMessage != null) {
				RingtoneMidlet.getInstance().showMessage(this.errorMessage);
				return;
			}
			this.busy = true;
			RingtoneMidlet.getInstance().navigate((byte) 7);
		} else if (s.equals("Add Fade")) {
			this.busy = true;
			RingtoneMidlet.getInstance().navigate((byte) 9);
		} else if (s.equals("Adjust Volume")) {
			this.busy = true;
			RingtoneMidlet.getInstance().navigate((byte) 10);
		} else if (s.equals("Change Ringtone Length")) {
			this.busy = true;
			RingtoneMidlet.getInstance().navigate((byte) 8);
		}
	}
	
	public final void stopPreview() {
		try {
			// stop playback
			if (this.previewer != null) {
				if (this.playerListener != null) {
					this.previewer.removeListener(this.playerListener);
					this.playerListener = null;
				}
				this.previewer.close();
				this.previewer = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Kept apart from the player teardown so the output is deleted even when closing fails.
		try {
			this.ringtone.deleteOutput();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	final List getMenu() {
		return this.menu;
	}
	
	final void startPreview() throws Exception {
		// Ends any preview still running before new output is prepared.
		this.stopPreview();
		this.previewer = new AudioPlayer(this.ringtone.prepareOutput());
		this.playerListener = new PreviewPlayerListener(this);
		// Attached before play so the started event can relabel the entry.
		this.previewer.addListener(this.playerListener);
		this.previewer.play();
	}
	
}
