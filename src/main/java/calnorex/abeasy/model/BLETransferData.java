package calnorex.abeasy.model;

/**
 * One message forwarded over BLE: its type ("TXT" or "IMG"), the sender's nickname and the bytes.
 */
public class BLETransferData {

    private String mTYPE;
    private String mNAME;
    private byte[] mCONTENT;

    public String getTYPE() {
        return mTYPE;
    }

    public void setTYPE(String type) {
        mTYPE = type;
    }

    public String getNAME() {
        return mNAME;
    }

    public void setNAME(String name) {
        mNAME = name;
    }

    public byte[] getCONTENT() {
        return mCONTENT;
    }

    /**
     * The array is stored without a copy, so later changes to it by the caller show here.
     */
    public void setCONTENT(byte[] content) {
        mCONTENT = content;
    }
}
