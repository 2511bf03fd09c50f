/*
 * Holds one recommended user from a JSON response: gender, id, phone, account, system name,
 * thumbnail, a count named times and a relation status. Fields are bound to keys by
 * @SerializedName and reached through plain accessors. The thumbnail has two accessor pairs over
 * the same mThumbnail field.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecommendFriend {
    /**
     * Gender is a primitive int here, so a missing key reads as 0, whereas User keeps gender boxed
     * and reports -1 when it is absent.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * 性别
     * */
    @Expose
    @SerializedName("gender")
    private int gender;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * id
     * */
    @Expose
    @SerializedName("id")
    private int id;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 电话号码
     * */
    @Expose
    @SerializedName("mobile")
    private String mobile;

    /**
     * times is an int that stays 0 when the key is absent, and it is stored as received with no
     * range check.
     */
    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * 事件扫描密度
     * */
    @Expose
    @SerializedName("times")
    private int times;

    public String getUser_account() {
        return user_account;
    }

    public void setUser_account(String user_account) {
        this.user_account = user_account;
    }

    /**
     * 用户帐号
     * */
    @Expose
    @SerializedName("user_account")
    private String user_account;

    public String getSystem_name() {
        return system_name;
    }

    public void setSystem_name(String system_name) {
        this.system_name = system_name;
    }

    /**
     * 系统名字
     * */
    @Expose
    @SerializedName("system_name")
    private String system_name;

    /**
     * getThumbnail and getmThumbnail both return mThumbnail, so a value set through either pair is
     * visible through both.
     */
    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    /**
     * 缩略图
     * */
    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail;

    public String getmThumbnail() {
        return mThumbnail;
    }

    public void setmThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    /**
     * Status is a string rather than a code, so comparisons must match the server's text exactly.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 关系
     * */
    @Expose
    @SerializedName("status")
    private String status;
}
