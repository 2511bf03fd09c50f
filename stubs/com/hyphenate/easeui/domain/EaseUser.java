// Stand-in for the EaseUI library of the Hyphenate SDK (not served by any reachable registry): a user's name, nick and avatar.
package com.hyphenate.easeui.domain;

public class EaseUser {
    private final String mUsername;
    private String mNick;
    private String mAvatar;

    public EaseUser(String username) {
        mUsername = username;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        mNick = nick;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }
}
