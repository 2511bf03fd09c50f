/*
 * Robolectric tests that drive the map screen of MainActivity on top of MapTestCase. Each test
 * first seeds users and events on the server through the API, then starts the activity (usually
 * with startMap), feeds a simulated GPS position and waits with settle or idleUntil for the
 * server's answers. It then checks the markers, the nearby-people strip, the popups, the intents
 * that were started, the drawer or the chat badges. The tests share state through the inherited
 * mApp, mController and mMain; startMap or a manual build must run before any view lookup or
 * position report, because mMain is only set there.
 */
package calnorex.abeasy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.NearbyFriend;
import calnorex.abeasy.model.User;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen, from the launcher at a simulated position. */
public class MapJobsTest extends MapTestCase {

    /**
     * Returns the name label of the index-th entry in the nearby-people strip; an index past the
     * last child gives null from getChildAt, so the chained findViewById throws a
     * NullPointerException instead of returning null.
     */
    private TextView strip(int index) {
        return (TextView) ((LinearLayout) mMain.findViewById(R.id.fragment_map_friends)).getChildAt(index)
                .findViewById(R.id.item_friends_tv);
    }

    @Test
    public void firstStartAsksForThePermissionsAndSetsUpTheMapOnceGranted() throws Exception {
        // The event is created before the activity exists, so the first search after setup can
        // already find it.
        Event event = event(user("13900000001", "小红", LAT, LON), "读书会", 2, "");
        // Built by hand instead of with startMap, so no permission is pre-granted and the activity
        // must request all seven itself.
        mController = org.robolectric.Robolectric.buildActivity(calnorex.abeasy.activity.MainActivity.class).setup();
        mMain = mController.get();
        assertEquals(7, shadowOf(mMain).getLastRequestedPermission().requestedPermissions.length);

        // The system's permission dialog pauses the screen; the answer comes back before it resumes.
        String[] asked = shadowOf(mMain).getLastRequestedPermission().requestedPermissions;
        mController.pause();
        // Request code 3 and one result of -1 (PackageManager.PERMISSION_DENIED, while 0 means
        // granted): with one permission refused, the map must not set up, so the later position
        // report yields no marker.
        mMain.onRequestPermissionsResult(3, asked, new int[] {0, 0, -1, 0, 0, 0, 0});
        mController.resume();
        fix(LAT, LON);
        // settle gives any server answer time to arrive, so the null check below proves absence
        // rather than slowness.
        settle();
        assertNull(marker(event));

        // The shadow grants must agree with the results passed next; new int[7] is all zeros,
        // meaning every permission was granted.
        shadowOf(mApp).grantPermissions(asked);
        mMain.onRequestPermissionsResult(3, asked, new int[7]);
        fix(LAT, LON);
        idleUntil(() -> marker(event) != null);
        assertNotNull(marker(event));
    }

    @Test
    public void myPositionShowsNearbyEventsAsMarkersAndNearbyPeopleInTheStrip() throws Exception {
        // 0.001 degrees of latitude is roughly 111 m, which is why the strip label is expected to
        // show a three-digit distance starting with 1 (100–199 m).
        User other = user("13900000001", "小红", LAT + 0.001, LON);
        Event near = event(other, "读书会", 2, "");
        startMap();
        fix(LAT, LON);
        idleUntil(() -> ((LinearLayout) mMain.findViewById(R.id.fragment_map_friends)).getChildCount() > 0);

        assertNotNull(marker(near));
        // The label has the form name(distance m), with the parentheses escaped in the regex.
        assertTrue(strip(0).getText().toString().matches("小红\\(1\\d\\dm\\)"));
        // The time label shows zero minutes because the other user's status was posted just before
        // the test started.
        assertEquals("0分钟前", ((TextView) ((LinearLayout) mMain.findViewById(R.id.fragment_map_friends)).getChildAt(0)
                .findViewById(R.id.item_friends_time_tv)).getText().toString());
    }

    @Test
    public void rescanFindsAnEventCreatedSinceTheFirstFix() throws Exception {
        User other = user("13900000001", "小红", LAT, LON);
        startMap();
        fix(LAT, LON);
        settle();
        // Created only after the first search has finished, so the map cannot know about it yet.
        Event later = event(other, "读书会", 2, "");
        assertNull(marker(later));

        // Clicking this view makes the map search again; the new event then appears without a new
        // position report.
        mMain.findViewById(R.id.fragment_map_calnorex).performClick();
        idleUntil(() -> marker(later) != null);
        assertNotNull(marker(later));
    }

