import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The load task of one address, a window's loader: it sends the request with the cookies and
 * fields, runs the response through a PageLoader, shows the page and follows the page's timer or
 * enter-forward event. Its static part keeps images in RMS.
 */
public final class ImageCache implements Runnable {
    /** The cookies of every request. */
    static final CookieJar cookies = new CookieJar();
    static final String STORE = "imgcache";
    private static RecordStore cacheStore = null;

    /** The address; after a load, the address an event moves on to. */
    public String url;
    public String title = "";
    /** The image cache key of the address. */
    public String key;
    /** The fields to send. */
    public String[] names;
    public String[] values;
    /** Seconds to wait before the request. */
    public int delay = 0;
    public boolean hasOnTimer = false;
    public boolean hasEnterForward = false;
    /** Navi links the server offered that are not stored yet; index is the newest shown. */
    public Vector pages = new Vector();
    public int index = -1;
    /** Non-zero while the task runs; 0 once it ended or was stopped. */
    public int loading = 1;
    public int lastResult = 0;
    private final byte method;
    private final PageWindow window;
    private HttpConnection connection = null;
    private ResponseStream stream = null;

    public ImageCache(PageWindow window, String url, String[] names, String[] values, byte method) {
        this.window = window;
        this.url = url;
        this.names = names;
        this.values = values;
        this.method = method;
        this.key = url == null ? null : Util.keyOf(url);
    }

    public void start() { new Thread(this).start(); }

    public boolean isActive() { return loading != 0; }

    public void run() {
        try {
            // The delay is in seconds. A stop during the sleep is seen on the next line, before
            // any request goes out.
            if (delay > 0) Util.sleep(delay * 1000L);
            if (!isActive()) return;
            PageState page = new PageState();
            page.ensurePairCapacity(16);
            stream = open(page);
            setStatus(30, 2);
            PageLoader loader = new PageLoader(window.canvas, window, page, stream);
            loader.imageCache = this;
            loader.load();
            loader.release();
            // A stop during the load leaves the page neither shown nor added to the history.
            if (!isActive()) return;
            window.show(page);
            DomNode entry = new DomNode();
            entry.tagName = page.title != null ? page.title : page.url;
            entry.attrValue = page.url;
            entry.flags = 0;
            GradientBarPainter.historyEntries.addElement(entry);
            // url now holds the address named by the timer or enter-forward event. The new load
            // waits delay seconds only for a timer.
            if ((hasOnTimer || hasEnterForward) && Util.isValid(url)) {
                window.open(url, names, values, (byte) 0, hasOnTimer ? delay : 0);
            }
        } catch (Throwable failed) {
            // the window keeps the page it shows
        } finally {
            // Only the window's current loader resets the window's state, so an older task that
            // ends late leaves a newer one's state alone.
            if (window.loader == this) window.setState(0);
            loading = 0;
            clear();
            // Runs on failure too, so the splash always ends.
            setStatus(100, 4);
        }
    }

