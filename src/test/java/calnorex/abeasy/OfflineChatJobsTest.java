/*
 * Robolectric tests for offline events entered from the map, as seen through the ChatGroup screen,
 * ConnectionService (Wi-Fi Direct sockets), an Underdark Bluetooth mesh and the BLE GATT server.
 * startApp creates the service, starts the map and starts a second mesh node; that node's listener
 * keeps the current link in mPeerLink and decodes every frame it receives into mPeerFrames. enter
 * or openChat then builds ChatGroup from the intent the map started and waits for that link, so
 * peerSends works only after them. Tests push rows over the mesh or over length-prefixed sockets
 * and broadcast Wi-Fi P2P states. They check chat rows, frames relayed back to the mesh,
 * notifications and the server's network and attendee records. closeStatics destroys the service
 * and clears the BLEUtil singleton after each test.
 */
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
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
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.ChatGroupUserListActivity;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.utils.BytesUtil;
import io.underdark.Underdark;
import io.underdark.transport.Link;
import io.underdark.transport.Transport;
import io.underdark.transport.TransportKind;
import io.underdark.transport.TransportListener;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline events entered from the map: ChatGroup, Wi-Fi Direct, the mesh, BLE. */
public class OfflineChatJobsTest extends MapTestCase {
    /**
     * Created in startApp before the map, and destroyed after each test.
     */
    private ServiceController<ConnectionService> mService;
    private ActivityController<ChatGroup> mChatController;
    private ChatGroup mChat;
    /**
     * Rows the test's mesh node received, in arrival order; the app relays messages to this node,
     * so these are the relays.
     */
    private final List<MessageRow> mPeerFrames = new ArrayList<>();
    /**
     * Non-null while the test's node is linked to the app's; tests read a return to null as the
     * app's mesh node stopping.
     */
    private Link mPeerLink;

    @After
    public void closeStatics() throws Exception {
        if (mService != null) {
            mService.destroy();
        }
        // Clears the static BLEUtil instance through reflection, so the next test's getInstance
        // builds a new one with a new GATT server.
        Field ble = BLEUtil.class.getDeclaredField("sInstance");
        ble.setAccessible(true);
        ble.set(null, null);
    }

    /** 小红's offline event near the map position, created on the server. */
    private static Event offline() throws Exception {
        // A type 3 event gets no chat room and stands 0.004 degrees south of the map position.
        return event(user("13900000002", "小红", LAT, LON), "草地音乐会", 3, "");
    }

