import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Application helpers: RMS, arrays, images, text and form fields.
 */
public final class Util {
    /** The RMS store that keeps the navi page the server sent last. */
    static final String NAVI_STORE = "navi";
    /** Whether images may be kept in the RMS image cache. */
    public static boolean allowCache = true;
    /** Drawn where an image cannot be decoded. */
    public static Image defaultImage = null;

    public static void init() {
        // A 12x12 grey box with a cross; 11 is the far edge because drawRect covers width plus one
        // pixel.
        defaultImage = Image.createImage(12, 12);
        Graphics g = defaultImage.getGraphics();
        g.setColor(0x999999);
        g.drawRect(0, 0, 11, 11);
        g.drawLine(0, 0, 11, 11);
        g.drawLine(11, 0, 0, 11);
    }

    public static boolean recordExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null, not an empty array, when the MIDlet has no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }

    /**
     * How many record stores this MIDlet keeps: none before the first run.
     */
    public static int checkCount() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? 0 : names.length;
    }

    /**
     * 999 while another window than one holds the page, else 0.
     */
    public static int stateCode(PageState page) {
        int holders = 0;
        Vector windows = WebClient.browser == null ? null : WebClient.browser.windows;
        for (int i = 0; windows != null && i < windows.size(); i++) {
            if (((PageWindow) windows.elementAt(i)).page == page) holders++;
        }
        // One holder is the usual case; a count of 2 or more gives 999.
        return holders > 1 ? 999 : 0;
    }

    public static void releaseMemory() { System.gc(); }

    public static void fill(int[] a, int v) { for (int i = 0; i < a.length; i++) a[i] = v; }

    public static void fill(short[] a, short v) { for (int i = 0; i < a.length; i++) a[i] = v; }

    public static void fill(byte[] a, byte v) { for (int i = 0; i < a.length; i++) a[i] = v; }

    public static boolean hasFlag(byte value, int bits) { return GeneralUtils.hasFlag(value, bits); }

    public static boolean hasBit(int value, int bits) { return GeneralUtils.hasFlag(value, bits); }

    /**
     * True for a media type the server named (299xx), as opposed to a bare page chunk code.
     */
    public static boolean hasType(short docType) { return docType / 100 == 299; }

    /**
     * Nearest-neighbour scaling to w x h.
     */
    public static Image scaleImage(Image src, int w, int h) {
        // A size of 0 or below gives back the source itself, unscaled.
        if (w <= 0 || h <= 0) return src;
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Source row for y; example: sh 40, h 20 and y 3 read source row 6, as integer
            // division floors.
            int row = (y * sh / h) * sw;
            // x * sw / w stays below sw while x is below w, so the index stays inside the row.
            for (int x = 0; x < w; x++) out[y * w + x] = in[row + x * sw / w];
        }
        // true keeps the alpha that getRGB read.
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can.
     */
    public static char[][] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lastSpace = -1;
            // The line grows while chars start..end still fit the width; a newline always ends it.
            while (end < chars.length && chars[end] != '\n'
                    && font.charsWidth(chars, start, end - start + 1) <= width) {
                if (chars[end] == ' ') lastSpace = end;
                end++;
            }
            // When text goes on, the line breaks at its last space; a space at start itself is not
            // used.
            if (end < chars.length && chars[end] != '\n' && lastSpace > start) end = lastSpace;
            // A char wider than width still makes a one-char line, so the loop always moves on;
            // only a newline gives an empty line.
            if (end == start && chars[end] != '\n') end++;
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            // One space or newline at the break is dropped; any further spaces begin the next
            // line.
            if (start < chars.length && (chars[start] == ' ' || chars[start] == '\n')) start++;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) { }
    }

    public static void pause(long ms) { sleep(ms); }

    public static String decode(byte[] bytes) { return GeneralUtils.decodeString(bytes); }

    public static String text(byte[] bytes) { return GeneralUtils.decodeString(bytes); }

    public static byte[] toBytes(String s) { return GeneralUtils.toBytes(s); }

    public static boolean isValid(String s) { return !GeneralUtils.isEmpty(s); }

    /**
     * A decimal number, or 0 when the text is not one.
     */
    public static int parseInt(String s) {
        int value = GeneralUtils.parsePort(s);
        // Any negative result becomes 0.
        return value < 0 ? 0 : value;
    }

    public static byte[] join(byte[] a, byte[] b) {
        // b may be null and adds nothing; a must not be.
        byte[] result = new byte[a.length + (b == null ? 0 : b.length)];
        System.arraycopy(a, 0, result, 0, a.length);
        if (b != null) System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Reads size bytes; with a limit of 0 or more, only the first limit of them are kept and the
     * rest are skipped.
     */
    public static byte[] readBytes(DataInputStream in, int size, int limit) throws IOException {
        // Example: size 10 and limit 4 keep 4 bytes and skip 6; limit -1 keeps all 10.
        int keep = limit >= 0 && limit < size ? limit : size;
        byte[] data = new byte[keep];
        in.readFully(data);
        // Skipping the rest leaves the stream at the end of the block.
        if (keep < size) in.skipBytes(size - keep);
        return data;
    }

    /**
     * A short length, then that many bytes.
     */
    public static byte[] readBlock(DataInputStream in) throws IOException {
        // The length is read unsigned, so a block holds 0 to 65535 bytes.
        return readBytes(in, in.readUnsignedShort(), -1);
    }

    /**
     * The image cache key of an address: its host.
     */
    public static String keyOf(String url) { return Url.splitHostAndPath(url)[0]; }

    /**
     * Sets the page's variables, read by Url.expandVariables when its fields are sent.
     */
    public static void applyParams(Hashtable params, PageState page) {
        // Keys already set and not in params stay; keys in params are overwritten.
        if (page.extras == null) page.extras = new Hashtable();
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            page.extras.put(key, params.get(key));
        }
    }

    /**
     * Fills out[0] with the names and out[1] with the values of the fields that belong to the
     * element at anchor, in page order: text fields, postfields, checked boxes and chosen options,
     * and the submit button at submitRow when that is above 0.
     */
    public static void fillNames(String[][] out, PageState page, int anchor, int submitRow) {
        Vector names = new Vector();
        Vector values = new Vector();
        // Without page variables, values expand against an empty table.
        Hashtable vars = page.extras == null ? new Hashtable() : page.extras;
        for (int i = 0; i < page.anchors.size(); i++) {
            ElementInfo e = (ElementInfo) page.anchors.elementAt(i);
            // Only type 12 elements that have a name and belong to this anchor are sent.
            if (e == null || e.indexA != anchor || e.type != 12 || e.name == null) continue;
            String name = decode(e.name);
            int kind = e.subtype;
            if (kind == 14) {
                for (int o = 0; o < e.children.size(); o++) {
                    // scratch[0] of 1 marks a multiple select, where selection holds one flag per
                    // option; otherwise selection[0] is the index of the one chosen option.
                    boolean chosen = e.scratch[0] == 1 ? o < e.selection.length && e.selection[o] == 1
                            : e.selection.length > 0 && e.selection[0] == o;
                    if (chosen) {
                        names.addElement(name);
                        // Each chosen option sends its value under the select's name, so a
                        // multiple select may repeat the name.
                        values.addElement(decode((byte[]) ((Object[]) e.children.elementAt(o))[1]));
                    }
                }
                continue;
            }
            boolean field = kind == 0 || kind == 1 || kind == 18 || kind == 7;
            boolean checked = (kind == 2 || kind == 3) && e.closed;
            // A button is sent only when the submit row's link points at this element.
            boolean pressed = submitRow > 0 && page.links[submitRow] == i;
            if (field || checked || pressed) {
                names.addElement(name);
                // A field with no value sends an empty string.
                values.addElement(e.value == null ? "" : Url.expandVariables(e.value, vars));
            }
        }
        out[0] = new String[names.size()];
        names.copyInto(out[0]);
        out[1] = new String[values.size()];
        values.copyInto(out[1]);
    }

    /**
     * Keeps the navi page the server sent; the address ext:lp:lp_navi shows it.
     */
    public static void addNavi(NaviItem item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: kind and value as UTF strings, then the raw page bytes to the
            // record's end.
            out.writeUTF(item.kind);
            out.writeUTF(item.value);
            out.write(item.data);
            // Failures are swallowed; the navi page is then not kept.
            writeRecord(NAVI_STORE, bytes.toByteArray());
        } catch (Exception ignored) { }
    }

    /**
     * Replaces the first record of the store, making it when missing.
     */
    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // The store holds one record; a new store has it added.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                // With a single record added, its id is getNextRecordID() - 1.
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            }
        } finally {
            // Closed in finally so a failed write does not leave the store open.
            rs.closeRecordStore();
        }
    }

    /**
     * The first record of the store, or null when there is none.
     */
    static byte[] readRecord(String store) {
        // Checked first so that no missing store is opened with create set to false.
        if (!recordExists(store)) return null;
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // An empty store gives null, the same as a missing one.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
