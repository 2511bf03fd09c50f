package calnorex.abeasy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact: its name, pinyin sort key and phone numbers.
 */
public class Contact {

    private String mName;
    private String mSortKey;
    /**
     * Starts empty and is returned as the live list, so callers add numbers through getTel_list().
     */
    private List<String> mTelList = new ArrayList<String>();

    public void setName(String name) {
        mName = name;
    }

    public String getSortKey() {
        return mSortKey;
    }

    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }

    public List<String> getTel_list() {
        return mTelList;
    }
}
