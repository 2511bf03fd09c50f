/*
 * Holds one group record tied to an event, as JSON maps it: state, id, event id, network number,
 * the owner's id, MAC address and device id, creation date, creator and attendee count. Fields are
 * bound to keys with @SerializedName and read through getters and setters with no logic, and the
 * class is Serializable.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WFD implements Serializable {

    /**
     * The state is a raw int, so a missing key yields 0, which the field comment reads as normal
     * rather than deleted.
     */
    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    /**
     * 状态：0：正常 1：被删除
     */
    @Expose
    @SerializedName("state")
    private int mState;

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    /**
     * id
     */
    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * The event id is a long, matching the long mId in Event, so the two can be compared without
     * conversion.
     */
    public long getmEventId() {
        return mEventId;
    }

    public void setmEventId(long mEventId) {
        this.mEventId = mEventId;
    }

    /**
     * 事件ID
     */
    @Expose
    @SerializedName("event_id")
    private long mEventId;

    public String getmNetworkNumber() {
        return mNetworkNumber;
    }

    public void setmNetworkNumber(String mNetworkNumber) {
        this.mNetworkNumber = mNetworkNumber;
    }

    /**
     * 生成的网络账号
     */
    @Expose
    @SerializedName("network_number")
    private String mNetworkNumber;

    public int getmNetworkOwnerId() {
        return mNetworkOwnerId;
    }

    public void setmNetworkOwnerId(int mNetworkOwnerId) {
        this.mNetworkOwnerId = mNetworkOwnerId;
    }

    /**
     * 组所有者ID
     */
    @Expose
    @SerializedName("network_owner_id")
    private int mNetworkOwnerId;

    /**
     * The MAC address stays a string exactly as received, and its format is not checked.
     */
    public String getmOwnerMacAddress() {
        return mOwnerMacAddress;
    }

    public void setmOwnerMacAddress(String mOwnerMacAddress) {
        this.mOwnerMacAddress = mOwnerMacAddress;
    }

    /**
     * 组所有者Mac地址
     */
    @Expose
    @SerializedName("owner_mac_address")
    private String mOwnerMacAddress;

    /**
     * The owner device id is an int while Event's device id is a long, so assigning from Event
     * needs a cast that can truncate large values.
     */
    public int getmOwnerDeviceId() {
        return mOwnerDeviceId;
    }

    public void setmOwnerDeviceId(int mOwnerDeviceId) {
        this.mOwnerDeviceId = mOwnerDeviceId;
    }

    /**
     * 组所有者设备ID
     */
    @Expose
    @SerializedName("owner_device_id")
    private int mOwnerDeviceId;

    public String getmCreatedDate() {
        return mCreatedDate;
    }

    public void setmCreatedDate(String mCreatedDate) {
        this.mCreatedDate = mCreatedDate;
    }

    /**
     * 创建日期
     */
    @Expose
    @SerializedName("created_date")
    private String mCreatedDate;

    public long getmCreator() {
        return mCreator;
    }

    public void setmCreator(long mCreator) {
        this.mCreator = mCreator;
    }

    /**
     * 创建者(用户ID)
     */
    @Expose
    @SerializedName("creator")
    private long mCreator;

    /**
     * The attendee count is stored, not computed, and it changes only through the setter or a
     * fresh parse.
     */
    public int getmTotalAttendee() {
        return mTotalAttendee;
    }

    public void setmTotalAttendee(int mTotalAttendee) {
        this.mTotalAttendee = mTotalAttendee;
    }

    /**
     * 参与人数
     */
    @Expose
    @SerializedName("total_attendee")
    private int mTotalAttendee;


}
