/*
 * Drives the app's messaging screens end to end under Robolectric. Users are created through the
 * Retrofit API and on the Hyphenate chat service, and a separate EMClient device acts as the other
 * phone. MainActivity is launched with a simulated GPS fix. Each test sends messages from that
 * device, then walks through the conversation list, ChatActivity and ChatGroupUserListActivity by
 * taking each started Intent and building the activity from it. createEvent stores the host device
 * and its attendee id in fields that send and resumeRoom read later, so a test must call
 * createEvent before it sends a room message or resumes a room.
 */
package calnorex.abeasy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.exceptions.HyphenateException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroupUserListActivity;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventDettail;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.utils.Common;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages and online events: the message list and ChatActivity against the chat stand-in. */
public class OnlineChatJobsTest extends AppTestCase {
    /**
     * Shared by the GPS fix in start and the event location in createEvent, so each created event
     * lies at the launcher's own position.
     */
    private static final double LAT = 31.23, LON = 121.47;
    /**
     * Used to set up users and events, and in one test to read the server's attendee list back.
     */
    private final CalnoRexAPIService mApi = new Retrofit.Builder().baseUrl(Host.BaseUrl)
            .addConverterFactory(GsonConverterFactory.create()).build().create(CalnoRexAPIService.class);
    /**
     * The quit-list test casts this to BaseAppliaction, so the application under test must be that
     * class.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by createEvent to the creating phone. resumeRoom sends through it, so it is null until
     * createEvent has run in the same test.
     */
    private EMClient mHost;
    /**
     * Attendee id the server returned for the event's creator; send puts it into the attendee_id
     * attribute of every room message.
     */
    private int mHostAttendeeId;

    @Test
    public void receivedMessageShowsInTheConversationList() throws IOException {
        User me = register("13800000001", "小明");
        EMClient peer = peer(register("13800000002", "小王"));
        MainActivity main = start(me);

        send(peer, me.getUserAccount(), "你好", null);
        // The list is opened only after the map's message indicator shows, which means the message
        // has reached this device.
        idleUntil(() -> main.findViewById(R.id.fragment_map_message_tv).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fragment_map_conversation).performClick();
        ActivityController<FriendMessageListActivity> screen = open(main, FriendMessageListActivity.class);
        Activity list = screen.get();

        View row = rows(list).getChildAt(0);
        assertEquals(1, rows(list).getChildCount());
        assertEquals("小王", text(row, R.id.text_nick_name));
        assertEquals("你好", text(row, R.id.text_view_content));
        // The badge reads 1 because the single received message has not been opened yet.
        assertEquals("1", text(row, R.id.unread_msg_number));

        // Closed, the list is no longer the one the app tells of new messages.
        leave(screen);
        // Once the screen is destroyed, the application's friendMessageListActivity reference is
        // expected to be cleared.
        assertNull(((BaseAppliaction) mContext).friendMessageListActivity);
    }

    @Test
    public void conversationsOfEachKindResumeFromTheList() throws IOException {
        User me = register("13800000001", "小明");
        User other = register("13800000002", "小王");
        EMClient peer = peer(other);
        Event event = createEvent(other, peer);
        MainActivity main = start(me);
        // Entering and leaving the room first joins this device to the event's chat room, so the
        // room message sent next reaches it.
        leave(enterRoom(main));
        send(peer, event.getEasemob_roomid(), "大家好", event);
        send(peer, me.getUserAccount(), "你好", null);
        // Waits only for the one-to-one conversation, because it is sent after the room message.
        idleUntil(() -> new EaseCommon(mContext).getConversation(other.getUserAccount()) != null);

        Activity list = openList(main);
        // Rows are found by nickname through indexOf, because the test does not fix the list
        // order.
        for (String id : new String[] {other.getUserAccount(), event.getEasemob_roomid()}) {
            rows(list).getChildAt(indexOf(list, id)).findViewById(R.id.recycler_friend_item_ll).performClick();
            Intent intent = shadowOf(list).peekNextStartedActivity();
            // The room id must start the chat with chatType 3 and the one-to-one account with 1.
            assertEquals(id.equals(event.getEasemob_roomid()) ? 3 : 1, intent.getIntExtra("chatType", 0));
            ActivityController<ChatActivity> chat = open(list, ChatActivity.class);
            // Each conversation received exactly one message, and opening its chat must reset the
            // unread count to 0.
            assertEquals(1, history(chat.get()).getCount());
            assertEquals(0, new EaseCommon(mContext).getConversation(id).getUnReadCount());
            leave(chat);
        }
    }

