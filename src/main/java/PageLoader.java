/*
 * Turns a binary page response into renderer content, images and navigation data. readStream reads
 * tagged records: page-content records set up the renderer buffers and hand the stream to
 * processCommands, which decodes each command with readCommand and calls the matching renderer
 * method. Image records are decoded and may be stored in the image cache, and other records
 * recurse into sub-streams or are skipped. load takes another path, running a Parser over the same
 * response. Both paths share session, renderer and imageCache, and addCache must record an entry
 * in cacheEntries before that image's bytes arrive.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageLoader {
    /**
     * Page state shared with the Parser and renderer; link lookups, anchors, events and buffers
     * all live here, and release drops it.
     */
    private PageState session = null;
    ResponseStream responseStream = null;
    public Renderer renderer = null;
    /**
     * contentLength, loadedBytes and sizeHint start at 1 and feed the progress estimate in
     * readStream; imageCount is raised before it is used as a divisor, so that division never sees
     * zero.
     */
    private int contentLength = 1, loadedBytes = 1, sizeHint = 1, imageCount = 0;
    private MemoryMonitor memoryMonitor = null;
    private PageWindow host = null;
    public ImageCache imageCache = null;
    /**
     * Set by the "dwurl" command and passed to saveCookie by "dwcookie", so "dwurl" has to arrive
     * first or saveCookie receives null.
     */
    private String downloadUrl = null;
    private Parser parser = null;
    /**
     * Created lazily when the first navigation record (40002 or 40003) arrives, and cleared in
     * release.
     */
    private Hashtable naviTable = null;
    public int options = 0;
    /**
     * Maps a renderer image key to {cacheId, maxAge}; addCache fills it and the image branch of
     * readStream reads it to decide whether arriving bytes go into ImageCache.
     */
    private Hashtable cacheEntries = null;
    /**
     * Computed once, on the first cacheable image, from imageCache.url, and reused for every later
     * store.
     */
    private String cacheKey = null;

    public PageLoader(final MemoryMonitor memoryMonitor, final PageWindow host, final PageState session,
            final ResponseStream responseStream) {
        // Delegates with options 0, so bit 1 is clear and setupBuffers receives true.
        this(memoryMonitor, host, session, responseStream, 0);
    }

    public PageLoader(final MemoryMonitor memoryMonitor, final PageWindow host, final PageState session,
            final ResponseStream responseStream, final int options) {
        this.session = session;
        this.responseStream = responseStream;
        this.memoryMonitor = memoryMonitor;
        this.host = host;
        this.options = options;
        // If Renderer.open throws, the exception is swallowed and renderer stays null; later
        // renderer calls in readStream and processCommands then fail inside their own try blocks.
        try {
            this.renderer = Renderer.open(session);
        } catch (Exception exception) {
        }
    }

    /**
     * Releases the parser first so a running parse stops using its resources, then drops the
     * references and closes the stream last. Each step checks for null, so a second call only
     * repeats null assignments.
     */
    public final void release() {
        if (this.parser != null) {
            this.parser.release();
            this.parser = null;
        }
        this.host = null;
        this.memoryMonitor = null;
        if (this.renderer != null) {
            this.renderer.clearTextBuffer();
            this.renderer = null;
        }
        this.session = null;
        if (this.naviTable != null)
            this.naviTable.clear();
        this.naviTable = null;
        this.downloadUrl = null;
        if (this.cacheEntries != null)
            this.cacheEntries.clear();
        this.cacheEntries = null;
        this.cacheKey = null;
        this.closeStream();
    }

    /**
     * Close errors are swallowed; the field is only set to null once close returns normally.
     */
    final void closeStream() {
        try {
            if (this.responseStream != null) {
                this.responseStream.close();
                this.responseStream = null;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Frees memory before parsing and again on OutOfMemoryError; finishLoad runs in every case, so
     * the stream is closed and the renderer dropped even when parsing fails.
     */
    public final void load() {
        try {
            if (this.memoryMonitor != null)
                this.memoryMonitor.cleanup();
            this.runParser();
        } catch (Exception exception) {
        } catch (OutOfMemoryError outofmemoryerror) {
            this.memoryMonitor.cleanup();
        } finally {
            this.finishLoad();
        }
    }

    /**
     * setActive must run while renderer is still set, because it does nothing once renderer is
     * null; the stream is closed and the renderer's text buffer cleared only after the repaint has
     * been serviced.
     */
    private void finishLoad() {
        if (this.imageCache != null)
            this.imageCache.setStatus(99, 3);
        Util.pause(50L);
        this.setActive(true);
        this.host.pause(30);
        if (this.host.canvas != null) {
            this.host.canvas.serviceRepaints();
        }
        this.closeStream();
        if (this.renderer != null) {
            this.renderer.clearTextBuffer();
            this.renderer = null;
        }
    }

    /**
     * Stores the new Parser in this.parser so release can stop it mid-parse, and gives it
     * imageCache as its paper; the cache key is passed only when a cache exists. The result is
     * always -1. All post-processing happens in finally, so it runs even after a parse failure.
     */
    private int runParser() {
        Parser current = new Parser(this.memoryMonitor, this.host, this.imageCache, this.renderer, this.session,
                this);
        this.parser = current;
        current.paper = this.imageCache;
        try {
            if (this.imageCache != null)
                current.parse(this.responseStream, this.session.url, null, this.imageCache.key);
            else
                current.parse(this.responseStream, this.session.url, null, null);
        } catch (Throwable throwable) {
            return -1;
        } finally {
            try {
                // printResult rebuilds the cache view from the parser's paper before events are
                // examined.
                this.printResult(current.paper);
                // checkEvents reads session.events, so the parser's flags have to be copied in
                // before the call.
                this.session.events = current.flags;
                this.checkEvents(current);
                if (this.imageCache != null && this.imageCache.isActive())
                    this.imageCache.lastResult = current.result;
            } catch (Throwable throwable) {
            }
            // The parser is released here, and again guarded by the null check, because release
            // may already have cleared it.
            if (this.parser != null) {
                this.parser.release();
                this.parser = null;
            }
            // Requests a collection after the parser's buffers are dropped, to free memory before
            // rendering continues.
            System.gc();
        }
        return -1;
    }

    /**
     * Clears the cache, then, if the paper has a pages vector, resets index to -1 and, when there
     * is at least one page, sets status (60, 2) and refreshes. paper is normally the same object
     * as imageCache, since runParser assigns it that way before parsing.
     */
    private void printResult(ImageCache paper) {
        if (this.imageCache != null)
            this.imageCache.clear();
        if (paper != null && paper.pages != null) {
            // Reached only when paper is non-null, which in runParser means imageCache was
            // non-null as well.
            this.imageCache.index = -1;
            if (paper.pages.size() > 0) {
                this.imageCache.setStatus(60, 2);
                this.imageCache.refresh();
            }
            this.setActive(true);
        }
    }

    /**
     * Each event is an Object[] of {name, int[]{anchor index, flag}, params}. The scan stops at
     * the first "ontimer" or at the first "onenterforward" whose anchor index is not -1; the event
     * that stopped it supplies the target URL, delay and form values written into imageCache.
     */
    private final void checkEvents(Parser done) {
        if (this.session.events != null && this.session.events.size() != 0) {
            int i = this.session.events.size();
            boolean ontimer = false;
            boolean onenterforward = false;
            boolean proxyUrl = false;
            Object[] event = null;
            for (int index = 0; index < i; index++) {
                event = (Object[]) this.session.events.elementAt(index);
                // An "ontimer" stops the scan even when its anchor index is -1; in that case item
                // stays null, s stays null and nothing is written into the cache.
                if ("ontimer".equals(event[0])) {
                    ontimer = true;
                    break;
                }
                // Any "onenterforward" with a real anchor index stops here, so the next check only
                // ever sees events whose index is -1.
                if ("onenterforward".equals(event[0])
                        && ((int[]) event[1])[0] != -1) {
                    onenterforward = true;
                    break;
                }
                // An "onenterforward" with no target but flag 1 and a Hashtable of parameters
                // applies those parameters to the session, and the scan goes on.
                if (("onenterforward".equals(event[0]))
                        && (((int[]) event[1])[1] == 1)
                        && (event[2] instanceof Hashtable)) {
                    Util.applyParams((Hashtable) event[2], this.session);
                    continue;
                }
            }
            // When neither flag was set, event may still hold the last element, but this guard
            // keeps it from being used.
            if (ontimer || onenterforward) {
                String s = null;
                ElementInfo item = null;
                // The anchor's first item holds the encoded link text, which is resolved against
                // the current cache URL.
                if (event != null && ((int[]) event[1])[0] != -1) {
                    try {
                        item = (ElementInfo) this.session.anchors
                                .elementAt(((int[]) event[1])[0]);
                        s = Util.decode(
                                (byte[]) item.items.elementAt(0));
                        // requests through the gateway address are not followed
                        if ((s = Url.resolve(this.imageCache.url, s)) != null
                                && s.startsWith(TextUtil.convert("http://10.0.0.172"))) {
                            s = null;
                            proxyUrl = true;
                        }
                        if (done != null && done.pendingId != -1L && s != null
                                && ontimer)
                            s = done.pendingId + ";" + s;
                    } catch (Exception exception) {
                    }
                }
                try {
                    // The redirect fields are reset before they are filled, so values from an
                    // earlier event never leak into this one.
                    if (this.imageCache != null && Util.isValid(s)) {
                        this.imageCache.title = "";
                        this.imageCache.url = s;
                        this.imageCache.hasOnTimer = ontimer;
                        this.imageCache.hasEnterForward = onenterforward;
                        this.imageCache.names = null;
                        this.imageCache.values = null;
                        this.imageCache.delay = 0;
                        if (item != null) {
                            // The delay comes from the anchor element's first scratch value, and
                            // fillNames fills the two parallel name and value arrays for that
                            // anchor.
                            this.imageCache.delay = item.scratch[0];
                            String[][] name_value = new String[2][];
                            Util.fillNames(name_value, this.session,
                                    ((int[]) event[1])[0], 0);
                            this.imageCache.names = name_value[0];
                            this.imageCache.values = name_value[1];
                        }
                    } else if (proxyUrl)
                        this.imageCache.hasEnterForward = true;
                } catch (Exception exception) {
                }
            }
            return;
        }
    }

    /**
     * Reads records made of an int code followed by a code-specific header and body until code -1,
     * the end of input or any error. Each branch ends with continue so the next record is read;
     * nested records are read by calling this method again on a length-limited sub-stream.
     */
    public final void readStream(InputStream inputstream) {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            if (this.memoryMonitor != null)
                WebClient.browser.reserve(131072);
            if (this.session.heightHint > 0)
                this.sizeHint = this.session.heightHint;
            while (true) {
                int code = datainputstream.readInt();
                int type = code;
                // Checked after each code is read: once the cache reports loading 0, reading stops
                // and the rest of the stream is left unread.
                if (this.imageCache != null && this.imageCache.loading == 0)
                    return;
                // Page content: 20011 is handled as 20012 but also sets encoding bit 4, and 20008
                // reads its body through a sub-stream limited to contentLength bytes.
                if (code == 20012 || code == 20011
                        || code == 20008) {
                    if (code == 20011) {
                        this.session.encoding |= 4;
                        type = 20012;
                    }
                    boolean wrapped = type == 20008;
                    this.contentLength = datainputstream.readInt();
                    String s = datainputstream.readUTF();
                    // The media string overrides the type, and the result is kept in
                    // session.leftMargin, which processCommands later checks when it decides
                    // whether records may be cached.
                    if (s.indexOf("media:wml") != -1)
                        type = 29913;
                    else if (s.indexOf("media:xhtml") != -1)
                        type = 29914;
                    this.session.leftMargin = (short) type;
                    try {
                        DataInputStream content = datainputstream;
                        this.sizeHint = content.readInt();
                        // Reserves 64K plus four bytes per content byte; contentLength 10000
                        // reserves 65536 + 40000 = 105536.
                        WebClient.browser.reserve(65536 + (this.contentLength << 2));
                        if (wrapped) {
                            ResponseStream responsestream = new ResponseStream(
                                    (byte) 1, this.responseStream);
                            responsestream.length = this.contentLength;
                            content = new DataInputStream(
                                    responsestream);
                        }
                        // The third argument is true unless options has bit 1 set.
                        this.renderer.setupBuffers(this.contentLength, this.sizeHint,
                                !Util.hasBit(this.options, 1));
                        // Without the wrapper, processCommands reads straight from the outer
                        // stream and relies on command 112 or an error to stop.
                        this.processCommands(content);
                    } catch (Throwable throwable) {
                    }
                    continue;
                }
                // Image record layout: int size, UTF url, then size bytes of image data.
                if (code == 2 || code == 10010 || code == 10011
                        || code == 10012) {
                    this.host.pause(30);
                    int start = 0;
                    int size = 0;
                    try {
                        size = datainputstream.readInt();
                        this.loadedBytes += size;
                        this.imageCount++;
                        if (this.imageCache != null) {
                            // Progress estimate: with loadedBytes 2001, sizeHint 1 and imageCount
                            // 1, average is 2001, share is 2001*3/5 = 1200, and the second
                            // argument is 1200 + 2001*3/10 = 1200 + 600 = 1800.
                            int average = this.loadedBytes * this.sizeHint / this.imageCount;
                            int share = average * 3 / 5;
                            this.imageCache.setProgress(this.responseStream.pos, (share
                                    + this.loadedBytes * 3 / 10), average, 2,
                                    1);
                        }
                        String url = datainputstream.readUTF();
                        // When the monitor cannot reserve twice the size plus 64K and Policy
                        // allows size + 20240, the image bytes are skipped and the record is
                        // dropped.
                        if (!this.memoryMonitor.reserve((size << 1) + 65536)
                                && Policy.allows(size + 20240)) {
                            datainputstream.skipBytes(size);
                            continue;
                        }
                        // The stream position before the data is remembered so a failure partway
                        // through can skip to the end of this record.
                        start = this.responseStream.pos;
                        byte[] data = Util.readBytes(datainputstream,
                                size, -1);
                        int width = 0, height = 0;
                        // an optional "#width,height" suffix gives the image size
                        int hashIndex = url.lastIndexOf('#');
                        if (hashIndex != -1) {
                            String s = url.substring(hashIndex + 1, url.length());
                            int commaIndex = s.indexOf(',');
                            if (commaIndex != -1) {
                                width = Util.parseInt(s.substring(0, commaIndex));
                                height = Util.parseInt(s.substring(commaIndex + 1, s.length()));
                            }
                            url = url.substring(0, hashIndex);
                        }
                        Image image = null;
                        // Bytes are decoded here only when the suffix gave no positive size;
                        // otherwise image stays null and the renderer receives just the raw data
                        // and the stated size.
                        if (width <= 0 || height <= 0) {
                            image = Image.createImage(data, 0,
                                    size);
                            width = image.getWidth();
                            height = image.getHeight();
                        }
                        // Stores the bytes only when addCache has already recorded an entry under
                        // this url; the recorded age is multiplied by 1000 before it is passed to
                        // store.
                        if (ImageCache.isCacheable(data)
                                && this.cacheEntries != null) {
                            if (this.cacheKey == null)
                                this.cacheKey = Util.keyOf(this.imageCache.url);
                            long[] entry = (long[]) this.cacheEntries.get(url);
                            if (entry != null)
                                ImageCache.store(new Long(entry[0]), data, entry[1] * 1000L, this.cacheKey);
                        }
                        this.renderer.setImage(url, image, data, width, height);
                    } catch (OutOfMemoryError outofmemoryerror) {
                        // After an allocation failure, a larger reservation is requested, and the
                        // rest of the record is not skipped.
                        this.memoryMonitor.reserve((size << 1) + 131072);
                    } catch (Exception exception) {
                        try {
                            int rest;
                            // Skips whatever remains of the record: start 500, size 300 and
                            // position 650 skip 150 bytes. Nothing is skipped if reading had not
                            // begun or the size was 0.
                            if (start != 0 && size != 0
                                    && (rest = start + size - this.responseStream.pos) > 0)
                                datainputstream.skip(rest);
                        } catch (Exception exception2) {
                        }
                    }
                    continue;
                }
                // Nested record: int length and a UTF header that is ignored, then the body is
                // read recursively through a sub-stream of that length.
                if (code == 40001) {
                    try {
                        int length = datainputstream.readInt();
                        datainputstream.readUTF();
                        ResponseStream responsestream = new ResponseStream(
                                (byte) 1, this.responseStream);
                        responsestream.length = length;
                        this.readStream(responsestream);
                    } catch (Exception exception) {
                    }
                    continue;
                }
                // Navigation records share an int and UTF header that are discarded; 40003 carries
                // data entries and 40002 carries links.
                if (code == 40002 || code == 40003) {
                    try {
                        datainputstream.readInt();
                        datainputstream.readUTF();
                        if (this.naviTable == null)
                            this.naviTable = new Hashtable();
                        switch (code) {
                            case 40003:
                                this.readNaviEntry(datainputstream);
                                break;
                            case 40002:
                                this.readNaviLinks(datainputstream);
                                break;
                        }
                    } catch (Exception exception) {
                    }
                    continue;
                }
                if (code == 40004) {
                    try {
                        datainputstream.readInt();
                        datainputstream.readUTF();
                        // The refresh record is read recursively through a Refresh wrapper around
                        // the response stream, not a length-limited sub-stream.
                        this.readStream(new Refresh(this.responseStream));
                    } catch (Exception exception) {
                    }
                    continue;
                }
                // Any other code except -1 is skipped by its declared length after its UTF header
                // is read.
                if (code != -1) {
                    int length = datainputstream.readInt();
                    datainputstream.readUTF();
                    datainputstream.skip(length);
                    continue;
                }
                return;
            }
        } catch (Throwable throwable) {
            // Any error, including end of stream on readInt, ends reading; only memory exhaustion
            // triggers cleanup.
            if (throwable instanceof OutOfMemoryError)
                this.memoryMonitor.cleanup();
        }
    }

    /**
     * Decodes command records until command 112, an inactive page, a failed memory check or an
     * error. The slot arrays are reused for every command and refilled by readCommand. presence
     * holds one bitmask per slot kind: [0] ints, [1] shorts, [2] bytes, [3] flags, [4] blocks. The
     * session buffers are saved and trimmed in every case.
     */
    private void processCommands(DataInputStream datainputstream) {
        boolean[] flags = new boolean[4];
        byte[] bytes = new byte[4];
        int[] ints = new int[7];
        short[] shorts = new short[4];
        byte[][] blocks = new byte[5][];
        int pendingX = -1;
        int pendingY = -1;
        byte[] presence = new byte[5];
        this.renderer.state = 1;
        int count = 0;
        // The cache flag passed to writeRecord and addSelect is 1 only when the content type from
        // leftMargin qualifies and caching is allowed globally.
        byte cache = (byte) (Util.hasType(this.session.leftMargin) && Util.allowCache ? 1
                : 0);
        // Index of the most recent anchor record (command 33); commands 2 and 12 use it when their
        // link id is 0.
        int lastAnchor = -1;
        try {
            while (true) {
                byte command = readCommand(datainputstream,
                        blocks, ints, bytes, flags, shorts,
                        presence);
                count++;
                // stop when the page is no longer active or the periodic memory check fails
                if (this.imageCache != null && !this.imageCache.isActive()
                        || (count & 127) == 0 && MemoryMonitor.canAllocate(1024)
                                && !this.memoryMonitor.reserve(131072)
                                && MemoryMonitor.canAllocate(1024))
                    break;
                // On every 32nd command, if more than 400 ms have passed since the last memory
                // check, the host is given a tick so the UI stays responsive.
                if ((count & 31) == 0
                        && System.currentTimeMillis()
                                - MemoryMonitor.lastCheck > 400L
                        && this.host != null)
                    this.host.tick();
                // coordinates are packed as x << 20 | y
                switch (command) {
                    case 1:
                    case 12: {
                        // Example: ints[0] = (15 << 20) | 300 gives x 15 and y 300; the unsigned
                        // shift keeps x from going negative, so x can reach 4095 and y 1048575.
                        int textX1 = ints[0] >>> 20;
                        int textY1 = ints[0] & 0xfffff;
                        int textX2 = ints[1] >>> 20;
                        int textY2 = ints[1] & 0xfffff;
                        byte[] textBytes = blocks[1];
                        // Command 12 without the int-slot presence bit gets the fixed default
                        // colour; command 1 always uses ints[2].
                        int color = command != 1 && !Util.hasBit(presence[0], 4) ? -1560281089
                                : ints[2];
                        byte textLength = bytes[0];
                        byte linkLength = bytes[1];
                        short linkId = command == 12 ? shorts[0] : (short) -1;
                        int onpenIndex = -1;
                        // A zero link id on command 12 ties the text to the last anchor; a
                        // non-zero id is looked up in the session.
                        if (command == 12)
                            onpenIndex = shorts[0] == 0 ? lastAnchor
                                    : this.session.findValue(linkId);
                        this.renderer.addTextElement(textX1, textY1, textX2,
                                textY2, textBytes, color,
                                textLength, linkLength,
                                onpenIndex);
                        continue;
                    }
                    case 2: {
                        int textX1 = ints[0] >>> 20;
                        int textY1 = ints[0] & 0xfffff;
                        int textX2 = ints[1] >>> 20;
                        int textY2 = ints[1] & 0xfffff;
                        short textId = shorts[0];
                        byte[] textBytes = blocks[0];
                        byte[] textColor = blocks[1];
                        short linkId = shorts[1];
                        int linkIndex = ints[6];
                        // Link id 0 means the last anchor and -1 means no link; any other value is
                        // looked up in the session.
                        int onpenIndex = linkId == 0 ? lastAnchor
                                : (linkId == -1 ? -1
                                        : this.session.findValue(linkId));
                        // textId 7 turns textBytes into "id:7:" followed by textBytes.
                        byte[] prefix = Util.join(
                                ("id:" + textId + ":")
                                        .getBytes(),
                                textBytes);
                        this.renderer.addEntry(prefix, textX2, textY2,
                                linkIndex, false, onpenIndex,
                                textColor);
                        this.renderer.setPosition(textX1, textY1, textX2, textY2);
                        // Records cache information for this image entry, keyed by the same text
                        // id string the image record's url is later looked up with.
                        this.addCache(ints[4], ints[5],
                                String.valueOf(textId), ints[3]);
                        continue;
                    }
                    case 3: {
                        int x1 = ints[0] >>> 20;
                        int y1 = ints[0] & 0xfffff;
                        int x2 = ints[1] >>> 20;
                        int y2 = ints[1] & 0xfffff;
                        int textId = Util.hasBit(presence[0],
                                4) ? ints[2] : -1;
                        // Without the int-slot presence bit, textId stays -1 and a plain position
                        // is added in place of a numbered region.
                        if (textId == -1)
                            this.renderer.addPosition(x1, y1, x2, y2);
                        else
                            this.renderer.addRegion(textId, x1, y1, x2, y2);
                        continue;
                    }
                    case 4: {
                        int span1 = ints[0] >>> 20;
                        int span2 = ints[0] & 0xfffff;
                        int span3 = ints[1] >>> 20;
                        int span4 = ints[1] & 0xfffff;
                        byte textType = bytes[0];
                        byte[] prefix = String.valueOf(
                                shorts[0]).getBytes();
                        byte[] spanBytes = blocks[0];
                        byte[] textColor = blocks[1];
                        byte styleFlags = bytes[1];
                        short linkId = shorts[1];
                        byte nowrapChar = bytes[2];
                        int x3 = linkId == 0 ? -1
                                : this.session.findValue(linkId);
                        // Types 4 and 5 become check boxes, with kind 3 for type 4 and kind 2 for
                        // type 5. The others become buttons: types 3 and 9 give kind 4, type 2
                        // gives kind 5, and any other type gives kind 9.
                        if (textType != 4 && textType != 5) {
                            this.renderer.addFormButton(
                                    spanBytes,
                                    textColor,
                                    x3, (textType != 3 && textType != 9
                                            ? (textType == 2 ? 5 : 9)
                                            : 4),
                                    prefix);
                            this.renderer.setPosition(span1, span2, span3, span4);
                            continue;
                        }
                        this.renderer.addCheckBox(spanBytes,
                                textColor, x3,
                                (styleFlags & 1) != 0,
                                (textType == 4 ? 3
                                        : 2),
                                prefix,
                                (nowrapChar & 1) != 0,
                                (styleFlags & 2) != 0);
                        this.renderer.setPosition(span1, span2, span3, span4);
                        continue;
                    }
                    case 5: {
                        int inputX1 = ints[0] >>> 20;
                        int inputY1 = ints[0] & 0xfffff;
                        int inputX2 = ints[1] >>> 20;
                        int inputY2 = ints[1] & 0xfffff;
                        byte inputKind = bytes[0];
                        // Kind 3 maps to input type 18, kind 2 to 1, and every other kind to 0.
                        int inputType = inputKind == 3 ? 18
                                : (inputKind == 2 ? 1 : 0);
                        byte[] prefix = String.valueOf(
                                shorts[0]).getBytes();
                        byte[] name = blocks[0];
                        byte[] value = blocks[1];
                        short linkId = shorts[1];
                        short maxLength = shorts[2];
                        byte inputValue = bytes[1];
                        byte inputFlags = bytes[2];
                        int checkIndex = linkId == 0 ? -1
                                : this.session.findValue(linkId);
                        this.renderer.addTextField(name, Util.text(value),
                                prefix, 0, 1,
                                maxLength, inputType,
                                checkIndex, -1,
                                (inputFlags & 1) != 0,
                                (inputValue & 2) != 0, 0,
                                (byte) 1);
                        this.renderer.setPosition(inputX1, inputY1, inputX2, inputY2);
                        continue;
                    }
                    case 6: {
                        int x1 = ints[0] >>> 20;
                        int y1 = ints[0] & 0xfffff;
                        int x2 = ints[1] >>> 20;
                        int y2 = ints[1] & 0xfffff;
                        this.renderer.addLineBreak();
                        this.renderer.setPosition(x1, y1, x2, y2);
                        continue;
                    }
                    case 7: {
                        int x1 = ints[0] >>> 20;
                        int y1 = ints[0] & 0xfffff;
                        int x2 = ints[1] >>> 20;
                        int y2 = ints[1] & 0xfffff;
                        short option = shorts[0];
                        byte[] label = String.valueOf(
                                option).getBytes();
                        byte multiple = bytes[0];
                        byte checked = bytes[1];
                        byte[] value = blocks[0];
                        short onpick = shorts[2];
                        int onPickInt = onpick == 0 ? -1
                                : this.session.findValue(onpick);
                        this.renderer.addSelectList(value, label,
                                multiple == 1, checked != 0,
                                onPickInt, (byte) 0,
                                new Vector(), 0);
                        this.renderer.setPosition(x1, y1, x2, y2);
                        // Maps the option id to the current row so later commands (37) can find
                        // this list by id.
                        this.session.putPair(option,
                                this.session.currentRow);
                        continue;
                    }
                    case 14: {
                        int selectX1 = ints[0] >>> 20;
                        int selectY1 = ints[0] & 0xfffff;
                        int selectX2 = ints[1] >>> 20;
                        int selectY2 = ints[1] & 0xfffff;
                        short selectId = shorts[0];
                        byte selectIdx = bytes[1];
                        this.renderer.addBox(selectX1, selectY1, selectX2,
                                selectY2, selectIdx,
                                selectId);
                        this.session.putPair(selectId, this.session.currentRow);
                        continue;
                    }
                    case 32: {
                        this.session.cursorY = ints[0] & 0xfffff;
                        this.session.cursorX = ints[0] >>> 20;
                        // The renderer limit is set two units past the cursor row.
                        this.renderer.limit = this.session.cursorY + 2;
                        int textId = ints[2];
                        this.renderer.setMode((byte) 1);
                        this.session.bounds[1] = this.session.cursorY;
                        if (Util.hasBit(presence[0], 4))
                            this.session.pendingRef = textId;
                        this.session.addFlags(128);
                        // The pending position saved here is used only by command 112.
                        pendingX = ints[3] >>> 20;
                        pendingY = ints[3] & 0xfffff;
                        continue;
                    }
                    case 33: {
                        byte[] text = blocks[0];
                        short textId = shorts[0];
                        short linkId = shorts[1];
                        boolean nowrapCheck = ((bytes[0] & 1) != 0);
                        boolean ivalueCheck = ((bytes[0] & 2) != 0);
                        int onpenIndex = linkId == 0 ? -1
                                : this.session.findValue(linkId);
                        byte[] value = text;
                        // When the link resolves, the record stores the fixed "wml:anchor" bytes
                        // instead of the text.
                        if (onpenIndex != -1) {
                            value = Util
                                    .toBytes("wml:anchor");
                        }
                        lastAnchor = this.renderer.writeRecord(-1, onpenIndex,
                                ivalueCheck, nowrapCheck, cache,
                                value);
                        // Text id 0 is never registered, so only non-zero ids can be found later
                        // with findValue.
                        if (textId != 0)
                            this.session.putPair(textId, lastAnchor);
                        continue;
                    }
                    case 34:
                        this.handleParams(blocks[0], blocks[1]);
                        continue;
                    case 35: {
                        short textId = shorts[0];
                        byte[] textBytes = blocks[0];
                        byte method = bytes[0];
                        byte enctype = bytes[1];
                        byte[] value = blocks[1];
                        int anchorIndex = this.renderer.addSelect(textBytes,
                                enctype == 1 ? "multipart/form-data".getBytes() : null,
                                value, method, cache);
                        this.session.putPair(textId, anchorIndex);
                        continue;
                    }
                    case 36: {
                        byte[] name = blocks[0];
                        byte[] data = blocks[1];
                        int select = shorts[0] == 0 ? -1
                                : this.session.findValue(shorts[0]);
                        byte[] label = String
                                .valueOf(shorts[0]).getBytes();
                        this.renderer.addActionBox(name, data,
                                select, label);
                        continue;
                    }
                    case 37: {
                        short index = shorts[0];
                        byte type = bytes[0];
                        byte[] text = blocks[0];
                        byte[] value = blocks[1];
                        Object[] ob = new Object[]{
                                Util.text(text),
                                value,
                                new Boolean(type == 1)};
                        // Appends an option {text, value, selected} to the list registered under
                        // this id. If the id is unknown, the option is dropped.
                        int idx = this.session.findValue(index);
                        if (idx != -1) {
                            ElementInfo item = (ElementInfo) this.session.anchors
                                    .elementAt(this.session.links[idx]);
                            item.children.addElement(ob);
                            // For multi-select lists, the selection is rebuilt with one byte per
                            // child: three children where only the second is selected give
                            // {0,1,0}.
                            boolean multiple = item.scratch[0] == 1;
                            if (multiple) {
                                item.selection = null;
                                item.selection = new byte[item.children
                                        .size()];
                                for (int entry = 0; entry < item.selection.length; entry++) {
                                    if (((Boolean) ((Object[]) item.children
                                            .elementAt(entry))[2])
                                            .booleanValue())
                                        item.selection[entry] = (byte) 1;
                                }
                                continue;
                            }
                            // For single-select lists, a selected option replaces the selection
                            // with its own index; adding a selected third child gives {2}.
                            if (type == 1) {
                                item.selection = new byte[1];
                                item.selection[0] = (byte) (item.children
                                        .size() - 1);
                            }
                        }
                        continue;
                    }
                    case 39:
                        this.renderer.addText(Util.text(blocks[0]));
                        continue;
                    case 40: {
                        byte[] linkText = blocks[0];
                        int textLength = ints[0] & 0xfffff;
                        String textStr = Util
                                .text(linkText);
                        // The text position is the top of the current anchor plus the low 20 bits
                        // of ints[0].
                        int linkIndex = this.session
                                .tops[this.renderer.anchorIndex]
                                + textLength;
                        this.renderer.addText(textStr, linkIndex);
                        continue;
                    }
                    case 112:
                        // The pending view is shown only when command 32 set a position with x or
                        // y above 0; either way, 112 ends decoding.
                        if (pendingX <= 0 && pendingY <= 0)
                            break;
                        this.host.showPending(this.session, pendingY);
                        break;
                    default:
                        // Unknown commands are ignored and decoding continues.
                        continue;
                }
                // Reached only from command 112, and it leaves the decode loop.
                break;
            }
        } catch (Throwable throwable) {
        }
        // Runs after normal ends and after errors alike, since the catch above swallows
        // everything.
        this.session.phase |= 1;
        this.session.saveBuffers();
        this.session.trimBuffers();
    }

    // each parameter tag selects a slot: 100+ short, 80+ byte block, 60+ int, 40+ flag, 20+ byte
    private static byte readCommand(DataInputStream is,
            byte[][] byteArrays, int[] intValues, byte[] byteValues,
            boolean[] flags, short[] shortValues, byte[] valueTypes)
            throws IOException {
        // Clearing every slot first means a field a command leaves out reads as 0, null or false,
        // not as the previous command's value.
        for (int i = 0; i < valueTypes.length; i++)
            valueTypes[i] = (byte) 0;
        for (int i = 0; i < byteArrays.length; i++)
            byteArrays[i] = null;
        for (int i = 0; i < intValues.length; i++)
            intValues[i] = 0;
        for (int i = 0; i < byteValues.length; i++)
            byteValues[i] = (byte) 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = false;
        for (int i = 0; i < shortValues.length; i++)
            shortValues[i] = (short) 0;
        // Layout: a command type byte, a short parameter byte count, then tagged parameters until
        // that count is used up or tag -1 appears.
        byte commandType = is.readByte();
        int paramLength = is.readShort();
        while (paramLength > 0) {
            byte paramType = is.readByte();
            paramLength -= 1;
            if (paramType == -1)
                break;
            int index;
            // Tags are signed bytes, so 100..127 name short slots 0..27, but only indexes within
            // the array are kept; values for other indexes are still read, so the stream stays
            // aligned.
            if (paramType >= 100) {
                index = paramType - 100;
                short shortValue = is.readShort();
                paramLength -= 2;
                if (index >= 0 && index < shortValues.length) {
                    shortValues[index] = shortValue;
                    valueTypes[1] |= (1 << index);
                }
            } else if (paramType >= 80) {
                index = paramType - 80;
                byte[] value = Util.readBlock(is);
                // A block counts 2 bytes plus its length against the parameter count.
                paramLength -= 2 + value.length;
                if (index >= 0 && index < byteArrays.length) {
                    byteArrays[index] = value;
                    valueTypes[4] |= (1 << index);
                }
            } else if (paramType >= 60) {
                index = paramType - 60;
                int value = is.readInt();
                paramLength -= 4;
                if (index >= 0 && index < intValues.length) {
                    intValues[index] = value;
                    valueTypes[0] |= (1 << index);
                }
            } else if (paramType >= 40) {
                index = paramType - 40;
                // Flag tags carry no payload; setting the tag alone marks the flag.
                if (index < 0)
                    continue;
                if (index < flags.length) {
                    flags[index] = true;
                    valueTypes[3] |= (1 << index);
                }
            } else if (paramType >= 20) {
                index = paramType - 20;
                byte value = is.readByte();
                paramLength -= 1;
                if (index >= 0 && index < byteValues.length) {
                    byteValues[index] = value;
                    valueTypes[2] |= (1 << index);
                }
            } else {
                // Tags below 20 (negatives other than -1 included) carry an int count followed by
                // that many ints, which are read and discarded; a negative count ends decoding
                // with an IOException.
                int stackCount = is.readInt();
                paramLength -= 4;
                if (stackCount < 0)
                    throw new IOException();
                for (int i = 0; i < stackCount; i++) {
                    is.readInt();
                    paramLength -= 4;
                }
            }
        }
        return commandType;
    }

    /**
     * Marks the cache finished, jumps to the anchor and drops the renderer, like finishLoad, but
     * does not close the stream or repaint.
     */
    public final void stop() {
        if (this.imageCache != null)
            this.imageCache.setStatus(99, 3);
        this.setActive(true);
        if (this.host != null)
            this.host.pause(30);
        if (this.renderer != null) {
            this.renderer.clearTextBuffer();
            this.renderer = null;
        }
    }

    private void handleParams(byte[] name, byte[] value) {
        try {
            // Names and values arrive as encoded bytes; a decode failure drops the parameter
            // silently.
            this.handleCommand(Util.decode(name), Util.decode(value));
        } catch (Exception exception) {
        }
    }

    public final void handleCommand(String name, String value) {
        try {
            name = name.toLowerCase();
            String commandValue = value;
            // Names are matched case-insensitively; values are compared exactly, except the
            // "favoinfo" value, which is also lowercased.
            if ("show_model".equals(name))
                this.renderer.addSpecialTag(commandValue);
            else if ("dwurl".equals(name))
                this.downloadUrl = commandValue;
            else if (name.equals("dwcookie"))
                this.memoryMonitor.saveCookie(this.downloadUrl);
            else if (name.equals("download_prompt")) {
                // Download prompt values map to standard items: "prompt" gives 1, "install" or
                // "open" gives 2, "transform" gives 16; other values add nothing.
                if (commandValue.equals("prompt"))
                    this.renderer.addStandardItem(1);
                else if (commandValue.equals("install")
                        || commandValue.equals("open"))
                    this.renderer.addStandardItem(2);
                else if (commandValue.equals("transform"))
                    this.renderer.addStandardItem(16);
            } else if (name.toLowerCase().equals("favorec"))
                Favorites.add(commandValue);
            else if (name.equals("pt")
                    && commandValue.toLowerCase().equals("favoinfo")
                    && this.renderer != null) {
                // Writes an upload record and a submit record, each closed with endBlock; the
                // message text is attached to the submit record by the index writeRecord returned.
                byte[] uploadKey = Util.toBytes("ext:upload_favo");
                this.renderer.writeRecord(-1, false, (byte) 0, uploadKey);
                this.renderer.endBlock();
                byte[] submitKey = Util.toBytes("u:bsd");
                int dataIndex = this.renderer.writeRecord(-1, false, (byte) 0,
                        submitKey);
                this.renderer.addText(WebClient.messages[32], dataIndex);
                this.renderer.endBlock();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Does nothing once the renderer has been dropped.
     */
    public final void setActive(boolean bool) {
        if (this.renderer != null) {
            this.renderer.jumpToAnchor(bool);
        }
    }

    /**
     * Layout: an int count, then per entry three UTF strings (the first ignored) and an int byte
     * length with that many bytes.
     */
    private void readNaviEntry(DataInputStream datainputstream) {
        try {
            int i = datainputstream.readInt();
            boolean stored = false;
            for (int entry = 0; entry < i; entry++) {
                datainputstream.readUTF();
                String string = datainputstream.readUTF();
                String entryValue = datainputstream.readUTF();
                int length = datainputstream.readInt();
                // Only the first accepted entry is kept; the rest are read past.
                if (stored || !"lp_navi".equals(string) || !Util.isValid(entryValue)
                        || !MemoryMonitor.isAllowed(string, entryValue)
                        || length < 0 || !this.memoryMonitor.reserve(length)) {
                    // Rejected entries are skipped by their length so the following entries stay
                    // aligned.
                    datainputstream.skip(length);
                } else {
                    byte[] is = new byte[length];
                    datainputstream.readFully(is);
                    NaviItem naviitem = new NaviItem();
                    naviitem.kind = string;
                    naviitem.value = entryValue;
                    naviitem.data = is;
                    Util.addNavi(naviitem);
                    stored = true;
                }
            }
        } catch (Exception exception) {
        }
    }

    private void readNaviLinks(DataInputStream datainputstream) {
        try {
            // Each link is a pair of UTF strings; only "lp_navi" links with valid, allowed values
            // are added, and only when a cache exists.
            int i = datainputstream.readInt();
            for (int entry = 0; entry < i; entry++) {
                String string = datainputstream.readUTF();
                String linkValue = datainputstream.readUTF();
                if ("lp_navi".equals(string) && Util.isValid(string)
                        && Util.isValid(linkValue)
                        && MemoryMonitor
                                .isAllowed(string, linkValue)
                        && this.imageCache != null)
                    this.imageCache.addItem(linkValue);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Builds a 64-bit cache id with offset in the high word and id in the low word: offset 2 and
     * id 5 give 0x0000000200000005. Either being 0 means no cache id.
     */
    private final void addCache(int id, int offset, String key, int leng) {
        Long cacheId = null;
        try {
            if (id != 0 && offset != 0) {
                long fid = offset;
                fid <<= 32;
                fid |= 0xffffffffL & id;
                cacheId = new Long(fid);
            }
            if (cacheId != null) {
                Object[] cache = ImageCache.get(cacheId);
                long maxAge;
                // A positive age records the entry so the image bytes are stored when they arrive;
                // this takes priority over any cached copy, which is then left unused.
                if ((maxAge = leng) > 0L) {
                    if (this.cacheEntries == null)
                        this.cacheEntries = new Hashtable();
                    this.cacheEntries.put(key, new long[]{cacheId, maxAge});
                } else if (cache != null) {
                    // With no age but a cached copy, the stored bytes are decoded and given to the
                    // renderer at once.
                    Image image = Image.createImage(
                            (byte[]) cache[0], 0,
                            ((byte[]) cache[0]).length);
                    this.renderer.setImage(key, image,
                            (byte[]) cache[0],
                            image.getWidth(),
                            image.getHeight());
                }
            }
        } catch (Throwable throwable) {
        } finally {
            // The looked-up entry is released in finally, even after a decode failure, and even
            // when cacheId is null.
            ImageCache.release(cacheId);
        }
    }
}
