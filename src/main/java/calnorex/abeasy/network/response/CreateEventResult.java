/*
 * Holds the reply to an event-creation call. Gson fills the rst and msg strings and reads the
 * created event from the Data key.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.EventDettail;

public class CreateEventResult {
    @SerializedName("rst")
    @Expose
    private String Rst;

    @SerializedName("msg")
    @Expose
    private String Msg;

    /**
     * Only the exact capitalised JSON key Data maps here, and a reply without it leaves mEvent
     * null.
     */
    @SerializedName("Data")
    @Expose
    @SuppressWarnings("unused")
    private EventDettail mEvent;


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




    public EventDettail getmEvent() {
        return mEvent;
    }

    public void setmEvent(EventDettail mEvent) {
        this.mEvent = mEvent;
    }


}
