/*
 * Unit checks of PageState on its own: the key/value pair table and its growth, a state stack
 * whose id and value arrays grow in step, how resetState treats a page shared by windows, and how
 * loadImage decodes stored bytes, scales them and falls back. The device is started once for the
 * class because these types need it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageStateTest {
    @BeforeClass
    public static void device() {
        // Phone.init returns at once if an earlier test class already built the emulator, and it
        // runs before Util.init.
        Phone.init();
        Util.init();
    }

    @Test
    public void pairLookupsAndGrowth() {
        PageState page = new PageState();
        // The table starts with room for 4 pairs, so the 600 puts below make it grow many times.
        page.ensurePairCapacity(4);
        assertEquals(-1, page.findValue(7));
        for (int i = 1; i <= 600; i++) page.putPair(i, i * 10);
        page.putPair(7, 99);
        assertEquals("the latest put wins", 99, page.findValue(7));
        assertEquals(6000, page.findValue(600));
        assertEquals("key 0 never matches", -1, page.findValue(0));
        // Trimming the buffers to size must keep every stored pair reachable.
        page.trimBuffers();
        assertEquals(5990, page.findValue(599));
    }

    @Test
    public void stateStackGrowsTogether() {
        PageState page = new PageState();
        // A null value is refused with -1 and takes no slot, so the next 25 pushes get indexes 0
        // to 24.
        assertEquals(-1, page.pushState(1, null));
        for (int i = 0; i < 25; i++) assertEquals(i, page.pushState(i, new int[]{i}));
        assertEquals(24, page.stackIds[24]);
        assertEquals(24, ((int[]) page.stackValues[24])[0]);
    }

    @Test
    public void resetKeepsAPageAnotherWindowHolds() {
        MemoryMonitor browser = new MemoryMonitor(null);
        MemoryMonitor saved = WebClient.browser;
        // The static browser is swapped for one this test owns and restored in finally, so later
        // tests see the original.
        WebClient.browser = browser;
        try {
            PageState page = new PageState();
            page.setUrl("http://h/");
            page.ensureCapacity(8);
            PageWindow a = new PageWindow(browser);
            PageWindow b = new PageWindow(browser);
            a.page = page;
            b.page = page;
            browser.windows.addElement(a);
            browser.windows.addElement(b);
            // While b still holds the page the reset keeps its URL; once a is the only holder, the
            // URL, row positions and current row are cleared.
            page.resetState(false);
            assertEquals("http://h/", page.url);
            b.page = null;
            page.resetState(false);
            assertNull(page.url);
            assertNull(page.lefts);
            assertEquals(-1, page.currentRow);
        } finally {
            WebClient.browser = saved;
        }
    }

    @Test
    public void imagesDecodeScaleAndFallBack() throws Exception {
        PageState page = new PageState();
        page.images = new Vector();
        page.images.addElement(Phone.png(8, 6));
        page.images.addElement(new byte[]{1, 2, 3});
        Image image = page.loadImage(0, null);
        assertEquals(8, image.getWidth());
        Image scaled = page.loadImage(0, new int[]{16, 12});
        assertEquals(16, scaled.getWidth());
        assertEquals(12, scaled.getHeight());
        assertSame(Util.defaultImage, page.loadImage(1, null));
        assertNull("bad bytes are not decoded again", page.images.elementAt(1));
    }
}
