package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "Data" of a created event: the event and, when the server already joined the creator, the
 * creator's attendee record.
 */
public class EventDettail {

    @Expose
    @SerializedName("event")
    private Event mEvent;

    /**
     * Gson leaves this null when the answer has no "attendee" key.
     */
    @Expose
    @SerializedName("attendee")
    private Attendee mAttendee;

    public Event getEvent() {
        return mEvent;
    }

    public Attendee getAttendee() {
        return mAttendee;
    }
}
