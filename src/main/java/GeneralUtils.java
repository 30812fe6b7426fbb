import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text, byte and font helpers. Text travels as UTF-8. Fonts are int handles: the style in the low
 * byte and the size above it, as Font.getFont takes them.
 */
public final class GeneralUtils {
    /**
     * Non-zero when the phone can hand a download to its own browser (MIDlet.platformRequest).
     */
    public static int status = 0;

    public static boolean isEmpty(String s) { return s == null || s.length() == 0; }

    public static String[] split(String s, String delimiter) { return split(s, delimiter, true); }

    /**
     * Every piece between delimiters is kept, empty ones included; trim trims each piece.
     */
    public static String[] split(String s, String delimiter, boolean trim) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // The delimiter must not be empty: indexOf of an empty string matches at start, and start
        // would never move.
        while ((at = s.indexOf(delimiter, start)) != -1) {
            parts.addElement(s.substring(start, at));
            start = at + delimiter.length();
        }
        // The text after the last delimiter is always a piece, even when empty, so n delimiters
        // give n + 1 pieces: "a,,b" gives "a", "" and "b".
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = trim ? ((String) parts.elementAt(i)).trim() : (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * A decimal number, or -1 when the text is not one.
     */
    public static int parsePort(String s) {
        try {
            // Spaces around the number are allowed. Null text also gives -1, since its exception
            // is caught.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte[] toBytes(String s) {
        if (s == null) return null;
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is refused.
            return s.getBytes();
        }
    }

    public static byte[] encode(String s) { return toBytes(s); }

    /**
     * Appends the UTF-8 text in bytes[off, off + len) to out. A broken sequence is taken byte by
     * byte.
     */
    public static void decode(byte[] bytes, int off, int len, StringBuffer out) {
        int end = off + len;
        for (int i = off; i < end; i++) {
            int b = bytes[i] & 0xff;
            // A lead of 0xe0 or more takes two more bytes only when both lie inside the range;
            // otherwise it falls through to a later branch. Continuation bytes are masked but not
            // checked. Example: e4 b8 ad gives (4 << 12) | (0x38 << 6) | 0x2d = 0x4e2d.
            if (b >= 0xe0 && i + 2 < end) {
                out.append((char) (((b & 0x0f) << 12) | ((bytes[i + 1] & 0x3f) << 6) | (bytes[i + 2] & 0x3f)));
                i += 2;
            } else if (b >= 0xc0 && b < 0xe0 && i + 1 < end) {
                // Example: c3 a9 gives (3 << 6) | 0x29 = 0xe9.
                out.append((char) (((b & 0x1f) << 6) | (bytes[i + 1] & 0x3f)));
                i++;
            } else {
                // ASCII, stray continuation bytes and a lead cut off by the end of the range all
                // come out as the byte's own value.
                out.append((char) b);
            }
        }
    }

    public static String decodeString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuffer sb = new StringBuffer(bytes.length);
        decode(bytes, 0, bytes.length, sb);
        return sb.toString();
    }

    public static char[] decodeChars(byte[] bytes) {
        // Null bytes give an empty array here, while decodeString gives null.
        StringBuffer sb = new StringBuffer(bytes == null ? 0 : bytes.length);
        if (bytes != null) decode(bytes, 0, bytes.length, sb);
        return toChars(sb);
    }

    public static char[] toChars(StringBuffer sb) {
        char[] chars = new char[sb.length()];
        sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    public static boolean isAlphaNum(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Letters and digits of alphabetic scripts; ideographs stand alone, so text may break around
     * each of them.
     */
    public static boolean isWordChar(char c) {
        // Everything from 0xc0 up to, but not including, 0x2e80 counts, symbols in that range too.
        return isAlphaNum(c) || (c >= 0xc0 && c < 0x2e80);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Two nulls are equal; null and an array are not.
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static int readInt(byte[] b, int pos) {
        // Big-endian; needs four bytes from pos. Example: 00 00 01 02 gives 258.
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    public static short readShort(byte[] b, int pos) {
        // Big-endian and signed: ff fe gives -2, so mask with 0xffff when the value is a length.
        return (short) ((b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff));
    }

    public static void putInt(byte[] b, int pos, int value) {
        // Same byte order that readInt reads back.
        b[pos] = (byte) (value >> 24);
        b[pos + 1] = (byte) (value >> 16);
        b[pos + 2] = (byte) (value >> 8);
        b[pos + 3] = (byte) value;
    }

    /**
     * A short length, then the bytes; null is written as length 0.
     */
    public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            out.writeShort(0);
        } else {
            // writeShort keeps only the low 16 bits, so data must be shorter than 65536 bytes for
            // the length to match.
            out.writeShort(data.length);
            out.write(data);
        }
    }

    public static boolean hasFlag(int value, int bits) { return (value & bits) != 0; }

    public static int setFlag(int value, int bits) { return value | bits; }

    public static void reset(short[] array) { Util.fill(array, (short) -1); }

    /**
     * True for a document type: page chunk codes are 200xx, media types 299xx.
     */
    public static boolean isValid(short docType) { return docType >= 20000; }

    public static String formatSize(int bytes) {
        if (bytes < 1024) return bytes + "B";
        // One decimal, truncated: 1536 gives 1 and (512 * 10) >> 10 = 5, so "1.5KB". There is no
        // larger unit, so big sizes stay in KB.
        return (bytes >> 10) + "." + ((bytes & 1023) * 10 >> 10) + "KB";
    }

    /**
     * Cuts text to fit width in the given font, ending it with suffix when cut.
     */
    public static String ellipsize(String text, int width, int font, String suffix) {
        // Null text is returned as it is.
        if (text == null || stringWidth(font, text) <= width) return text;
        int room = width - stringWidth(font, suffix);
        int end = text.length();
        while (end > 0 && stringWidth(font, text.substring(0, end)) > room) end--;
        return text.substring(0, end) + suffix;
    }

    public static int defaultFont() {
        Font f = Font.getDefaultFont();
        return getFont(f.getStyle(), f.getSize());
    }

    /**
     * Example: style 1 (STYLE_BOLD) and size 8 (SIZE_SMALL) give 0x801.
     */
    public static int getFont(int style, int size) { return (size & 0xff) << 8 | (style & 0xff); }

    public static Font font(int handle) {
        // The face is always FACE_SYSTEM, because a handle keeps only style and size.
        return Font.getFont(Font.FACE_SYSTEM, handle & 0xff, handle >> 8 & 0xff);
    }

    public static int fontHeight(int font) { return font(font).getHeight(); }

    public static int charWidth(int font, char c) { return font(font).charWidth(c); }

    public static int charsWidth(int font, char[] chars, int off, int len) {
        return font(font).charsWidth(chars, off, len);
    }

    public static int stringWidth(int font, String s) { return s == null ? 0 : font(font).stringWidth(s); }

    public static int textWidth(int font, char[] chars) { return charsWidth(font, chars, 0, chars.length); }
}
