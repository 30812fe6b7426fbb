/*
 * Adds an address to the favorites record store, creating it if needed, unless some record already
 * decodes to that address; invalid addresses and store failures are silently ignored.
 */
import javax.microedition.rms.RecordStore;

/**
 * Bookmarks kept in RMS, one address a record.
 */
public final class Favorites {
    static final String STORE = "favorites";

    /**
     * Keeps the address unless it is kept already.
     */
    public static void add(String url) {
        if (!Util.isValid(url)) return;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        // Ids of deleted records make getRecord throw; the catch skips them and
                        // the scan goes on.
                        if (url.equals(Util.decode(rs.getRecord(id)))) return;
                    } catch (Exception deleted) { }
                }
                byte[] data = Util.toBytes(url);
                rs.addRecord(data, 0, data.length);
            } finally {
                // Runs on the early duplicate return too.
                rs.closeRecordStore();
            }
        } catch (Exception ignored) { }
    }
}
