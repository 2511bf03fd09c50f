package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of creating, updating or closing a Wi-Fi Direct network.
 */
public class CreateAndroidNetworkResult {

    /**
     * An Integer, so it is null when the answer has no Code.
     */
    @SerializedName("Code")
    @Expose
    private Integer Code;

    public Integer getCode() {
        return Code;
    }
}
