/*
 * Test support that builds one headless emulated phone and feeds it pages. init sets up the
 * emulator once per JVM with in-memory record stores. homePage must only run after init, and start
 * builds on it to launch the MIDlet and wait for its first load. Stream writes page streams as
 * chunks of commands, and linkPage builds one of them. Server hands those bytes out over local
 * HTTP and logs each request, and waitFor, shown, back and waitIdle poll with bounded sleeps so
 * that a hung test ends instead of blocking.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: a headless MicroEmulator device with RMS in memory, page streams written as the
 * page server writes them, and a local HTTP server that serves them and records each request.
 */
final class Phone {
    static Common emulator;

    /**
     * Synchronized and idempotent, so any number of test classes may call it. The context gives a
     * no-UI display, desktop input, display and fonts, takes resources from the test classpath and
     * refuses platform requests.
     */
    static synchronized void init() {
        if (emulator != null) return;
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Sets the application property that names the home page. */
    static void homePage(String url) throws Exception {
        // Common keeps the application manifest in a private field, so the attribute is set by
        // reflection. If init has not run, emulator is null and the get call fails.
        java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((java.util.jar.Manifest) jad.get(emulator)).getMainAttributes().putValue("Home-Page", url);
    }

    /** Deletes every record store. */
    static void clearRms() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, which the loop condition allows for.
        for (int i = 0; names != null && i < names.length; i++) javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
    }

    /** Starts the MIDlet as the phone does and waits for its first load to end. */
    static WebClient start(String home) throws Exception {
        homePage(home);
        WebClient client = new WebClient();
        client.startApp();
        waitIdle(WebClient.browser.currentWindow());
        return client;
    }

    /** One page stream: chunks and commands as PageLoader.readStream reads them. */
    static final class Stream {
        /**
         * out holds the finished stream, commands collects the encoded commands of the page being
         * built, and params and p hold the parameters of the open command, which is null when none
         * is open.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        private ByteArrayOutputStream params;
        private DataOutputStream p;
        private int type;
        private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

        /**
         * Opening a command first closes the previous one. Each parameter is a tag byte, a base
         * for its kind plus the slot (20 for byte, 60 for int, 80 for text, 100 for short),
         * followed by the value; text is a short byte count and UTF-8 bytes.
         */
        Stream cmd(int type) throws IOException { end(); this.type = type; params = new ByteArrayOutputStream(); p = new DataOutputStream(params); return this; }
        Stream i(int slot, int v) throws IOException { p.writeByte(60 + slot); p.writeInt(v); return this; }
        Stream s(int slot, int v) throws IOException { p.writeByte(100 + slot); p.writeShort(v); return this; }
        Stream b(int slot, int v) throws IOException { p.writeByte(20 + slot); p.writeByte(v); return this; }
        Stream t(int slot, String v) throws IOException {
            byte[] d = v.getBytes("UTF-8");
            p.writeByte(80 + slot); p.writeShort(d.length); p.write(d);
            return this;
        }

        /**
         * Closes the open command: a -1 tag ends its parameters, then the type byte, the short
         * parameter length (counting that -1) and the parameters go into commands. Clearing params
         * makes a second call a no-op.
         */
        private void end() throws IOException {
            if (params == null) return;
            p.writeByte(-1);
            DataOutputStream c = new DataOutputStream(commands);
            c.writeByte(type); c.writeShort(params.size()); c.write(params.toByteArray());
            params = null;
        }

        /** A positioned page chunk (20012) of the commands so far, which start with a box. */
        Stream page() throws IOException {
            end();
            // Before the chunk header is written, a fixed three bytes are added after the
            // commands, so they are counted in the chunk length.
            new DataOutputStream(commands).write(new byte[]{112, 0, 0});
            // The length written covers only the command bytes; the int 4 that follows the name
            // sits outside it. Resetting commands lets the next page start empty.
            out.writeInt(20012); out.writeInt(commands.size()); out.writeUTF("media:xhtml"); out.writeInt(4);
            out.write(commands.toByteArray());
            commands.reset();
            return this;
        }

        /**
         * A plain chunk: int code, int data length, UTF name, then the data.
         */
        Stream chunk(int code, String name, byte[] data) throws IOException {
            out.writeInt(code); out.writeInt(data.length); out.writeUTF(name); out.write(data);
            return this;
        }

