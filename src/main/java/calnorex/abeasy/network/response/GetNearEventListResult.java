/*
 * Wraps a nearby-events reply, with status text in rst, a message in msg, and the events under
 * Data read into an ArrayList of Event.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.Event;

import java.util.ArrayList;

public class GetNearEventListResult {
    @SerializedName("rst")
    @Expose
    private String Rst;

    @SerializedName("msg")
    @Expose
    private String Msg;

    /**
     * Because the declared type is ArrayList, Gson builds one here. A missing Data key leaves the
     * field null, not empty.
     */
    @SerializedName("Data")
    @Expose
    @SuppressWarnings("unused")
    private ArrayList<Event> mEventList;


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

    public ArrayList<Event> getmEventList() {
        return mEventList;
    }

    public void setmEventList(ArrayList<Event> mEventList) {
        this.mEventList = mEventList;
    }
}
