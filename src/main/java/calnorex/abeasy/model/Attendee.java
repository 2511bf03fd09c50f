/*
 * Holds one record of a user attending an event, as Gson maps it from JSON. Snake_case keys are
 * bound to the fields, which have plain getters and setters. Dates stay as strings exactly as
 * received, with no parsing or checking.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attendee {

    @Expose
    @SerializedName("id")
    private int mAttdeeeId;
    @Expose
    @SerializedName("event_id")
    private int mEventId;
    @Expose
    @SerializedName("user_id")
    private int mUserId;
    @Expose
    @SerializedName("device_id")
    private String mDeviceId;
    /**
     * Status arrives as a raw int, and this class gives its values no meaning.
     */
    @Expose
    @SerializedName("status")
    private int mStatus;
    @Expose
    @SerializedName("attended_date")
    private String mAttendedDate;
    @Expose
    @SerializedName("quit_date")
    private String mQuitDate;

    public int getmAttdeeeId() {
        return mAttdeeeId;
    }

    public void setmAttdeeeId(int mAttdeeeId) {
        this.mAttdeeeId = mAttdeeeId;
    }

    public int getmEventId() {
        return mEventId;
    }

    public void setmEventId(int mEventId) {
        this.mEventId = mEventId;
    }

    public int getmUserId() {
        return mUserId;
    }

    public void setmUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getmAttendedDate() {
        return mAttendedDate;
    }

    public void setmAttendedDate(String mAttendedDate) {
        this.mAttendedDate = mAttendedDate;
    }

    public String getmQuitDate() {
        return mQuitDate;
    }

    public void setmQuitDate(String mQuitDate) {
        this.mQuitDate = mQuitDate;
    }
}
