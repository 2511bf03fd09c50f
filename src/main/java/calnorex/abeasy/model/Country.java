package calnorex.abeasy.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A country or region of assets/loclist.xml; its state list is empty when it has no states.
 */
public class Country implements Serializable {

    private String mCode;
    private String mName;
    /**
     * Starts empty. setStateList keeps the caller's own list, so changes the caller makes to it
     * afterwards show here.
     */
    private List<State> mStateList = new ArrayList<State>();

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<State> getStateList() {
        return mStateList;
    }

    public void setStateList(List<State> stateList) {
        mStateList = stateList;
    }
}
