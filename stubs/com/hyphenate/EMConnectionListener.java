// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): connection state of a device.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
