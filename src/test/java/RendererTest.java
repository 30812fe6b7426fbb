/*
 * Drives a Renderer over a fresh PageState and reads back the laid-out rows. It covers text
 * wrapping, relayout once an image size is known, centring, form controls, special tags and colour
 * scopes, and rows placed inside positioned boxes. flow sets the static screen width and opens a
 * renderer, and each test then checks the page that flow left in the static field.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest {
    /**
     * The font used to measure text widths in the wrapping checks.
     */
    static final int FONT = GeneralUtils.getFont(0, 0);

    @BeforeClass
    public static void device() { Phone.init(); }

    static PageState page;

    static Renderer flow(int width) {
        // The screen width is static and set before the renderer is opened, so it sets the layout
        // width for every row added afterwards.
        MemoryMonitor.screenWidth = width;
        page = new PageState();
        page.setUrl("http://h/");
        Renderer r = Renderer.open(page);
        r.initPage(4);
        r.setMode((byte) 0);
        return r;
    }

    static int[] breaks(int row) {
        // saveBuffers runs first so that contentBytes and recordStarts hold the rows added so far.
        // The short 16 bytes into the row's record indexes stackValues, where the break array is
        // stored.
        page.saveBuffers();
        int slot = GeneralUtils.readShort(page.contentBytes, page.recordStarts[row] + 16);
        return (int[]) page.stackValues[slot];
    }

    @Test
    public void shortTextIsOneItemAndLongTextBreaksAtWordStarts() {
        Renderer r = flow(100);
        r.addText("short");
        assertArrayEquals(new int[]{0}, breaks(0));
        assertEquals(Renderer.defaultMargin, page.lefts[0]);
        String text = "alpha beta gamma delta epsilon zeta eta theta iota kappa";
        r.addText(text);
        int[] ends = breaks(1);
        // ends[0] holds how many entries of the array are in use. The entries after it are the end
        // offsets of the wrapped lines, and the last one equals the text length. "short" gives
        // {0}, meaning no breaks.
        assertTrue(ends[0] > 3);
        assertTrue("a wrapped row stores its start negated", page.lefts[1] < 0);
        for (int i = 1; i < ends[0] - 1; i++) {
            assertTrue("breaks fall between words", text.charAt(ends[i] - 1) == ' ' || text.charAt(ends[i]) == ' ');
            int start = i == 1 ? 0 : ends[i - 1];
            // Every wrapped line but the last is checked: its text must fit the width less two
            // margins, 100 - 2 * defaultMargin.
            assertTrue(GeneralUtils.stringWidth(FONT, text.substring(start, ends[i])) < 100 - 2 * Renderer.defaultMargin);
        }
        assertEquals(text.length(), ends[ends[0] - 1]);
    }

    @Test
    public void relayoutOnceAnImageSizeIsKnownAndCentred() {
        Renderer r = flow(176);
        r.addText("before");
        // A size of 0 by 0 means the image size is not yet known, so this row becomes relayoutRow
        // and layout of the later rows waits on it.
        int pic = r.addEntry("pic".getBytes(), 0, 0, -1, null);
        r.addText("after");
        int afterX = page.lefts[2];
        assertEquals("the first zero-size entry waits for its size", pic, page.relayoutRow);
        r.setImage("pic", null, new byte[]{1}, 40, 30);
        // Once setImage gives the size 40 by 30, jumping to the anchor re-flows from the waiting
        // row, so "after" shifts right by the image width and relayoutRow returns to -1.
        r.jumpToAnchor(true);
        assertEquals(40, page.widths[pic]);
        assertEquals(30, page.heights[pic]);
        assertEquals(afterX + 40, page.lefts[2]);
        assertEquals(-1, page.relayoutRow);

        // Mark 2, together with a forced relayout from the image row, puts the image on its own
        // line. With width 176 it sits at (176 - defaultMargin - 40) / 2 + defaultMargin, and the
        // following row drops below it.
        page.marks[pic] = 2;
        page.relayoutRow = (short) pic;
        r.jumpToAnchor(true);
        assertEquals("a centred item sits in the middle of its own line", (176 - Renderer.defaultMargin - 40) / 2 + Renderer.defaultMargin, page.lefts[pic]);
        assertTrue(page.tops[2] > page.tops[pic]);
    }

    @Test
    public void formControls() {
        Renderer r = flow(176);
        r.addTextField("t".getBytes(), "v", null, 9, 10, 0, 0, 3, -1, false, false, 0, (byte) 1);
        ElementInfo field = (ElementInfo) page.anchors.elementAt(0);
        assertEquals(5, field.scratch[0]);
        // scratch[2] and scratch[3] are read as one big-endian unsigned short. The height check
        // uses the same count of 5 that scratch[0] holds.
        assertEquals(8192, (field.scratch[2] & 0xff) << 8 | (field.scratch[3] & 0xff));
        assertEquals((GeneralUtils.fontHeight(GeneralUtils.defaultFont()) + 6) * 5 + 2, page.heights[0]);
        r.addCheckBox("c".getBytes(), new byte[0], 3, true, 3, null, false, false);
        assertEquals("on", ((ElementInfo) page.anchors.elementAt(1)).value);
        Vector options = new Vector();
        options.addElement(Renderer.makeArgs("A", "a", false));
        options.addElement(Renderer.makeArgs("B", "b", true));
        r.addSelectList("s".getBytes(), null, false, false, 3, (byte) -1, options, 0);
        assertEquals("a single select with no choice picks the first", 0, ((ElementInfo) page.anchors.elementAt(2)).selection[0]);
        r.addSelectList("m".getBytes(), null, true, false, 3, (byte) -1, options, 0);
        assertArrayEquals(new byte[]{0, 1}, ((ElementInfo) page.anchors.elementAt(3)).selection);
        r.addSelectList("v".getBytes(), "b".getBytes(), false, 3, -1, (byte) 0, options);
        assertEquals("the option with the value is chosen", 1, ((ElementInfo) page.anchors.elementAt(4)).selection[0]);
        int row = r.addFormButton("go".getBytes(), null, 3, 4, null);
        assertEquals(WebClient.messages[1], ((ElementInfo) page.anchors.elementAt(5)).label);
        // With no label given the button shows the message text, and its width is that text's
        // width plus 30.
        assertEquals(GeneralUtils.stringWidth(GeneralUtils.defaultFont(), WebClient.messages[1]) + 30, page.widths[row]);
    }

    @Test
    public void specialTagsAndScopes() {
        Renderer r = flow(176);
        r.addSpecialTag("SEARCH_BOX|q");
        ElementInfo box = (ElementInfo) page.anchors.elementAt(0);
        assertEquals("q", new String(box.name));
        assertEquals(WebClient.messages[3], box.value);
        r.addSpecialTag("url_box");
        assertEquals("ext:uip", new String(((ElementInfo) page.anchors.elementAt(1)).action));
        MemoryMonitor.trafficBytes = 2048;
        r.addSpecialTag("traffic_stat");
        // 2048 bytes show as 2048 / 1024 = 2.0 KB after the label text.
        assertEquals(WebClient.messages[9] + "2.0KB", new String((char[]) page.texts.lastElement()));
        r.addSpecialTag("no_such_tag");
        // capacity here is the index the next row will get, which is the row the colour scope
        // below records.
        int rows = page.capacity;

        r.addSpecialTag("color_div_start");
        assertEquals(0xef000000, page.lineScopes[page.currentLine]);
        r.addText("inside");
        r.addSpecialTag("color_div_end");
        assertEquals(page.defaultScope, page.lineScopes[page.currentLine]);
        assertEquals(rows, ((int[]) page.scripts.elementAt(0))[0]);
        assertTrue(GeneralUtils.hasFlag(page.marks[rows], 16));
        assertTrue(GeneralUtils.hasFlag(page.marks[rows], 32));
        r.addSpecialTag("color_div_start");
        r.addSpecialTag("color_div_end");
        assertEquals("a scope with no row is dropped", 1, page.scripts.size());
    }

    @Test
    public void positionedRowsSitInTheirBox() {
        Renderer r = flow(176);
        // state 1 places rows inside boxes, and limit caps the vertical extent recorded in
        // scrollY.
        r.state = 1;
        r.limit = 100;
        r.addBox(10, 20, 150, 80, 0, 1);
        r.addTextElement(5, 6, 0, 0, "hi".getBytes(), 0, 0, 0, -1);
        // Inside a box at (10, 20) the element at (5, 6) lands at 10 + 5 = 15 and 20 + 6 = 26.
        assertEquals(15, page.lefts[1]);
        assertEquals(26, page.tops[1]);
        assertEquals(GeneralUtils.stringWidth(FONT, "hi"), page.widths[1]);
        assertEquals(Math.min(100, 26 + page.heights[1] + 4), page.scrollY);
        r.addBox(0, 0, 10, 10, 1, 2);
        assertEquals("boxes chain", 2, page.links[0]);
        r.addPosition(1, 80, 30, 40);
        // The row in the hidden box gets width 0 on screen but keeps its real width of 30.
        assertEquals("a hidden box hides what it holds", 0, page.widths[3]);
        assertEquals(30, page.realWidths[3]);
        assertEquals("the extent stops at the limit", 100, page.scrollY);
    }
}
