// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): sending messages, conversations and the message listeners of one device.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient mClient;
    private final List<EMMessageListener> mListeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        mClient = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        mListeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        mListeners.remove(listener);
    }

    /** Conversations live in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    public EMConversation getConversation(String id) {
        return EMClient.conversation(mClient.getCurrentUser(), id, EMConversation.EMConversationType.Chat, false);
    }

    /** Creating a group or room conversation also joins that room. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        return EMClient.conversation(mClient.getCurrentUser(), id, type, createIfNotExists);
    }

    /**
     * Delivers at once and never calls onProgress; the SDK sends in the background and reports
     * success only after the server accepts it.
     */
    public void sendMessage(final EMMessage message) {
        String from = mClient.getCurrentUser();
        if (from == null) {
            if (message.mStatusCallback != null) {
                EMClient.runOnMain(() -> message.mStatusCallback.onError(EMError.USER_NOT_LOGIN, "User is not logged in"));
            }
            return;
        }
        EMClient.send(from, message);
        if (message.mStatusCallback != null) {
            EMClient.runOnMain(message.mStatusCallback::onSuccess);
        }
    }

    void dispatch(EMMessage message) {
        List<EMMessage> messages = new ArrayList<>();
        messages.add(message);
        for (EMMessageListener listener : mListeners) {
            if (message.getType() == EMMessage.Type.CMD) {
                listener.onCmdMessageReceived(messages);
            } else {
                listener.onMessageReceived(messages);
            }
        }
    }
}
