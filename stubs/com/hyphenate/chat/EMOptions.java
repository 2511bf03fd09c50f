// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): the options handed to EaseUI.init; the in-process service keeps them as set.
package com.hyphenate.chat;

public class EMOptions {
    private boolean mAcceptInvitationAlways = true;
    private boolean mRequireAck = true;
    private boolean mRequireDeliveryAck;
    private boolean mDeleteMessagesAsExitGroup = true;

    /**
     * Stored but never read here, unlike Hyphenate.
     */
    public void setAcceptInvitationAlways(boolean value) {
        mAcceptInvitationAlways = value;
    }

    public void setRequireAck(boolean value) {
        mRequireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        mRequireDeliveryAck = value;
    }

    public void setDeleteMessagesAsExitGroup(boolean value) {
        mDeleteMessagesAsExitGroup = value;
    }
}
