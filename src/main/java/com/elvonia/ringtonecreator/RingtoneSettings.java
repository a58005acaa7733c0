/*
 * Holds the ringtone preferences, loading them from a record store at construction and writing
 * them back on save only if a setter changed a value. Each value is stored as one text record.
 * save writes them in the reverse of the order the constructor reads them back. The directories
 * default to the platform's file-connection tone and music folders.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RingtoneSettings {

	private static final String RECORD_STORE = "MP3 Ringtone Creator"; //NOI18N
	
	/**
	 * Defaults apply when the store is empty; if a read fails part way, fields read before the
	 * failure keep their stored values.
	 */
	private int ringtoneLength = 30;
	private boolean endPointWanted = false;
	private int fadeInDuration = 5;
	private int fadeOutDuration = 5;

	private String toneDirectory;
	private String musicDirectory;
	private int deviceVolume = 100;
	
	/**
	 * Set by any setter that changes a value; save does nothing while it is false.
	 */
	private boolean modified;
	
	/** Creates a new instance of RingtoneSettings */
	public RingtoneSettings() {
		this.toneDirectory = System.getProperty("fileconn.dir.tones"); //NOI18N
		this.musicDirectory = System.getProperty("fileconn.dir.music"); //NOI18N
		RecordStore recordStore = null;
		try {
			// Opening with create set to true makes an empty store on first run, so getNumRecords
			// is 0 and the defaults stand.
			recordStore = RecordStore.openRecordStore(RECORD_STORE, true);
			if (recordStore.getNumRecords() != 0) {
				RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				this.ringtoneLength = readInt(re.nextRecord());
				// Any stored text other than 0 counts as true.
				this.endPointWanted = !readString(re.nextRecord()).equals("0"); //NOI18N
				this.fadeInDuration = readInt(re.nextRecord());
				this.fadeOutDuration = readInt(re.nextRecord());
				this.toneDirectory = readString(re.nextRecord());
				this.musicDirectory = readString(re.nextRecord());
				this.deviceVolume = readInt(re.nextRecord());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void save() {
		if (this.modified) {
			try {
				// The store is deleted and rebuilt so the new records are the only ones present;
				// when no store exists the delete throws, which is only printed.
				RecordStore.deleteRecordStore(RECORD_STORE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore(RECORD_STORE, true);
				writeInt(this.deviceVolume, recordStore);
				writeString(this.musicDirectory, recordStore);
				writeString(this.toneDirectory, recordStore);
				writeInt(this.fadeOutDuration, recordStore);
				writeInt(this.fadeInDuration, recordStore);
				writeString(this.endPointWanted ? "1" : "0", recordStore); //NOI18N
				writeInt(this.ringtoneLength, recordStore);
				// Cleared only once every record is written, so a failed write is tried again on
				// the next save.
				this.modified = false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Integers are stored as decimal text, e.g. 30 becomes the two bytes of "30", and readInt
	 * parses them back.
	 */
	private void writeInt(int i, RecordStore recordStore) throws RecordStoreException {
		this.writeString(String.valueOf(i), recordStore);
	}
	
	private static void writeString(String str, RecordStore recordStore) throws RecordStoreException {
		byte[] b = str.getBytes();
		recordStore.addRecord(b, 0, b.length);
	}
	
	/**
	 * Trims surrounding whitespace; bytes are decoded with the platform default encoding, the same
	 * one writeString uses.
	 */
	private static String readString(byte[] bs) {
		return new String(bs).trim();
	}
	
	private static int readInt(byte[] bs) {
		String s = new String(bs).trim();
		// Non-numeric text throws NumberFormatException, which the constructor's catch absorbs.
		return Integer.parseInt(s);
	}
	
	public final int getRingtoneLength() {
		return this.ringtoneLength;
	}
	
	public final void setRingtoneLength(int ringtoneLength) {
		// Marks modified only on a real change, so setting the same value again leaves save with
		// nothing to write.
		if (this.ringtoneLength != ringtoneLength) {
			this.ringtoneLength = ringtoneLength;
			this.modified = true;
		}
	}
	
	public final boolean isEndPointWanted() {
		return this.endPointWanted;
	}
	
	public final void setEndPointWanted(boolean endPointWanted) {
		if (this.endPointWanted != endPointWanted) {
			this.endPointWanted = endPointWanted;
			this.modified = true;
		}
	}
	
	public final int getFadeInDuration() {
		return this.fadeInDuration;
	}
	
	public final void setFadeInDuration(int fadeInDuration) {
		if (this.fadeInDuration != fadeInDuration) {
			this.fadeInDuration = fadeInDuration;
			this.modified = true;
		}
	}
	
	public final int getFadeOutDuration() {
		return this.fadeOutDuration;
	}
	
	public final void setFadeOutDuration(int fadeOutDuration) {
		if (this.fadeOutDuration != fadeOutDuration) {
			this.fadeOutDuration = fadeOutDuration;
			this.modified = true;
		}
	}
	
	public final String getToneFolderName() {
		return this.toneDirectory.substring(8);
	}
	
	public final String getToneDirectory() {
		return this.toneDirectory;
	}
	
	/**
	 * Null-aware comparison: two nulls count as equal, so only a real change of folder sets
	 * modified.
	 */
	private void markIfDifferent(String s, String t) {
		if (s == null) {
			if (t != null) {
				this.modified = true;
			}
		} else if (!s.equals(t)) {
			this.modified = true;
		}
	}
	
	public final void setToneDirectory(String toneDirectory) {
		markIfDifferent(toneDirectory, this.toneDirectory);
		this.toneDirectory = toneDirectory;
	}
	
	public final String getMusicDirectory() {
		return this.musicDirectory;
	}
	
	public final void setMusicDirectory(String musicDirectory) {
		markIfDifferent(musicDirectory, this.musicDirectory);
		this.musicDirectory = musicDirectory;
	}
	
	public final int getDeviceVolume() {
		return this.deviceVolume;
	}
	
	public final void setDeviceVolume(int deviceVolume) {
		if (this.deviceVolume != deviceVolume) {
			this.deviceVolume = deviceVolume;
			this.modified = true;
		}
	}
	
}
