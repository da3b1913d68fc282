// Stand-in for the support MultiDex library: on API 21+ the runtime loads every dex itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    /**
     * Does nothing at every API level; the support class loads secondary dex files below API 21.
     */
    public static void install(Context context) {
    }
}
