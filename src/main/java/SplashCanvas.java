/*
 * Shows the start-up splash screen and drives its animation from its own thread. The constructor
 * makes the canvas current and starts run, which repaints every 80 ms until setStage moves to
 * stage 3 or 4, then hands the display to WebClient.browser. Mode 2 draws a wrapped message with a
 * percent bar fed by advanceProgress; other modes draw the label splashMessages[stage] over a
 * sliding gradient bar. The Cancel command only sets cancelState, which the thread then acts on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Index into WebClient.splashMessages; stages 3 and 4 end the splash thread.
     */
    private int stage;
    private int barOffset;
    /**
     * Set to -1 by the Cancel command and polled by run; never cleared in this class.
     */
    byte cancelState;
    private Command cancelCommand;
    private byte mode;
    private int percent;
    // Guards percent, which the loader sets while the event thread paints. The canvas's own lock is
    // held by setStage through serviceRepaints, so paint cannot take that one.
    private final Object percentLock = new Object();

    public SplashCanvas() { this(0); }

    public SplashCanvas(int mode) {
        this.stage = 0;
        this.barOffset = 0;
        this.cancelState = 0;
        this.cancelCommand = new Command(WebClient.commandLabels[1], Command.CANCEL, 0);
        this.percent = 0;
        this.mode = (byte) mode;
        // On two device models named by the platform property, the canvas switches to full screen.
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            platform = platform.toLowerCase();
            if (platform.indexOf("sonyericssonk500") != -1 || platform.indexOf("sonyericssonk700") != -1) {
                this.setFullScreenMode(true);
            }
        }

        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        // Becoming current before the thread starts makes the splash visible at once.
        WebClient.display.setCurrent(this);
        (new Thread(this)).start();
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (this.cancelCommand == cmd) {
            this.cancelState = -1;
        }

    }

    public final void paint(Graphics g) {
        try {
            int width = this.getWidth();
            int height = this.getHeight();
            Font font = Font.getDefaultFont();
            int barH = font.getHeight() + 2;
            int[] greenGradient = new int[]{9276813, 16250871};
            int[] blueGradient = new int[]{10088731, 3831298};
            if (this.mode == 2) {
                g.setColor(2173494);
                g.fillRect(0, 0, width, height);
                int textWidth = width - 40;
                char[][] lines = Util.wrapText(WebClient.splashMessages[5], textWidth, font);
                // Centres the text lines plus a gap of 10 and the bar: with height 320, three
                // lines and barH 18, y starts at (320 - 54 - 18 - 10) / 2 = 119.
                int y = (height - lines.length * barH - barH - 10) / 2;
                g.setFont(font);
                g.setColor(16777215);

                for (int i = 0; i < lines.length; ++i) {
                    g.drawChars(lines[i], 0, lines[i].length, (width - font.charsWidth(lines[i], 0, lines[i].length) >> 1), y,
                            Graphics.TOP | Graphics.LEFT);
                    y += barH;
                }

                g.setColor(8882055);
                y += 10;
                g.drawRect(20, y, textWidth, barH - 2);
                synchronized (this.percentLock) {
                    // Between 60 and 99, each paint adds 1, capped at 99, so the bar keeps
                    // creeping while no progress is reported; 100 is left as is.
                    if (this.percent != 100 && this.percent >= 60) {
                        ++this.percent;
                        this.percent = Math.min(this.percent, 99);
                    }
                }

                g.setColor(14775819);
                // Fill width scales with percent; at 0 it is -3, and MIDP draws nothing for a
                // non-positive width.
                g.fillRect(22, y + 2, textWidth * this.percent / 100 - 3, barH - 5);
                g.setColor(8882055);
                String percentText = new StringBuffer().append(this.percent).append("%").toString();
                g.drawString(percentText, width - font.stringWidth(percentText) - 23, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(2173494);
                g.fillRect(0, 0, width, height);
                g.setFont(font);
                String label = WebClient.splashMessages[this.stage];
                // barW leaves a sixteenth of the width as margin, half on each side: with width
                // 240, barW is 225 and x is 7.
                int barW = width - (width >> 4);
                int cx = width - font.stringWidth(label) >> 1;
                int cy = height >> 1;
                g.setColor(16777215);
                g.drawString(label, cx, cy, Graphics.TOP | Graphics.LEFT);
                int y = height - (font.getHeight() << 1);
                int x = width >> 4 >> 1;
                GradientBarPainter.fillGradient(g, x, y, barW, 8, greenGradient);
                // The bar grows 4 pixels per paint, capped at barW; stage 5 draws it almost full
                // instead.
                this.barOffset += 4;
                this.barOffset = Math.min(this.barOffset, barW);
                GradientBarPainter.fillGradient(g, x, y, this.stage == 5 ? barW - 3 : this.barOffset, 8, blueGradient);
                // Painting the four corner pixels in the background colour rounds the bar's
                // corners.
                g.setColor(2173494);
                g.fillRect(x, y, 1, 1);
                g.fillRect(x + barW - 1, y, 1, 1);
                g.fillRect(x, y + 8 - 1, 1, 1);
                g.fillRect(x + barW - 1, y + 8 - 1, 1, 1);
                // Wraps the offset so the animation restarts: with barW 225 it cycles below 222.
                this.barOffset %= barW - 3;
            }
        } catch (Exception ignored) { }

    }

    public final synchronized void setStage(int step) {
        this.stage = step;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Below 60, increments add up; once percent + amount reaches 60, the value jumps to amount
     * only if percent is no larger, so 10 then 80 gives 80, while 50 then 20 leaves 50.
     */
    public final void advanceProgress(int amount) {
        synchronized (this.percentLock) {
            if (this.percent + amount < 60) {
                this.percent += amount;
            } else if (this.percent <= amount) {
                this.percent = amount;
            }
        }

        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        try {
            while (true) {
                Thread.sleep(80L);
                // Stages 3 and 4 finish the splash after one last repaint and a short pause.
                if (this.stage == 4 || this.stage == 3) {
                    this.repaint();
                    Util.sleep(80L);
                    WebClient.display.setCurrent(WebClient.browser);
                    return;
                }

                this.repaint();

                try {
                    // The stop is reissued on every tick while cancelState stays -1 and a window
                    // has a loader.
                    if (this.cancelState == -1 && WebClient.browser != null) {
                        PageWindow wnd = WebClient.browser.currentWindow();
                        if (wnd != null && wnd.loader != null) {
                            wnd.loader.stop(true, true);
                            wnd.setState(0);
                        }
                    }
                } catch (Exception ignored) { }
            }
        } catch (Throwable failure) {
            // If the thread fails, the browser is shown at once, or after five seconds when
            // WebClient.browser is still null.
            if (WebClient.browser != null) {
                WebClient.display.setCurrent(WebClient.browser);
            } else {
                Util.sleep(5000L);
                WebClient.display.setCurrent(WebClient.browser);
            }
        } finally {
            // Always runs, marking the splash done for WebClient.refreshDisplay and dropping
            // WebClient's reference to it.
            WebClient.instance.splashDone = true;
            this.cancelCommand = null;
            WebClient.instance.splash = null;
        }

    }
}
