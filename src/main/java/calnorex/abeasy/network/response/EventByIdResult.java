package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.Event;

/**
 * One event, in the rst/msg/Data form of the api/event calls.
 */
public class EventByIdResult {

    @SerializedName("rst")
    @Expose
    private String Rst;

    @SerializedName("msg")
    @Expose
    private String Msg;

    /**
     * "Data" holds the event itself. rst and msg stay strings.
     */
    @SerializedName("Data")
    @Expose
    private Event mEvent;
}
