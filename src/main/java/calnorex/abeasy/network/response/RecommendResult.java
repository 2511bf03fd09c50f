/*
 * Gson target for the recommendation answer: a Code and the Friends list of RecommendFriend
 * entries.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.RecommendFriend;

import java.util.List;

/**
 * Users recommended as friends.
 */
public class RecommendResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Uses the same JSON key as NearbyFriendResult, read here into RecommendFriend objects.
     */
    @SerializedName("Friends")
    @Expose
    private List<RecommendFriend> Friends;

    public Integer getCode() {
        return Code;
    }

    public List<RecommendFriend> getFriends() {
        return Friends;
    }
}
