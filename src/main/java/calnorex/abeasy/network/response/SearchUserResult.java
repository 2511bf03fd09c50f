/*
 * Gson target for the search answer: a Code and the matching Users, each a full User object.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.User;

import java.util.List;

/**
 * Users matching a search.
 */
public class SearchUserResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Null, not empty, when the answer has no Users key.
     */
    @SerializedName("Users")
    @Expose
    private List<User> Users;

    public Integer getCode() {
        return Code;
    }

    public List<User> getUsers() {
        return Users;
    }
}
