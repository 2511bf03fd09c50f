/*
 * Gson target holding only the Code of the quit answer, which is null when the key is absent.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of quitting an event.
 */
public class QuitEventResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    public Integer getCode() {
        return Code;
    }
}
