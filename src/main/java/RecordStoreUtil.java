/*
 * Keeps named files as RMS record stores and mirrors the store names in the recordNames cache.
 * saveStore, getStoreSize and readStore lowercase the name and drop a leading slash, and they
 * treat the last record as the store's content. exists and the readers consult only the cache, so
 * refreshNames must run before first use. saveStore refreshes the cache itself, and deleteStore
 * does so only when its flag is set.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreUtil {
	public static Vector recordNames;
	public static boolean loading = false;
	
	public static boolean exists(String name) {
		return recordNames.contains(name);
	}
	
	/**
	 * Waits at least t milliseconds, sleeping for half of t at a time and yielding between sleeps;
	 * any exception ends the wait early.
	 */
	public static void sleep(int t) {
		try {
			long destination = System.currentTimeMillis() + t;
			while (System.currentTimeMillis() <= destination) {
				Thread.yield();
				Thread.sleep(t / 2);
			}
		} catch (Exception ex) {
			/* empty */
		}
	}
	
	/**
	 * Makes up to three attempts, 100 ms apart. If all three throw, one last delete is tried
	 * without the cache check and its error is ignored. The result is true in every case.
	 */
	public static boolean deleteStore(String name, boolean delayed) {
		int ret_val = 0;
		for (int retries = 0; retries < 3; retries++) {
			ret_val = 0;
			try {
				if (exists(name))
					RecordStore.deleteRecordStore(name);
				ret_val = 1;
				break;
			} catch (Exception ex) {
				sleep(100);
			}
		}
		if (ret_val == 0) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
				/* empty */
			}
		}
		if (delayed)
			refreshNames();
		return true;
	}
	
	/**
	 * Returns 0 on success, 1 when the store exists and overwrite is false, 3 when storage is
	 * full, 4 on IllegalArgumentException and 5 on any other error. Only 5 is retried, with up to
	 * five tries 100 ms apart. An existing store is deleted first, so the write starts from an
	 * empty store.
	 */
	public static int saveStore(String name, byte[] data, int offset,
			int len, boolean overwrite) {
		RecordStore rs = null;
		int ret_val = 5;
		name = name.toLowerCase();
		if (name.charAt(0) == '/')
			name = name.substring(1);
		if (exists(name)) {
			if (!overwrite)
				return 1;
			deleteStore(name, false);
		}
		for (int retries = 0; retries < 5; retries++) {
			try {
				if (rs == null)
					rs = RecordStore.openRecordStore(name, true);
				// The store's data is its last added record, as readStore takes it.
				if (rs.getNumRecords() > 0)
					rs.setRecord(rs.getNextRecordID() - 1, data, offset, len);
				else
					rs.addRecord(data, offset, len);
				ret_val = 0;
			} catch (RecordStoreFullException ex) {
				ret_val = 3;
			} catch (IllegalArgumentException ex) {
				ret_val = 4;
			} catch (Exception ex) {
				ret_val = 5;
			}
			if (ret_val == 0 || ret_val == 3 || ret_val == 4)
				break;
			sleep(100);
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception ex) {
			/* empty */
		}
		refreshNames();
		return ret_val;
	}
	
	public static InputStream openStream(String name) {
		byte[] data = readStore(name);
		if (data == null)
			return null;
		return new ByteArrayInputStream(data);
	}
	
	public static void refreshNames() {
		recordNames = new Vector();
		String[] recordStoreNames = RecordStore.listRecordStores();
		if (recordStoreNames != null) {
			for (int i = 0; i < recordStoreNames.length; i++)
				recordNames.addElement(recordStoreNames[i]);
		}
	}
	
	/**
	 * Returns 0 when the name is not in the cache or when any RMS call fails.
	 */
	public static int getStoreSize(String name) {
		RecordStore rs;
		int size = 0;
		name = name.toLowerCase();
		if (name.charAt(0) == '/')
			name = name.substring(1);
		if (!recordNames.contains(name))
			return 0;
		try {
			rs = RecordStore.openRecordStore(name, false);
			try {
				// getNextRecordID minus one is taken as the last record, which matches saveStore's
				// single record in a fresh store.
				size = rs.getRecord(rs.getNextRecordID() - 1).length;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			/* empty */
		}
		return size;
	}
	
	public static byte[] readStore(String name) {
		RecordStore rs;
		byte[] data;
		name = name.toLowerCase();
		if (name.charAt(0) == '/')
			name = name.substring(1);
		// Returns null when the name is not cached or when reading fails.
		if (!recordNames.contains(name))
			return null;
		data = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			try {
				data = rs.getRecord(rs.getNextRecordID() - 1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			data = null;
		}
		return data;
	}
}
