/*
 * Stand-in for the Seq class that the native core's package brings. With no native side loaded
 * here there are no references held across the boundary to count, so the reference calls only
 * mark where the core would take them; the app context is kept as the core would keep it.
 */
package go;

public final class Seq {
    /** A Java object that stands for a value the core holds under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static volatile Object context;

    private Seq() {}

    /** No-op; calling it runs the static setup of this class. */
    public static void touch() {}

    public static void setContext(Object ctx) {
        context = ctx;
    }

    /** The core holds a new reference to obj under refnum. */
    public static void trackGoRef(int refnum, Proxy obj) {}

    /** The core takes one more reference to refnum. */
    public static void incGoRef(int refnum, Proxy obj) {}
}
