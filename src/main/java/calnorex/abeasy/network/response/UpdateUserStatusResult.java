/*
 * Gson target for the position update answer: a Code and a Msg text, each null when its key is
 * absent.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of reporting the user's position.
 */
public class UpdateUserStatusResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    @SerializedName("Msg")
    @Expose
    private String Msg;

    public Integer getCode() {
        return Code;
    }

    public String getMsg() {
        return Msg;
    }
}
