/*
 * Holds a city's code and name; it is Serializable, so it can be serialized along with the State
 * and Country lists that contain it.
 */
package calnorex.abeasy.model;

import java.io.Serializable;

/**
 * A city of assets/loclist.xml.
 */
public class City implements Serializable {

    private String mCode;
    private String mName;

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
