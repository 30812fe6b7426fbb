/**
 * What the loader may drop when memory runs short.
 */
public final class Policy {
    /**
     * An image of this many bytes may be skipped when free memory cannot hold it.
     */
    public static boolean allows(int bytes) { return bytes > Runtime.getRuntime().freeMemory(); }
}
