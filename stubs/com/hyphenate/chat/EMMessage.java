// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): a message; attributes are typed and travel with it.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    private final Type mType;
    private final String mMsgId = UUID.randomUUID().toString();
    private final long mMsgTime = System.currentTimeMillis();
    private final Map<String, Object> mAttributes = new HashMap<>();
    private ChatType mChatType = ChatType.Chat;
    private String mFrom;
    private String mTo;
    private EMMessageBody mBody;
    EMCallBack mStatusCallback;

    private EMMessage(Type type) {
        mType = type;
    }

    private static EMMessage create(Type type, EMMessageBody body, String to) {
        EMMessage message = new EMMessage(type);
        message.mBody = body;
        message.mTo = to;
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return create(Type.TXT, new EMTextMessageBody(content), username);
    }

    void setFrom(String from) {
        mFrom = from;
    }

    public void setChatType(ChatType chatType) {
        mChatType = chatType;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        mStatusCallback = callback;
    }

    public void setAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    public void setAttribute(String key, int value) {
        mAttributes.put(key, value);
    }

    public String getStringAttribute(String key) throws HyphenateException {
        Object value = mAttributes.get(key);
        if (!(value instanceof String)) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "attribute " + key + " not found");
        }
        return (String) value;
    }

    public int getIntAttribute(String key) throws HyphenateException {
        Object value = mAttributes.get(key);
        if (!(value instanceof Integer)) {
            throw new HyphenateException(EMError.MESSAGE_INVALID, "attribute " + key + " not found");
        }
        return (Integer) value;
    }

    /**
     * No setter here stores a Boolean, so in this stub getBooleanAttribute always returns
     * defaultValue, unlike the SDK's EMMessage, whose setAttribute(String, boolean) stores a value
     * this getter returns.
     */
    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = mAttributes.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public Type getType() {
        return mType;
    }

    public ChatType getChatType() {
        return mChatType;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public long getMsgTime() {
        return mMsgTime;
    }

    public EMMessageBody getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        return "msg{from:" + mFrom + ", to:" + mTo + ", type:" + mType + ", id:" + mMsgId + ", attributes:" + mAttributes + "}";
    }
}
