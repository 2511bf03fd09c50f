// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): contact events of the logged-in user.
package com.hyphenate;

public interface EMContactListener {
    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
