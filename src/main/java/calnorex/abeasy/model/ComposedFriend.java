/*
 * Carries one friend entry as Gson reads it from JSON, pairing a friend record id with the other
 * user's profile fields and request message. It has only getters and setters, and each field keeps
 * the JSON key named in its @SerializedName.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ComposedFriend {

    /**
     * Boxed Integer rather than int, so a missing or null fid stays null instead of becoming 0.
     */
    @Expose
    @SerializedName("fid")
    private Integer mFid;
    /**
     * The user id comes in under the key id and is kept as a String, unlike the int ids in
     * Attendee.
     */
    @Expose
    @SerializedName("id")
    private String mFUserId;
    @Expose
    @SerializedName("system_name")
    private String mNickName;
    @Expose
    @SerializedName("user_account")
    private String mCalnoRexAccount;
    @Expose
    @SerializedName("message")
    private String mMessage;
    @Expose
    @SerializedName("mobile")
    private String mobile;
    /**
     * A primitive int, so an absent gender key leaves it at 0.
     */
    @Expose
    @SerializedName("gender")
    private int mGender;
    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail;
    @Expose
    @SerializedName("status")
    private String status;

    public Integer getFid() {
        return mFid;
    }

    public void setFid(Integer fid) {
        mFid = fid;
    }

    public String getFUserId() {
        return mFUserId;
    }

    public void setFUserId(String FUserId) {
        mFUserId = FUserId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public String getCalnoRexAccount() {
        return mCalnoRexAccount;
    }

    public void setCalnoRexAccount(String mCalnoRexAccount) {
        this.mCalnoRexAccount = mCalnoRexAccount;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int mGender) {
        this.mGender = mGender;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
