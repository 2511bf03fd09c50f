package calnorex.abeasy.chat;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Only its listener is used: the Wi-Fi Direct actions the host activity carries out.
 */
public class DeviceListFragment {

    /**
     * Carried out by the host activity. connect receives a WifiP2pConfig built by the caller.
     */
    public interface DeviceActionListener {

        void showDetails(WifiP2pDevice device);

        void cancelDisconnect();

        void connect(WifiP2pConfig config);

        void disconnect();
    }
}
