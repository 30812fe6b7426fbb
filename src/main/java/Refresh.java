import java.io.IOException;
import java.io.InputStream;

/**
 * The chunk stream of a page refresh section (40004), read through the response: it ends where
 * its chunks end (-1), and the response goes on after it.
 */
public final class Refresh extends InputStream {
    private final ResponseStream response;

    public Refresh(ResponseStream response) { this.response = response; }

    /**
     * Reads go straight to the response, so its pos moves with every byte read here.
     */
    public int read() throws IOException { return response.read(); }

    public int read(byte[] buf, int off, int len) throws IOException { return response.read(buf, off, len); }
}
