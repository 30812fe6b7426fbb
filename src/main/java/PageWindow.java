/**
 * One browser window: the page it shows and the task loading its next page. It is the loader's
 * host while a page loads.
 */
public final class PageWindow {
    /** The page shown. */
    public PageState page = null;
    /** The running load task, or the last one. */
    public ImageCache loader = null;
    /** The browser screen. */
    public MemoryMonitor canvas;
    /** 1 while a page loads, 0 when idle. */
    public int state = 0;
    /** The load's progress in percent, and the progressLabels index of its stage. */
    public int progress = 0;
    public int stage = 0;

    public PageWindow(MemoryMonitor canvas) { this.canvas = canvas; }

    /**
     * Stops the running load and starts one of the address; names and values are the fields to
     * send with method (1 is POST), delay the seconds to wait first.
     */
    public void open(String url, String[] names, String[] values, byte method, int delay) {
        // A load still running is stopped before its replacement takes the loader field.
        if (loader != null && loader.isActive()) loader.stop(true, false);
        loader = new ImageCache(this, url, names, values, method);
        // Set before start() so the task has its delay when it runs.
        loader.delay = delay;
        setState(1);
        loader.start();
    }

    public void setState(int state) {
        this.state = state;
        // Going idle clears progress, so the next load counts up from 0 percent.
        if (state == 0) progress = 0;
        repaint();
    }

    public void pause(int ms) { Util.pause(ms); }

    public void tick() {
        MemoryMonitor.lastCheck = System.currentTimeMillis();
        repaint();
    }

    /**
     * Shows the page while the rest of it loads, scrolled to y.
     */
    public void showPending(PageState page, int y) {
        // The offset is set before show, so the first repaint draws at y.
        page.scrollOffset = y;
        show(page);
    }

    /**
     * Shows the page; the page shown before is reset unless another window holds it.
     */
    void show(PageState next) {
        PageState old = page;
        page = next;
        // Showing the same page again skips the reset, so a page is never reset under itself.
        if (old != null && old != next) old.resetState(false);
        repaint();
    }

    private void repaint() {
        if (canvas != null) canvas.repaint();
    }
}
