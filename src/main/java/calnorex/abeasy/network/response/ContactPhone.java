package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A phone number from the address book, and the registered user that has it.
 * status: "0" request sent, "-1" registered with no request yet, empty for no user.
 */
public class ContactPhone {

    @SerializedName("mobile")
    @Expose
    private String mobile;

    /**
     * Kept as a string, so compare it with "0" and "-1" as text.
     */
    @SerializedName("status")
    @Expose
    private String status;

    /**
     * A primitive int, so a missing user_id reads as 0. Check status before using it.
     */
    @SerializedName("user_id")
    @Expose
    private int userId;

    @SerializedName("user_account")
    @Expose
    private String user_account;

    @SerializedName("system_name")
    @Expose
    private String system_name;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getUserId() {
        return userId;
    }

    public String getUser_account() {
        return user_account;
    }

    public String getSystem_name() {
        return system_name;
    }
}
