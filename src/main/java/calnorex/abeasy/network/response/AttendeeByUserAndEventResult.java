/*
 * Gson target for the attendee lookup answer: Code and Attendee map the JSON keys of the same
 * name.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.Attendee;

/**
 * The joined event's attendee record of the current user.
 */
public class AttendeeByUserAndEventResult {

    /**
     * Boxed, so a missing key gives null rather than 0.
     */
    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("Attendee")
    @Expose
    private Attendee Attendee;

    public Integer getCode() {
        return Code;
    }

    public Attendee getAttendee() {
        return Attendee;
    }
}
