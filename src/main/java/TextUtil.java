/**
 * Text as the page code compares it.
 */
public final class TextUtil {
    /**
     * Gives the text as it is given.
     */
    public static String convert(String text) { return text; }
}
