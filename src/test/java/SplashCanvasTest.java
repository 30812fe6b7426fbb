import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplashCanvasTest {
    @BeforeClass
    public static void device() { Phone.init(); }

    static int percent(SplashCanvas s) throws Exception {
        Field f = SplashCanvas.class.getDeclaredField("percent");
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    public void progressAddsBelowSixtyThenOnlyRises() throws Exception {
        WebClient client = new WebClient();
        WebClient.display = Display.getDisplay(client);
        SplashCanvas s = new SplashCanvas(2);
        s.advanceProgress(20);
        s.advanceProgress(30);
        assertEquals(50, percent(s));
        s.advanceProgress(20);
        assertEquals("50 plus 20 stays", 50, percent(s));
        s.advanceProgress(80);
        assertEquals(80, percent(s));
        s.advanceProgress(70);
        assertEquals(80, percent(s));
        Image screen = Image.createImage(176, 220);
        s.paint(screen.getGraphics());
        assertEquals("each paint past 60 adds one", 81, percent(s));
        s.advanceProgress(99);
        s.paint(screen.getGraphics());
        assertEquals(99, percent(s));

        WebClient.browser = new MemoryMonitor(client);
        s.setStage(3);
        for (int i = 0; i < 40 && !client.splashDone; i++) Thread.sleep(25);
        assertTrue("stage 3 ends the splash", client.splashDone);
    }
}
