// Stand-in for the EaseUI library of the Hyphenate SDK (not served by any reachable registry): init, the user profile provider and the notifier.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

public class EaseUI {
    private static EaseUI sInstance;

    private EaseNotifier mNotifier;
    private EaseUserProfileProvider mUserProfileProvider;

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    public static synchronized EaseUI getInstance() {
        if (sInstance == null) {
            sInstance = new EaseUI();
        }
        return sInstance;
    }

    /** The in-process chat service needs no set-up, so this only makes the notifier for the context. */
    public synchronized boolean init(Context context, EMOptions options) {
        // options is ignored here, unlike EaseUI, which hands it to EMClient.init.
        mNotifier = new EaseNotifier(context.getApplicationContext());
        return true;
    }

    public EaseNotifier getNotifier() {
        return mNotifier;
    }

    public void setUserProfileProvider(EaseUserProfileProvider provider) {
        mUserProfileProvider = provider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return mUserProfileProvider;
    }
}
