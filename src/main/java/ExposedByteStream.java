import java.io.ByteArrayOutputStream;

/**
 * Gives callers the written bytes without a copy. Only the first size() bytes are valid.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream() { }

    public ExposedByteStream(int size) { super(size); }

    // Returns the internal buffer itself, without copying or trimming it.
    public final byte[] toByteArray() { return this.buf; }
}
