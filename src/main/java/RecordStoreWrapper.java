import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

// This class wraps a RecordStore with simpler helpers
class RecordStoreWrapper {
    private RecordStore rs = null;

    // constructor.
    // If there is no opened storage with specified name, then create and open one
    public RecordStoreWrapper(String name) {
        try {
            rs = null;
            // Passing true creates the store if missing; on failure rs stays null and the other
            // methods return null, false or 0.
            rs = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException ex) {
            rs = null;
        } catch (RecordStoreNotOpenException ex) {
            rs = null;
        } catch (RecordStoreException ex) {
            rs = null;
        }
    }

    // Read a record from the open storage
    public String readRecord(int index) {
        String retval = null;
        byte data[] = null;
        if (rs != null) {
            try {
                data = rs.getRecord(index);
                // Create a string only if we were actually given data for it.
                if (data != null)
                    retval = TextCodec.decode(data);
            } catch (RecordStoreException ex) {
            }
        }
        return retval;
    }

    // Write record with ID
    public boolean writeRecord(int index, String data) {
        if (rs != null) {
            byte b[] = TextCodec.encode(data);
            try {
                // Record IDs start at 1; a missing ID is appended, and the new record may get a
                // different ID than index.
                rs.setRecord(index, b, 0, b.length);
            } catch (InvalidRecordIDException idrx) {
                // Record not present.  Add instead of overwriting.
                try {
                    rs.addRecord(b, 0, b.length);
                } catch (RecordStoreException ex) {
                    return false;
                }
            }
            // Any other exception means something is wrong
            catch (RecordStoreException ex) {
                return false;
            }
        }
        else return false;
        return true;
    }

    // Close the store.
    public boolean closeStore() {
        if (rs != null) {
            try {
                rs.closeRecordStore();
                rs = null;
            } catch (RecordStoreException ex) {
                return false;
            }
            return true;
        }
        else return false;
    }

    // returns the available size of store if true, or the used size - if false
    public int getStoreSize(boolean available) {
        int storSize = 0;
        try {
            // A null rs would throw NullPointerException here, which is not caught.
            storSize = available ? rs.getSizeAvailable() : rs.getSize();
        } catch (RecordStoreNotOpenException ex) {}
        return storSize;
    }

    // delete the storage
    static void deleteStore(String recStor) {
        try {
            RecordStore.deleteRecordStore(recStor);
        } catch (RecordStoreException ex) {}
    }
}