    @Test
    public void aMarkerWithAPictureShowsItsBubbleAndTheBubbleJoins() throws Exception {
        // A multipart upload with an image part, unlike the JSON-only event helper. It is placed
        // 0.003 degrees from the user, beyond the 0.002 random marker offset, so the user's own
        // marker cannot take the tap.
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("event", RequestBody.create(MediaType.parse("application/json"), "{\"event_name\":\"读书会\","
                + "\"device_type\":3,\"loc_lat\":" + (LAT + 0.003) + ",\"loc_lon\":" + (LON + 0.001) + "}"));
        // The quotes in the part name end up in Retrofit's Content-Disposition header, producing
        // name="event_bg"; filename="bg" so the server treats the part as a file.
        parts.put("event_bg\"; filename=\"bg", RequestBody.create(MediaType.parse("image/png"), new byte[] {1, 2, 3}));
        Event event = event(user("13900000001", "小红", LAT, LON), parts);
        startMap();
        fix(LAT, LON);
        idleUntil(() -> marker(event) != null);

        Marker marker = marker(event);
        // The first tap on a marker with a picture only opens its info window; nothing is started
        // yet.
        tap(marker);
        assertTrue(marker.isInfoWindowShown());
        assertNull(nextStarted());

        // The info window is found through its badge view, and its parent is the whole bubble;
        // tapping the bubble's centre through the map's touch path is what joins the event.
        View bubble = findById(mMain.getWindow().getDecorView(), R.id.badge);
        View window = (View) bubble.getParent();
        tapMap(new Point((window.getLeft() + window.getRight()) / 2, (window.getTop() + window.getBottom()) / 2));
        Intent chat = nextStarted();
        assertEquals(ChatGroup.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the whole Event as a serializable extra, and the test compares
        // it by id.
        assertEquals(event.getmId(), ((Event) chat.getSerializableExtra("Event")).getmId());
    }

    /**
     * Depth-first search in pre-order that returns the first view with the id, or null when none
     * matches.
     */
    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theEventListRefreshesOnAPullAndItsButtonsLeadOn() throws Exception {
        User other = user("13900000001", "小红", LAT, LON);
        // A type 2 event gets a chat room and stands north of the user, per the base-class helper.
        event(other, "读书会", 2, "");
        startMap();
        fix(LAT, LON);
        settle();

        mMain.findViewById(R.id.image_switch_event_view).performClick();
        // The event list appears as a PopupWindow, not as a new activity, so it is looked up
        // through the application shadow.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = popup.getContentView().findViewById(R.id.recycler_view_event);
        assertEquals(1, rows.getChildCount());
        assertEquals("读书会", ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_event_name)).getText().toString());

