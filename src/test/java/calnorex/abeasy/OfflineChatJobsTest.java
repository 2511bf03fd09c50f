package calnorex.abeasy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.ChatGroupUserListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.CreateEventResult;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import io.underdark.Underdark;
import io.underdark.transport.Link;
import io.underdark.transport.Transport;
import io.underdark.transport.TransportKind;
import io.underdark.transport.TransportListener;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OFF-1..OFF-5, EVT-6 from ChatGroup and EVT-10 for offline events: ChatGroup, Wi-Fi Direct sockets, the mesh, BLE. */
public class OfflineChatJobsTest extends AppTestCase {
    private static final String UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    private ServiceController<ConnectionService> mService;
    private MainActivity mMain;
    private ActivityController<ChatGroup> mChatController;
    private ChatGroup mChat;
    private final List<MessageRow> mPeerFrames = new ArrayList<>();
    private Link mPeerLink;

    @After
    public void closeStatics() throws Exception {
        if (mService != null) {
            mService.destroy();
        }
        Field ble = BLEUtil.class.getDeclaredField("sInstance");
        ble.setAccessible(true);
        ble.set(null, null);
    }

    /** The app as launched, with its Wi-Fi Direct service, and another phone on the mesh. */
    private void startApp() {
        mService = Robolectric.buildService(ConnectionService.class).create();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Transport peer = Underdark.configureTransport(234235, 7, new TransportListener() {
            public void transportNeedsActivity(Transport transport, ActivityCallback callback) {
            }

            public void transportLinkConnected(Transport transport, Link link) {
                mPeerLink = link;
            }

            public void transportLinkDisconnected(Transport transport, Link link) {
            }

            public void transportLinkDidReceiveFrame(Transport transport, Link link, byte[] frame) {
                try {
                    mPeerFrames.add((MessageRow) BytesUtil.toObject(frame));
                } catch (IOException | ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }, null, mMain, EnumSet.of(TransportKind.BLUETOOTH));
        peer.start();
    }

    private ChatGroup openChat(long eventId, String name, int attendeeId) {
        Event event = new Event();
        event.setmId(eventId);
        event.setmEventName(name);
        event.setmTransferServiceUUID(UUID);
        Intent intent = new Intent(mMain, ChatGroup.class).putExtra("Event", event).putExtra("AttendeeId", attendeeId);
        return openChat(intent);
    }

    private ChatGroup openChat(Intent intent) {
        mChatController = Robolectric.buildActivity(ChatGroup.class, intent).setup();
        mChat = mChatController.get();
        idleUntil(() -> mPeerLink != null);
        return mChat;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void send(String text) {
        ((EditText) mChat.findViewById(R.id.chat_group_input)).setText(text);
        mChat.findViewById(R.id.chat_group_send).performClick();
    }

    private int rows() {
        return ((ListView) mChat.findViewById(R.id.chat_group_list)).getAdapter().getCount();
    }

    private static MessageRow row(long eventId, String text, String timeStamp) {
        return new MessageRow("phone-b", text, "now", eventId, 0, "小明", null, timeStamp, 42);
    }

    private void peerSends(MessageRow row) throws IOException {
        mPeerLink.sendFrame(BytesUtil.toByteArray(row));
    }

    private String pref(String key) {
        return String.valueOf(mMain.getSharedPreferences("calnorex", Context.MODE_PRIVATE).getAll().get(key));
    }

    private static CalnoRexAPIService api() {
        return new Retrofit.Builder().baseUrl(Host.BaseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(CalnoRexAPIService.class);
    }

    private static int aliveNetworks(long eventId) {
        try {
            return api().GetAllAliveAndroidNetworksByEventId(eventId).execute().body().getWFDs().size();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user on the server and logs them in on this phone. */
    private User login() throws IOException {
        JsonObject user = new JsonObject();
        user.addProperty("mobile", "13800000001");
        user.addProperty("password", "secret");
        JsonObject register = new JsonObject();
        register.add("user", user);
        User me = api().Register(register).execute().body().getUser();
        new Common(mMain).storeLoggedInUserInfo(me);
        return me;
    }

    /** A logged-in user who created an offline event on the server. */
    private CreateEventResult loggedInWithEvent() throws IOException {
        JsonObject event = new JsonObject();
        event.addProperty("event_name", "草地音乐会");
        event.addProperty("device_type", 3);
        JsonObject body = new JsonObject();
        body.add("event", event);
        body.addProperty("token", login().getToken());
        return api().CreateEvent(body).execute().body();
    }

    private void thisDevice(String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = "02:00:00:00:00:0a";
        mMain.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        idle();
    }

    private void groupFormed(boolean isOwner) throws IOException {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        mMain.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        idle();
    }

    // OFF-1
    @Test
    public void chatInOfflineEvent() {
        startApp();
        openChat(5, "草地音乐会", 9);
        idleUntil(() -> aliveNetworks(5) == 1);

        assertEquals(mChat, mChat.mApp.mChatActivity);
        assertTrue(mChat.mApp.isFocusChatActivity);
        assertEquals("5", pref("currenteventid"));
        assertEquals("草地音乐会", pref("currentEventName"));
        assertEquals(UUID, pref("currenteventuuid"));
        assertEquals("9", pref("attendeeId"));
        assertEquals("true", pref("isChatGroupOpen"));
        assertEquals("false", pref("hasQuitEvent"));
        assertEquals("草地音乐会", mMain.eventName);
        assertEquals(mChat.mBtNode, mMain.btNode);
        assertNotNull(mMain.mCurrentWFD);
        assertTrue(mChat.mApp.mIsServer);
        assertEquals(1, aliveNetworks(5));

        send("大家好");
        idleUntil(() -> !mPeerFrames.isEmpty());
        MessageRow sent = mPeerFrames.get(0);
        assertEquals("大家好", sent.mMsg);
        assertEquals(5, sent.mEventId);
        assertEquals(0, sent.mType);
        assertNotNull(sent.mTimeStamp);
        assertEquals(1, rows());
    }

    // OFF-2
    @Test
    public void blackRoomFromLongPressOnCreate() {
        startApp();
        mMain.findViewById(R.id.fab_create_event).performLongClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        Event room = (Event) intent.getSerializableExtra("Event");
        assertEquals(-1, room.getmId());
        assertEquals(mMain.getString(R.string.label_red_light_room), room.getmEventName());
        openChat(intent);

        assertEquals("-1", pref("currenteventid"));
        assertFalse(mChat.mApp.mIsServer);
        send("有人吗");
        idleUntil(() -> !mPeerFrames.isEmpty());
        assertEquals(-1, mPeerFrames.get(0).mEventId);
        assertEquals(0, aliveNetworks(-1));
    }

    // OFF-3
    @Test
    public void receivedMessageIsStoredShownRelayedOnceAndOpensTheChat() throws IOException {
        startApp();
        openChat(5, "草地音乐会", 9);
        peerSends(row(5, "你好", "ts-1"));
        peerSends(row(5, "你好", "ts-1"));
        peerSends(row(5, "人呢", "ts-2"));
        idleUntil(() -> rows() == 2 && mPeerFrames.size() == 2);
        assertEquals(2, rows());
        assertTrue(new Common(mMain).IsExistsEventMessage("ts-1"));
        assertEquals("ts-1", mPeerFrames.get(0).mTimeStamp);
        assertEquals("ts-2", mPeerFrames.get(1).mTimeStamp);

        mChatController.pause();
        peerSends(row(5, "还在吗", "ts-3"));
        idleUntil(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(mMain).getNextStartedActivity();
        assertNull(reopen.getSerializableExtra("Event"));
        assertEquals("还在吗", ((EventMessage) reopen.getSerializableExtra("FIRST_MSG")).getMessageContent());
        ChatGroup again = Robolectric.buildActivity(ChatGroup.class, reopen).setup().get();
        assertEquals("5", pref("currenteventid"));
        assertEquals(3, ((ListView) again.findViewById(R.id.chat_group_list)).getAdapter().getCount());
    }

    // OFF-3, in the background: a notification opens the event's chat; the ringtone sounds once the event is not muted
    @Test
    public void backgroundMessageNotifiesWithTheRingtone() throws IOException {
        startApp();
        openChat(5, "草地音乐会", 9);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = mMain.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) mMain.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        AudioManager audio = (AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationManager manager = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);

        peerSends(row(5, "开始了", "ts-1"));
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getNotification(R.mipmap.logo2);
        assertEquals("小明", shadowOf(notification).getContentTitle());
        assertEquals("开始了", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(5, ((Event) open.getSerializableExtra("Event")).getmId());
        assertEquals("草地音乐会", ((Event) open.getSerializableExtra("Event")).getmEventName());
        assertEquals(9, open.getIntExtra("AttendeeId", -1));
        assertTrue(players.isEmpty());

        // EVT-8's sound switch on: the event's key is true
        SharedPreferencesUtils.putBoolean(mMain, "5", true);
        peerSends(row(5, "快来", "ts-2"));
        idleUntil(() -> players.size() > 0);
        assertEquals("快来", shadowOf(shadowOf(manager).getNotification(R.mipmap.logo2)).getContentText());
        assertTrue(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
    }

    // OFF-4: the group owner serves the chat to its clients over sockets
    @Test
    public void wifiDirectGroupCarriesTheChat() throws Exception {
        startApp();
        thisDevice("phone-a");
        assertEquals("phone-a", ((calnorex.abeasy.app.BaseAppliaction) mMain.getApplication()).mThisDevice.deviceName);
        assertEquals("02:00:00:00:00:0a", pref("deviceaddress"));
        openChat(5, "草地音乐会", 9);
        groupFormed(true);
        Socket b = connect();
        write(b, row(5, "我是B", "ts-b"));
        idleUntil(() -> rows() == 1);
        Socket c = connect();
        write(c, row(5, "我是C", "ts-c"));
        idleUntil(() -> rows() == 2);
        assertEquals(2, rows());
        assertEquals("我是C", read(b).mMsg);

        send("欢迎");
        assertEquals("欢迎", read(b).mMsg);
        assertEquals("欢迎", read(c).mMsg);
        b.close();
        c.close();
    }

    private static Socket connect() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", ConnectionService.PORT);
                socket.setSoTimeout(5000);
                return socket;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no socket server");
    }

    private static void write(Socket socket, MessageRow row) throws IOException {
        byte[] data = BytesUtil.toByteArray(row);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static MessageRow read(Socket socket) throws IOException, ClassNotFoundException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return (MessageRow) BytesUtil.toObject(data);
    }

    // OFF-4: joining an event's network connects to its owner; leaving removes the group; channel loss warns
    @Test
    public void wifiDirectJoinLeaveAndChannelLoss() throws IOException {
        startApp();
        JsonObject network = new JsonObject();
        network.addProperty("event_id", 5);
        network.addProperty("network_no", "net-1");
        network.addProperty("owner_mac_address", "02:00:00:00:00:0b");
        network.addProperty("total_attendee", 1);
        api().CreateAndroidNetwork(network).execute();
        calnorex.abeasy.app.BaseAppliaction app = (calnorex.abeasy.app.BaseAppliaction) mMain.getApplication();
        shadowOf(app.mP2pMan).setNextActionFailure(WifiP2pManager.BUSY);

        openChat(5, "草地音乐会", 9);
        idleUntil(() -> "距离太远了连接不上..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("距离太远了连接不上..", ShadowToast.getTextOfLatestToast());
        assertFalse(app.mIsServer);
        assertEquals("net-1", mMain.mCurrentWFD.getmNetworkNumber());
        assertEquals(2, api().GetAllAliveAndroidNetworksByEventId(5).execute().body().getWFDs().get(0).getmTotalAttendee());

        app.mThisDevice = new WifiP2pDevice();
        app.mThisDevice.status = WifiP2pDevice.CONNECTED;
        mMain.cancelDisconnect();
        idle();
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("Disconnect succeed")));

        ConnectionService.getInstance().onChannelDisconnected();
        assertEquals("Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(mMain.isFinishing());
    }

    // OFF-5
    @Test
    public void untimedMessagesAreForwardedToBleDevices() throws Exception {
        startApp();
        openChat(5, "草地音乐会", 9);
        assertEquals("true", pref("isbleserver"));
        Field field = BLEUtil.class.getDeclaredField("mGattServer");
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(BLEUtil.getInstance(mMain));
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).notifyConnection(watch);

        peerSends(row(5, "来自手环", null));
        idleUntil(() -> rows() == 1);
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        callback.onCharacteristicReadRequest(watch, 1, 0, server.getServices().get(0).getCharacteristics().get(0));
        assertEquals("TXT^&^小明^&^来自手环", new String(shadowOf(server).getResponses().get(0)));
    }

    // OFF-3 and OFF-4 as a client: the chat was never opened in this run, but the phone is still in the event's group
    @Test
    public void groupMessageReopensTheChatOfTheEventStillIn() throws Exception {
        SharedPreferencesUtils.putLong(RuntimeEnvironment.getApplication(), "currenteventid", 5);
        SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "currentEventName", "草地音乐会");
        startApp();
        try (ServerSocket owner = new ServerSocket(ConnectionService.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            groupFormed(false);
            owner.setSoTimeout(5000);
            Socket link = owner.accept();
            write(link, row(5, "你在哪", "ts-1"));
            idleUntil(() -> shadowOf(mMain).peekNextStartedActivity() != null);
            Intent reopen = shadowOf(mMain).getNextStartedActivity();
            idle();
            mChat = Robolectric.buildActivity(ChatGroup.class, reopen).setup().get();
            assertEquals("草地音乐会", ((android.widget.TextView) mChat.findViewById(R.id.chat_group_title)).getText().toString());
            assertEquals(1, rows());
            send("在门口");
            assertEquals("在门口", read(link).mMsg);
            link.close();
        }
    }

    // OFF-3's rules: other events' frames and this phone's own echoes are dropped; untimed frames are relayed by the owner only
    @Test
    public void incomingFramesOfOtherEventsAndOwnEchoesAreDropped() throws IOException {
        startApp();
        User me = login();
        thisDevice("phone-a");
        openChat(5, "草地音乐会", 9);
        idleUntil(() -> mChat.mApp.mIsServer);

        peerSends(row(6, "别的活动", "ts-6"));
        peerSends(new MessageRow("phone-a", "回声", "now", 5, 0, me.getNickName(), null, null, me.getId()));
        peerSends(row(5, "无时间戳", null));
        idleUntil(() -> rows() == 1 && mPeerFrames.size() == 1);
        assertEquals(1, rows());
        assertEquals("无时间戳", mPeerFrames.get(0).mMsg);

        mChat.mApp.mIsServer = false;
        peerSends(row(5, "再来", null));
        peerSends(row(5, "带时间戳", "ts-2"));
        idleUntil(() -> rows() == 3 && mPeerFrames.size() == 2);
        assertEquals("带时间戳", mPeerFrames.get(1).mMsg);
    }

    // EVT-6 from ChatGroup
    @Test
    public void membersOpenTheOfflineAttendeeList() throws IOException {
        startApp();
        CreateEventResult created = loggedInWithEvent();
        long eventId = created.getmEvent().getEvent().getmId();
        openChat(eventId, "草地音乐会", created.getmEvent().getAttendee().getmAttdeeeId());
        mChat.findViewById(R.id.chat_group_members).performClick();
        Intent intent = shadowOf(mChat).getNextStartedActivityForResult().intent;
        assertEquals(3, intent.getIntExtra("networkType", -1));
        assertEquals(eventId, intent.getLongExtra("eventId", 0));
        assertEquals(created.getmEvent().getAttendee().getmAttdeeeId(), intent.getIntExtra("attendee_id", 0));
        assertEquals(String.valueOf(eventId), intent.getStringExtra("conversationId"));

        ChatGroupUserListActivity list = Robolectric.buildActivity(ChatGroupUserListActivity.class, intent).setup().get();
        android.support.v7.widget.RecyclerView members = list.findViewById(R.id.mEventFriendListRecyclerView);
        idleUntil(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 1);
        assertEquals(1, members.getAdapter().getItemCount());
    }

    // EVT-10, guest
    @Test
    public void guestQuitsOfflineEvent() {
        startApp();
        openChat(5, "草地音乐会", 9);
        mChat.findViewById(R.id.chat_group_members).performClick();
        Intent intent = shadowOf(mChat).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(ChatGroupUserListActivity.class, intent).setup().get();

        list.findViewById(R.id.txt_quit).performClick();
        assertTrue(list.isFinishing());
        assertTrue(mChat.isFinishing());
        assertEquals("true", pref("hasQuitEvent"));
        assertEquals("false", pref("isChatGroupOpen"));
        assertEquals("false", pref("isbleserver"));
    }

    // EVT-10, logged in: the network's owner closes it and the attendee leaves the event on the server
    @Test
    public void loggedInOwnerQuitsOfflineEvent() throws IOException {
        startApp();
        CreateEventResult created = loggedInWithEvent();
        long eventId = created.getmEvent().getEvent().getmId();
        openChat(eventId, "草地音乐会", created.getmEvent().getAttendee().getmAttdeeeId());
        idleUntil(() -> aliveNetworks(eventId) == 1);
        mChat.findViewById(R.id.chat_group_members).performClick();
        Intent intent = shadowOf(mChat).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(ChatGroupUserListActivity.class, intent).setup().get();

        list.findViewById(R.id.txt_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.isFinishing());
        assertTrue(mChat.isFinishing());
        assertNull(mMain.mCurrentWFD);
        idleUntil(() -> aliveNetworks(eventId) == 0);
        assertTrue(mMain.btNode.getLinks().isEmpty());
        assertEquals(0, aliveNetworks(eventId));
        assertEquals("true", pref("hasQuitEvent"));
        assertEquals("false", pref("isbleserver"));
    }
}
