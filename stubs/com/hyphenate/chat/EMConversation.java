// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): one user's conversation with a user or a room, held in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    private final String mId;
    private final EMConversationType mType;
    private final List<EMMessage> mMessages = new ArrayList<>();
    private int mUnreadCount;

    EMConversation(String id, EMConversationType type) {
        mId = id;
        mType = type;
    }

    synchronized void addMessage(EMMessage message, boolean unread) {
        mMessages.add(message);
        if (unread) {
            mUnreadCount++;
        }
    }

    public String conversationId() {
        return mId;
    }

    public EMConversationType getType() {
        return mType;
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(mMessages);
    }

    public synchronized EMMessage getLastMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }

    public synchronized void markAllMessagesAsRead() {
        mUnreadCount = 0;
    }

}
