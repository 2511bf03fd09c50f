// Stand-in for the Android Support Library (not served by any reachable registry): MultiDex; the JVM needs no secondary dex files.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * An empty body; the library loads secondary dex files here.
     */
    public static void install(Context context) {
    }
}
