package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.WFD;

import java.util.List;

/**
 * The Wi-Fi Direct networks of an event that are still open.
 */
public class GetAllAliveAndroidNetworksByEventIdResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Null, not empty, when the answer has no "WFDs" key. Check it before iterating.
     */
    @SerializedName("WFDs")
    @Expose
    private List<WFD> WFDs;

    public Integer getCode() {
        return Code;
    }

    public List<WFD> getWFDs() {
        return WFDs;
    }
}
