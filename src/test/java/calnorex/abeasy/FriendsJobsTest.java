/*
 * Robolectric tests that drive the app's friend features against the live HTTP API and the chat
 * client: friend list counters, profiles, deleting, searching, adding from search,
 * recommendations, phone contacts and new-friend requests, plus the notification a chat invitation
 * raises. Helpers first build server-side state: they register users, create their chat accounts,
 * make friendships, pending requests and shared events, and fill a fake contacts provider. Then
 * start logs "me" in and launches MainActivity, and screen helpers tap through fragments and
 * activities. Assertions read visible text, started intents, notifications and the server's friend
 * lists. Other users act through separate EMClient devices, and the invitations those devices
 * receive are collected in lists. mController is shared per test and is only set by start, so
 * lifecycle calls on it must come after start.
 */
package calnorex.abeasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import calnorex.abeasy.Service.ContactService;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.NewFriendActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.UserSearchResultFragment;
import calnorex.abeasy.model.User;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.server.ApiServer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, requests, phone contacts, recommendations and the invitation notice. */
public class FriendsJobsTest extends AppTestCase {

    /**
     * The Robolectric application. It is the context for the notification and keyguard services,
     * and shadowOf(mApp) exposes the queue of started services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Assigned by start for the MainActivity under test. Tests reuse it to pause, resume, stop or
     * restart that same activity. It stays null until start has run.
     */
    private ActivityController<MainActivity> mController;

    @Test
    public void friendListShowsFriendsAndCounters() throws Exception {
        // Three users: "me" is the one logged in. b becomes a friend, and c both sends a pending
        // request and is linked to me by an event and a phone contact.
        JsonObject me = register("13800000001"), b = register("13800000002"), c = register("13800000003");
        // befriend has b ask and me accept, so b is me's only accepted friend and fills the single
        // list row.
        befriend(b, me);
        // The pending request from c is what the unpassed counter below counts as 1.
        request(c, me, "");
        sharedEvent(me, c);
        phoneContacts("13800000003");
        MainActivity main = start(me);
        RecyclerView list = openFriendList(main);
        // The recommended counter reaches 1 because of the event c joined.
        idleUntil(() -> list.getChildCount() == 1 && "1".equals(text(main, R.id.text_view_total_recommended_friends)));
        assertEquals(account(b), text(list, R.id.text_view_calnorex_account));
        assertEquals("1", text(main, R.id.text_view_total_unpassed_friends));
        // Before ContactService has run and stored contactFriendsCount, the contacts counter is
        // expected to be hidden.
        assertFalse(main.findViewById(R.id.text_view_total_contact_friends).isShown());

        // Takes the ContactService intent that the app queued and runs it in the test: create,
        // then startCommand with flags 0 and start id 1. If no such intent was queued, the service
        // gets null.
        Robolectric.buildService(ContactService.class, startedContactService()).create().startCommand(0, 1);
        // Of the phone numbers, only c's belongs to a registered user, so the count the service
        // stores is 1.
        idleUntil(() -> SharedPreferencesUtils.getInt(main, "contactFriendsCount", -1) == 1);
        // Leaving and reopening the friend list makes it read the stored count again.
        main.onBackPressed();
        openFriendList(main);
        assertTrue(main.findViewById(R.id.text_view_total_contact_friends).isShown());
        assertEquals("1", text(main, R.id.text_view_total_contact_friends));
        // getNextStartedService consumes what it returns, and the intent above was already taken.
        // A non-null result here therefore means ContactService was started again during the back
        // press and reopen.
        assertNotNull(startedContactService());
    }

    @Test
    public void profileShowsDetailsDialsAndOpensChat() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002");
        befriend(b, me);
        MainActivity main = start(me);
        RecyclerView list = openFriendList(main);
        idleUntil(() -> list.getChildCount() == 1);
        Activity profile = openProfile(main, list, b);
        // The account line is a fixed label prefix followed by b's chat account.
        assertEquals("泛泛号:  " + account(b), text(profile, R.id.fragment_friendinfo_calnorex_name));

