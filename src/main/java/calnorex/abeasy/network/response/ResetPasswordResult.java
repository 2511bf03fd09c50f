package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.User;

/**
 * The user after a password reset.
 */
public class ResetPasswordResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("User")
    @Expose
    private User User;

    public Integer getCode() {
        return Code;
    }

    public User getUser() {
        return User;
    }
}
