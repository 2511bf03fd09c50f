/*
 * Holds one user's profile in the shape the JSON uses: ids, account, token, names, avatar URL,
 * password, phone, current position, search radius, stranger visibility, age, region and gender.
 * Each field is bound to a key with @SerializedName, marked @Expose, and the class is
 * Serializable. Gender is the only boxed field, which lets its getter tell a value that was never
 * sent apart from one that was.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    public int getAge() {
        return mAge;
    }

    public void setAge(int mAge) {
        this.mAge = mAge;
    }

    /**
     * 年龄
     */
    @Expose
    @SerializedName("age")
    private int mAge;

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String mRegion) {
        this.mRegion = mRegion;
    }

    /**
     * 区域
     */
    @Expose
    @SerializedName("region")
    private String mRegion;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * 服务端数据库中对应的ID
     */
    @Expose
    @SerializedName("id")
    private long mId;

    public String getUserGuid() {
        return mUserGuid;
    }

    public void setUserGuid(String userGuid) {
        mUserGuid = userGuid;
    }

    /**
     * GUID
     */
    @Expose
    @SerializedName("user_guid")
    private String mUserGuid;

    public String getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(String userAccount) {
        mUserAccount = userAccount;
    }

    /**
     * 服务端数据库中对应的用户帐号
     */
    @Expose
    @SerializedName("user_account")
    private String mUserAccount;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Token and password are plain non-transient strings, so they are written out along with the
     * rest of the object whenever a User is serialized.
     */
    @Expose
    @SerializedName("token")
    private String mToken;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * 名称
     */
    @Expose
    @SerializedName("name")
    private String mName;

    /**
     * The nick name accessors wrap the field bound to the system_name key, not to a key named
     * after nick name.
     */
    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    /**
     * 系统名字
     */
    @Expose
    @SerializedName("system_name")
    private String mNickName;

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    /**
     * 缩略图url
     */
    @Expose
    @SerializedName("thumbnail_url")
    private String mThumbnailUrl;

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * 登陆密码
     */
    @Expose
    @SerializedName("password")
    private String mPassword;

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    /**
     * 手机号
     */
    @Expose
    @SerializedName("mobile")
    private String mMobile;

    public double getCurrentLat() {
        return mCurrentLat;
    }

    public void setCurrentLat(double currentLat) {
        mCurrentLat = currentLat;
    }

    /**
     * 当前用户所在纬度
     */
    @Expose
    @SerializedName("current_loc_lat")
    private double mCurrentLat;

    public double getCurrentLon() {
        return mCurrentLon;
    }

    public void setCurrentLon(double currentLon) {
        mCurrentLon = currentLon;
    }

    /**
     * 当前用户所在经度
     */
    @Expose
    @SerializedName("current_loc_lon")
    private double mCurrentLon;

    /**
     * The radius is an int with no unit or range check here, and a missing key gives 0.
     */
    public int getCalnoRexRadius() {
        return mCalnoRexRadius;
    }

    public void setCalnoRexRadius(int calnoRexRadius) {
        mCalnoRexRadius = calnoRexRadius;
    }

    /**
     * 当前用户搜索半径
     */
    @Expose
    @SerializedName("calnorex_radius")
    private int mCalnoRexRadius;

    /**
     * An int flag rather than a boolean, so any value the server sends, not only 0 or 1, is kept
     * as is.
     */
    public int getDiscoverableForStranger() {
        return mDiscoverableForStranger;
    }

    public void setDiscoverableForStranger(int discoverableForStranger) {
        mDiscoverableForStranger = discoverableForStranger;
    }

    /**
     * 是否可以被陌生人发现
     */
    @Expose
    @SerializedName("discoverable_stranger")
    private int mDiscoverableForStranger;

    /**
     * Boxed as an Integer so that an absent gender key leaves it null instead of 0.
     */
    @Expose
    @SerializedName("gender")
    private Integer mGender;

    /**
     * Maps null to -1, so a user whose gender was never sent reads as -1 while a sent 0 stays 0,
     * keeping the two cases apart.
     */
    public int getGender() {
        return mGender == null ? -1 : mGender;
    }

    /**
     * Autoboxes the int argument, so once this setter is called the field is no longer null and
     * getGender returns -1 only if -1 itself was passed.
     */
    public void setGender(int mGender) {
        this.mGender = mGender;
    }
}
