/*
 * Application entry point. startApp only creates the NetworkSettingsMenu; refreshDisplay builds
 * the interface on its first call, showing the splash, running Util.init, choosing the splash
 * stage and starting a MemoryMonitor, told whether the settings record exists. Later calls after
 * pauseApp restore the right screen using splashDone, which SplashCanvas sets when its thread
 * ends. The static string arrays are interface texts looked up by position, such as
 * commandLabels[1] for the splash Cancel command and splashMessages[stage] for its label, so their
 * order matters and empty strings hold places.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class; the entry point of the application.
 */
public class WebClient extends MIDlet implements AppEventListener {
    /**
     * Makes the set-up block in refreshDisplay run only on the first call.
     */
    private boolean firstStart = true;
    /**
     * Set by pauseApp and cleared at the end of each refreshDisplay call.
     */
    private boolean paused;
    public boolean splashDone = false;
    public static final String[] menuLabels = {"Open","Navigation","Tool","Settings","Exit","Home","Website","Bookmarks","Help","Refresh","Back","Forward","General Settings","Copy","Window","","","New Window","Close","Open in Background","Bookmark","","Copy","Select Texts","Select Link","Current Screen","","Reset Settings","Clear History","","Zoom Image","Page Content","Close Other","Close","History","Shortcut Menu","Page Properties","Download Image","Switch to ","Clipboard","Save to Disk","Day Mode","Night Mode","Auto-reload"};
    public static final String[] shortcutLabels = {"0 Home","1 Open in Background","2 Bookmarks","3 Switch Window","4. Bookmark","5 Close Other Window/s","6 Close Current Window","7 Open Read-Link","8. Copy","9. Page Up/Down","*. Switch - Image","# Switch - Screen"};
    public static final String[] commandLabels = {"Menu","Cancel","Save","Forward","Back","Ok","Return","Choose","Clear","Paste","Input history","Delete all","Edit","Copy","Delete"};
    public static final String[] progressLabels = {"Connect Network","Receiving Data","Download Image","Open","Page Refresh","Page Cache"};
    public static final String[] settingLabels = {"Font size","Small","Medium","Large","None","Micro","Low","Standard","High","Monternet","Direct Internet","Close","Open","Picture Quality","Network Approach","Page Segments","Pre-read","Fullscreen","","","User Agent","WAP Access via Server","","None","None","","BG Light Settings","Not set"};
    public static final String[] helpLabels = {"0: Home","1: Shortcut Menu","2: Move","3: Switch Window","4: Scroll Up","5: Confirm","6: Scroll Down","7: Back","8: Down","9: Forward","*: Refresh","","Customer Service Phone:","(000)55501234","Translator: Alex Doe <HUI 1.5.0 Replica: Sam Roe> "};
    public static final String[] messages = {"Switched network access point","Reset","Enter URL","Search","Please select","Browse ..","History","Submit","File Not Available","Traffic Statistics:","Map","Switch to ","Failed","Clipboard is Empty!","Picture Size:","Ok","Notice","A","Two","No Image","Standard Mode","Page Properties","Operation successful!","Operation failed!","No Records!","Page URL:","Focus Image URL:","Focus Link URL:","Page Title:","","","","Download","Page Cache","Input history","Open History","Traffic","COOKIES","Cleared!","","Error","Photo","Fit to Screen","File Name","","","","Cancel","Download with Native Browser","Tips","Nova will exit and use Native Browser to Download.","View File Contents","Page does not support auto-reload.","Auto-reload interval (seconds)","Auto-reload interval 30-999 sec.","Saved","Tip: If Network Fails, Check APN, Reset Data and Restart Nova.","Tip: Internet time-out, close some windows and try again, or reset data and restart Nova."};
    public static final String[] nextPageMarkers = {"Next","[Next]","Next","[Next]","Next |",">>Next",">>Next|","Next","[Next]","[->>]",">>","[>>]",">","[>]","Next chapter","[Next chapter","Next chapter","[Next]","Next","[Next section]"};
    public static final String[] bookmarkLabels = {"Bookmarks","Menu","Return","","","Add Bookmark","New Folder","Management","Edit","Delete","Delete all","","","Title","Path","Save","Edit Bookmark","Change Directory","Ok","Directory","","Bookmark Sync","Move to Top","Previous"};
    /**
     * Indexed by SplashCanvas stage: 1 and 2 are the start-up stages chosen in refreshDisplay, and
     * 5 is also the message drawn in mode 2.
     */
    public static final String[] splashMessages = {"","Checking Network...","Loading Homepage...","Cancel","Loaded","Checking Device Fonts..."};
    /**
     * Created in refreshDisplay; SplashCanvas switches to it when the splash ends, and PageState
     * asks it to free memory.
     */
    public static MemoryMonitor browser = null;
    public SplashCanvas splash;
    public static Display display;
    public static WebClient instance;
    public static NetworkSettingsMenu session;

    /**
     * Stores the instance so SplashCanvas can report back through WebClient.instance.
     */
    public WebClient() { instance = this; }

    public void refreshDisplay() {
        if (this.firstStart) {
            this.firstStart = false;
            try {
                display = Display.getDisplay(this);
                this.splash = new SplashCanvas();
                Util.init();
                boolean configFound = Util.recordExists(MemoryMonitor.settingsRecord);
                // Stage 2 ("Loading Homepage...") is used when no settings record exists and
                // Util.checkCount is positive; otherwise stage 1 ("Checking Network...").
                if (!configFound && Util.checkCount() > 0)
                    this.splash.setStage(2);
                else
                    this.splash.setStage(1);
                (browser = new MemoryMonitor(this)).start(configFound);
            } catch (Throwable ignored) {
                // Any failure during set-up falls back to showing browser, which is still null if
                // the failure came before it was assigned.
                display.setCurrent(browser);
            }
        }

        // On resume: once the splash is done, the current screen is shown again, or browser if
        // there is none or it is still a splash; before that, the splash itself is shown again.
        if (this.paused) {
            if (this.splashDone) {
                if (display.getCurrent() != null && !(display.getCurrent() instanceof SplashCanvas)) {
                    display.setCurrent(display.getCurrent());
                } else {
                    display.setCurrent(browser);
                }
            } else if (this.splash != null) {
                display.setCurrent(this.splash);
            }
        }

        this.paused = false;
    }

    protected void pauseApp() { this.paused = true; }

    /**
     * Shutdown is passed to MemoryMonitor.shutdown whatever the unconditional flag.
     */
    protected void destroyApp(boolean unconditional) { MemoryMonitor.shutdown(); }

    public void startApp() { session = new NetworkSettingsMenu(this); }
}
