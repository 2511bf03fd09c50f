/*
 * Turns Wi-Fi Direct broadcasts into state on the shared BaseAppliaction and into socket roles.
 * When a group forms, the receiver calls the application's startSocketServer or startSocketClient.
 * The main-thread handler starts the matching socket thread for messages 1001 and 1002. All open
 * sockets sit in mSockets, which the accept loop, the reader threads, the single sender thread and
 * closeSockets all share. The home activity, when set, is told of each change and of each decoded
 * row.
 */
package calnorex.abeasy.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the Wi-Fi Direct state in BaseAppliaction and carries the event chat over sockets: the
 * group owner runs the server and passes every frame on to its other clients, the others connect
 * to the owner. A frame is a length and a serialized MessageRow.
 */
public class ConnectionService extends Service implements WifiP2pManager.ChannelListener {
    private static final String TAG = "PTP_Serv";
    public static final int PORT = 8988;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static ConnectionService _sinstance = null;

    private BaseAppliaction mApp;
    private Handler mHandler;
    private ServerSocket mServerSocket;
    /**
     * Holds every connected socket; copy-on-write lets reader and sender threads iterate while
     * others add or remove.
     */
    private final List<Socket> mSockets = new CopyOnWriteArrayList<Socket>();
    /**
     * One thread does all writes, so frames leave in queue order and two frames never interleave
     * on one stream.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public static ConnectionService getInstance() {
        return _sinstance;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Runs on the main thread for each registered Wi-Fi Direct broadcast and mirrors it into the
     * application object before telling the home activity, when one is set.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra gives -1, which is not the enabled state, so the stored flag
                // becomes "0".
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                AppPreferences.setStringToPref(ConnectionService.this, AppPreferences.PREF_NAME, "p2pEnabled",
                        state == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? "1" : "0");
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                mApp.mThisDevice = device;
                mApp.mDeviceName = device.deviceName;
                // Stored first: the device log sends it as device_address.
                SharedPreferencesUtils.putString(ConnectionService.this, "deviceaddress", device.deviceAddress);
                if (mApp.mHomeActivity != null)
                    mApp.mHomeActivity.updateThisDevice(device);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                // Clearing first makes mPeers match the latest list, so peers that left disappear.
                mApp.mPeers.clear();
                mApp.mPeers.addAll(peers.getDeviceList());
                if (mApp.mHomeActivity != null)
                    mApp.mHomeActivity.onPeersAvailable(peers);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                mApp.mP2pInfo = info;
                mApp.mP2pConnected = info.groupFormed;
                if (info.groupFormed) {
                    // The group owner serves on PORT; every other member connects to the owner's
                    // address.
                    mApp.mIsServer = info.isGroupOwner;
                    if (info.isGroupOwner) {
                        mApp.startSocketServer();
                    } else {
                        mApp.startSocketClient(info.groupOwnerAddress.getHostAddress());
                    }
                } else {
                    // With the group gone, the server and all sockets are closed, which ends the
                    // reader threads.
                    closeSockets();
                }
                if (mApp.mHomeActivity != null)
                    mApp.mHomeActivity.onConnectionInfoAvailable(info);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        _sinstance = this;
        mApp = (BaseAppliaction) getApplication();
        // Bound to the main looper, so the socket threads are started from the main thread
        // whichever thread posted the message; 1002 carries the host string in obj.
        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        startServer();
                        break;
                    case 1002:
                        startClient((String) msg.obj);
                        break;
                }
            }
        };
        mApp.mP2pMan = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (mApp.mP2pMan != null)
            mApp.mP2pChannel = mApp.mP2pMan.initialize(this, getMainLooper(), this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; onCreate then sets
        // everything up again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no broadcast can open sockets after they are
        // closed.
        unregisterReceiver(mReceiver);
        closeSockets();
        mSender.shutdown();
        _sinstance = null;
        super.onDestroy();
    }

    @Override
    public void onChannelDisconnected() {
        mApp.mP2pConnected = false;
        if (mApp.mHomeActivity != null)
            mApp.mHomeActivity.onChannelDisconnected();
    }

    /**
     * Sends the frame to every open socket: the owner to all its clients, a client to the owner.
     */
    public void sendFrame(byte[] data) {
        for (Socket socket : mSockets) {
            write(socket, data);
        }
    }

    private void write(final Socket socket, final byte[] data) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // A frame is a four-byte big-endian length followed by the bytes, so a
                    // 300-byte row goes out as 304 bytes.
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    BaseAppliaction.PTPLog.e(TAG, "write failed: " + e);
                    mSockets.remove(socket);
                }
            }
        });
    }

    private void startServer() {
        // A second start while the server is open does nothing, so repeated connection broadcasts
        // do not bind PORT twice.
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerSocket server = new ServerSocket(PORT);
                    // read() relays frames to the other sockets only while this field is non-null.
                    mServerSocket = server;
                    // Loops until closeSockets closes the server, which makes accept throw and
                    // ends the thread.
                    while (true) {
                        Socket socket = server.accept();
                        mSockets.add(socket);
                        // read() starts its own thread, so accept is called again at once for the
                        // next client.
                        read(socket);
                    }
                } catch (IOException e) {
                    BaseAppliaction.PTPLog.d(TAG, "server stopped: " + e);
                }
            }
        }).start();
    }

    private void startClient(final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    // Gives up after 5000 ms if the owner is not listening; the socket is added
                    // only once connected.
                    socket.connect(new InetSocketAddress(host, PORT), 5000);
                    mSockets.add(socket);
                    read(socket);
                } catch (IOException e) {
                    BaseAppliaction.PTPLog.e(TAG, "connect to " + host + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Reads frames until the socket closes. On the owner each frame is also passed on to the
     * other clients.
     */
    private void read(final Socket socket) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Blocks for the next length; the peer closing the socket raises
                        // EOFException and ends the loop.
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        // The sender is skipped, so with clients A and B a frame from A reaches B
                        // once and is not echoed back to A.
                        if (mServerSocket != null) {
                            for (Socket other : mSockets) {
                                if (other != socket)
                                    write(other, data);
                            }
                        }
                        // Decoding comes after relaying, so frames are passed on as raw bytes; a
                        // refused class raises InvalidClassException, an IOException, which ends
                        // this reader.
                        MessageRow row = (MessageRow) BytesUtil.toObject(data);
                        if (mApp.mHomeActivity != null)
                            mApp.mHomeActivity.startChatActivity(row);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    BaseAppliaction.PTPLog.d(TAG, "socket closed: " + e);
                }
                mSockets.remove(socket);
            }
        }).start();
    }

    private void closeSockets() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
                // Cleared so startServer can run again and read() stops relaying.
                mServerSocket = null;
            }
            for (Socket socket : mSockets) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when a close throws, so the list is always emptied.
        mSockets.clear();
    }

    /**
     * Turns a WifiP2pDevice status code into a display label; any other value gives "Unknown".
     */
    public static String getDeviceStatus(int deviceStatus) {
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }
}
