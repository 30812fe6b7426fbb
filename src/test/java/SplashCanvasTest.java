/*
 * Checks the splash screen's progress rules and its exit. Below 60, steps add up, and a step whose
 * sum passes 60 is dropped. From then on a value only replaces the percent if it is higher, and
 * each paint adds one until the percent reaches 99. Moving to stage 3 ends the splash.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplashCanvasTest {
    @BeforeClass
    public static void device() { Phone.init(); }

    @Test
    public void progressAddsBelowSixtyThenOnlyRises() throws Exception {
        WebClient client = new WebClient();
        WebClient.display = Display.getDisplay(client);
        // The display is taken from this client before the splash is used. The private percent is
        // read back by reflection after each step, for example 20 + 30 = 50, while 50 + 20 = 70 is
        // dropped.
        SplashCanvas s = new SplashCanvas(2);
        s.advanceProgress(20);
        s.advanceProgress(30);
        assertEquals(50, Phone.splash(s, "percent"));
        s.advanceProgress(20);
        assertEquals("50 plus 20 stays", 50, Phone.splash(s, "percent"));
        s.advanceProgress(80);
        assertEquals(80, Phone.splash(s, "percent"));
        s.advanceProgress(70);
        assertEquals(80, Phone.splash(s, "percent"));
        Image screen = Image.createImage(176, 220);
        s.paint(screen.getGraphics());
        assertEquals("each paint past 60 adds one", 81, Phone.splash(s, "percent"));
        s.advanceProgress(99);
        s.paint(screen.getGraphics());
        assertEquals(99, Phone.splash(s, "percent"));

        // Stage 3 needs a browser to hand over to. The loop polls up to about 1 s for the client
        // to flag the splash as done.
        WebClient.browser = new MemoryMonitor(client);
        s.setStage(3);
        for (int i = 0; i < 40 && !client.splashDone; i++) Thread.sleep(25);
        assertTrue("stage 3 ends the splash", client.splashDone);
    }
}
