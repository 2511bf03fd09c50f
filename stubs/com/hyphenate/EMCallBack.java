// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): result of an asynchronous call.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
