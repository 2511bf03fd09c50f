// Stand-in for the Underdark mesh library (not served by any reachable registry): the callbacks of a transport.
package io.underdark.transport;

import android.app.Activity;

public interface TransportListener {
    interface ActivityCallback {
        void accept(Activity activity);
    }

    void transportNeedsActivity(Transport transport, ActivityCallback callback);

    void transportLinkConnected(Transport transport, Link link);

    void transportLinkDisconnected(Transport transport, Link link);

    void transportLinkDidReceiveFrame(Transport transport, Link link, byte[] frameData);
}
