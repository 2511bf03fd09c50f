package calnorex.abeasy.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A province or state of assets/loclist.xml; its city list is empty when it has no cities.
 */
public class State implements Serializable {

    private String mCode;
    private String mName;
    /**
     * Starts empty. setCityList keeps the caller's own list, so changes the caller makes to it
     * afterwards show here.
     */
    private List<City> mCityList = new ArrayList<City>();

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<City> getCityList() {
        return mCityList;
    }

    public void setCityList(List<City> cityList) {
        mCityList = cityList;
    }
}
