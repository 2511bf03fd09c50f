package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of changing a network's attendee count.
 */
public class StepperAndroidNetworkAttendeeResult {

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
