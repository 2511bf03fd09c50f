// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): groups; the in-process service keeps everything in memory, so there is nothing to load.
package com.hyphenate.chat;

public class EMGroupManager {
    /**
     * Empty here; Hyphenate loads the groups from its local database.
     */
    public void loadAllGroups() {
    }
}
