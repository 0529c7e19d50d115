/*
 * Checks the utility that keeps byte arrays in MIDP record stores: saving a slice, reading it back
 * by name, as a size or as a stream, refusing to overwrite, deleting, and saving over a store its
 * name cache does not list. All three tests run against the MIDlet that the class setup starts
 * once.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreUtilTest {
	@BeforeClass
	public static void boot() throws Exception {
		Boot.midlet();
	}

	@Test
	public void bytesSavedUnderANameReadBackUnderTheSameName() throws Exception {
		// Offset 1 with length 3 stores {2, 3, 4}. The reads under "save" show that the leading
		// slash and the letter case do not matter, and a save that succeeds returns 0.
		assertEquals(0, RecordStoreUtil.saveStore("/Save", new byte[] {1, 2, 3, 4}, 1, 3, true));
		assertTrue(RecordStoreUtil.exists("save"));
		assertArrayEquals(new byte[] {2, 3, 4}, RecordStoreUtil.readStore("save"));
		assertArrayEquals(new byte[] {2, 3, 4}, RecordStoreUtil.readStore("/Save"));
		assertEquals(3, RecordStoreUtil.getStoreSize("/Save"));
		assertEquals(2, RecordStoreUtil.openStream("/Save").read());
	}

	@Test
	public void anExistingStoreIsKeptUnlessOverwrittenAndIsGoneOnceDeleted() {
		RecordStoreUtil.saveStore("slot", new byte[] {5}, 0, 1, true);
		// With overwrite false the existing store is kept and the call returns 1, so the read
		// still sees {5}.
		assertEquals(1, RecordStoreUtil.saveStore("slot", new byte[] {6}, 0, 1, false));
		assertArrayEquals(new byte[] {5}, RecordStoreUtil.readStore("slot"));
		assertEquals(0, RecordStoreUtil.saveStore("slot", new byte[] {7, 8}, 0, 2, true));
		assertArrayEquals(new byte[] {7, 8}, RecordStoreUtil.readStore("slot"));
		assertTrue(RecordStoreUtil.deleteStore("slot", true));
		assertFalse(RecordStoreUtil.exists("slot"));
		// Once deleted, each reader reports the store as absent with null or a size of 0 and does
		// not throw.
		assertNull(RecordStoreUtil.readStore("slot"));
		assertNull(RecordStoreUtil.openStream("slot"));
		assertEquals(0, RecordStoreUtil.getStoreSize("slot"));
	}

	@Test
	public void aStoreMissingFromTheNameCacheIsOverwritten() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("stale", true);
		rs.addRecord(new byte[] {1}, 0, 1);
		rs.closeRecordStore();
		// The store now exists on the device but not in the name cache, and the save must still
		// replace its record.
		RecordStoreUtil.recordNames.removeElement("stale");
		assertEquals(0, RecordStoreUtil.saveStore("stale", new byte[] {2}, 0, 1, true));
		assertArrayEquals(new byte[] {2}, RecordStoreUtil.readStore("stale"));
	}
}
