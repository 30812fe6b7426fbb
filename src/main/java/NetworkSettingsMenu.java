/**
 * Made by WebClient.startApp on every start and resume; hands the start on to the listener.
 */
public final class NetworkSettingsMenu {
    private final AppEventListener listener;

    public NetworkSettingsMenu(AppEventListener listener) {
        this.listener = listener;
        // Runs in the constructor, so every start and resume refreshes the display at once.
        listener.refreshDisplay();
    }
}
