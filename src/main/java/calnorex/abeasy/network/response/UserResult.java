/*
 * Gson target for another user's profile, with a Code, the User and a friend flag.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.User;

/**
 * Another user's profile, and whether that user is a friend (1) or not (0).
 */
public class UserResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("User")
    @Expose
    private User User;

    /**
     * A primitive int, so a missing key reads as 0, the same as not a friend.
     */
    @SerializedName("IsFriend")
    @Expose
    private int IsFriend;

    public Integer getCode() {
        return Code;
    }

    public User getUser() {
        return User;
    }

    public int getIsFriend() {
        return IsFriend;
    }
}