        // For the phone field, the assertions expect a dial intent with b's mobile as a tel: URI.
        profile.findViewById(R.id.fragment_friendinfo_tel).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getData().toString());
        // For a friend, the send button opens ChatActivity addressed to b's chat account, with
        // chatType 1.
        profile.findViewById(R.id.fragment_friendinfo_send).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(account(b), chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));
    }

    /** More than twenty people's profiles seen in one session: each avatar still shows. */
    @Test
    public void avatarsKeepShowingAfterTwentyProfiles() throws Exception {
        // Only the viewer is logged in. The loop below uploads an avatar for each other user it
        // creates.
        MainActivity main = start(register("13800000001"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7×5 PNG. The width of 7 is what tells the uploaded avatar apart from any other
        // drawable the view may hold.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // i runs from 10 to 30, so 21 users are created with mobiles 13900000010 to 13900000030,
        // more than twenty.
        for (int i = 10; i < 31; i++) {
            JsonObject user = register("139000000" + i);
            avatar(user, png.toByteArray());
            Intent intent = new Intent(main, FriendUserInfoActivity.class).putExtra("ToFriendInfo", user.get("id").getAsString());
            // Each profile is a fresh FriendUserInfoActivity built from an intent that carries
            // that user's server id.
            ImageView avatar = Robolectric.buildActivity(FriendUserInfoActivity.class, intent).setup().get()
                    .findViewById(R.id.fragment_friendinfo_img);
            // The cast assumes the avatar view holds a BitmapDrawable once the image has loaded.
            idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
            assertEquals(7, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void deleteFriend() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002");
        befriend(b, me);
        MainActivity main = start(me);
        RecyclerView list = openFriendList(main);
        idleUntil(() -> list.getChildCount() == 1);
        // With a single row, findViewById on the list reaches that row's delete button.
        list.findViewById(R.id.button_review_delete_friend).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_msg_confirm_delete_friend), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
        // GetAllMyFriends/1 lists the friendships whose status is 1, the status befriend sets.
        // After the delete, the server list must be empty.
        assertEquals(0, api("api/Friends/GetAllMyFriends/1", me, new JsonObject()).getAsJsonArray("ComposedFriends").size());
    }

    /** Two friends deleted one after the other, the second before the first reply: the third stays. */
    @Test
    public void deleteTwoFriendsInARow() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002"), c = register("13800000003");
        JsonObject d = register("13800000004");
        befriend(b, me);
        befriend(c, me);
        befriend(d, me);
        MainActivity main = start(me);
        RecyclerView list = openFriendList(main);
        idleUntil(() -> list.getChildCount() == 3);
        // The third row's account is remembered, because rows 0 and 1 are deleted next.
        String kept = text(list.getChildAt(2), R.id.text_view_calnorex_account);
        // Row indexes 0 and 1 stay valid only while the list is not redrawn between the two taps.
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).findViewById(R.id.button_review_delete_friend).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs a single queued main-looper task instead of waiting for replies. The second
            // deletion therefore starts while the first one may still be in flight.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(kept, text(list, R.id.text_view_calnorex_account));
        // The server must agree: exactly one accepted friend remains.
        assertEquals(1, api("api/Friends/GetAllMyFriends/1", me, new JsonObject()).getAsJsonArray("ComposedFriends").size());
    }

    @Test
    public void searchUsersByMobile() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002");
        MainActivity main = start(me);
        // search asserts that exactly one result row appears.
        RecyclerView results = search(main, "13800000002");
        assertEquals(account(b), text(results, R.id.text_view_calnorex_account));
    }

    @Test
    public void addFriendFromSearchResultWithMessage() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002");
        // b is logged in on its own chat client, and the returned list collects the accounts that
        // invite b.
        List<String> invitations = device(b);
        MainActivity main = start(me);
        RecyclerView results = search(main, account(b));
        results.findViewById(R.id.button_add_friend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_message)).setText("我是一号");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !invitations.isEmpty());
        // The chat invitation has to come from me's chat account.
        assertEquals(account(me), invitations.get(0));
        assertTrue(shows(main, main.getString(R.string.alert_msg_request_successfully)));
        // requests(b) is b's pending list. Its first entry holds the message typed in the dialog.
        assertEquals("我是一号", requests(b).get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void addFriendFromProfile() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // The shared event makes c the single recommendation that openRecommended waits for.
        sharedEvent(me, c);
        List<String> invitations = device(c);
        MainActivity main = start(me);
        RecyclerView list = openRecommended(main);
        Activity profile = openProfile(main, list, c);
        TextView send = profile.findViewById(R.id.fragment_friendinfo_send);
        // For someone who is not yet a friend, the send button carries the add-friend label rather
        // than the message label.
        assertEquals("加好友", send.getText().toString());
        send.performClick();
        idleUntil(() -> !invitations.isEmpty());
        assertEquals(account(me), invitations.get(0));
        assertTrue(shows(profile, profile.getString(R.string.alert_msg_request_successfully)));
        // One pending request from me is recorded for c.
        assertEquals(1, requests(c).size());
    }

    @Test
    public void incomingRequestsAreListed() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // c's request to me carries the message "hi".
        request(c, me, "hi");
        Activity newFriends = openNewFriends(start(me));
        RecyclerView list = newFriends.findViewById(R.id.recycler_view_unpassed_list);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(account(c), text(list, R.id.text_view_calnorex_account));
        // A pending incoming request shows the accept label on its button.
        assertEquals("接受", text(list, R.id.button_review_friend_request));
        // openProfile checks that tapping the row asks for c's profile by c's id.
        openProfile(newFriends, list, c);
    }

    @Test
    public void acceptRequest() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        request(c, me, "");
        Activity newFriends = openNewFriends(start(me));
        RecyclerView list = newFriends.findViewById(R.id.recycler_view_unpassed_list);
        idleUntil(() -> list.getChildCount() == 1);
        // Accepting turns the button label into the added label, and on the server me then has one
        // accepted friend.
        list.findViewById(R.id.button_review_friend_request).performClick();
        idleUntil(() -> "已添加".equals(text(list, R.id.button_review_friend_request)));
        assertEquals("已添加", text(list, R.id.button_review_friend_request));
        assertEquals(1, api("api/Friends/GetAllMyFriends/1", me, new JsonObject()).getAsJsonArray("ComposedFriends").size());
    }

    @Test
    public void friendsAmongPhoneContacts() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // The spaced number matches c's mobile, and the row shows it without spaces. The second
        // number belongs to no registered user, so only one row appears.
        phoneContacts("138 0000 0003", "13900000009");
        List<String> invitations = device(c);
        MainActivity main = start(me);
        openFriendList(main);
        main.findViewById(R.id.area_new_friends_contacts).performClick();
        // The contacts screen is placed inside MainActivity itself, so the wait is for its list to
        // exist there.
        idleUntil(() -> main.findViewById(R.id.recycler_view_unpassed_list) != null);
        RecyclerView list = main.findViewById(R.id.recycler_view_unpassed_list);
        idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("13800000003", text(row, R.id.text_view_calnorex_account));
        // Opening the contacts screen leaves the stored matched-contacts count at 1.
        assertEquals(1, SharedPreferencesUtils.getInt(main, "contactFriendsCount", -1));
        row.findViewById(R.id.button_add_friend).performClick();
        idleUntil(() -> !invitations.isEmpty());
        // After the request goes out, the row's add button shows the applied label.
        assertEquals("已申请", text(row, R.id.button_add_friend));
        assertEquals(account(me), invitations.get(0));
        openProfile(main, row, c);
    }

    /** Contacts who join later show when the screen comes back (the empty page goes), and two can be added in a row. */
    @Test
    public void contactsReloadWhenTheScreenComesBack() throws Exception {
        JsonObject me = register("13800000001");
        // Neither number is registered yet, so the contacts screen first shows its empty message.
        phoneContacts("13800000003", "13800000004");
        MainActivity main = start(me);
        openFriendList(main);
        main.findViewById(R.id.area_new_friends_contacts).performClick();
        idleUntil(() -> shows(main, "暂时没有可添加的通讯录好友"));
        assertTrue(shows(main, "暂时没有可添加的通讯录好友"));
        RecyclerView list = main.findViewById(R.id.recycler_view_unpassed_list);
        // c registers while the screen is open. The pause and resume that follow must reload the
        // contacts, drop the empty message and show c.
        JsonObject c = register("13800000003");
        mController.pause().resume();
        idleUntil(() -> list.getChildCount() == 1);
        assertFalse(shows(main, "暂时没有可添加的通讯录好友"));
        assertTrue(shows(list, "13800000003"));

        JsonObject d = register("13800000004");
        // Both contacts' devices log in only after registration, so each list records invitations
        // from this point on.
        List<String> toC = device(c), toD = device(d);
        mController.pause().resume();
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals(2, list.getChildCount());
        // Two add taps in a row. Comparing each list to List.of(account(me)) requires exactly one
        // invitation per contact, with no duplicates.
        list.getChildAt(0).findViewById(R.id.button_add_friend).performClick();
        list.getChildAt(1).findViewById(R.id.button_add_friend).performClick();
        idleUntil(() -> !toC.isEmpty() && !toD.isEmpty());
        assertEquals(List.of(account(me)), toC);
        assertEquals(List.of(account(me)), toD);
        assertEquals("已申请", text(list.getChildAt(0), R.id.button_add_friend));
        assertEquals("已申请", text(list.getChildAt(1), R.id.button_add_friend));
    }

    @Test
    public void recommendedFriendsCanBeAdded() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        sharedEvent(me, c);
        List<String> invitations = device(c);
        MainActivity main = start(me);
        RecyclerView list = openRecommended(main);
        // The recommendation row states how many events the two users shared, here 1.
        assertEquals("你与有1个活动共同参与过", text(list, R.id.text_view_calnorex_active));
        list.findViewById(R.id.button_add_friend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog sends the request. The row's label then changes to the pending
        // label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !invitations.isEmpty() && "申请中".equals(text(list, R.id.button_add_friend)));
        assertEquals("申请中", text(list, R.id.button_add_friend));
        assertEquals(1, requests(c).size());
    }

    @Test
    public void invitationNotifiesAndMarksTheMap() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        MainActivity main = start(me);
        // c invites me through its own chat client while MainActivity is already running.
        invite(c, me);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation notification is expected under id 0.
        idleUntil(() -> shadowOf(nm).getNotification(0) != null);
        assertInvitationShown(main, nm);
    }

    /** An invitation sent while I was offline reaches me when the map screen logs me in again. */
    @Test
    public void invitationWaitingWhileOfflineArrivesAtStart() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // The invitation is sent before MainActivity exists, while me's chat client is not logged
        // in.
        invite(c, me);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity main = start(me);
        idleUntil(() -> shadowOf(nm).getNotification(0) != null);
        assertInvitationShown(main, nm);
    }

    /** An invitation that comes before the map screen is up (the chat service logged in by itself) still notifies. */
    @Test
    public void invitationBeforeTheMapScreenNotifies() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // Logs the app's shared chat client in directly, with no activity started. Only the
        // notification text is checked, because no map screen exists.
        EMClient.getInstance().login(account(me), "123456", callback());
        idleUntil(() -> EMClient.getInstance().isLoggedInBefore());
        invite(c, me);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getNotification(0) != null);
        assertEquals("您有一个新的好友申请", shadowOf(shadowOf(nm).getNotification(0)).getContentText().toString());
    }

    @Test
    public void contactsOpenFromTheNewFriendsScreenAndSayWhenNoneMatch() throws Exception {
        JsonObject me = register("13800000001");
        register("13800000003");
        // The only contact number is unregistered, so the contacts screen has nothing to list.
        phoneContacts("13900000009");
        Activity newFriends = openNewFriends(start(me));
        // With no pending requests, the new-friends screen shows its empty message before the
        // contacts entry is tapped.
        idleUntil(() -> shows(newFriends, "暂时没有添加新朋友"));
        assertTrue(shows(newFriends, "暂时没有添加新朋友"));
        newFriends.findViewById(R.id.add_contact_friends).performClick();
        idleUntil(() -> shows(newFriends, "暂时没有可添加的通讯录好友"));
        assertTrue(shows(newFriends, "暂时没有可添加的通讯录好友"));
    }

    @Test
    public void emptySearchAndRecommendationsSayNothingFound() throws Exception {
        JsonObject me = register("13800000001");
        MainActivity main = start(me);
        openFriendList(main);
        // No user has this number, so the search shows the no-result string.
        submit(main, "13899999999");
        String none = main.getString(R.string.alert_msg_no_result_found);
        idleUntil(() -> shows(main, none));
        assertTrue(shows(main, none));
        // Recommendations are empty because me has shared no event yet.
        main.findViewById(R.id.area_new_friends_calnorex).performClick();
        idleUntil(() -> shows(main, "暂时没有添加推荐的朋友"));
        assertTrue(shows(main, "暂时没有添加推荐的朋友"));

        // Someone I then meet at an event shows when the screen comes back, and the empty page goes.
        JsonObject c = register("13800000003");
        sharedEvent(me, c);
        // The pause and resume should refetch the recommendations, which now include c through the
        // event.
        mController.pause().resume();
        RecyclerView list = main.findViewById(R.id.recycler_view_user_search_result);
        idleUntil(() -> list.getChildCount() == 1);
        assertTrue(shows(list, c.get("mobile").getAsString()));
        assertFalse(shows(main, "暂时没有添加推荐的朋友"));
    }

    /** The server's refusal (code 101) is shown as it comes and sends no chat invitation; my own profile can't be messaged. */
    @Test
    public void refusedRequestsShowWhy() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003");
        // c's pending request to me makes the server refuse me's request to c. Its message must be
        // shown unchanged.
        request(c, me, "");
        List<String> invitations = device(c);
        MainActivity main = start(me);
        RecyclerView results = search(main, "13800000003");
        results.findViewById(R.id.button_add_friend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shows(main, "对方已向你发送好友申请，请在新的朋友中接受"));
        assertTrue(shows(main, "对方已向你发送好友申请，请在新的朋友中接受"));
        // A refused request must not produce a chat invitation on c's device.
        assertTrue(invitations.isEmpty());

        // Opens me's own profile by my own id. The button shows the message label, and tapping it
        // only shows a toast.
        Intent own = new Intent(main, FriendUserInfoActivity.class).putExtra("ToFriendInfo", me.get("id").getAsString());
        Activity profile = Robolectric.buildActivity(FriendUserInfoActivity.class, own).setup().get();
        idleUntil(() -> "发消息".equals(text(profile, R.id.fragment_friendinfo_send)));
        profile.findViewById(R.id.fragment_friendinfo_send).performClick();
        assertEquals("不能与自己发消息哦", ShadowToast.getTextOfLatestToast());
    }

    /** Replies that come after the user left the friend list or its search are let go; one that comes while the app is in the background shows on return. */
    @Test
    public void repliesAfterLeavingTheFriendListOrItsSearchAreLetGo() throws Exception {
        JsonObject me = register("13800000001"), b = register("13800000002"), c = register("13800000003");
        befriend(b, me);
        MainActivity main = start(me);
        // Opens the friend list and leaves it right after the fragment transaction. The list's
        // replies arrive after the screen is gone, and settle lets them run.
        main.findViewById(R.id.fragment_map_friendlist).performClick();
        main.getFragmentManager().executePendingTransactions();
        back(main);
        settle();
        openFriendList(main);
        // The same for a search: the back press comes before its result.
        submit(main, "13800000003");
        back(main);
        settle();

        openFriendList(main);
        submit(main, "13800000003");
        // Pause, save state and stop put the app in the background while the search reply arrives.
        // Restarting must still show the results.
        mController.pause().saveInstanceState(new Bundle()).stop();
        settle();
        mController.start().resume();
        idleUntil(() -> main.findViewById(R.id.recycler_view_user_search_result) != null);
        RecyclerView results = main.findViewById(R.id.recycler_view_user_search_result);
        results.findViewById(R.id.button_add_friend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so the wait finishes immediately. The back press that
        // follows comes right after the add was confirmed.
        idleUntil(() -> true);
        back(main);
        settle();
        // The request sent just before leaving still reaches the server, and exactly once.
        assertEquals(1, requests(c).size());
    }

    /** Replies that come after the user left the contacts, the recommendations or a profile are let go. */
    @Test
    public void repliesAfterLeavingContactsRecommendationsOrAProfileAreLetGo() throws Exception {
        JsonObject me = register("13800000001"), c = register("13800000003"), d = register("13800000004");
        JsonObject e = register("13800000005");
        phoneContacts("13800000003");
        MainActivity main = start(me);
        openFriendList(main);
        // Opens contacts and leaves at once, then reopens them and taps add before backing out.
        main.findViewById(R.id.area_new_friends_contacts).performClick();
        main.getFragmentManager().executePendingTransactions();
        back(main);
        settle();
        main.findViewById(R.id.area_new_friends_contacts).performClick();
        idleUntil(() -> main.findViewById(R.id.button_add_friend) != null);
        main.findViewById(R.id.button_add_friend).performClick();
        back(main);
        settle();
        // The add sent from the contacts screen before leaving is recorded once for c.
        assertEquals(1, requests(c).size());
        // Opens recommendations and leaves them at once, before any reply. Only after that does e
        // share an event with me.
        main.findViewById(R.id.area_new_friends_calnorex).performClick();
        main.getFragmentManager().executePendingTransactions();
        back(main);
        settle();
        sharedEvent(me, e);
        openRecommended(main).findViewById(R.id.button_add_friend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        back(main);
        settle();
        // The request from the recommendation row, sent just before leaving, is recorded once for
        // e.
        assertEquals(1, requests(e).size());

        Intent intent = new Intent(main, FriendUserInfoActivity.class).putExtra("ToFriendInfo", d.get("id").getAsString());
        ActivityController<FriendUserInfoActivity> profile = Robolectric.buildActivity(FriendUserInfoActivity.class, intent).setup();
        idleUntil(() -> "加好友".equals(text(profile.get(), R.id.fragment_friendinfo_send)));
        profile.get().findViewById(R.id.fragment_friendinfo_send).performClick();
        // The profile is torn down right after its add tap, so the reply comes to a destroyed
        // activity.
        profile.pause().stop().destroy();
        settle();
        // The request still reaches d's pending list exactly once.
        assertEquals(1, requests(d).size());
    }

    // ------------------------------------------------------------------ screens

    /** Back as the user presses it: the first press closes the spinner, if one shows, the next leaves the screen. */
    private static void back(MainActivity main) {
        // getLatestDialog may return a dialog from earlier in the test. It is only dismissed while
        // it is still showing.
        Dialog spinner = ShadowDialog.getLatestDialog();
        if (spinner != null && spinner.isShowing()) {
            spinner.onBackPressed();
        }
        main.onBackPressed();
    }

    /** Lets the replies to the requests already sent come in and run. */
    private static void settle() {
        // The condition turns true only after one second of wall-clock time, so whatever replies
        // arrive in that second get processed.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    private MainActivity start(JsonObject me) {
        // The user must be stored as the logged-in user before MainActivity is built, so that it
        // starts as that user. Gson maps the server's JSON fields onto User.
        new Common(mApp).storeLoggedInUserInfo(new Gson().fromJson(me, User.class));
        // setup runs create, start and resume. The controller is kept so that tests can drive the
        // lifecycle later.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mController.get();
        // Returns only once the app's chat client reports a login.
        idleUntil(() -> EMClient.getInstance().isLoggedInBefore());
        return main;
    }

    private RecyclerView openFriendList(MainActivity main) {
        main.findViewById(R.id.fragment_map_friendlist).performClick();
        // The friend list appears asynchronously after the tap, so the method waits for its
        // RecyclerView before returning it.
        idleUntil(() -> main.findViewById(R.id.recycler_view_friend_list) != null);
        return main.findViewById(R.id.recycler_view_friend_list);
    }

    private RecyclerView openRecommended(MainActivity main) {
        openFriendList(main);
        main.findViewById(R.id.area_new_friends_calnorex).performClick();
        // Waits for exactly one recommendation row. This only ends when the server has exactly one
        // recommendation for me.
        idleUntil(() -> {
            RecyclerView list = main.findViewById(R.id.recycler_view_user_search_result);
            return list != null && list.getChildCount() == 1;
        });
        return main.findViewById(R.id.recycler_view_user_search_result);
    }

    private Activity openNewFriends(MainActivity main) {
        openFriendList(main);
        main.findViewById(R.id.area_new_friends).performClick();
        // The tap only records an intent. The test builds NewFriendActivity from that recorded
        // intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewFriendActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewFriendActivity.class, intent).setup().get();
    }

    /** Taps the row, checks the profile is asked for with the user's id, and opens it. */
    private Activity openProfile(Activity from, View row, JsonObject user) {
        // row may be a whole list, and findViewById then hits its first row.
        row.findViewById(R.id.recycler_friend_item_ll).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FriendUserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(user.get("id").getAsString(), intent.getStringExtra("ToFriendInfo"));
        Activity profile = Robolectric.buildActivity(FriendUserInfoActivity.class, intent).setup().get();
        // The profile counts as loaded once its phone field shows the user's mobile.
        idleUntil(() -> user.get("mobile").getAsString().equals(text(profile, R.id.fragment_friendinfo_tel)));
        assertEquals(user.get("mobile").getAsString(), text(profile, R.id.fragment_friendinfo_tel));
        return profile;
    }

    private void submit(MainActivity main, String query) {
        Toolbar toolbar = main.findViewById(R.id.tool_bar_main);
        // The search menu item may be inflated after the activity starts, so the method waits for
        // it.
        idleUntil(() -> toolbar.getMenu().findItem(R.id.action_search_location) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search_location).getActionView()).setQuery(query, true);
    }

    private RecyclerView search(MainActivity main, String query) {
        openFriendList(main);
        submit(main, query);
        // Waits until the fragment container holds a UserSearchResultFragment, then requires
        // exactly one result row.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof UserSearchResultFragment);
        RecyclerView results = main.findViewById(R.id.recycler_view_user_search_result);
        assertEquals(1, results.getChildCount());
        return results;
    }

    private Intent startedContactService() {
        Intent started;
        // Pops started-service intents and discards the ones for other services until it finds
        // ContactService's. Returns null once the queue is empty.
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (started != null && !ContactService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private void assertInvitationShown(MainActivity main, NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(0);
        // Checks the notification's title and text, and that its tap opens NewFriendActivity.
        assertEquals("申请", shadowOf(n).getContentTitle().toString());
        assertEquals("您有一个新的好友申请", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NewFriendActivity.class.getName(), open.getComponent().getClassName());
        // The marker on the map screen's friends button must be visible.
        assertTrue(main.findViewById(R.id.fragment_map_friends_tv).isShown());
        // The screen lights up, but the lock screen stays.
        KeyguardManager km = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        // A keyguard lock reports enabled, meaning the lock screen was not turned off.
        assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled());
    }

    /**
     * Searches the whole window, dialogs excluded, for the view with this id.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null when no view has the id, so comparisons against it simply fail.
        return view == null ? null : view.getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. isShown also
     * requires every ancestor to be visible, so text on hidden pages does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ other users, server data, phone contacts

    /** Another user's phone, logged in to chat; returns the accounts whose invitations reach it. */
    private static List<String> device(JsonObject user) {
        List<String> invitations = new ArrayList<>();
        // A separate client, so the invited user is logged in at the same time as the app's own
        // client.
        EMClient device = EMClient.newDevice();
        device.contactManager().setContactListener(new EMContactListener() {
            public void onContactAgreed(String username) { }
            public void onContactRefused(String username) { }
            // Only invitations are recorded. The inviter's account is added in arrival order.
            public void onContactInvited(String username, String reason) { invitations.add(username); }
            public void onContactDeleted(String username) { }
            public void onContactAdded(String username) { }
        });
        // The chat password is the same fixed one that register used to create the account.
        device.login(account(user), "123456", callback());
        idleUntil(device::isLoggedInBefore);
        return invitations;
    }

    /** The other user, logged in to the chat service on their own phone, invites me. */
    private static void invite(JsonObject from, JsonObject to) throws Exception {
        // The inviter logs in on its own client and sends the invitation with an empty reason.
        EMClient other = EMClient.newDevice();
        other.login(account(from), "123456", callback());
        idleUntil(() -> other.isLoggedInBefore());
        other.contactManager().addContact(account(to), "");
    }

    private static EMCallBack callback() {
        // All outcomes are ignored. Callers wait on isLoggedInBefore instead.
        return new EMCallBack() {
            public void onSuccess() { }
            public void onError(int code, String error) { }
            public void onProgress(int progress, String status) { }
        };
    }

    /** A user as registration leaves them: on the server, and with the chat account the app logs in with. */
    private static JsonObject register(String mobile) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("mobile", mobile);
        // The server password is "pw" followed by the mobile number, separate from the fixed chat
        // password.
        user.addProperty("password", "pw" + mobile);
        JsonObject body = new JsonObject();
        // The user goes into the body as a JSON string under "user", not as a nested object.
        body.addProperty("user", user.toString());
        // The returned User object supplies the id, token, mobile and user_account that the
        // helpers read.
        JsonObject registered = api("api/User/Register", null, body).getAsJsonObject("User");
        // The chat account is named by the server-assigned user_account and uses the fixed chat
        // password.
        EMClient.getInstance().createAccount(account(registered), "123456");
        return registered;
    }

    private static String account(JsonObject user) {
        return user.get("user_account").getAsString();
    }

    private static void avatar(JsonObject user, byte[] png) throws Exception {
        // A multipart form carrying the user's token and the PNG as the user_thumbnail file part.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", user.get("token").getAsString())
                .addFormDataPart("user_thumbnail", "a.png", RequestBody.create(MediaType.parse("image/png"), png)).build();
        String url = ApiServer.getBaseUrl() + "api/UserThumbnailAdmin/UpdateUserThumbnail";
        // The response is closed without being read or checked. The test judges success by the
        // avatar that appears.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute().close();
    }

    private static void request(JsonObject from, JsonObject to, String message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", to.get("id").getAsLong());
        body.addProperty("message", message);
        // Code 1 is required, so the helper fails the test if the server does not accept the
        // request.
        assertEquals(1, api("api/Friends/AddFriend", from, body).get("Code").getAsInt());
    }

    private static com.google.gson.JsonArray requests(JsonObject user) throws Exception {
        // Status 0 is the pending list, unlike the accepted list that the tests read with /1.
        return api("api/Friends/GetAllMyFriends/0", user, new JsonObject()).getAsJsonArray("ComposedFriends");
    }

    private static void befriend(JsonObject from, JsonObject to) throws Exception {
        request(from, to, "");
        JsonObject body = new JsonObject();
        // Accepts the first pending entry by its fid. When `to` has several pending requests, the
        // one accepted is whichever the server lists first.
        body.addProperty("friendId", requests(to).get(0).getAsJsonObject().get("fid").getAsLong());
        body.addProperty("status", 1);
        api("api/Friends/UpdateFriendshipStatus", to, body);
    }

    private static void sharedEvent(JsonObject owner, JsonObject guest) throws Exception {
        JsonObject event = new JsonObject();
        event.addProperty("event_name", "聚会");
        JsonObject body = new JsonObject();
        body.add("event", event);
        // The new event's id is read from Data.event in the reply. The guest then joins that
        // event, which links the two users.
        long id = api("api/EventAdmin/addEvent", owner, body).getAsJsonObject("Data").getAsJsonObject("event")
                .get("id").getAsLong();
        JsonObject join = new JsonObject();
        join.addProperty("event_id", id);
        api("api/EventAdmin/JoinEventByEventId", guest, join);
    }

    private static JsonObject api(String path, JsonObject user, JsonObject body) throws Exception {
        // The token is written into the caller's body object, which is modified in place.
        // Registration passes a null user and sends no token.
        if (user != null) {
            body.addProperty("token", user.get("token").getAsString());
        }
        // Every call is a JSON POST to the server's base URL plus the path.
        HttpURLConnection http = (HttpURLConnection) new URL(ApiServer.getBaseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection.getInputStream throws on an error status, so the test fails instead of
        // parsing an error body. The reply must be a JSON object.
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Fills the device's contacts provider and lets the app read it again, as it does at start. */
    private static void phoneContacts(String... mobiles) {
        // Read by PhoneContacts.query, which returns these numbers in this order.
        PhoneContacts.sMobiles = mobiles;
        // The app's name-to-contact cache is static: in this JVM it still holds the earlier tests' contacts.
        BaseAppliaction.mapContact.clear();
        // Registers the fake provider under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Reloads contacts the way the app does at start. The wait and the assertion require
        // exactly one loaded contact per number.
        BaseAppliaction.getBaseApp().loadContact();
        idleUntil(() -> BaseAppliaction.getBaseApp().contactlist.size() == mobiles.length);
        assertEquals(mobiles.length, BaseAppliaction.getBaseApp().contactlist.size());
    }

    /**
     * A read-only contacts provider that serves the numbers in sMobiles.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Set by phoneContacts before any query. query reads its length, so it must not be null
         * when the provider is asked.
         */
        static String[] sMobiles;

        @Override
        public boolean onCreate() {
            // There is nothing to prepare. Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection. Each row supplies exactly two values, a
            // generated name and a number, so MatrixCursor.addRow throws unless the projection has
            // exactly two columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < sMobiles.length; i++) {
                cursor.addRow(new Object[] {"联系人" + i, sMobiles[i]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Writes and type queries are not supported: they return null or zero and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
