// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): a command (pass-through) body.
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {
    private final String mAction;

    public EMCmdMessageBody(String action) {
        mAction = action;
    }

    public String action() {
        return mAction;
    }
}
