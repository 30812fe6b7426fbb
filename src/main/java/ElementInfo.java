/*
 * Holds the data of one element: type and subtype bytes, byte-array and string fields, child and
 * item lists, and state flags; only types 3 and 41 get an item vector and attribute table at
 * construction.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ElementInfo {
    byte type = -1;
    byte subtype = -1;
    byte[] name = null;
    byte[] action = null;
    String label = null;
    String value = null;
    byte[] extra = null;
    int indexA = -1;
    int indexB = -1;
    byte[] selection = null;
    byte[] initialSelection = null;
    Vector children = null;
    boolean closed = false;
    boolean empty = false;
    Vector items = null;
    Hashtable attributes = null;

    byte[] scratch = new byte[8];
    boolean dirty = false;
    boolean locked = false;
    boolean hidden = false;

    /**
     * The one-argument form leaves subtype at -1.
     */
    public ElementInfo(byte tagType) { this(tagType, (byte) -1); }

    public ElementInfo(byte tagType, byte attr) {
        this.type = tagType;
        this.subtype = attr;
        // For every other type, items and attributes stay null, so callers must check before use.
        if (this.type == 3 || this.type == 41) {
            this.items = new Vector(3);
            this.attributes = new Hashtable();
        }

    }
}
