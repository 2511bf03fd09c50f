/*
 * Holds one event record in the shape the server's JSON uses. Each field is bound to a snake_case
 * key by @SerializedName so Gson can fill it from a response or write it back. @Expose counts only
 * when the Gson instance is built to exclude fields that lack it. The class has no logic beyond
 * getters and setters, and it implements Serializable so an instance can be passed whole through
 * Java serialization. The password, background URL and distance fields each have two accessor
 * pairs over the same field, so a value set through either pair is seen through both.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Event implements Serializable {

    /**
     * Kept as the raw string under transfer_service_uuid with no format check, and it stays null
     * when the key is absent from the JSON.
     */
    @Expose
    @SerializedName("transfer_service_uuid")
    private String mTransferServiceUUID;

    /**
     * Keeps the key's own spelling as its field name, unlike the m-prefixed fields, so its
     * accessors are getEasemob_roomid and setEasemob_roomid.
     */
    @Expose
    @SerializedName("easemob_roomid")
    private String easemob_roomid;

    /**
     * A primitive int, so when device_type is missing from the JSON it stays 0, which the getter's
     * comment reads as a mobile phone rather than as unknown.
     */
    @Expose
    @SerializedName("device_type")
    private int device_type;

    /**
     * Bound to the camelCase key friendCount, unlike the snake_case keys elsewhere in this class,
     * so the JSON must use exactly that spelling.
     */
    @Expose
    @SerializedName("friendCount")
    private int friendCount;

    public String getmTransferServiceUUID() {
        return mTransferServiceUUID;
    }

    public void setmTransferServiceUUID(String mTransferServiceUUID) {
        this.mTransferServiceUUID = mTransferServiceUUID;
    }

    /**
     * Reads mId, which is declared further down; Java lets a method body use a field declared
     * later in the class.
     */
    public long getmId() {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    /**
     * 服务端数据库中对应的ID
     */
    @Expose
    @SerializedName("id")
    private long mId;

    /**
     * GUID
     */
    @Expose
    @SerializedName("event_guid")
    private String mEventGuid;

    public String getmEventGuid() {
        return mEventGuid;
    }

    public void setmEventGuid(String mEventGuid) {
        this.mEventGuid = mEventGuid;
    }

    /**
     * 服务端数据库中对应的用户帐号
     */
    @Expose
    @SerializedName("user_account")
    private String mUserAccount;

    /**
     * 是否处于工作状态，1表示处于工作state，0表示处于关闭状态
     */
    @Expose
    @SerializedName("is_active")
    private int mIsActive;

    /**
     * Returns the raw flag, and a missing is_active key yields 0, the closed state, because the
     * field is a primitive.
     */
    public int getmIsActive() {
        return mIsActive;
    }

    public void setmIsActive(int mIsActive) {
        this.mIsActive = mIsActive;
    }

    public String getmUserAccount() {
        return mUserAccount;
    }

    public void setmUserAccount(String mUserAccount) {
        this.mUserAccount = mUserAccount;
    }

    /**
     * 活动名字,中文必须要进行URLEncoder编码
     */
    @Expose
    @SerializedName("event_name")
    private String mEventName;

    public String getmEventName() {
        return mEventName;
    }

    public void setmEventName(String mEventName) {
        this.mEventName = mEventName;
    }

    /**
     * 活动持续时间： 单位为秒
     */
    @Expose
    @SerializedName("event_duration")
    private int mEventDuration;

    /**
     * The duration is an int count of seconds, so 3600 means one hour; nothing here converts it to
     * other units.
     */
    public int getmEventDuration() {
        return mEventDuration;
    }

    public void setmEventDuration(int mEventDuration) {
        this.mEventDuration = mEventDuration;
    }

    /**
     * 活动创建者
     */
    @Expose
    @SerializedName("creator")
    private int mCreator;

    /**
     * The creator is an int here while WFD keeps its creator as a long, so copying from WFD into
     * this field needs an explicit cast.
     */
    public int getmCreator() {
        return mCreator;
    }

    public void setmCreator(int mCreator) {
        this.mCreator = mCreator;
    }

    /**
     * 活动创建时间
     */
    @Expose
    @SerializedName("created_date")
    private String mCreatedDate;

    /**
     * Dates stay as strings in whatever format the server sends; nothing here parses or validates
     * them.
     */
    public String getmCreatedDate() {
        return mCreatedDate;
    }

    public void setmCreatedDate(String mCreatedDate) {
        this.mCreatedDate = mCreatedDate;
    }

    /**
     * 活动修改者
     */
    @Expose
    @SerializedName("modified_by")
    private int mModifiedBy;

    public int getmModifiedBy() {
        return mModifiedBy;
    }

    public void setmModifiedBy(int mModifiedBy) {
        this.mModifiedBy = mModifiedBy;
    }

    /**
     * 活动更新时间
     */
    @Expose
    @SerializedName("modified_date")
    private String mModifiedDate;

    public String getmModifiedDate() {
        return mModifiedDate;
    }

    public void setmModifiedDate(String mModifiedDate) {
        this.mModifiedDate = mModifiedDate;
    }

    /**
     * 设备ID
     */
    @Expose
    @SerializedName("device_id")
    private long mDeviceId;

    public long getmDeviceId() {
        return mDeviceId;
    }

    public void setmDeviceId(long mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    /**
     * 当前设备覆盖的半径范围
     */
    @Expose
    @SerializedName("area_radius")
    private int mAreaRadius;

    public int getmAreaRadius() {
        return mAreaRadius;
    }

    public void setmAreaRadius(int mAreaRadius) {
        this.mAreaRadius = mAreaRadius;
    }

    /**
     * 设备经纬度
     */
    @Expose
    @SerializedName("loc_lat")
    private double mLocLat;

    public double getmLocLat() {
        return mLocLat;
    }

    public void setmLocLat(double mLocLat) {
        this.mLocLat = mLocLat;
    }

    /**
     * Longitude paired with mLocLat; both are doubles that stay 0.0 when absent, which cannot be
     * told apart from a real point at 0, 0.
     */
    @Expose
    @SerializedName("loc_lon")
    private double mLocLon;

    public double getmLocLon() {
        return mLocLon;
    }

    public void setmLocLon(double mLocLon) {
        this.mLocLon = mLocLon;
    }

    /**
     * 设备地址
     */
    @Expose
    @SerializedName("device_address")
    private String mDeviceAddress;

    public String getmDeviceAddress() {
        return mDeviceAddress;
    }

    public void setmDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

    /**
     * 设备在线信息
     */
    public int getmOnLineCounts() {
        return mOnLineCounts;
    }

    public void setmOnLineCounts(int mOnLineCounts) {
        this.mOnLineCounts = mOnLineCounts;
    }

    /**
     * 设备在线信息
     */
    @Expose
    @SerializedName("onlinecounts")
    private int mOnLineCounts;

    /**
     * 环信聊天房间ID
     */
    public String getEasemob_roomid() {
        return easemob_roomid;
    }

    public void setEasemob_roomid(String easemob_roomid) {
        this.easemob_roomid = easemob_roomid;
    }

    /**
     * 设备类型1：Pad,2:Other,0:移动手机
     */
    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    /**
     * 事件密码
     */
    @Expose
    @SerializedName("event_password")
    private String mPassword;

    /**
     * getPassword and getmPassword both return mPassword, so callers may use either name and see
     * the same value.
     */
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * 背景图片
     */
    @Expose
    @SerializedName("background_url")
    private String mBackgroundUrl;

    public String getBackgroundUrl() {
        return mBackgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        mBackgroundUrl = backgroundUrl;
    }

    /**
     * 活动距离
     */
    @Expose
    @SerializedName("distance")
    private String mDistance;

    /**
     * Distance is a string, so its unit and rounding are whatever the server put in it, and it
     * must be parsed before any numeric comparison.
     */
    public String getDistance() {
        return mDistance;
    }

    public void setDistance(String distance) {
        mDistance = distance;
    }


    /**
     * The second accessor pairs for mPassword, mBackgroundUrl and mDistance start here; each
     * touches the same field as the unprefixed pair above.
     */
    public String getmPassword() {
        return mPassword;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getmBackgroundUrl() {
        return mBackgroundUrl;
    }

    public void setmBackgroundUrl(String mBackgroundUrl) {
        this.mBackgroundUrl = mBackgroundUrl;
    }

    public String getmDistance() {
        return mDistance;
    }

    public void setmDistance(String mDistance) {
        this.mDistance = mDistance;
    }

    /**
     * friendCount stays 0 when the key is missing, so 0 may mean either no friends or no data.
     */
    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }
}