        /** Ends the chunks; the events follow as name and go element id pairs. */
        byte[] done(Object... events) throws IOException {
            // -1 ends the chunk list. events alternate a String name and an Integer id. Each pair
            // is written as a UTF name, a short id and a zero byte, after an int count of the
            // pairs.
            out.writeInt(-1);
            if (events.length > 0) {
                out.writeInt(events.length / 2);
                for (int e = 0; e < events.length; e += 2) {
                    out.writeUTF((String) events[e]); out.writeShort((Integer) events[e + 1]); out.writeByte(0);
                }
            }
            return bytes.toByteArray();
        }
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A private int of the splash: its stage or its percent. */
    static int splash(SplashCanvas splash, String field) throws Exception {
        java.lang.reflect.Field f = SplashCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(splash);
    }

    /**
     * Packs two values into one int, a in the upper bits and b in the low 20, for example
     * pack(176, 200) = 176 * 1048576 + 200 = 184549576. b must stay below 1048576 or it runs into
     * a.
     */
    static int pack(int a, int b) { return a << 20 | b; }

    /** A text page with a box, a linked text "link" to href and a plain text "text". */
    static Stream linkPage(String href) throws IOException {
        // Every value pair is given through pack, and the five commands end in a single page
        // chunk.
        return new Stream().cmd(32).i(0, pack(176, 200)).cmd(14).i(1, pack(176, 200)).s(0, 1)
                .cmd(33).t(0, href).cmd(12).i(0, pack(3, 3)).i(1, pack(40, 14)).t(1, "link")
                .cmd(1).i(0, pack(3, 20)).i(1, pack(40, 14)).t(1, "text").page();
    }

    /** Serves path -> page bytes (with optional headers) and records "METHOD path?query body cookie". */
    static final class Server {
        final HttpServer http;
        final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        final Map<String, String> cookies = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();
        volatile Object gate = null;

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                // The request is logged before any wait on the gate, so waitFor can see it while
                // the reply is still held. A missing Cookie header is logged as "null".
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " "
                        + ex.getRequestHeaders().getFirst("Cookie"));
                Object g = gate;
                // While gate is set, each handler waits on it for up to 5 s, or until notifyAll,
                // before it answers. This lets tests watch the app in mid-load.
                if (g != null) synchronized (g) { try { g.wait(5000); } catch (InterruptedException e) { } }
                // An unknown path gets four 0xFF bytes. Read as an int that is -1, the same
                // end-of-chunks mark done writes, so the reply is an empty stream.
                byte[] page = pages.getOrDefault(ex.getRequestURI().getPath(), new byte[]{-1, -1, -1, -1});
                String cookie = cookies.get(ex.getRequestURI().getPath());
                if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            http.start();
        }

        String url(String path) { return "http://localhost:" + http.getAddress().getPort() + path; }

        /**
         * count is 1-based. Polls up to 100 times at 50 ms, about 5 s, then gives the count-th
         * logged request, or null if fewer came.
         */
        String waitFor(int count) throws InterruptedException {
            for (int i = 0; i < 100 && requests.size() < count; i++) Thread.sleep(50);
            return requests.size() < count ? null : requests.get(count - 1);
        }
    }

    /** The screen shown once it is not the browser any more. */
    static Object shown() throws InterruptedException {
        // Polls at most 40 times at 25 ms, about 1 s, and then returns whatever is current even if
        // it is still the browser.
        for (int i = 0; i < 40 && WebClient.display.getCurrent() == WebClient.browser; i++) Thread.sleep(25);
        return WebClient.display.getCurrent();
    }

    /** Waits for the browser screen to show again. */
    static void back() throws InterruptedException {
        for (int i = 0; i < 40 && WebClient.display.getCurrent() != WebClient.browser; i++) Thread.sleep(25);
    }

    static void waitIdle(PageWindow window) throws InterruptedException {
        // Waits up to about 5 s while the window has no loader yet or its loader is still active.
        for (int i = 0; i < 100 && (window.loader == null || window.loader.isActive()); i++) Thread.sleep(50);
    }
}
