/**
 * Told when the application starts or resumes, so it can show the right screen.
 */
public interface AppEventListener {
    /**
     * Called on start and again on every resume, so it must cope with repeated calls.
     */
    void refreshDisplay();
}
