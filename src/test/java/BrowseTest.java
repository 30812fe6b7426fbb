/*
 * Drives the browser end to end against a Phone.Server: start() serves a link page that sets a
 * session cookie and starts the app on it, then each test serves a page under a path, loads it in
 * the current window and acts on rows that row() finds. Requests are checked as the strings in
 * server.requests, which waitFor hands back and which carry method, path, body and cookie header.
 * All tests share one server and one browser, so the cookie the first page set is sent with every
 * later request.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's jobs on the browser screen, against a local server: links, forms, the URL box and
 * the page events that move on by themselves.
 */
public class BrowseTest {
    static Phone.Server server;
    static MemoryMonitor browser;

    @BeforeClass
    public static void start() throws Exception {
        Phone.init();
        Phone.clearRms();
        server = new Phone.Server();
        // The first page sets session=abc for every path, and the expected request strings below
        // all end with it.
        server.pages.put("/", Phone.linkPage("next/page?x=1").done());
        server.cookies.put("/", "session=abc; Path=/");
        Phone.start(server.url("/"));
        browser = WebClient.browser;
    }

    /**
     * Serves page at path, replacing what was served there before, and loads it in the current
     * window as a GET (method 0) with no delay, returning once the window is idle.
     */
    static PageWindow open(String path, byte[] page) throws InterruptedException {
        server.pages.put(path, page);
        PageWindow window = browser.currentWindow();
        window.open(server.url(path), null, null, (byte) 0, 0);
        Phone.waitIdle(window);
        return window;
    }

    /**
     * The first row of the given type whose subtype matches, with -1 matching any subtype; -1 when
     * no row up to page.capacity matches.
     */
    static int row(PageState page, int type, int subtype) {
        for (int row = 0; row < page.capacity; row++) {
            if (page.types[row] == type && (subtype == -1 || page.subtypes[row] == subtype)) return row;
        }
        return -1;
    }

    @Test
    public void linkOpensItsPageWithTheCookieTheFirstPageSet() throws Exception {
        PageWindow window = open("/", Phone.linkPage("next/page?x=1").done());
        // The count is taken before acting, so waitFor(requests + 1) waits for the request the
        // action sends and not an older one.
        int requests = server.requests.size();
        browser.activate(window, window.page, row(window.page, 4, 0));
        String request = server.waitFor(requests + 1);
        // The empty body of a GET leaves two spaces between the path with its query and the cookie
        // header.
        assertEquals("GET /next/page?x=1  session=abc;", request);
        Phone.waitIdle(window);
        assertEquals(server.url("/next/page?x=1"), window.page.url);
    }

    @Test
    public void formSendsItsFieldsWithItsMethod() throws Exception {
        // A go element to "send", then a text field name=Ann, a checkbox news=yes, a select size
        // whose second option Large/l is marked, a postfield from=home and a submit button
        // go=Send.
        Phone.Stream s = new Phone.Stream().cmd(32).i(0, Phone.pack(176, 300)).cmd(14).i(1, Phone.pack(176, 300)).s(0, 1)
                .cmd(35).s(0, 5).t(0, "send").b(0, 1)
                .cmd(5).i(0, Phone.pack(3, 3)).i(1, Phone.pack(100, 20)).s(0, 6).t(0, "name").t(1, "Ann").s(1, 5).s(2, 40)
                .cmd(4).i(0, Phone.pack(3, 30)).i(1, Phone.pack(12, 12)).b(0, 4).s(0, 7).t(0, "news").t(1, "yes").s(1, 5)
                .cmd(7).i(0, Phone.pack(3, 50)).i(1, Phone.pack(90, 20)).s(0, 8).t(0, "size").s(2, 5)
                .cmd(37).s(0, 8).t(0, "Small").t(1, "s").cmd(37).s(0, 8).b(0, 1).t(0, "Large").t(1, "l")
                .cmd(36).t(0, "from").t(1, "home").s(0, 5)
                .cmd(4).i(0, Phone.pack(3, 80)).i(1, Phone.pack(50, 20)).b(0, 3).s(0, 9).t(0, "go").t(1, "Send").s(1, 5)
                .page();
        PageWindow window = open("/form", s.done());
        PageState page = window.page;
        ElementInfo select = (ElementInfo) page.anchors.elementAt(page.links[row(page, 12, 14)]);
        assertEquals("the option marked selected is chosen", 1, select.selection[0]);

        // Editing the text field through its TextBox and OK replaces Ann, and back returns to the
        // browser screen.
        browser.activate(window, page, row(page, 12, 0));
        TextBox box = (TextBox) Phone.shown();
        assertEquals("Ann", box.getString());
        box.setString("Bob Roe");
        browser.commandAction(browser.okCommand, box);
        Phone.back();
        // The checkbox is ticked, then the select's list chooses its first option, s, in place of
        // the marked l.
        browser.activate(window, page, row(page, 12, 3));
        browser.activate(window, page, row(page, 12, 14));
        List list = (List) Phone.shown();
        list.setSelectedIndex(0, true);
        browser.commandAction(browser.okCommand, list);
        Phone.back();
        assertSame(browser, WebClient.display.getCurrent());

        int requests = server.requests.size();
        browser.activate(window, page, row(page, 12, 4));
        // Fields go in page order with the space escaped as %20, and the submit button sends its
        // own name and value.
        assertEquals("POST /send name=Bob%20Roe&news=yes&size=s&from=home&go=Send session=abc;", server.waitFor(requests + 1));
    }

    @Test
    public void urlBoxOpensTheTypedAddressAndKeepsIt() throws Exception {
        browser.openUrlBox();
        TextBox box = (TextBox) Phone.shown();
        // The address is typed without its scheme, and that bare text is what userInfoName is
        // expected to keep.
        String typed = server.url("/typed").substring("http://".length());
        box.setString(typed);
        int requests = server.requests.size();
        browser.commandAction(browser.okCommand, box);
        assertTrue(server.waitFor(requests + 1).startsWith("GET /typed "));
        assertEquals(typed, MemoryMonitor.userInfoName);
    }

    @Test
    public void timerAndEnterForwardMoveOnByThemselves() throws Exception {
        server.pages.put("/target", Phone.linkPage("x").done());
        for (String event : new String[]{"ontimer", "onenterforward"}) {
            byte[] page = new Phone.Stream().cmd(32).i(0, Phone.pack(176, 100)).cmd(14).i(1, Phone.pack(176, 100)).s(0, 1)
                    .cmd(35).s(0, 4).t(0, "target").b(0, 0).page().done(event, 4);
            int requests = server.requests.size();
            open("/" + event, page);
            // Two requests are awaited: the page itself, then the one its event fires with no user
            // action.
            assertTrue(event, server.waitFor(requests + 2).startsWith("GET /target "));
        }
    }
}
