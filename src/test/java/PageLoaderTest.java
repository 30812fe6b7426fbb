/*
 * Builds page streams with Phone.Stream, runs them through PageLoader.load into a new PageState
 * and checks the tables the loader fills: texts, row types and positions, link records, images,
 * form anchors with their selections, the stored navi page, server parameters and the image cache.
 * device() sets a MemoryMonitor with no display as WebClient.browser and clears RMS first, so
 * records kept by earlier runs cannot change what the tests see. The navi and cache tests read RMS
 * state that loading a page leaves behind.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageLoaderTest {
    static MemoryMonitor browser;

    @BeforeClass
    public static void device() throws Exception {
        Phone.init();
        Util.init();
        Phone.clearRms();
        WebClient.browser = browser = new MemoryMonitor(null);
    }

    /** Loads the stream into a new page as the load task does. */
    static PageState load(byte[] stream) {
        PageState page = new PageState();
        page.setUrl("http://h/p");
        page.ensurePairCapacity(16);
        PageWindow window = new PageWindow(browser);
        // A length of -1 puts no bound on the response stream, so the loader reads the byte array
        // to its end.
        PageLoader loader = new PageLoader(browser, window, page, new ResponseStream(new ByteArrayInputStream(stream), -1));
        // The loader needs a load task to queue images and navi pages on, so one is made for the
        // same address.
        loader.imageCache = new ImageCache(window, page.url, null, null, (byte) 0);
        loader.load();
        loader.release();
        return page;
    }

    static String text(PageState page, int i) { return new String((char[]) page.texts.elementAt(i)); }

    /**
     * The opening commands most pages here share: a 176 by 200 box.
     */
    static Phone.Stream box() throws Exception {
        return new Phone.Stream().cmd(32).i(0, Phone.pack(176, 200)).cmd(14).i(1, Phone.pack(176, 200)).s(0, 1);
    }

    @Test
    public void textAndLinkRecords() throws Exception {
        PageState page = load(Phone.linkPage("next.html").done());
        assertEquals("link", text(page, 0));
        assertEquals("text", text(page, 1));
        assertEquals(4, page.types[1]);
        // The row's record start in contentBytes leads to its link record in styleBytes: at +8 a
        // short length, 9, then at +10 the 9 bytes of next.html.
        int record = GeneralUtils.readInt(page.contentBytes, page.recordStarts[1]);
        assertEquals(9, GeneralUtils.readShort(page.styleBytes, record + 8));
        assertEquals("next.html", new String(page.styleBytes, record + 10, 9));
        assertEquals(0, page.types[2]);
        assertEquals(3, page.lefts[1]);
        assertEquals(20, page.tops[2]);
        assertEquals(200, page.cursorY);
    }

    @Test
    public void imagesWithAndWithoutTheirSize() throws Exception {
        byte[] png = Phone.png(5, 4);
        // Three images with ids 7, 8 and 9: 7 gets its bytes in a chunk naming its size as 7#5,4,
        // 8 in a chunk of kind 10010, and 9 gets two bytes that are no image and no size.
        byte[] stream = box()
                .cmd(2).i(0, Phone.pack(3, 3)).i(1, Phone.pack(5, 4)).s(0, 7).t(0, "a.png").s(1, -1)
                .cmd(2).i(0, Phone.pack(3, 9)).i(1, Phone.pack(5, 4)).s(0, 8).t(0, "b.png").s(1, -1)
                .cmd(2).i(0, Phone.pack(3, 15)).i(1, Phone.pack(5, 4)).s(0, 9).t(0, "bad.png").s(1, -1).page()
                .chunk(2, "7#5,4", png).chunk(10010, "8", png).chunk(2, "9", new byte[]{1, 2}).done();
        PageState page = load(stream);
        assertEquals("a.png", page.names.elementAt(0));
        assertEquals("b.png", page.names.elementAt(1));
        // tagIds map each image row to its slot in page.images, 0 and 1 here.
        assertEquals(0, page.tagIds[0]);
        assertEquals(1, page.tagIds[1]);
        assertEquals("bad bytes without a size are skipped", 2, page.images.size());
        assertEquals(5, page.loadImage(0, null).getWidth());
    }

    @Test
    public void nestedChunksAndSelectOptions() throws Exception {
        byte[] inner = box().cmd(35).s(0, 5).t(0, "f")
                .cmd(7).i(0, Phone.pack(3, 3)).i(1, Phone.pack(90, 20)).s(0, 6).b(0, 1).t(0, "m").s(2, 5)
                .cmd(37).s(0, 6).b(0, 1).t(0, "A").t(1, "a").cmd(37).s(0, 6).t(0, "B").t(1, "b")
                .cmd(37).s(0, 6).b(0, 1).t(0, "C").t(1, "c")
                .cmd(7).i(0, Phone.pack(3, 30)).i(1, Phone.pack(90, 20)).s(0, 7).t(0, "s").s(2, 5)
                .cmd(37).s(0, 7).t(0, "X").t(1, "x").cmd(37).s(0, 7).b(0, 1).t(0, "Y").t(1, "y").page().done();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Wraps the page in a section chunk 40001: its kind, its byte length, a name, the bytes,
        // then -1 to end the chunks.
        out.writeInt(40001);
        out.writeInt(inner.length);
        out.writeUTF("section");
        out.write(inner);
        out.writeInt(-1);
        PageState page = load(bytes.toByteArray());
        ElementInfo multiple = (ElementInfo) page.anchors.elementAt(1);
        assertEquals(3, multiple.children.size());
        // The first select is multiple (flag 1) with A and C marked, so selection keeps one byte
        // per option; the single select keeps the index of its marked option, Y.
        assertArrayEquals(new byte[]{1, 0, 1}, multiple.selection);
        ElementInfo single = (ElementInfo) page.anchors.elementAt(2);
        assertArrayEquals(new byte[]{1}, single.selection);
        String[][] fields = new String[2][];
        // With anchor 0 and no submit row, the multiple select gives m twice, for a and c, and the
        // single one s=y.
        Util.fillNames(fields, page, 0, 0);
        assertArrayEquals(new String[]{"m", "m", "s"}, fields[0]);
        assertArrayEquals(new String[]{"a", "c", "y"}, fields[1]);
    }

    @Test
    public void naviEntryIsKeptAndShownAtItsAddress() throws Exception {
        byte[] navi = Phone.linkPage("n").done();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A navi block of two entries, each an empty string, a kind, a value, an int length and
        // that many bytes.
        out.writeInt(2);
        out.writeUTF("");
        out.writeUTF("lp_navi");
        out.writeUTF("v2");
        out.writeInt(navi.length);
        out.write(navi);
        out.writeUTF("");
        out.writeUTF("other");
        out.writeUTF("v1");
        out.writeInt(3);
        out.write(new byte[3]);
        // The navi block sits in a 40003 chunk ahead of an ordinary text row, so reading the
        // entries must stop where the block ends.
        PageState page = load(box().chunk(40003, "", bytes.toByteArray())
                .cmd(1).i(0, Phone.pack(3, 3)).i(1, Phone.pack(40, 14)).t(1, "after").page().done());
        assertEquals("the chunks after the entries are read", "after", text(page, 0));
        // Once v2 of lp_navi is kept, that same value is not allowed again, while a new one, v3,
        // is.
        assertFalse(MemoryMonitor.isAllowed("lp_navi", "v2"));
        assertTrue(MemoryMonitor.isAllowed("lp_navi", "v3"));
        PageWindow window = new PageWindow(browser);
        // The kept page is served at this address without the network; its first text is the link
        // page's "link".
        window.open("ext:lp:lp_navi", null, null, (byte) 0, 0);
        Phone.waitIdle(window);
        assertEquals("ext:lp:lp_navi", window.page.url);
        assertEquals("link", text(window.page, 0));
    }

    @Test
    public void serverParameters() throws Exception {
        // Three server parameters as name/value pairs; FAVOREC is expected in the favorites
        // store's first record.
        PageState page = load(box().cmd(34).t(0, "FAVOREC").t(1, "http://h/fav").cmd(34).t(0, "show_model").t(1, "url_box")
                .cmd(34).t(0, "download_prompt").t(1, "prompt").page().done());
        RecordStore favorites = RecordStore.openRecordStore(Favorites.STORE, false);
        assertEquals("http://h/fav", new String(favorites.getRecord(1)));
        favorites.closeRecordStore();
        assertEquals("ext:uip", new String(((ElementInfo) page.anchors.elementAt(0)).name));
        assertEquals(WebClient.messages[49], text(page, 0));
    }

    @Test
    public void imageCacheKeepsAnImageForItsMaxAge() throws Exception {
        byte[] png = Phone.png(6, 6);
        // The first load sends the image with a max age of 60, an id of 1234 and its byte length;
        // the second names the same image without its bytes.
        load(box().cmd(2).i(0, Phone.pack(3, 3)).i(1, Phone.pack(6, 6)).s(0, 7).t(0, "c.png").s(1, -1)
                .i(3, 60).i(4, 1234).i(5, png.length).page().chunk(2, "7", png).done());
        PageState page = load(box().cmd(2).i(0, Phone.pack(3, 3)).i(1, Phone.pack(6, 6)).s(0, 7).t(0, "c.png").s(1, -1)
                .i(4, 1234).i(5, png.length).page().done());
        assertEquals("the second page takes the image from the cache", 1, page.images.size());
        assertArrayEquals(png, (byte[]) page.images.elementAt(0));
        // The cache key puts the byte length in the high 32 bits and 1234 in the low ones, so for
        // 100 bytes it is 100 × 2^32 + 1234; entry 1 holds the page's host, h.
        assertEquals("h", ImageCache.get(Long.valueOf((long) png.length << 32 | 1234))[1]);
    }
}
