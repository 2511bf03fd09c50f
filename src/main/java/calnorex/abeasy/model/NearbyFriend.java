/*
 * Holds one nearby user as returned in JSON, with each field bound by @SerializedName to a key of
 * the same spelling. It carries the user's two ids, system name, account, phone number, last known
 * coordinates, distance, avatar URL and last online time, reached only through getters and
 * setters. Unlike Event and User it does not implement Serializable, so Java serialization of an
 * instance throws NotSerializableException.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NearbyFriend {
    /**
     * fid and id come from separate keys and default to 0 when absent, and nothing in this class
     * links one to the other.
     */
    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    @Expose
    @SerializedName("fid")
    private int fid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Expose
    @SerializedName("id")
    private int id;

    public String getSystem_name() {
        return system_name;
    }

    public void setSystem_name(String system_name) {
        this.system_name = system_name;
    }

    /**
     * 系统名字
     */
    @Expose
    @SerializedName("system_name")
    private String system_name;

    /**
     * 用户账号
     */
    @Expose
    @SerializedName("user_account")
    private String user_account;

    public String getUser_account() {
        return user_account;
    }

    public void setUser_account(String user_account) {
        this.user_account = user_account;
    }

    /**
     * Coordinates are doubles that default to 0.0, so a missing key and a real latitude of 0 look
     * the same.
     */
    public double getCurrent_loc_lat() {
        return current_loc_lat;
    }

    public void setCurrent_loc_lat(double current_loc_lat) {
        this.current_loc_lat = current_loc_lat;
    }

    /**
     * 用户所在纬度
     */
    @Expose
    @SerializedName("current_loc_lat")
    private double current_loc_lat;


    public double getCurrent_loc_lon() {
        return current_loc_lon;
    }

    public void setCurrent_loc_lon(double current_loc_lon) {
        this.current_loc_lon = current_loc_lon;
    }

    /**
     * 用户所在经度
     */
    @Expose
    @SerializedName("current_loc_lon")
    private double current_loc_lon;


    /**
     * 距离
     */
    @Expose
    @SerializedName("distance")
    private String distance;


    /**
     * Distance arrives as a string, so callers must parse it before comparing or sorting by it.
     */
    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 手机号
     */
    @Expose
    @SerializedName("mobile")
    private String mobile;

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    /**
     * The last online time stays a string in the server's format, and no parsing happens here.
     */
    public String getOnlinetime() {
        return onlinetime;
    }

    public void setOnlinetime(String onlinetime) {
        this.onlinetime = onlinetime;
    }

    /**
     * 头像
     */
    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnail_url;

    /**
     * 最近在线时间
     */
    @Expose
    @SerializedName("onlinetime")
    private String onlinetime;

}