    /**
     * Sends the request and gives the body; ext:lp:lp_navi gives the stored navi page.
     */
    private ResponseStream open(PageState page) throws Exception {
        // The navi page comes from the record store, not the network. The two readUTF calls skip
        // the kind and value stored ahead of the page, the same pair isAllowed compares. -1 goes
        // where the network path passes the body length.
        if (url.startsWith("ext:lp:")) {
            page.setUrl(url);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Util.readRecord(Util.NAVI_STORE)));
            in.readUTF();
            in.readUTF();
            return new ResponseStream(in, -1);
        }
        String query = Url.buildQuery(names, values);
        // POST only for method 1 with a non-empty query; an empty form is fetched with GET at the
        // bare address.
        boolean post = method == 1 && query.length() > 0;
        String target = post || query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        page.setUrl(target);
        Url address = new Url(target);
        window.stage = 0;
        connection = (HttpConnection) Connector.open(target);
        connection.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
        // Cookies and headers are set before any stream is opened, while the connection is still
        // in setup.
        cookies.sendCookies(address.host, address.path, connection);
        if (post) {
            byte[] body = Util.toBytes(query);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
        }
        // Reading the code sends the request and makes the Set-Cookie headers readable. Any status
        // is loaded as a page.
        connection.getResponseCode();
        cookies.readSetCookies(address.host, connection);
        window.stage = 1;
        // getLength gives -1 when the server sends no length, and it stays -1 after the cast.
        return new ResponseStream(connection.openInputStream(), (int) connection.getLength());
    }

    /**
     * Ends the task: the loader stops at its next chunk. close also closes the connection; toBrowser
     * ends the splash, so the browser screen shows.
     */
    public void stop(boolean close, boolean toBrowser) {
        // Cleared first, so run skips showing the page even when the body was already read.
        loading = 0;
        if (close) {
            try {
                if (stream != null) stream.close();
            } catch (Exception ignored) { }
            clear();
        }
        if (toBrowser) setStatus(100, 3);
    }

    /**
     * Reports to the splash while it shows: its progress and its stage (3 or 4 ends it).
     */
    public void setStatus(int percent, int stage) {
        SplashCanvas splash = WebClient.instance == null ? null : WebClient.instance.splash;
        if (splash != null) {
            splash.advanceProgress(percent);
            splash.setStage(stage);
        }
    }

    /**
     * Reports done of total bytes to the window, in the progressLabels stage given.
     */
    public void setProgress(int done, int total, int average, int stage, int step) {
        // Capped at 99, so 100 never shows while loading. The long product keeps done * 100 from
        // overflowing. Example: 512 of 2048 gives 25.
        window.progress = total > 0 ? Math.min(99, (int) (done * 100L / total)) : 0;
        window.stage = stage;
        window.tick();
    }

    public void addItem(Object item) {
        // contains compares with equals, so the same link is queued once.
        if (!pages.contains(item)) pages.addElement(item);
    }

    /**
     * Moves index to the newest navi link queued and repaints the window.
     */
    public void refresh() {
        // With nothing queued, index becomes -1.
        index = pages.size() - 1;
        window.tick();
    }

    /**
     * Drops the connection once its body was read.
     */
    public void clear() {
        try {
            if (connection != null) connection.close();
        } catch (Exception ignored) { }
        connection = null;
    }

    /**
     * The cached image of that id as Object[]{bytes, key}, or null when missing or expired.
     */
    public static synchronized Object[] get(Long id) {
        try {
            int record = find(id.longValue());
            if (record < 0) return null;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cacheStore.getRecord(record)));
            // Record layout: id long, expiry long, key UTF, then the image bytes to the end, as
            // store writes them.
            in.readLong();
            long expires = in.readLong();
            String key = in.readUTF();
            // An expired record is deleted when read.
            if (expires < System.currentTimeMillis()) {
                cacheStore.deleteRecord(record);
                return null;
            }
            // On a ByteArrayInputStream, available is exactly the bytes left, which is the image.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return new Object[]{data, key};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the image for maxAgeMs, in place of any image of the same id.
     */
    public static synchronized void store(Long id, byte[] data, long maxAgeMs, String key) {
        // With caching off nothing is written, but get still returns records written before.
        if (!Util.allowCache) return;
        try {
            int record = find(id.longValue());
            // The old record goes first, so each id keeps one record.
            if (record >= 0) cacheStore.deleteRecord(record);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(id.longValue());
            // The expiry is absolute wall-clock time, so a change of the phone clock moves it.
            out.writeLong(System.currentTimeMillis() + maxAgeMs);
            out.writeUTF(key == null ? "" : key);
            out.write(data);
            byte[] rec = bytes.toByteArray();
            cacheStore.addRecord(rec, 0, rec.length);
        } catch (Exception ignored) { }
    }

    /**
     * Closes the cache store that get and store opened.
     */
    public static synchronized void release(Long id) {
        try {
            // The next get or store opens the store again.
            if (cacheStore != null) cacheStore.closeRecordStore();
        } catch (Exception ignored) { }
        cacheStore = null;
    }

    /**
     * PNG, JPEG and GIF data may be cached.
     */
    public static boolean isCacheable(byte[] d) {
        if (d == null || d.length < 4) return false;
        // Only the leading signature bytes are checked: 89 'P' 'N' 'G', ff d8, or 'G' 'I' 'F'.
        return (d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
                || (d[0] == (byte) 0xff && d[1] == (byte) 0xd8)
                || (d[0] == 'G' && d[1] == 'I' && d[2] == 'F');
    }

    // the record id of the image, -1 when none; opens the store
    private static int find(long id) throws Exception {
        // The store opens on first use and stays open until release.
        if (cacheStore == null) cacheStore = RecordStore.openRecordStore(STORE, true);
        RecordEnumeration e = cacheStore.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int record = e.nextRecordId();
                // Reads only each record's leading id; every lookup is a linear scan that reads
                // each record.
                if (new DataInputStream(new ByteArrayInputStream(cacheStore.getRecord(record))).readLong() == id) {
                    return record;
                }
            }
        } finally {
            // Destroyed in finally, so the enumeration is freed on the early return too.
            e.destroy();
        }
        return -1;
    }
}
