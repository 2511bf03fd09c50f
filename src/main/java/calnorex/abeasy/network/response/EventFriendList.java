/*
 * Gson target for an event's attendee list: a numeric Code plus the Attendees array, each element
 * read as an EventFriend.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventFriendList {

    @SerializedName("Code")
    @Expose
    private int Code;


    /**
     * Left null when the reply has no Attendees key.
     */
    @SerializedName("Attendees")
    @Expose
    private List<EventFriend> Attendees;


    public void setAttendees(List<EventFriend> attendees) {
        Attendees = attendees;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public List<EventFriend> getAttendees() {
        return Attendees;
    }
}
