import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps named settings in a record store, one "key=value" record each, so that what is put
 * survives a restart. A missing string reads as null, a missing int as Integer.MIN_VALUE.
 */
public final class SettingsStore {

	/** The record store holding the settings. */
	public RecordStore store;

	/** Record id of each key. */
	public Hashtable ids = new Hashtable();

	/** Value of each key. */
	public Hashtable values = new Hashtable();


	/**
	 * Opens (or creates) the record store of that name and reads its settings.
	 * @param name The record store's name.
	**/
	public SettingsStore(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				String record = new String(store.getRecord(id), "UTF-8");
				String key = record.substring(0, record.indexOf('='));
				ids.put(key, new Integer(id));
				values.put(key, record.substring(key.length() + 1));
			}
			records.destroy();
		} catch (Exception e) {
			System.out.println("SettingsStore: " + e);
		}
	}

	public final String getString(String key) {
		return (String) values.get(key);
	}

	/**
	 * Stores a value under a key; a null value removes the key.
	**/
	public final synchronized void putString(String key, String value) {
		Integer id = (Integer) ids.get(key);
		try {
			if (value == null) {
				values.remove(key);
				ids.remove(key);
				if (id != null)
					store.deleteRecord(id.intValue());
				return;
			}
			values.put(key, value);
			byte[] record = (key + "=" + value).getBytes("UTF-8");
			if (id != null)
				store.setRecord(id.intValue(), record, 0, record.length);
			else
				ids.put(key, new Integer(store.addRecord(record, 0, record.length)));
		} catch (Exception e) {
			System.out.println("SettingsStore.put: " + e);
		}
	}

	public final int getInt(String key) {
		try {
			return Integer.parseInt(getString(key));
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	public final void putInt(String key, int value) {
		putString(key, "" + value);
	}

	/**
	 * Closes the record store.
	**/
	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("SettingsStore.close: " + e);
		}
	}
}
