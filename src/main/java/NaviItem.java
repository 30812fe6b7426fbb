/**
 * A navi page the server sent: its kind, its value and the page stream itself.
 */
public final class NaviItem {
    /**
     * Util.addNavi writes this with writeUTF, so it must not be null.
     */
    String kind;
    String value;
    /**
     * Written raw after kind and value; a null here leaves nothing kept.
     */
    byte[] data;
}
