/*
 * A lazily created singleton over one RMS record store that keeps string values under fixed record
 * ids. Every method shares the static recordStore handle. The first getInstance opens the store
 * and seeds two empty records if it is new. After that, readRecord and writeRecord get and replace
 * whole records as bytes in the platform default encoding. Once closeStore clears the handle,
 * openStore has to run again before any reads or writes.
 */
package base.game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
	/**
	 * Empty values are written from this array with a length of 0, so its contents are never
	 * stored.
	 */
	private static final byte emptyBuffer[] = new byte[8];
	public static final String storeName = "swd";

	private static RecordStore recordStore = null;
	private static SaveStore instance = null;

	public static SaveStore getInstance() throws RecordStoreException {
		if (instance == null) {
			instance = new SaveStore();
		}
		return instance;
	}

	/**
	 * A new store gets two empty records, so record ids 1 (the saved game) and 2 (the high scores)
	 * exist for readRecord and writeRecord.
	 */
	private SaveStore() throws RecordStoreException {
		openStore();
		if (recordStore.getNumRecords() == 0) {
			resetStore();
		}
	}

	public static void openStore() throws RecordStoreException {
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore(storeName, true);
		}
	}

	public static void closeStore() throws RecordStoreException {
		if (recordStore != null) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	private void deleteStore() throws RecordStoreException {
		closeStore();
		// A store that doesn't exist yet is not an error here, so a reset works even on the first
		// run.
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		}
		// Opening with create set to true leaves recordStore as a fresh, empty store for
		// resetStore to fill.
		openStore();
	}

	// Recreates the store with two empty records.
	private void resetStore() throws RecordStoreException {
		deleteStore();
		appendRecord("");
		appendRecord("");
	}

	public String readRecord(int recordId) throws RecordStoreException {
		final byte buffer[] = recordStore.getRecord(recordId);
		// A record added from an empty string holds no bytes, and RMS returns null for it. Both
		// cases become "".
		if (buffer == null || buffer.length == 0) {
			return "";
		}
		return new String(buffer);
	}

	public void writeRecord(int recordId, String value) throws RecordStoreException {
		setRecord(recordId, value);
	}

	private void appendRecord(String value) throws RecordStoreException {
		if (value == null || value.length() == 0) {
			// A null array with length 0 adds an empty record but still uses up the next
			// sequential record id.
			recordStore.addRecord(null, 0, 0);
		} else {
			recordStore.addRecord(value.getBytes(), 0, value.length());
		}
	}

	private void setRecord(int recordId, String value) throws RecordStoreException {
		if (value == null || value.length() == 0) {
			recordStore.setRecord(recordId, emptyBuffer, 0, 0);
		} else {
			final byte bytes[] = value.getBytes();
			// The length comes from the encoded bytes, so the whole encoding is stored.
			recordStore.setRecord(recordId, bytes, 0, bytes.length);
		}
	}
}
