// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): friend invitations between accounts of the in-process service.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.function.Consumer;

public class EMContactManager {
    private final EMClient mClient;
    private EMContactListener mListener;

    EMContactManager(EMClient client) {
        mClient = client;
    }

    public void setContactListener(EMContactListener listener) {
        mListener = listener;
    }

    /** Invites the user; their contact listener hears it now if they are logged in, else at their next login. */
    public void addContact(String username, final String reason) throws HyphenateException {
        final String from = mClient.requireUser();
        EMClient.requireAccount(username);
        EMClient.deliver(username, device -> device.contactManager().notifyListener(l -> l.onContactInvited(from, reason)));
    }

    private void notifyListener(Consumer<EMContactListener> event) {
        if (mListener != null) {
            event.accept(mListener);
        }
    }
}
