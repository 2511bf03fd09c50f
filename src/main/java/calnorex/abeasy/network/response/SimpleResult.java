/*
 * Generic reply for calls that report only an outcome: a Code and Msg pair, plus a DeviceId that
 * replies without that key leave at 0.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SimpleResult {

    /**
     * Code is a boxed Integer and stays null when absent, unlike DeviceId, an int that defaults to
     * 0.
     */
    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("Msg")
    @Expose
    private String Msg;

    @SerializedName("DeviceId")
    @Expose
    private int DeviceId;

    public int getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(int deviceId) {
        DeviceId = deviceId;
    }

    /**
     * Get the 'Code' field.
     */
    public Integer getCode() {
        return Code;
    }

    /**
     * Set the 'Code' field.
     */
    public void setCode(Integer Code) {
        this.Code = Code;
    }

    /**
     * Get the 'Msg' field.
     */
    public String getMsg() {
        return Msg;
    }

    /**
     * Set the 'Msg' field.
     */
    public void setMsg(String Msg) {
        this.Msg = Msg;
    }
}
