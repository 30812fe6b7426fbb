import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs one page stream through its PageLoader, then reads the events that follow the chunks: an
 * int count, then per event its name ("ontimer" or "onenterforward"), the short id of the go
 * element it fires and a flag byte. A stream that ends with its chunks has no events.
 */
public final class Parser {
    /** The load task whose navi pages the loader queued, or null. */
    public ImageCache paper;
    /** The page's events: Object[]{name, int[]{anchor, flag}, null}. */
    public Vector flags = null;
    /** 1 once the stream was read to its end, 0 before. */
    public int result = 0;
    /** The pending request id a timer sends ahead of its address; -1 when none. */
    public long pendingId = -1L;
    private PageLoader loader;
    private PageState page;

    public Parser(MemoryMonitor monitor, PageWindow window, ImageCache task, Renderer renderer,
            PageState page, PageLoader loader) {
        this.loader = loader;
        this.page = page;
    }

    /**
     * url and key name the page and its cache; post is not used by the stream format.
     */
    public void parse(InputStream in, String url, Object post, String key) {
        // The chunks come first; the events can only be read once the loader has consumed them.
        loader.readStream(in);
        // Set before the events are read, so a stream with no events still counts as read to its
        // end.
        result = 1;
        try {
            DataInputStream data = new DataInputStream(in);
            // A stream that ends here throws, leaving flags null: the page has no events.
            int count = data.readInt();
            Vector events = new Vector();
            for (int i = 0; i < count; i++) {
                String name = data.readUTF();
                // The short id is turned into the anchor the event fires through page.findValue.
                int anchor = page.findValue(data.readShort());
                int flag = data.readByte();
                events.addElement(new Object[]{name, new int[]{anchor, flag}, null});
            }
            // Assigned only after every event is read, so a cut list leaves flags null rather than
            // partial.
            flags = events;
        } catch (Exception noEvents) { }
    }

    public void release() {
        loader = null;
        page = null;
        paper = null;
    }
}
