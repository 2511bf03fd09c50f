package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.User;

/**
 * The user after a change of mobile.
 */
public class UpdateMobileAndSystemNameResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("Msg")
    @Expose
    private String Msg;

    @SerializedName("User")
    @Expose
    private User User;

    public Integer getCode() {
        return Code;
    }

    public String getMsg() {
        return Msg;
    }

    public User getUser() {
        return User;
    }
}
