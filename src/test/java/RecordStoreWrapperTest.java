/*
 * Exercises RecordStoreWrapper against the MIDP record store API. Records written by id survive
 * closing and reopening, and a second write to an id replaces the first. The stored bytes are the
 * Windows-1251 encoding of the text. Once the wrapper is closed, writes report failure, and
 * deleteStore removes the store by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreWrapperTest {
    @Test
    public void writesReadsAndOverwritesRecordsInWindows1251() throws Exception {
        Phone.start(true);
        RecordStoreWrapper store = new RecordStoreWrapper("Омск");
        // A freshly created store has no record 1, and reading it yields null rather than an
        // exception.
        assertNull(store.readRecord(1));
        assertTrue(store.writeRecord(1, "Омск|28698"));
        assertTrue(store.writeRecord(2, "-5°C"));
        // Rewriting id 1 must replace the record; the value read back after reopening proves it.
        assertTrue(store.writeRecord(1, "Омск|00001"));
        store.closeStore();

        store = new RecordStoreWrapper("Омск");
        assertEquals("Омск|00001", store.readRecord(1));
        assertEquals("-5°C", store.readRecord(2));
        store.closeStore();
        // Opening the store directly shows the raw bytes: "-5°C" is four bytes, with the degree
        // sign as a single Windows-1251 byte.
        RecordStore raw = RecordStore.openRecordStore("Омск", false);
        assertArrayEquals("-5°C".getBytes("windows-1251"), raw.getRecord(2));
        raw.closeRecordStore();
        // The wrapper was closed above, so this write returns false instead of throwing.
        assertFalse(store.writeRecord(3, "closed"));

        RecordStoreWrapper.deleteStore("Омск");
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Омск"));
    }
}
