import java.io.IOException;
import java.io.InputStream;

/**
 * A response body. pos counts the bytes read; a stream made over a parent reads at most length
 * bytes of it, moving the parent's pos as it goes. Bytes read off the connection count in
 * MemoryMonitor.trafficBytes.
 */
public final class ResponseStream extends InputStream {
    public int pos = 0;
    /** How many bytes may be read; -1 for no bound. */
    public int length = -1;
    private InputStream in;
    private ResponseStream parent;
    private final byte kind;

    public ResponseStream(InputStream in, int length) {
        this.in = in;
        this.length = length;
        this.kind = 0;
    }

    /**
     * kind 1 is a section nested in the parent's stream.
     */
    public ResponseStream(byte kind, ResponseStream parent) {
        this.kind = kind;
        this.parent = parent;
    }

    public int read() throws IOException {
        // Reading stops at length even when more bytes follow, leaving them for the parent or the
        // next reader.
        if (length >= 0 && pos >= length) return -1;
        int b = parent != null ? parent.read() : in.read();
        if (b >= 0) {
            pos++;
            // Only the outer stream counts traffic, so bytes of a nested section are not counted
            // twice.
            if (parent == null) MemoryMonitor.trafficBytes++;
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length read gives 0 even at the bound, as InputStream requires.
        if (len == 0) return 0;
        if (length >= 0) {
            if (pos >= length) return -1;
            // Example: length 100, pos 90 and len 50 ask for only 10 bytes.
            len = Math.min(len, length - pos);
        }
        int n = parent != null ? parent.read(buf, off, len) : in.read(buf, off, len);
        if (n > 0) {
            pos += n;
            if (parent == null) MemoryMonitor.trafficBytes += n;
        }
        return n;
    }

    /**
     * A nested section skips what is left of it, so the parent stands after it; the outer stream
     * closes the connection's stream.
     */
    public void close() throws IOException {
        if (kind == 1) {
            // Draining the rest moves the parent's pos past this section.
            while (read() >= 0) { }
        } else if (in != null) {
            in.close();
            in = null;
        }
    }
}
