/*
 * Carries one conversation's summary as a mutable bean: sender id, conversation id and type, last
 * content and time, avatars, nickname, friend flag, unread count and one more int id. Each field
 * is reached only through its getter and setter pair, which store and return the value as given,
 * with no checks or derived values. It implements Serializable and declares no explicit version
 * id, so adding, removing, renaming or retyping a field changes the computed id and stops older
 * serialized forms from reading back.
 */
package com.hyphenate.easeui.model;

import java.io.Serializable;

/**
 * 会话
 *
 */
public class Conversation implements Serializable {

    /**
    * 消息来源用户id
    */
    private long FromUserId;
    
    /**
     *最后聊天时间
     */
    private String ChatTime;
    /**
     * 转接服务UUID
     */
    private String TransferServiceUUID;

    /**
     * 会话Uuid
     */
    private String ConversationId;
    /**
     *会话类型
     */
    private int ChatType;
    /**
     * 环信用户名
     */
    private String UserName;
    /**
     * 最后内容
     */
    private String Content;
    /**
     *用户头像
     */
    private String ThumbnailUrl;
    /**
     * 用户昵称
     */
    private String UserNickName;
    /**
     * 是否是好友
     */
    private int isFriend;
    /**
     * 好友头像
     */
    private String FriendThumbnailUrl;
    /**
     *未读消息数
     */
    private int unReadCount;
    /**
     * Plain int with no checks; it reads as 0 until set.
     */
    private int attendceId;

    public long getFromUserId() {
        return FromUserId;
    }

    /**
     * The field name starts with a capital letter, so the lower-case parameter does not shadow it
     * and no this is needed.
     */
    public void setFromUserId(long fromUserId) {
        FromUserId = fromUserId;
    }

    public String getTransferServiceUUID() {
        return TransferServiceUUID;
    }

    public void setTransferServiceUUID(String transferServiceUUID) {
        TransferServiceUUID = transferServiceUUID;
    }

    public String getChatTime() {
        return ChatTime;
    }

    /**
     * Kept as a String, not parsed, so any format, empty or null is accepted and no time ordering
     * is enforced here.
     */
    public void setChatTime(String chatTime) {
        ChatTime = chatTime;
    }

    public String getConversationId() {
        return ConversationId;
    }

    public void setConversationId(String conversationId) {
        ConversationId = conversationId;
    }

    public int getChatType() {
        return ChatType;
    }

    public void setChatType(int chatType) {
        ChatType = chatType;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getThumbnailUrl() {
        return ThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        ThumbnailUrl = thumbnailUrl;
    }

    public String getUserNickName() {
        return UserNickName;
    }

    public void setUserNickName(String userNickName) {
        UserNickName = userNickName;
    }

    public int getIsFriend() {
        return isFriend;
    }

    /**
     * The parameter has the same name as the field, so this is required; without it the parameter
     * would be assigned to itself and the field would stay unchanged.
     */
    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public String getFriendThumbnailUrl() {
        return FriendThumbnailUrl;
    }

    public void setFriendThumbnailUrl(String friendThumbnailUrl) {
        FriendThumbnailUrl = friendThumbnailUrl;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    /**
     * Any int is stored, including negatives; nothing here increments or resets the count.
     */
    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public int getAttendceId() {
        return attendceId;
    }

    public void setAttendceId(int attendceId) {
        this.attendceId = attendceId;
    }
}
