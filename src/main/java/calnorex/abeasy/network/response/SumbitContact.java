/*
 * Reply to a contact check. Gson reads the result array into ContactPhone entries and Code into an
 * int.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SumbitContact {

    @SerializedName("result")
    @Expose
    private List<ContactPhone> contacts;

    public List<ContactPhone> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactPhone> contacts) {
        this.contacts = contacts;
    }

    /**
     * Because Code is a primitive, it reads 0 when the reply omits it, so 0 cannot be told apart
     * from absence.
     */
    @SerializedName("Code")
    @Expose
    private int Code;

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }
}