        // A second event is created after the list has loaded; it should show only after a
        // refresh.
        event(other, "篮球赛", 3, "");
        View swipe = popup.getContentView().findViewById(R.id.swipe_refresh_layout_event_list);
        // A synthetic pull-down gesture on the SwipeRefreshLayout: down at y=10, two moves to
        // y=400 and up, with increasing event times. The 390 px drag is enough to trigger the
        // refresh.
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 50, 200, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 50, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 50, 400, 0));
        idleUntil(() -> ((ViewGroup) popup.getContentView().findViewById(R.id.recycler_view_event)).getChildCount() == 2);
        assertEquals(2, ((ViewGroup) popup.getContentView().findViewById(R.id.recycler_view_event)).getChildCount());

        // The conversation-list button closes the popup before it opens the message list.
        popup.getContentView().findViewById(R.id.image_button_conversation_list).performClick();
        assertFalse(popup.isShowing());
        assertEquals(FriendMessageListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withNoEventsNearbyTheListOffersToLookAgain() throws Exception {
        startMap();
        fix(LAT, LON);
        settle();
        mMain.findViewById(R.id.image_switch_event_view).performClick();
        // With nothing nearby, no popup is shown at all; only a hint text appears somewhere in the
        // window.
        assertNull(shadowOf(mApp).getLatestPopupWindow());
        assertNotNull(findText(mMain.getWindow().getDecorView(), "您附近还没有活动~"));
    }

    /**
     * Depth-first search for a TextView whose text exactly equals the string; returns null when
     * nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void liveFixesOfALoggedInUserAreReportedToTheServer() throws Exception {
        // The logged-in user is registered at 0,0, far from the map position, so only a position
        // the app reports can bring them near.
        User me = user("13900000001", "小明", 0, 0);
        User other = user("13900000002", "小红", LAT, LON);
        loggedIn(me);
        startMap();
        fix(LAT, LON);
        settle();
        // Advances the main looper by three seconds between the two position reports, so the
        // second arrives as a later live update.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Moved by 0.0005 degrees, roughly 55 m, still close to the other user.
        fix(LAT + 0.0005, LON);
        JsonObject where = new JsonObject();
        where.addProperty("lat", LAT);
        where.addProperty("lon", LON);
        where.addProperty("token", other.getToken());
        // Queried as the other user at the map position; one result belonging to the logged-in
        // user proves the app sent that user's new position.
        idleUntil(() -> nearby(where).size() == 1);
        assertEquals(me.getUserAccount(), nearby(where).get(0).getUser_account());
    }

    /**
     * A synchronous Retrofit call; any failure, including a null body, becomes an AssertionError
     * so the test fails with its cause.
     */
    private static List<NearbyFriend> nearby(JsonObject where) {
        try {
            return api().PostNearbyFriends(where).execute().body().getFriends();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Replaces the shadow connectivity state with Wi-Fi alone (mobile cleared, no active network
     * when offline). It then broadcasts CONNECTIVITY_ACTION so the app's receiver reacts, and
     * idles so the receiver runs before the caller's checks.
     */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void offlineTheMapOffersTheDarkRoomAndBackOnlineItReloads() throws Exception {
        User other = user("13900000001", "小红", LAT, LON);
        startMap();
        fix(LAT, LON);
        settle();

        network(false);
        // While offline, the dark-room panel replaces the online map frame, and the create button
        // is hidden.
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.heiwu_rl).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.map_online_fl).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.fab_create_event).getVisibility());
        mMain.findViewById(R.id.fragment_map_heiwu).performClick();
        // The dark room is entered as an Event with id -1.
        assertEquals(-1, ((Event) nextStarted().getSerializableExtra("Event")).getmId());

        // Created while offline, so only a reload after reconnecting can bring in its marker.
        Event made = event(other, "读书会", 2, "");
        network(true);
        assertEquals(View.GONE, mMain.findViewById(R.id.heiwu_rl).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.fab_create_event).getVisibility());
        idleUntil(() -> marker(made) != null);
        assertNotNull(marker(made));
    }

    // The network watch is registered once, however often the app goes to the background and back
    @Test
    public void theNetworkWatchIsRegisteredOnceAcrossStops() {
        startMap();
        // One full trip to the background and back; any register-on-start without a matching
        // unregister would leave two receivers.
        mController.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof calnorex.abeasy.fragment.MapFragment.ConnectionChangeReceiver).count());
    }

    @Test
    public void theDrawerOpensForAUserAndBackClosesThePopupThenTheDrawer() throws Exception {
        User me = user("13900000001", "小明", LAT, LON);
        event(me, "读书会", 2, "");
        loggedIn(me);
        startMap();
        fix(LAT, LON);
        settle();

        mMain.findViewById(R.id.image_switch_event_view).performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        // The first Back closes the event popup before anything else.
        mMain.onBackPressed();
        assertFalse(popup.isShowing());

        mMain.findViewById(R.id.img_user_setting).performClick();
        idle();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.nav_view).getVisibility());
        // The first drawer item carries the account number after a label and two spaces.
        assertEquals("泛泛号:  " + me.getUserAccount(), ((android.support.design.widget.NavigationView)
                mMain.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_userinfo_calnorex).getTitle().toString());
        // The second Back closes the drawer and must not finish the activity.
        mMain.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.nav_view).getVisibility());
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void aGuestIsAskedToLogInInsteadOfGettingTheDrawer() {
        // No user is stored, so the settings icon shows the login prompt instead of opening the
        // drawer.
        startMap();
        mMain.findViewById(R.id.img_user_setting).performClick();
        assertEquals(mMain.getString(R.string.alert_msg_unlogin_view_friends),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void tappingANearbyPersonOpensAChatWithThem() throws Exception {
        User me = user("13900000001", "小明", LAT, LON);
        User other = user("13900000002", "小红", LAT, LON);
        loggedIn(me);
        startMap();
        fix(LAT, LON);
        LinearLayout strip = mMain.findViewById(R.id.fragment_map_friends);
        // The click needs both a person in the strip and a logged-in chat client, since it opens a
        // chat as the current user.
        idleUntil(() -> strip.getChildCount() > 0 && EMClient.getInstance().isLoggedInBefore());

        strip.getChildAt(0).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.getUserAccount(), chat.getStringExtra("userId"));
        assertEquals("小红", chat.getStringExtra("nickName"));
        // Chat type 1 is the value the app passes for a one-to-one chat with a nearby person.
        assertEquals(1, chat.getIntExtra("chatType", 0));
        assertEquals("小明", chat.getStringExtra("userName"));
    }

    @Test
    public void aNewMessageAndAFriendRequestLightTheBadges() throws Exception {
        User me = user("13900000001", "小明", LAT, LON);
        User other = user("13900000002", "小红", LAT, LON);
        loggedIn(me);
        startMap();
        idleUntil(() -> EMClient.getInstance().isLoggedInBefore());
        // A second chat client acts as the other user's phone; its password matches the one user()
        // used to create the chat account. Its callbacks are empty, so a failed login only shows
        // as a timeout in idleUntil.
        EMClient phone = EMClient.newDevice();
        phone.login(other.getUserAccount(), "123456", new com.hyphenate.EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        View messages = mMain.findViewById(R.id.fragment_map_message_tv);
        View friends = mMain.findViewById(R.id.fragment_map_friends_tv);
        assertEquals(View.GONE, messages.getVisibility());

        // One text message and one contact request should light the message badge and the friends
        // badge.
        phone.chatManager().sendMessage(EMMessage.createTxtSendMessage("你好", me.getUserAccount()));
        phone.contactManager().addContact(me.getUserAccount(), "加个好友");
        idleUntil(() -> messages.getVisibility() == View.VISIBLE && friends.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(View.VISIBLE, friends.getVisibility());

        // Opening the conversations clears the message badge.
        mMain.findViewById(R.id.fragment_map_conversation).performClick();
        assertEquals(View.GONE, messages.getVisibility());
    }
}
