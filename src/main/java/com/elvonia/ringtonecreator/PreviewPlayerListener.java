/*
 * Keeps the menu's preview entry in step with the preview player, relabelling it to stop while
 * audio plays and restoring it once playback ends.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PreviewPlayerListener implements PlayerListener {
	
	private RingtoneMenu menu;
	
	public PreviewPlayerListener(RingtoneMenu menu) {
		this.menu = menu;
	}
	
	public final void playerUpdate(Player player, String eventType, Object source) {
		if (eventType == PlayerListener.STARTED) {
			this.menu.getMenu().set(this.menu.previewIndex, "Stop Preview", null); //NOI18N
		} else if (eventType == PlayerListener.CLOSED || eventType == PlayerListener.DEVICE_UNAVAILABLE || eventType == PlayerListener.END_OF_MEDIA || eventType == PlayerListener.ERROR || eventType == PlayerListener.STOPPED) {
			// Any event that ends playback releases the player and deletes the prepared output
			// before the label goes back.
			this.menu.stopPreview();
			this.menu.getMenu().set(this.menu.previewIndex, "Preview Ringtone", null); //NOI18N
		}
	}
	
}
