/*
 * Starts the menu's preview on its own thread, then shows the menu again, or shows the error text
 * over it on failure.
 */
package com.elvonia.ringtonecreator;

final class PreviewThread extends Thread {
	
	private RingtoneMenu menu;
	
	PreviewThread(RingtoneMenu menu) {
		this.menu = menu;
	}
	
	public final void run() {
		try
		{
			this.menu.startPreview();
			RingtoneMidlet.getInstance().show(this.menu.getMenu());
		} catch (Exception e) {
			e.printStackTrace();
			RingtoneMidlet.getInstance().showMessageOver(e.toString(), this.menu.getMenu());
		}
	}
	
}