    /** The app as launched (logged in, or a guest for null) with its Wi-Fi Direct service, another phone on the mesh, a fix. */
    private void startApp(User me) {
        if (me != null) {
            loggedIn(me);
        }
        // Only create runs for the service; it is never started by the test.
        mService = Robolectric.buildService(ConnectionService.class).create();
        startMap();
        // A Bluetooth-only mesh node with its own node id of 7. Underdark links only nodes that
        // share an app id, so 234235 has to be the id the app's own node uses.
        Transport peer = Underdark.configureTransport(234235, 7, new TransportListener() {
            public void transportNeedsActivity(Transport transport, ActivityCallback callback) {
            }

            public void transportLinkConnected(Transport transport, Link link) {
                mPeerLink = link;
            }

            public void transportLinkDisconnected(Transport transport, Link link) {
                mPeerLink = null;
            }

            // Deserialization errors become AssertionError; the cast assumes the app sends only
            // MessageRow frames.
            public void transportLinkDidReceiveFrame(Transport transport, Link link, byte[] frame) {
                try {
                    mPeerFrames.add((MessageRow) BytesUtil.toObject(frame));
                } catch (IOException | ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }, null, mMain, EnumSet.of(TransportKind.BLUETOOTH));
        peer.start();
        // The position report makes the map search, which is what brings up the event markers.
        fix(LAT, LON);
    }

    /** Taps the event's marker and opens the chat it starts. */
    private void enter(Event event) {
        // For these events one tap on the marker is enough to start the chat; started waits for
        // that intent.
        idleUntil(() -> marker(event) != null);
        tap(marker(event));
        openChat(started());
    }

    private void openChat(Intent intent) {
        // Robolectric does not launch started activities, so ChatGroup is built from the captured
        // intent.
        mChatController = Robolectric.buildActivity(ChatGroup.class, intent).setup();
        mChat = mChatController.get();
        // Waits for the app's chat to link with the test's mesh node; peerSends needs that link.
        idleUntil(() -> mPeerLink != null);
    }

    /** 活动好友, from the chat's members button. */
    private ChatGroupUserListActivity members() {
        mChat.findViewById(R.id.chat_group_members).performClick();
        // The members screen is built from the intent the click started, just as ChatGroup was.
        return Robolectric.buildActivity(ChatGroupUserListActivity.class, nextStarted()).setup().get();
    }

    private void send(String text) {
        ((EditText) mChat.findViewById(R.id.chat_group_input)).setText(text);
        mChat.findViewById(R.id.chat_group_send).performClick();
    }

    /**
     * Counts the chat list's adapter entries, which include this phone's own sent messages.
     */
    private int rows() {
        return ((ListView) mChat.findViewById(R.id.chat_group_list)).getAdapter().getCount();
    }

    private String title() {
        return ((TextView) mChat.findViewById(R.id.chat_group_title)).getText().toString();
    }

    /**
     * A row from device "phone-b" with a fixed nickname. The device name differs from the
     * "phone-a" that thisDevice reports for this phone, so these rows never count as this phone's
     * own echoes.
     */
    private static MessageRow row(long eventId, String text, String timeStamp) {
        return new MessageRow("phone-b", text, "now", eventId, 0, "小红", null, timeStamp, 42);
    }

    /**
     * Serializes the row as one mesh frame; it throws a NullPointerException if no link has formed
     * yet.
     */
    private void peerSends(MessageRow row) throws IOException {
        mPeerLink.sendFrame(BytesUtil.toByteArray(row));
    }

    /**
     * A synchronous Retrofit call; an IOException becomes an AssertionError.
     */
    private static <T> T body(Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The server's live Wi-Fi Direct group records for the event, one per group.
     */
    private static List<WFD> networks(long eventId) {
        return body(api().GetAllAliveAndroidNetworksByEventId(eventId)).getWFDs();
    }

    /** The owner's phone already runs the event's Wi-Fi Direct group. */
    private static void ownersNetwork(Event event) {
        ownersNetwork(event, "net-1");
    }

    /**
     * Registers a group record as if another phone already owned it, with one attendee. A phone
     * that joins raises total_attendee to 2, as the tests check.
     */
    private static void ownersNetwork(Event event, String number) {
        JsonObject network = new JsonObject();
        network.addProperty("event_id", event.getmId());
        network.addProperty("network_no", number);
        network.addProperty("owner_mac_address", "02:00:00:00:00:0b");
        network.addProperty("total_attendee", 1);
        body(api().CreateAndroidNetwork(network));
    }

    /** The system's report of this phone's Wi-Fi P2P device. */
    private void thisDevice(int status) {
        // Tells the app, as the system would, that this phone is "phone-a" in the given P2P state;
        // the idle runs the app's receiver before returning.
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "phone-a";
        device.deviceAddress = "02:00:00:00:00:0a";
        device.status = status;
        mMain.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        idle();
    }

    /**
     * The owner address is loopback, so a client-side app connects to a ServerSocket in the test;
     * isOwner decides whether the app serves or connects.
     */
    private void groupFormed(boolean isOwner) throws IOException {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        mMain.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        idle();
    }

    @Test
    public void chatInOfflineEvent() throws Exception {
        Event event = offline();
        startApp(user("13900000001", "小明", LAT, LON));
        enter(event);
        // No group existed for the event, so the app registers its own, which shows as exactly one
        // record.
        idleUntil(() -> networks(event.getmId()).size() == 1);
        assertEquals("草地音乐会", title());
        assertEquals(1, networks(event.getmId()).size());

        send("大家好");
        // The sent row reaches the mesh carrying the user's nickname, the event id and a
        // timestamp, and it shows locally as one row.
        idleUntil(() -> !mPeerFrames.isEmpty());
        MessageRow sent = mPeerFrames.get(0);
        assertEquals("大家好", sent.mMsg);
        assertEquals("小明", sent.mSendUser);
        assertEquals(event.getmId(), sent.mEventId);
        assertNotNull(sent.mTimeStamp);
        assertEquals(1, rows());
    }

    @Test
    public void blackRoomFromLongPressOnCreate() {
        startApp(null);
        // A long press on the create button opens the dark room even for a guest.
        mMain.findViewById(R.id.fab_create_event).performLongClick();
        openChat(started());
        assertEquals(mMain.getString(R.string.label_red_light_room), title());

        send("有人吗");
        idleUntil(() -> !mPeerFrames.isEmpty());
        // Dark-room messages carry event id -1, and no Wi-Fi Direct group is registered for that
        // id.
        assertEquals(-1, mPeerFrames.get(0).mEventId);
        assertEquals(0, networks(-1).size());
    }

    // Clearing the history from the chat's 活动好友, too
    @Test
    public void receivedMessageIsStoredShownRelayedOnceAndOpensTheChat() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // The second row repeats the first one's timestamp; it is neither shown nor relayed again.
        // That gives 2 rows and 2 relayed frames, ts-1 then ts-2.
        peerSends(row(event.getmId(), "你好", "ts-1"));
        peerSends(row(event.getmId(), "你好", "ts-1"));
        peerSends(row(event.getmId(), "人呢", "ts-2"));
        idleUntil(() -> rows() == 2 && mPeerFrames.size() == 2);
        assertEquals(2, rows());
        assertEquals("ts-1", mPeerFrames.get(0).mTimeStamp);
        assertEquals("ts-2", mPeerFrames.get(1).mTimeStamp);

        // With the chat paused, a new row makes the app start the chat again, and its stored
        // history shows all three rows.
        mChatController.pause();
        peerSends(row(event.getmId(), "还在吗", "ts-3"));
        openChat(started());
        assertEquals("草地音乐会", title());
        assertEquals(3, rows());

        ChatGroupUserListActivity list = members();
        list.findViewById(R.id.txt_message_clear).performClick();
        // Clearing the history needs confirmation; the chat only empties when the members screen
        // hands back RESULT_OK, delivered here by hand.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(mChat).receiveResult(list.getIntent(), Activity.RESULT_OK, null);
        assertEquals(0, rows());
    }

    // A frame that is no chat row is refused unread and the chat goes on
    @Test
    public void aFrameThatIsNoChatRowIsRefused() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // A serialized list with a string instead of a MessageRow; the valid row sent after it
        // must still appear, and it is the only row.
        mPeerLink.sendFrame(BytesUtil.toByteArray(new ArrayList<>(Collections.singletonList("你好"))));
        peerSends(row(event.getmId(), "你好", "ts-1"));
        idleUntil(() -> rows() == 1);
        assertEquals(1, rows());
    }

    // In the background: a notification opens the event's chat; the ringtone follows the mute switch
    @Test
    public void backgroundMessageNotifiesWithTheRingtone() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        Switch mute = members().findViewById(R.id.switch_message_disturb);
        // Turns the mute switch on; the first message below must then post a notification without
        // playing a ringtone.
        mute.performClick();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = mMain.getPackageName();
        // Reports the app's process as cached, so the app treats itself as in the background and
        // notifies instead of only showing the row.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) mMain.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        AudioManager audio = (AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE);
        // Non-zero ring and notification volumes, so a muted ringtone can only come from the
        // switch.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Lets ShadowMediaPlayer accept any data source; the create listener collects each player,
        // and an empty list means no ringtone was started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationManager manager = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);

        peerSends(row(event.getmId(), "开始了", "ts-1"));
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The notification is looked up by id R.mipmap.logo2, the id under which the app posts it.
        Notification notification = shadowOf(manager).getNotification(R.mipmap.logo2);
        assertEquals("小红", shadowOf(notification).getContentTitle());
        assertEquals("开始了", shadowOf(notification).getContentText());
        // The tap intent carries the whole Event, name included, so it can reopen the event's
        // chat.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(event.getmId(), ((Event) open.getSerializableExtra("Event")).getmId());
        assertEquals("草地音乐会", ((Event) open.getSerializableExtra("Event")).getmEventName());
        assertTrue(players.isEmpty());

        // A second click turns the switch off again, so the next message should start a player
        // that is actually playing.
        mute.performClick();
        peerSends(row(event.getmId(), "快来", "ts-2"));
        idleUntil(() -> players.size() > 0);
        assertEquals("快来", shadowOf(shadowOf(manager).getNotification(R.mipmap.logo2)).getContentText());
        assertTrue(players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying));
    }

    // With the message list open: a new message moves its event's conversation to the top
    @Test
    @SuppressWarnings("deprecation")
    public void newMessageMovesItsConversationUpTheOpenList() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        mChatController.pause();
        // The deprecated Date constructor counts years from 1900 and months from 0. The two rows
        // differ only in hour, 10:00 and 12:00, around the friend conversation's 11:00.
        peerSends(new MessageRow("phone-b", "十点到", new Date(126, 0, 1, 10, 0).toString(), event.getmId(), 0, "小红", null, "ts-1", 42));
        // The conversation is stored under the event id as a string.
        idleUntil(() -> new EaseCommon(mMain).getConversation(String.valueOf(event.getmId())) != null);
        Conversation friend = new Conversation();
        friend.setConversationId("friend-1");
        friend.setChatType(1);
        friend.setUserNickName("小王");
        friend.setChatTime("01月01日 11:00");
        // A friend conversation at 11:00 ranks above the 10:00 event message, so the friend's row
        // comes first.
        new EaseCommon(mMain).InsertConversation(friend);
        // Clears earlier intents, so started returns the message list that the click opens.
        shadowOf(mApp).clearNextStartedActivities();
        mMain.findViewById(R.id.fragment_map_conversation).performClick();
        ViewGroup rows = Robolectric.buildActivity(FriendMessageListActivity.class, started()).setup().get()
                .findViewById(R.id.recycler_view_friend_list);
        assertEquals("小王", nick(rows, 0));

        peerSends(new MessageRow("phone-b", "十二点见", new Date(126, 0, 1, 12, 0).toString(), event.getmId(), 0, "小红", null, "ts-2", 42));
        // The 12:00 message is newer than 11:00, so the event's conversation moves to the top
        // while the list stays open.
        idleUntil(() -> "草地音乐会".equals(nick(rows, 0)));
        assertEquals("草地音乐会", nick(rows, 0));
        assertEquals("小王", nick(rows, 1));
    }

    private static String nick(ViewGroup rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.text_nick_name)).getText().toString();
    }

    // The group owner serves the chat to its clients over sockets
    @Test
    public void wifiDirectGroupCarriesTheChat() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // As group owner, the app serves the chat on ConnectionService.PORT.
        groupFormed(true);
        Socket b = connect();
        write(b, row(event.getmId(), "我是B", "ts-b"));
        idleUntil(() -> rows() == 1);
        Socket c = connect();
        write(c, row(event.getmId(), "我是C", "ts-c"));
        idleUntil(() -> rows() == 2);
        assertEquals(2, rows());
        // Client B's first frame is C's message, so the owner relays a client's message to the
        // other clients but does not echo it to the sender.
        assertEquals("我是C", read(b).mMsg);

        // A message typed on the owner goes to every connected client.
        send("欢迎");
        assertEquals("欢迎", read(b).mMsg);
        assertEquals("欢迎", read(c).mMsg);
        b.close();
        c.close();
    }

    /**
     * Retries for about two seconds (100 tries, 20 ms apart) until the app's server listens. The
     * 5-second read timeout makes read fail instead of hanging.
     */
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

    /**
     * A frame is a 4-byte big-endian length followed by the serialized row; a 300-byte row, for
     * example, goes out as 00 00 01 2C and then the 300 bytes.
     */
    private static void write(Socket socket, MessageRow row) throws IOException {
        byte[] data = BytesUtil.toByteArray(row);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * Reads one frame: the length first, then exactly that many bytes.
     */
    private static MessageRow read(Socket socket) throws IOException, ClassNotFoundException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return (MessageRow) BytesUtil.toObject(data);
    }

    // As a client: joining connects to the owner; quitting leaves the group; channel loss warns
    @Test
    public void wifiDirectJoinLeaveAndChannelLoss() throws Exception {
        Event event = offline();
        // A group already exists for the event, so the app joins as a client instead of creating
        // one.
        ownersNetwork(event);
        startApp(user("13900000001", "小明", LAT, LON));
        // The next P2P action fails with BUSY, so connecting fails and the app shows its too-far
        // toast.
        shadowOf(((BaseAppliaction) mApp).mP2pMan).setNextActionFailure(WifiP2pManager.BUSY);
        enter(event);
        idleUntil(() -> "距离太远了连接不上..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("距离太远了连接不上..", ShadowToast.getTextOfLatestToast());
        // The server count still rose to 2, so the app registers the join before the connection
        // attempt fails.
        assertEquals(2, networks(event.getmId()).get(0).getmTotalAttendee());

        // Reported connected: Robolectric's WifiP2pManager has no cancelConnect, which the pending states call.
        thisDevice(WifiP2pDevice.CONNECTED);
        members().findViewById(R.id.txt_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("Disconnect succeed")));
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("Disconnect succeed")));
        // After quitting, the app lowers the group's count back to 1 on the server.
        assertEquals(1, networks(event.getmId()).get(0).getmTotalAttendee());

        // After a lost channel, the app shows a toast and a dialog; its negative button finishes
        // the map screen.
        ConnectionService.getInstance().onChannelDisconnected();
        assertEquals("Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(mMain.isFinishing());
    }

    // Quitting as a client whose group's owner closed it meanwhile: the event's other groups are left alone
    @Test
    public void quittingAGroupItsOwnerClosedLeavesTheOtherGroupsAlone() throws Exception {
        Event event = offline();
        ownersNetwork(event);
        startApp(user("13900000001", "小明", LAT, LON));
        enter(event);
        // Waits until the join is on record before the owner closes net-1 and two other groups
        // appear.
        idleUntil(() -> networks(event.getmId()).get(0).getmTotalAttendee() == 2);
        JsonObject closed = new JsonObject();
        closed.addProperty("network_no", "net-1");
        body(api().CloseAndroidNetwork(closed));
        ownersNetwork(event, "net-2");
        ownersNetwork(event, "net-3");

        thisDevice(WifiP2pDevice.CONNECTED);
        members().findViewById(R.id.txt_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.startsWith("Disconnect succeed")));
        // Gives any stray count update time to reach the server before checking that net-2 and
        // net-3 still have one attendee each.
        settle();
        assertEquals(2, networks(event.getmId()).size());
        assertTrue(networks(event.getmId()).stream().allMatch(wfd -> wfd.getmTotalAttendee() == 1));
    }

    // On the group's owner, which also relays untimed frames on the mesh
    @Test
    public void untimedMessagesAreForwardedToBleDevices() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // With no group on record, the app runs the event's group, which makes it the side that
        // also serves BLE.
        idleUntil(() -> networks(event.getmId()).size() == 1);
        // Reflection exposes BLEUtil's GATT server, so the test can connect a fake device and read
        // what it would be sent.
        Field field = BLEUtil.class.getDeclaredField("mGattServer");
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(BLEUtil.getInstance(mMain));
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).notifyConnection(watch);

        // A null timestamp marks an untimed row; it is shown, relayed once on the mesh and queued
        // for BLE devices.
        peerSends(row(event.getmId(), "来自手环", null));
        idleUntil(() -> rows() == 1 && mPeerFrames.size() == 1);
        assertEquals("来自手环", mPeerFrames.get(0).mMsg);
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        // A read request on the first characteristic of the first service returns the queued
        // message as type, nickname and text, joined by ^&^.
        callback.onCharacteristicReadRequest(watch, 1, 0, server.getServices().get(0).getCharacteristics().get(0));
        assertEquals("TXT^&^小红^&^来自手环", new String(shadowOf(server).getResponses().get(0)));
    }

    // As a client: the group's owner writes while the chat is left, and it opens again
    @Test
    public void groupMessageReopensTheChatOfTheEventStillIn() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // The chat is paused first, so the incoming row has to start it again.
        mChatController.pause();
        // A loopback ServerSocket with a backlog of 1 plays the group owner; after
        // groupFormed(false), the app connects to it.
        try (ServerSocket owner = new ServerSocket(ConnectionService.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            groupFormed(false);
            owner.setSoTimeout(5000);
            Socket link = owner.accept();
            write(link, row(event.getmId(), "你在哪", "ts-1"));
            openChat(started());
            assertEquals("草地音乐会", title());
            assertEquals(1, rows());
            send("在门口");
            assertEquals("在门口", read(link).mMsg);
            link.close();
        }
    }

    // The receiving rules on a client: other events' frames and this phone's own echoes are dropped, untimed frames not relayed
    @Test
    public void incomingFramesOfOtherEventsAndOwnEchoesAreDropped() throws Exception {
        Event event = offline();
        ownersNetwork(event);
        startApp(user("13900000001", "小明", LAT, LON));
        // Reporting this phone as "phone-a" is what lets the app recognise rows from "phone-a" as
        // its own echoes.
        thisDevice(WifiP2pDevice.AVAILABLE);
        enter(event);

        // A row for another event and this phone's echo are both dropped. The untimed row is shown
        // but not relayed, and the timed one is shown and relayed, giving 2 rows and 1 relayed
        // frame.
        peerSends(row(event.getmId() + 1, "别的活动", "ts-6"));
        peerSends(new MessageRow("phone-a", "回声", "now", event.getmId(), 0, "小明", null, "ts-e", 0));
        peerSends(row(event.getmId(), "无时间戳", null));
        peerSends(row(event.getmId(), "带时间戳", "ts-2"));
        idleUntil(() -> rows() == 2 && mPeerFrames.size() == 1);
        assertEquals(2, rows());
        assertEquals("带时间戳", mPeerFrames.get(0).mMsg);
    }

    // Quitting as a guest: both screens close and the mesh node the chat served stops
    @Test
    public void guestQuitsOfflineEvent() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        idleUntil(() -> networks(event.getmId()).size() == 1);
        Activity list = members();

        // A guest quits without a confirmation dialog; both screens finish, and the mesh link
        // drops as the app's node stops.
        list.findViewById(R.id.txt_quit).performClick();
        idleUntil(() -> mPeerLink == null);
        assertTrue(list.isFinishing());
        assertTrue(mChat.isFinishing());
        assertNull(mPeerLink);
    }

    // Quitting as a guest, after the system closed the map screen behind the chat
    @Test
    public void guestQuitsOfflineEventWithTheMapScreenClosed() throws Exception {
        Event event = offline();
        startApp(null);
        enter(event);
        // The map screen is destroyed behind the chat, and quitting must still finish both
        // remaining screens.
        mController.pause().stop().destroy();
        Activity list = members();

        list.findViewById(R.id.txt_quit).performClick();
        assertTrue(list.isFinishing());
        assertTrue(mChat.isFinishing());
    }

    // Quitting from ChatGroup, logged in: the network's owner closes it and leaves the event on the server
    @Test
    public void loggedInOwnerQuitsOfflineEvent() throws Exception {
        Event event = offline();
        User me = user("13900000001", "小明", LAT, LON);
        startApp(me);
        enter(event);
        idleUntil(() -> networks(event.getmId()).size() == 1);
        Activity list = members();
        ViewGroup attendees = list.findViewById(R.id.mEventFriendListRecyclerView);
        // Two attendees: the event's owner and the logged-in user who joined.
        idleUntil(() -> attendees.getChildCount() == 2);
        assertEquals(2, attendees.getChildCount());

        list.findViewById(R.id.txt_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Quitting removes the user's group record from the server, stops the mesh node and leaves
        // the event, so only the owner remains as an attendee.
        idleUntil(() -> networks(event.getmId()).isEmpty() && mPeerLink == null
                && body(api().GetEventFriendsList((int) event.getmId(), me.getToken())).getAttendees().size() == 1);
        assertTrue(list.isFinishing());
        assertTrue(mChat.isFinishing());
        assertEquals(0, networks(event.getmId()).size());
        assertNull(mPeerLink);
        assertEquals(1, body(api().GetEventFriendsList((int) event.getmId(), me.getToken())).getAttendees().size());
    }
}
