// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): a body carrying a file; in process the "remote" file is the sender's file itself.
package com.hyphenate.chat;

public abstract class EMFileMessageBody extends EMMessageBody {
    private final String mLocalUrl;

    protected EMFileMessageBody(String localUrl) {
        mLocalUrl = localUrl;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }

    public String getRemoteUrl() {
        return mLocalUrl;
    }
}
