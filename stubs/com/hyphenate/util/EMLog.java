// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): debug logging through android.util.Log.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
