/*
 * Gson target for one attendee entry; each field maps the snake_case JSON key named in its
 * @SerializedName.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An attendee of an event; is_friend is 1 when the attendee is a friend of the current user.
 */
public class EventFriend {

    /**
     * user_id arrives as a string here, while ContactPhone reads the same key as an int.
     */
    @SerializedName("user_id")
    @Expose
    private String user_id;

    /**
     * A missing key leaves 0, the same as not a friend.
     */
    @SerializedName("is_friend")
    @Expose
    private int is_friend;

    @SerializedName("system_name")
    @Expose
    private String system_name;

    /**
     * Kept as the raw number; this class does not interpret its values.
     */
    @SerializedName("gender")
    @Expose
    private int gender;

    @SerializedName("user_account")
    @Expose
    private String user_account;

    @SerializedName("thumbnail_url")
    @Expose
    private String thumbnail_url;

    public String getUser_id() {
        return user_id;
    }

    public int getIsFriend() {
        return is_friend;
    }

    public String getSystem_name() {
        return system_name;
    }

    public int getGender() {
        return gender;
    }

    public String getUser_account() {
        return user_account;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }
}
