// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): the checked error of synchronous calls.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    private int mErrorCode;

    public HyphenateException(int errorCode, String desc) {
        super(desc);
        mErrorCode = errorCode;
    }
}
