/*
 * Starts the MIDlet in the emulator against a local server and follows the splash into the
 * browser. The chosen splash stage depends on which record stores exist. The server gate holds the
 * first page request so the tests can check the splash while the load is still under way. The
 * tests also cover pause and resume, settings kept across destroy and restart, and Cancel during
 * the first load.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void device() { Phone.init(); }

    @Test
    public void startShowsSplashThenHomePageAndExitKeepsSettings() throws Exception {
        Phone.clearRms();
        Phone.Server server = new Phone.Server();
        server.pages.put("/", Phone.linkPage("next").done());
        // Holding replies on the gate keeps the splash on screen, so its stage can be read before
        // the page arrives.
        server.gate = new Object();
        Phone.homePage(server.url("/"));
        WebClient client = new WebClient();
        client.startApp();
        assertEquals("no stores at all: checking the network", 1, Phone.splash(client.splash, "stage"));
        assertNotNull(server.waitFor(1));
        synchronized (server.gate) { server.gate.notifyAll(); }
        // Clearing the gate after the release lets later requests through at once.
        server.gate = null;
        PageWindow window = WebClient.browser.currentWindow();
        Phone.waitIdle(window);
        for (int i = 0; i < 40 && !client.splashDone; i++) Thread.sleep(50);
        assertTrue(client.splashDone);
        assertSame(WebClient.browser, WebClient.display.getCurrent());
        assertEquals(server.url("/"), window.page.url);
        assertEquals("link", new String((char[]) window.page.texts.elementAt(0)));

        client.pauseApp();
        client.startApp();
        assertSame(WebClient.browser, WebClient.display.getCurrent());

        MemoryMonitor.userInfoName = "example.org/typed";
        // Destroying the app writes the settings record. The name is blanked so that the restart
        // must read it back from that record.
        client.destroyApp(true);
        assertTrue(Util.recordExists(MemoryMonitor.settingsRecord));
        MemoryMonitor.userInfoName = "";
        WebClient next = Phone.start(server.url("/"));
        assertEquals("example.org/typed", MemoryMonitor.userInfoName);
    }

    @Test
    public void otherStoresWithoutSettingsStartAtLoadingHomepage() throws Exception {
        Phone.clearRms();
        RecordStore.openRecordStore("favorites", true).closeRecordStore();
        Phone.Server server = new Phone.Server();
        server.gate = new Object();
        Phone.homePage(server.url("/"));
        WebClient client = new WebClient();
        client.startApp();
        assertEquals(2, Phone.splash(client.splash, "stage"));
        assertNotNull(server.waitFor(1));
        // Setting cancelState to -1 cancels the held load, which must end without the server ever
        // answering.
        client.splash.cancelState = -1;
        PageWindow window = WebClient.browser.currentWindow();
        for (int i = 0; i < 40 && window.loader.isActive(); i++) Thread.sleep(50);
        assertFalse("Cancel stops the load", window.loader.isActive());
        for (int i = 0; i < 40 && !client.splashDone; i++) Thread.sleep(50);
        assertSame("and shows the browser", WebClient.browser, WebClient.display.getCurrent());
        // Releasing the gate frees the server thread that is still waiting on the held request.
        synchronized (server.gate) { server.gate.notifyAll(); }
    }
}
