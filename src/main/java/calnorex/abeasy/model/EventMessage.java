/*
 * Holds one chat message tied to an event: sender id and name, text, two time strings, a video
 * picture path, a send flag and a type code. Unlike the other model classes it carries no Gson
 * annotations, so a default Gson mapping would use the field names exactly as written, capitals
 * included. Several fields are public and can be changed directly as well as through their
 * setters.
 */
package calnorex.abeasy.model;

import java.io.Serializable;

public class EventMessage implements Serializable {

    private long SendUserId;

    public long getSendUserId() {
        return SendUserId;
    }

    public void setSendUserId(long sendUserId) {
        SendUserId = sendUserId;
    }

    /**
     * TimeStamp and CreatedTime are both free-form strings, and nothing here relates them to each
     * other or parses them.
     */
    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public String getVideoPicPath() {
        return VideoPicPath;
    }

    public void setVideoPicPath(String videoPicPath) {
        VideoPicPath = videoPicPath;
    }

    private String VideoPicPath;

    private String TimeStamp;

    public String getSendUser() {
        return SendUser;
    }

    public void setSendUser(String sendUser) {
        SendUser = sendUser;
    }

    private String SendUser;

    public long getEventId() {
        return EventId;
    }

    public void setEventId(long eventId) {
        EventId = eventId;
    }

    public long EventId;

    public String getMessageContent() {
        return MessageContent;
    }

    public void setMessageContent(String messageContent) {
        MessageContent = messageContent;
    }

    public String MessageContent;

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String CreatedTime;

    /**
     * isSend and MsgType are plain ints with no constants defined in this class, and both default
     * to 0 when never set.
     */
    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    private int isSend;

    public int getMsgType() {
        return MsgType;
    }

    public void setMsgType(int msgType) {
        MsgType = msgType;
    }

    private int MsgType;
}
