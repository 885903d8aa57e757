// Stand-in for xCrash (xcrash.XCrash), the native/Java crash catcher. The served library is Android native
// code and, when loaded on a JVM, replaces the JVM-wide uncaught-exception handler with one that exits the
// process; this one catches nothing and leaves the default handler alone.
package xcrash;

import android.content.Context;

public final class XCrash {

    private XCrash() {
    }

    /**
     * @return 0, xCrash's "OK"
     */
    public static int init(Context context) {
        return 0;
    }
}
