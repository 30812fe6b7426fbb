/*
 * Keeps the working state of one loaded page: its address and title, the raw content and style
 * bytes, parallel per-row arrays of types and geometry, per-line arrays, token and tag arrays, a
 * short-keyed value stack, a flat key/value int table and a list of encoded images. Each group of
 * parallel arrays is grown together by one ensure method, so an index means the same entry in
 * every array of the group, and trimBuffers later cuts them down to the size in use. resetState
 * returns nearly all of this to the empty state, after which the arrays are null again and the
 * ensure methods must run before per-row, per-line or pair writes.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageState {
    String url = null;
    String title = null;
    boolean loaded = false;
    byte loadFlags = 0;
    byte renderMode = 2;
    int pageFont;
    int pendingCount = 0;
    int scrollY = 0;
    short lastSeen = -1;
    short savedIndex = -1;
    byte phase = 0;
    /**
     * Returned by findScriptValue when no script entry matches; resetState restores this same
     * starting value.
     */
    int defaultScope = -1140850689;
    /**
     * Content and style bytes arrive through these streams and are snapshotted into contentBytes
     * and styleBytes by saveBuffers.
     */
    ExposedByteStream contentStream = null;
    byte[] contentBytes = null;
    ExposedByteStream styleStream = null;
    byte[] styleBytes = null;
    /**
     * Compared by ensureCapacity and used as the target length of every per-row array by
     * trimBuffers; neither method changes it.
     */
    short capacity = 0;
    short currentRow = -1;
    /**
     * Per-row parallel arrays: ensureCapacity grows all twelve together and trimBuffers shrinks
     * them to capacity, so index i names the same row in each.
     */
    byte[] types = null;
    byte[] subtypes = null;
    short[] lefts = null;
    int[] tops = null;
    short[] widths = null;
    int[] heights = null;
    short[] realWidths = null;
    int[] realHeights = null;
    int[] recordStarts = null;
    short[] rowLines = null;
    short[] links = null;
    /**
     * Unlike the other per-row arrays, new slots here start at 0 rather than -1.
     */
    short[] marks = null;
    public Hashtable cache = new Hashtable();
    public Hashtable extras = null;
    /**
     * Index of the newest entry of the stackIds/stackValues pair; -1 means empty.
     */
    private short stackTop = -1;
    short[] stackIds = new short[10];
    Object[] stackValues = new Object[10];
    short lineCount = 0;
    short currentLine = -1;
    /**
     * Per-line parallel arrays, grown together by ensureLineCapacity with new slots set to -1.
     */
    int[] lineStarts = null;
    int[] lineScopes = null;
    short[] lineFirstRows = null;
    short tokenCount = 0;
    short tokenStart = 0;
    Vector images = null;
    Vector frames = null;
    Vector names = null;
    /**
     * tagIds and tagOffsets are doubled together in addTokenId so they keep the same length.
     */
    short[] tagIds = null;
    short[] tagOffsets = null;
    Vector anchors = null;
    String charset = null;
    byte encoding = 0;
    short leftMargin = 0;
    byte align = 0;
    Vector scripts = null;
    short[] rowHeights = null;
    public Vector history = null;
    public int activeWindow = -1;
    public short focusIndex = -1;
    public short selectedIndex = -1;
    public int scrollOffset = 0;
    public short relayoutRow = -1;
    public Vector texts = null;
    String baseHref = null;
    String resolvedUrl = null;
    byte frameType = 0;
    String[] inputNames = null;
    String[] inputValues = null;
    String[] formActions = null;
    String[] optionLabels = null;
    String[] optionValues = null;
    byte selectState = 0;
    String redirectUrl = null;
    // Filled by PageLoader: the page's events, its size hint, the positioned page's width and
    // height, and the text the first screen starts at.
    Vector events = null;
    int heightHint = 0;
    int cursorX = 0;
    int cursorY = 0;
    int pendingRef = -1;
    // Slot 0 holds the number of used slots; key/value pairs follow from index 2.
    private int[] pairStack = null;
    public int mark = -1;
    /**
     * Two ends of a range: usedSpace is bounds[1] minus bounds[0], and remainingSpace measures
     * bounds[1] against MemoryMonitor.boundLimits[0].
     */
    int[] bounds = new int[]{0, MemoryMonitor.initialBound};

    /**
     * Scans pairs from the newest back to index 2, so a key stored twice yields its latest value;
     * key 0 and an unknown key both give -1, and pairStack must exist. Example: after putPair(7,
     * 40) and putPair(7, 55), slot 0 is 4, the scan checks index 4 first and returns 55.
     */
    public final int findValue(int key) {
        if (key == 0) return -1;
        for (int i = this.pairStack[0]; i >= 2; i -= 2) {
            if (this.pairStack[i] == key) return this.pairStack[i + 1];
        }
        return -1;
    }

    public final void putPair(int key, int value) {
        // Grows before writing: the length doubles while under 1024 and then grows by half, e.g.
        // 1024 becomes 1536, so large tables grow more gently.
        if (this.pairStack.length <= this.pairStack[0] + 2) {
            this.ensurePairCapacity(this.pairStack.length >= 1024 ? this.pairStack.length + (this.pairStack.length >> 1) : this.pairStack.length << 1);
        }

        // Key and value go to the next two free slots past the header and the count in slot 0
        // rises by 2 per pair; no duplicate check is made, and findValue's newest-first scan lets
        // the later pair win.
        this.pairStack[2 + this.pairStack[0]++] = key;
        this.pairStack[2 + this.pairStack[0]++] = value;
    }

    /**
     * Also the way to create the table: from null the new array is all -1, so slot 0 is reset to 0
     * to mean no entries, while a grown array keeps its old count. capacity must be at least the
     * current length, as the whole old array is copied.
     */
    public final void ensurePairCapacity(int capacity) {
        this.pairStack = resizeIntArray(this.pairStack, capacity, -1);
        if (this.pairStack[0] == -1) {
            this.pairStack[0] = 0;
        }

    }

    /**
     * Example: with bounds [0, 500], usedSpace is 500 and remainingSpace is
     * MemoryMonitor.boundLimits[0] minus 500.
     */
    public final int remainingSpace() { return MemoryMonitor.boundLimits[0] - this.bounds[1]; }

    public final int usedSpace() { return this.bounds[1] - this.bounds[0]; }

    /**
     * Flags already set stay set; bits above the low eight are lost in the byte cast.
     */
    public final void addFlags(int bits) { this.loadFlags = (byte) (this.loadFlags | bits); }

    public final void saveBuffers() {
        // With phase flag 1 set the streams are finished: their buffers are kept and the streams
        // closed and dropped. Otherwise only snapshots are taken and the streams stay open for
        // more writes.
        if (Util.hasFlag(this.phase, 1)) {
            try {
                if (this.contentStream != null) {
                    // toByteArray here hands back the stream's own buffer, so the array can be
                    // longer than the bytes written and is not a copy.
                    this.contentBytes = this.contentStream.toByteArray();
                    this.contentStream.close();
                    this.contentStream = null;
                }

                if (this.styleStream != null) {
                    this.styleBytes = this.styleStream.toByteArray();
                    this.styleStream.close();
                    this.styleStream = null;
                }
            } catch (Exception ignored) { }
        } else {
            // While the stream stays open, this snapshot shares its buffer until a later write
            // makes the stream allocate a larger one.
            if (this.contentStream != null) {
                this.contentBytes = this.contentStream.toByteArray();
            }

            if (this.styleStream != null) {
                this.styleBytes = this.styleStream.toByteArray();
            }
        }

    }

    /**
     * Grows only when capacity exceeds lineCount; all three line arrays are resized together with
     * new slots set to -1, and System.gc asks the VM to reclaim the replaced arrays.
     */
    public final void ensureLineCapacity(int capacity) {
        if (capacity > this.lineCount) {
            this.lineStarts = resizeIntArray(this.lineStarts, capacity, -1);
            this.lineScopes = resizeIntArray(this.lineScopes, capacity, -1);
            this.lineFirstRows = resizeShortArray(this.lineFirstRows, capacity, -1);
            System.gc();
        }
    }

    /**
     * Shrink helper for trimBuffers: makes an array of the same primitive type and copies the
     * first newLength elements; any other type yields null. If the copy throws, the exception is
     * swallowed and the new array is returned holding default zeros.
     */
    private static final Object resizeArray(Object source, int newLength) {
        Object result = null;
        if (source instanceof byte[]) {
            result = new byte[newLength];
        } else if (source instanceof short[]) {
            result = new short[newLength];
        } else if (source instanceof int[]) {
            result = new int[newLength];
        } else if (source instanceof long[]) {
            result = new long[newLength];
        }

        if (result == null) {
            return null;
        } else {
            try {
                System.arraycopy(source, 0, result, 0, newLength);
            } catch (Exception ignored) { }

            return result;
        }
    }

    /**
     * Allocates newLength ints, pre-fills them with fill (skipped for 0, the default for new
     * arrays) and copies the whole source to the front. newLength must be at least source.length
     * or arraycopy throws; a null source just gives a filled array.
     */
    public static final int[] resizeIntArray(int[] source, int newLength, int fill) {
        int[] result = new int[newLength];
        if (fill != 0) {
            Util.fill(result, fill);
        }

        if (source != null) {
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    /**
     * Same as resizeIntArray for shorts; fill is narrowed to short.
     */
    public static final short[] resizeShortArray(short[] source, int newLength, int fill) {
        short[] result = new short[newLength];
        if (fill != 0) {
            Util.fill(result, (short) fill);
        }

        if (source != null) {
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    /**
     * Byte version for the per-row type arrays; new slots are always -1.
     */
    private static byte[] resizeByteArray(byte[] source, int newLength) {
        byte[] result = new byte[newLength];
        Util.fill(result, (byte) -1);
        if (source != null) {
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    /**
     * Resizes every per-row array to newCapacity in one pass; marks fills new slots with 0 and all
     * others with -1. Calls with newCapacity at or below capacity do nothing.
     */
    public final void ensureCapacity(int newCapacity) {
        if (newCapacity > this.capacity) {
            this.types = resizeByteArray(this.types, newCapacity);
            this.subtypes = resizeByteArray(this.subtypes, newCapacity);
            this.lefts = resizeShortArray(this.lefts, newCapacity, -1);
            this.tops = resizeIntArray(this.tops, newCapacity, -1);
            this.widths = resizeShortArray(this.widths, newCapacity, -1);
            this.heights = resizeIntArray(this.heights, newCapacity, -1);
            this.realWidths = resizeShortArray(this.realWidths, newCapacity, -1);
            this.realHeights = resizeIntArray(this.realHeights, newCapacity, -1);
            this.recordStarts = resizeIntArray(this.recordStarts, newCapacity, -1);
            this.rowLines = resizeShortArray(this.rowLines, newCapacity, -1);
            this.links = resizeShortArray(this.links, newCapacity, -1);
            this.marks = resizeShortArray(this.marks, newCapacity, 0);
            System.gc();
        }
    }

    /**
     * Pushes data under key onto the parallel id/value stack and returns the new top index, or -1
     * without pushing when data is null. When full, both arrays double, e.g. 10 slots become 20 on
     * the eleventh push; the key is narrowed to short.
     */
    public final int pushState(int key, int[] data) {
        if (data == null) {
            return -1;
        } else {
            if (this.stackTop == this.stackIds.length - 1) {
                int newSize = this.stackIds.length << 1;
                this.stackIds = resizeShortArray(this.stackIds, newSize, -1);
                Object[] newValues = new Object[newSize];
                if (this.stackValues != null) {
                    System.arraycopy(this.stackValues, 0, newValues, 0, this.stackValues.length);
                }

                this.stackValues = newValues;
            }

            this.stackIds[++this.stackTop] = (short) key;
            this.stackValues[this.stackTop] = data;
            return this.stackTop;
        }
    }

    /**
     * Appends id, narrowed to short, to tagOffsets at tokenCount; tagIds is only resized here, not
     * written. Both arrays must already exist.
     */
    public final void addTokenId(int id) {
        if (this.tokenCount == this.tagOffsets.length) {
            this.tagOffsets = resizeShortArray(this.tagOffsets, this.tagOffsets.length << 1, -1);
            this.tagIds = resizeShortArray(this.tagIds, this.tagIds.length << 1, -1);
        }

        this.tagOffsets[this.tokenCount++] = (short) id;
    }

    /**
     * scripts holds int[]{key, value} entries. The newest is searched first, null entries are
     * skipped, and no match returns defaultScope.
     */
    public static final int findScriptValue(PageState state, int key) {
        if (state.scripts == null) {
            return state.defaultScope;
        }
        for (int i = state.scripts.size() - 1; i >= 0; --i) {
            Object o = state.scripts.elementAt(i);
            if (o != null) {
                // Each non-null entry must be an int[] of at least two elements, or the cast or
                // index fails.
                int[] pair = (int[]) o;
                if (pair[0] == key) {
                    return pair[1];
                }
            }
        }
        return state.defaultScope;
    }

    /**
     * Shrinks storage after loading: vectors drop spare capacity, every per-row array is cut to
     * capacity elements, and pairStack to its header plus used slots, e.g. 2 + 6 = 8 ints for
     * three pairs.
     */
    public final void trimBuffers() {
        if (this.scripts != null) this.scripts.trimToSize();
        if (this.anchors != null) this.anchors.trimToSize();
        if (this.frames != null) this.frames.trimToSize();
        if (this.images != null) this.images.trimToSize();
        if (this.names != null) this.names.trimToSize();
        if (this.history != null) this.history.trimToSize();
        if (this.types != null) this.types = (byte[]) resizeArray(this.types, this.capacity);
        if (this.subtypes != null) this.subtypes = (byte[]) resizeArray(this.subtypes, this.capacity);
        if (this.lefts != null) this.lefts = (short[]) resizeArray(this.lefts, this.capacity);
        if (this.tops != null) this.tops = (int[]) resizeArray(this.tops, this.capacity);
        if (this.widths != null) this.widths = (short[]) resizeArray(this.widths, this.capacity);
        if (this.heights != null) this.heights = (int[]) resizeArray(this.heights, this.capacity);
        if (this.realWidths != null) this.realWidths = (short[]) resizeArray(this.realWidths, this.capacity);
        if (this.realHeights != null) this.realHeights = (int[]) resizeArray(this.realHeights, this.capacity);
        if (this.recordStarts != null) this.recordStarts = (int[]) resizeArray(this.recordStarts, this.capacity);
        if (this.rowLines != null) this.rowLines = (short[]) resizeArray(this.rowLines, this.capacity);
        if (this.links != null) this.links = (short[]) resizeArray(this.links, this.capacity);
        if (this.marks != null) this.marks = (short[]) resizeArray(this.marks, this.capacity);
        if (this.pairStack != null) this.pairStack = (int[]) resizeArray(this.pairStack, this.pairStack[0] + 2);
        Util.releaseMemory();
    }

    /**
     * Nulls every element but keeps the size, so positions such as image indexes stay valid;
     * findScriptValue and decodeImage both skip null entries.
     */
    public static void clearVector(Vector v) {
        if (v != null && v.size() != 0) {
            int count = v.size();

            for (int i = 0; i < count; ++i) {
                v.setElementAt(null, i);
            }

        }
    }

    public final void resetState(boolean keep) {
        // Runs when keep is true or Util.stateCode reports anything but 999; otherwise the state
        // is left untouched.
        if (keep || Util.stateCode(this) != 999) {
            this.url = null;
            this.title = null;
            this.loaded = false;
            this.defaultScope = -1140850689;
            this.scrollY = 0;
            this.lastSeen = -1;
            // The field is cleared only after close returns, so if close throws, the stream
            // reference stays.
            if (this.contentStream != null) {
                try {
                    this.contentStream.close();
                    this.contentStream = null;
                } catch (Exception ignored) { }
            }

            this.contentBytes = null;
            if (this.styleStream != null) {
                try {
                    this.styleStream.close();
                    this.styleStream = null;
                } catch (Exception ignored) { }
            }

            this.styleBytes = null;
            this.capacity = 0;
            this.currentRow = -1;
            this.types = null;
            this.subtypes = null;
            this.lefts = null;
            this.tops = null;
            this.widths = null;
            this.heights = null;
            this.realWidths = null;
            this.realHeights = null;
            this.recordStarts = null;
            this.rowLines = null;
            this.links = null;
            this.marks = null;
            // Bounds go back to the same start values the field initializer uses.
            this.bounds[0] = 0;
            this.bounds[1] = MemoryMonitor.initialBound;
            this.stackTop = -1;
            // The value stack is re-created at its starting size of 10 rather than left null, so
            // pushState works straight after a reset.
            this.stackIds = null;
            this.stackIds = new short[10];
            this.stackValues = null;
            this.stackValues = new Object[10];
            this.lineCount = 0;
            this.currentLine = -1;
            this.lineStarts = null;
            this.lineScopes = null;
            this.lineFirstRows = null;
            this.tokenCount = 0;
            this.tokenStart = 0;
            // Emptying the vectors also clears them for any other holder of the same objects; with
            // state code 999, reachable here only when keep is true, they are just dropped and
            // their contents stay with those holders.
            if (Util.stateCode(this) != 999 && this.frames != null) {
                this.frames.removeAllElements();
            }

            if (Util.stateCode(this) != 999 && this.images != null) {
                this.images.removeAllElements();
            }

            this.frames = null;
            this.images = null;
            this.names = null;
            this.tagOffsets = null;
            this.tagIds = null;
            this.anchors = null;
            this.charset = null;
            this.scripts = null;
            this.history = null;
            this.phase = 0;
            // The old table is emptied before replacement, so any other reference to it also sees
            // it empty.
            this.cache.clear();
            this.cache = new Hashtable();
            this.pendingCount = 0;
            // lastSeen was set to -1 above, so savedIndex always becomes -1 here.
            this.savedIndex = this.lastSeen;
            // Sets bit 1 of renderMode while keeping its other bits.
            this.renderMode |= 2;
            if (this.texts != null) {
                this.texts.removeAllElements();
                this.texts = null;
            }

            // pairStack goes back to null, so ensurePairCapacity must run before the next putPair
            // or findValue.
            this.pairStack = null;
            this.mark = -1;
            Util.releaseMemory();
        }
    }

    /**
     * Sets the page address and its resolved form to the same value.
     */
    final void setUrl(String address) {
        this.url = address;
        this.resolvedUrl = this.url;
    }

    /**
     * Returns Util.defaultImage instead of null on any failure. After an OutOfMemoryError it asks
     * WebClient.browser.freeMemory(1, this) to release memory and decodes once more; that retry is
     * made whether or not freeMemory itself throws.
     */
    public final Image loadImage(int index, int[] targetSize) {
        Image result = null;

        try {
            result = this.decodeImage(index, targetSize);
        } catch (OutOfMemoryError outOfMemory) {
            try {
                WebClient.browser.freeMemory(1, this);
            } catch (Throwable freeFailed) {
                try {
                    result = this.decodeImage(index, targetSize);
                } catch (Throwable ignored) { }

                // When freeMemory failed, the method returns here after its own retry, without
                // reaching the second retry below.
                return result == null ? Util.defaultImage : result;
            }

            try {
                result = this.decodeImage(index, targetSize);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }

        return result == null ? Util.defaultImage : result;
    }

    /**
     * Decodes the bytes stored at images[index]; targetSize is {width, height}, and the image is
     * rescaled only when a size is given and either side differs. A null entry, missing vector or
     * bad index yields null.
     */
    private Image decodeImage(int index, int[] targetSize) {
        Image result = null;

        try {
            byte[] bytes;
            if ((bytes = (byte[]) this.images.elementAt(index)) != null) {
                try {
                    result = Image.createImage(bytes, 0, bytes.length);
                    int width = result.getWidth();
                    int height = result.getHeight();
                    if (targetSize != null && (height != targetSize[1] || width != targetSize[0])) {
                        result = Util.scaleImage(result, targetSize[0], targetSize[1]);
                    }
                } catch (Exception invalidImage) {
                    // Undecodable bytes are replaced by null, so later calls skip them without
                    // decoding again.
                    this.images.setElementAt(null, index);
                }
            }
        } catch (Exception ignored) { }

        return result;
    }
}
