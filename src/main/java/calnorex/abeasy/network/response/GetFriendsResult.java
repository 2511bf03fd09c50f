/*
 * Gson target for the friend list answer; the same shape serves both friends and requests.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.ComposedFriend;

import java.util.List;

/**
 * Friends, or friend requests, of the current user.
 */
public class GetFriendsResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Null when the key is missing, because Gson leaves an uninitialised field null.
     */
    @SerializedName("ComposedFriends")
    @Expose
    private List<ComposedFriend> ComposedFriends;

    public Integer getCode() {
        return Code;
    }

    public List<ComposedFriend> getComposedFriends() {
        return ComposedFriends;
    }
}
