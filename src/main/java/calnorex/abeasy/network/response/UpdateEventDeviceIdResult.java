/*
 * Reply to a device-id update, carrying only the rst status string and the msg text, each null if
 * its key is missing.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateEventDeviceIdResult {


    /**
     * The keys are lower-case rst and msg, unlike the Code and Msg keys in other replies.
     */
    @SerializedName("rst")
    @Expose
    private String Rst;

    @SerializedName("msg")
    @Expose
    private String Msg;


    public String getRst() {
        return Rst;
    }

    public void setRst(final String Rst) {
        this.Rst = Rst;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(final String Msg) {
        this.Msg = Msg;
    }
}
