/*
 * Gson target for the nearby-users answer; Friends maps to a concrete ArrayList and is null when
 * the key is missing.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.NearbyFriend;

import java.util.ArrayList;

/**
 * Users near a position.
 */
public class NearbyFriendResult {

    /**
     * Boxed Code is null when absent, so unboxing it would throw.
     */
    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("Friends")
    @Expose
    private ArrayList<NearbyFriend> Friends;

    public Integer getCode() {
        return Code;
    }

    public ArrayList<NearbyFriend> getFriends() {
        return Friends;
    }
}