    @Test
    public void longPressDeletesAConversation() throws IOException {
        User me = register("13800000001", "小明");
        EMClient peer = peer(register("13800000002", "小王"));
        MainActivity main = start(me);
        send(peer, me.getUserAccount(), "你好", null);
        idleUntil(() -> main.findViewById(R.id.fragment_map_message_tv).getVisibility() == View.VISIBLE);
        Activity list = openList(main);

        // A long press held and released: the delete prompt, and no chat opened on release.
        View item = rows(list).getChildAt(0).findViewById(R.id.recycler_friend_item_ll);
        // A press of one second on the main looper clock crosses the long-press timeout. The UP
        // event reuses the same downTime so the view treats it as the end of that press.
        long down = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing after a long press must not start ChatActivity.
        assertNull(shadowOf(list).peekNextStartedActivity());
        // The latest dialog is the delete prompt; its delete action must remove both the row and
        // the stored conversation.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_delete).performClick();

        assertEquals(0, rows(list).getChildCount());
        // peer.getCurrentUser() is the other user's account, which is the conversation id on this
        // device.
        assertNull(new EaseCommon(mContext).getConversation(peer.getCurrentUser()));
    }

    @Test
    public void oneToOneChatSendsAndReceives() throws IOException {
        User me = register("13800000001", "小明");
        EMClient peer = peer(register("13800000002", "小王"));
        MainActivity main = start(me);
        send(peer, me.getUserAccount(), "你好", null);
        idleUntil(() -> main.findViewById(R.id.fragment_map_message_tv).getVisibility() == View.VISIBLE);
        Activity list = openList(main);
        rows(list).getChildAt(0).findViewById(R.id.recycler_friend_item_ll).performClick();
        ChatActivity chat = next(list, ChatActivity.class);

        type(chat, "在吗");
        // Read from the peer's side, keyed by this user's account, which shows the text was
        // actually delivered.
        EMMessage sent = peer.chatManager().getConversation(me.getUserAccount()).getLastMessage();
        assertEquals("在吗", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertEquals("小明", attribute(sent, "username"));
        // Two entries: the received greeting and the reply just sent.
        assertEquals(2, history(chat).getCount());
        // The stored conversation's content follows the last message, including one this user
        // sent.
        assertEquals("在吗", new EaseCommon(mContext).getConversation(peer.getCurrentUser()).getContent());

        send(peer, me.getUserAccount(), "在的", null);
        idleUntil(() -> history(chat).getCount() == 3);
        assertEquals(3, history(chat).getCount());
        // A message that arrives while the chat is open is not counted as unread.
        assertEquals(0, new EaseCommon(mContext).getConversation(peer.getCurrentUser()).getUnReadCount());
    }

    @Test
    public void eventRoomMessagesCarryTheEventAttributes() throws IOException {
        User me = register("13800000001", "小明");
        User other = register("13800000002", "小王");
        EMClient peer = peer(other);
        Event event = createEvent(other, peer);
        ChatActivity chat = enterRoom(start(me)).get();

        type(chat, "大家好");
        // The peer's chat-room conversation already exists because createEvent created it, so
        // create is false here.
        EMMessage sent = peer.chatManager().getConversation(event.getEasemob_roomid(), EMConversation.EMConversationType.ChatRoom, false).getLastMessage();
        assertEquals(String.valueOf(event.getmId()), attribute(sent, "eventId"));
        // The attendee_id sent with the message must be the one passed to ChatActivity. The next
        // check makes sure that value was set and not the -1 default.
        assertEquals(chat.getIntent().getIntExtra("attendee_id", -1), attributeInt(sent, "attendee_id"));
        assertTrue(chat.getIntent().getIntExtra("attendee_id", -1) > 0);

        send(peer, event.getEasemob_roomid(), "欢迎", event);
        // Two entries: this user's message and the peer's reply.
        idleUntil(() -> history(chat).getCount() == 2);
        assertEquals(2, history(chat).getCount());
    }

    @Test
    public void backgroundRoomMessageNotifiesAndOpensTheChat() throws IOException {
        User me = register("13800000001", "小明");
        User other = register("13800000002", "小王");
        EMClient peer = peer(other);
        Event event = createEvent(other, peer);
        MainActivity main = start(me);
        leave(enterRoom(main));
        // Making the screen non-interactive puts the app in the background, where an incoming room
        // message must raise a notification.
        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        send(peer, event.getEasemob_roomid(), "大家好", event);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).size() == 1);
        assertEquals(1, new EaseCommon(mContext).getConversation(event.getEasemob_roomid()).getUnReadCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_map_message_tv).getVisibility());

        // The intent saved in the notification's PendingIntent must carry the event id as a long
        // extra.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(event.getmId(), open.getLongExtra("eventId", -1));
        // The chat is built straight from the notification intent, the same way tapping the
        // notification would open it.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idleUntil(() -> history(chat).getCount() == 1);
        assertEquals(1, history(chat).getCount());
        assertEquals(0, new EaseCommon(mContext).getConversation(event.getEasemob_roomid()).getUnReadCount());
    }

    @Test
    public void attendeeListShowsEveryoneInTheEvent() throws IOException {
        User other = register("13800000002", "小王");
        createEvent(other, peer(other));
        ChatActivity chat = enterRoom(start(register("13800000001", "小明"))).get();

        chat.findViewById(R.id.txt_chat_members).performClick();
        Activity members = next(chat, ChatGroupUserListActivity.class);
        RecyclerView attendees = (RecyclerView) members.findViewById(R.id.mEventFriendListRecyclerView);
        // Two attendees: the creator and this user, who joined through enterRoom.
        idleUntil(() -> attendees.getChildCount() == 2);
        assertEquals(2, attendees.getChildCount());
        // The member screen must be started with networkType 4.
        assertEquals(4, members.getIntent().getIntExtra("networkType", 0));
    }

    @Test
    public void clearingTheHistoryEmptiesTheEventChat() throws IOException {
        User other = register("13800000002", "小王");
        EMClient peer = peer(other);
        Event event = createEvent(other, peer);
        ActivityController<ChatActivity> chat = enterRoom(start(register("13800000001", "小明")));
        send(peer, event.getEasemob_roomid(), "大家好", event);
        idleUntil(() -> history(chat.get()).getCount() == 1);

        chat.get().findViewById(R.id.txt_chat_members).performClick();
        Activity members = next(chat.get(), ChatGroupUserListActivity.class);
        members.findViewById(R.id.txt_message_clear).performClick();
        // Confirms the clear prompt, then idles the looper so the clearing runs before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming the chat, as when returning from the member list, makes it show the
        // cleared history.
        chat.pause().resume();

        assertEquals(0, history(chat.get()).getCount());
    }

    @Test
    public void quittingAnOnlineEventResumedFromTheListClosesItsScreens() throws IOException {
        User me = register("13800000001", "小明");
        User other = register("13800000002", "小王");
        Event event = createEvent(other, peer(other));
        ChatActivity chat = resumeRoom(start(me), event);
        chat.findViewById(R.id.txt_chat_members).performClick();
        Activity members = next(chat, ChatGroupUserListActivity.class);

        members.findViewById(R.id.txt_quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Quitting goes through the server, so the test waits until the member screen finishes.
        idleUntil(members::isFinishing);

        assertTrue(members.isFinishing());
        // Quitting from the member screen must also close the chat behind it.
        assertTrue(chat.isFinishing());
        // Read with the creator's token; only the creator is left after this user quits.
        assertEquals(1, mApi.GetEventFriendsList((int) event.getmId(), other.getToken()).execute().body()
                .getAttendees().size());
    }

    @Test
    public void guestResumesARoomFromTheListAndQuitsWithoutAsking() throws IOException {
        User other = register("13800000002", "小王");
        Event event = createEvent(other, peer(other));
        // Passing null starts as a guest with no stored login.
        ChatActivity chat = resumeRoom(start(null), event);
        // The one entry is the host's message that resumeRoom sent.
        assertEquals(1, history(chat).getCount());

        chat.findViewById(R.id.txt_chat_members).performClick();
        Activity members = next(chat, ChatGroupUserListActivity.class);
        // A guest gets no confirm dialog, so both screens must be finishing right after the click,
        // with no idling.
        members.findViewById(R.id.txt_quit).performClick();
        assertTrue(members.isFinishing());
        assertTrue(chat.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Registers the user on the server and the chat service, as the register screens do. */
    private User register(String mobile, String name) throws IOException {
        // The user object is sent as a JSON string inside the "user" property, not as a nested
        // object.
        JsonObject user = new JsonObject();
        user.addProperty("mobile", mobile);
        user.addProperty("password", "pw" + mobile);
        JsonObject body = new JsonObject();
        body.addProperty("user", user.toString());
        User registered = mApi.Register(body).execute().body().getUser();
        JsonObject details = new JsonObject();
        details.addProperty("systemName", name);
        details.addProperty("token", registered.getToken());
        // The nickname is set by a second call. The returned User is given the same nickname
        // locally so that start stores it and the tests can compare against it.
        mApi.CompleteUserInfoDetails(details).execute();
        registered.setNickName(name);
        try {
            // Every chat account uses the password "123456", the same one peer logs in with. A
            // failure is turned into an AssertionError so the test fails.
            EMClient.getInstance().createAccount(registered.getUserAccount(), "123456");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return registered;
    }

    /** Another phone, logged into the chat service as the user. */
    private static EMClient peer(User user) {
        // A second client, separate from the app's EMClient.getInstance().
        EMClient device = EMClient.newDevice();
        device.login(user.getUserAccount(), "123456", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                // A login error fails the test instead of leaving a device that is not logged in.
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        // Returns only once the device counts as logged in, so messages sent right after it can go
        // out.
        idleUntil(device::isLoggedInBefore);
        return device;
    }

    /** The launcher with the user logged in (or a guest), location granted and a GPS fix at LAT/LON. */
    private MainActivity start(User me) {
        if (me != null) {
            // For a guest nothing is stored, and the app starts logged out.
            new Common(mContext).storeLoggedInUserInfo(me);
        }
        // Permissions are granted before launch, so MainActivity can read the location without
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        // The fix is stamped with the current time so it reads as a fresh location.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A logged-in user waits for the app's own chat login. A guest passes at once.
        idleUntil(() -> me == null || EMClient.getInstance().isLoggedInBefore());
        return main;
    }

    /** Sends a text from another phone; with an event it goes to the event's room with the room attributes. */
    private void send(EMClient from, String to, String text, Event event) {
        EMMessage message = EMMessage.createTxtSendMessage(text, to);
        // Every message carries thumbnail_url and username. The room branch adds the event fields
        // that the app reads, such as eventId and attendee_id.
        message.setAttribute("thumbnail_url", "");
        message.setAttribute("username", "小王");
        if (event != null) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
            // msgId repeats the message's own id as an attribute.
            message.setAttribute("msgId", message.getMsgId());
            message.setAttribute("friendId", "2");
            message.setAttribute("nickName", event.getmEventName());
            message.setAttribute("eventId", String.valueOf(event.getmId()));
            // Comes from the last createEvent, so room messages claim the event creator as sender.
            message.setAttribute("attendee_id", mHostAttendeeId);
            message.setAttribute("time", String.valueOf(System.currentTimeMillis()));
        }
        from.chatManager().sendMessage(message);
    }

    /** An online event (with a chat room) at LAT/LON, created by the user, whose phone joins its room. */
    private Event createEvent(User owner, EMClient phone) throws IOException {
        JsonObject event = new JsonObject();
        event.addProperty("event_name", "周末聚会");
        event.addProperty("device_type", 2);
        event.addProperty("loc_lat", LAT);
        event.addProperty("loc_lon", LON);
        JsonObject body = new JsonObject();
        body.add("event", event);
        body.addProperty("token", owner.getToken());
        // The response nests an EventDettail that holds both the event and the creator's attendee
        // record.
        EventDettail result = mApi.CreateEvent(body).execute().body().getmEvent();
        Event created = result.getEvent();
        mHost = phone;
        mHostAttendeeId = result.getAttendee().getmAttdeeeId();
        // Passing create as true makes the chat-room conversation exist on the creator's phone.
        // Later reads of it pass false.
        phone.chatManager().getConversation(created.getEasemob_roomid(), EMConversation.EMConversationType.ChatRoom, true);
        return created;
    }

    /** Opens the map's event list and taps the first event: joins it and opens its chat room. */
    private static ActivityController<ChatActivity> enterRoom(MainActivity main) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> {
            if (app.getLatestPopupWindow() == null) { // tapped again until the nearby events are in
                main.findViewById(R.id.image_switch_event_view).performClick();
            }
            return app.getLatestPopupWindow() != null;
        });
        PopupWindow popup = app.getLatestPopupWindow();
        RecyclerView events = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_view_event);
        // Taps the first event, which is the one the test created at this location.
        events.getChildAt(0).findViewById(R.id.image_view_event_bg).performClick();
        // Joining goes through the server, so the test waits until ChatActivity has been started.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return open(main, ChatActivity.class);
    }

    /** Joins the event's room from the map and leaves it; the host's message there then resumes it from the list. */
    private ChatActivity resumeRoom(MainActivity main, Event event) {
        leave(enterRoom(main));
        // The host's message creates the room conversation on this device, so it appears in the
        // list.
        send(mHost, event.getEasemob_roomid(), "人齐了吗", event);
        idleUntil(() -> new EaseCommon(mContext).getConversation(event.getEasemob_roomid()) != null);
        Activity list = openList(main);
        // The first row is the room, because it is the only conversation at this point.
        rows(list).getChildAt(0).findViewById(R.id.recycler_friend_item_ll).performClick();
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return next(list, ChatActivity.class);
    }

    /** Types the text into the chat and taps send. */
    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_chat_message)).setText(text);
        chat.findViewById(R.id.button_chat_send).performClick();
        // Sending clears the input, so an empty field shows the send has been handled.
        idleUntil(() -> ((EditText) chat.findViewById(R.id.edit_chat_message)).length() == 0);
    }

    private static ListView history(Activity chat) {
        return (ListView) chat.findViewById(R.id.list_chat);
    }

    /** The list row of the conversation. */
    private int indexOf(Activity list, String conversationId) {
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            String nick = text(rows(list).getChildAt(i), R.id.text_nick_name);
            // Matches the nickname shown in the row with the nickname stored for the conversation.
            // If no row matches, it throws an AssertionError.
            if (nick.equals(new EaseCommon(mContext).getConversation(conversationId).getUserNickName())) {
                return i;
            }
        }
        throw new AssertionError("no row for " + conversationId);
    }

    private static String attribute(EMMessage message, String key) {
        try {
            // A missing attribute or one of the wrong type raises HyphenateException, which is
            // turned into an AssertionError.
            return message.getStringAttribute(key);
        } catch (HyphenateException e) {
            throw new AssertionError(e);
        }
    }

    private static int attributeInt(EMMessage message, String key) {
        try {
            // Same conversion as attribute, for integer attributes such as attendee_id.
            return message.getIntAttribute(key);
        } catch (HyphenateException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the activity the given one started last, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, unlike peek, so the next call sees the
        // activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the last started activity is not the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        // Idles the main looper so work posted during setup runs before the test inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Back out of the screen. */
    private static void leave(ActivityController<? extends Activity> screen) {
        // finish comes before the lifecycle calls so that isFinishing is true while the activity
        // pauses, stops and is destroyed.
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    /** The map's conversation button: the message list. */
    private static Activity openList(MainActivity main) {
        main.findViewById(R.id.fragment_map_conversation).performClick();
        return next(main, FriendMessageListActivity.class);
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler_view_friend_list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
