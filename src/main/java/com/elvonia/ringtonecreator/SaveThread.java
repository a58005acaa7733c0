/*
 * Writes the ringtone to the tone directory under the entered name on a background thread. It then
 * shows a success message over the screen returned by makeEditor, or the exception message over
 * the save form.
 */
package com.elvonia.ringtonecreator;

final class SaveThread extends Thread {
	
	private SaveForm saveForm;
	
	SaveThread(SaveForm saveForm) {
		this.saveForm = saveForm;
	}
	
	public final void run() {
		try {
	        RingtoneCreator ringtone = this.saveForm.getRingtone();
			ringtone.createRingtone(RingtoneMidlet.getInstance().getPrefs().getToneDirectory(), this.saveForm.getFilenameField().getString());
			RingtoneMidlet.getInstance().showMessageOver("Ringtone has been created!", RingtoneMidlet.getInstance().makeEditor());
		} catch (Exception e) {
			e.printStackTrace();
			RingtoneMidlet.getInstance().showMessageOver(e.getMessage(), this.saveForm);
		}
	}
	
}
