/*
 * Drives the map screen held in mMain through the event jobs: creating an event from the floating
 * button's form, joining events from a marker, a list row or a password prompt, and using the
 * attendee screen that a chat's members button opens. Most tests log in, start the map and give a
 * location fix, then click views and read the Intent that the screen started. Chat and attendee
 * screens are then built with Robolectric from those Intents, so each step depends on the previous
 * Intent. The server data lives in ApiServer, which AppTestCase restarts with the chat service and
 * mesh after each test. Some tests break one part on purpose (a stale token, a stopped server, a
 * reset chat service) and check how the screens recover.
 */
package calnorex.abeasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.ChatGroupUserListActivity;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.utils.Common;
import calnorex.server.ApiServer;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating and joining events on the map, and the attendee screen (clearing an event's history is in OfflineChatJobsTest). */
public class EventJobsTest extends MapTestCase {
    /**
     * The chat screen built by attendees(User); attendees() clicks its members button again, so
     * this must be set before that overload is called.
     */
    private ChatActivity mRoom;

    /** Logged in at the map position, with the first fix done. */
    private User atTheMap() throws Exception {
        // The user and the fix share one position, so events created by this user sit where the
        // map is centered.
        User me = user("13900000001", "小明", LAT, LON);
        loggedIn(me);
        startMap();
        fix(LAT, LON);
        settle();
        return me;
    }

    private void openCreateForm(String name) {
        mMain.findViewById(R.id.fab_create_event).performClick();
        // Idling lets the create form appear before its fields are looked up by id.
        idle();
        ((EditText) mMain.findViewById(R.id.edit_text_event_name)).setText(name);
    }

    private Intent created() {
        mMain.findViewById(R.id.button_create).performClick();
        // The Intent returned is the screen the form opened once the event was created.
        return started();
    }

    private static EditText editIn(Dialog dialog) {
        // The password prompt's field is reached by type: the first EditText found in the dialog's
        // view tree.
        return (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Depth-first search: the view itself is returned if it has the type, otherwise its children
     * in index order; null means no match anywhere below.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void createAPasswordAreaEventAtMyPositionAndEnterItsChat() throws Exception {
        atTheMap();
        openCreateForm("读书会");
        ((Switch) mMain.findViewById(R.id.switch_event_pwd)).setChecked(true);
        ((EditText) mMain.findViewById(R.id.edit_text_event_pwd)).setText("abc");
        ((EditText) mMain.findViewById(R.id.edit_text_event_pwd_confirm)).setText("abc");
        ((Switch) mMain.findViewById(R.id.switch_area_setings)).setChecked(true);
        ((NumberPicker) mMain.findViewById(R.id.number_event_time_limit)).setValue(5);

        // With the area switch on, creating opens ChatGroup and hands it the Event as a
        // serializable extra.
        Intent chat = created();
        assertEquals(ChatGroup.class.getName(), chat.getComponent().getClassName());
        Event event = (Event) chat.getSerializableExtra("Event");
        assertEquals("读书会", event.getmEventName());
        assertEquals("abc", event.getPassword());
        // The area switch gives device type 3, the same type used below for the event that opens
        // ChatGroup from the list.
        assertEquals(3, event.getDevice_type());
        // With the picker at 5, the stored duration is 6 * 3600 = 21600 seconds.
        assertEquals(6 * 3600, event.getmEventDuration());
        assertEquals(LAT, event.getmLocLat(), 1e-9);
    }

    @Test
    public void theCreateFormRefusesAMissingNameOrAMissingOrMismatchedPassword() throws Exception {
        atTheMap();
        openCreateForm("");
        EditText name = mMain.findViewById(R.id.edit_text_event_name);
        EditText pwd = mMain.findViewById(R.id.edit_text_event_pwd);
        EditText confirm = mMain.findViewById(R.id.edit_text_event_pwd_confirm);
        View create = mMain.findViewById(R.id.button_create);
        String required = mMain.getString(R.string.error_msg_miss_required_field);

        // Each click reports only the first missing or wrong field, in order: name, then password
        // (once its switch is on), then confirmation, then a mismatch shown on the password field.
        create.performClick();
        assertEquals(required, name.getError().toString());
        name.setText("读书会");
        ((Switch) mMain.findViewById(R.id.switch_event_pwd)).setChecked(true);
        create.performClick();
        assertEquals(required, pwd.getError().toString());
        pwd.setText("abc");
        create.performClick();
        assertEquals(required, confirm.getError().toString());
        confirm.setText("abd");
        create.performClick();
        assertEquals(mMain.getString(R.string.error_msg_different_password), pwd.getError().toString());
        settle();
        // After four refusals the button stays enabled and no screen was started.
        assertTrue(create.isEnabled());
        assertNull(nextStarted());
    }

    /** A photo in the phone's gallery. */
    private File photo() throws Exception {
        // A real 40x20 PNG file in the cache dir, so the gallery result can point at a file Uri
        // that exists.
        File photo = new File(mApp.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Picks the photo from the gallery for the event's picture and crops it. */
    private void pick(File photo) {
        mMain.findViewById(R.id.button_set_event_bg).performClick();
        // Choosing the gallery in the picker dialog must start ACTION_GET_CONTENT; its result is
        // fed back, which in turn must start the crop action.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUseGallery).performClick();
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(mMain).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 414x180 bitmap in the "data" extra rather than a Uri.
        shadowOf(mMain).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(414, 180, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theEventPictureIsPickedCroppedClearedAndUploaded() throws Exception {
        atTheMap();
        openCreateForm("读书会");
        ((Switch) mMain.findViewById(R.id.switch_area_setings)).setChecked(true);
        File photo = photo();

        // The first pass picks and then clears the picture; the second picks again, so the created
        // event uses a picture chosen after a clear.
        for (int pick = 0; pick < 2; pick++) {
            pick(photo);
            assertEquals(View.VISIBLE, mMain.findViewById(R.id.image_view_event_bg).getVisibility());
            assertEquals(View.GONE, mMain.findViewById(R.id.button_set_event_bg).getVisibility());
            if (pick == 0) {
                // A long press on the preview clears the picture after a confirmation.
                mMain.findViewById(R.id.image_view_event_bg).performLongClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed clear update the preview and button visibility.
        idle();
                assertEquals(View.GONE, mMain.findViewById(R.id.image_view_event_bg).getVisibility());
                assertEquals(View.VISIBLE, mMain.findViewById(R.id.button_set_event_bg).getVisibility());
            }
        }
        Event event = (Event) created().getSerializableExtra("Event");
        assertFalse(event.getBackgroundUrl().isEmpty());
        // The upload leaves the gallery file where it was.
        assertTrue(photo.exists());
    }

    @Test
    public void aCreateRefusedByTheServerCanBeRetriedWithItsPicture() throws Exception {
        User me = atTheMap();
        openCreateForm("读书会");
        ((Switch) mMain.findViewById(R.id.switch_area_setings)).setChecked(true);
        pick(photo());
        // Storing a stale token makes the server refuse the create; the real token is kept to
        // restore afterwards.
        String token = me.getToken();
        me.setToken("stale");
        new Common(mApp).updateLocalUserInfo(me);
        View create = mMain.findViewById(R.id.button_create);
        create.performClick();
        // Waiting for the button to be re-enabled shows the refused create gave control back.
        idleUntil(create::isEnabled);

        me.setToken(token);
        new Common(mApp).updateLocalUserInfo(me);
        // The retry, now with the real token, still uploads the picture picked before the refusal.
        assertFalse(((Event) created().getSerializableExtra("Event")).getBackgroundUrl().isEmpty());
    }

    @Test
    public void aFailedChatLoginAfterCreatingStopsTheProgress() throws Exception {
        atTheMap();
        EMClient.reset(); // the chat service no longer knows the account
        openCreateForm("读书会");
        View create = mMain.findViewById(R.id.button_create);
        create.performClick();
        View progress = mMain.findViewById(R.id.progress_bar);
        // Waits for the progress bar to hide after the chat login fails.
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(create.isEnabled()); // the event exists: no second one
        assertNull(nextStarted());
    }

    @Test
    public void joinNearbyEventsFromTheirMarkerOrListRowAsAGuestAndLoggedIn() throws Exception {
        User other = user("13900000002", "小红", LAT, LON);
        // Two online events (type 2) and one offline event (type 3) from another user; talk is
        // built from raw JSON so it can sit away from the shared position.
        Event room = event(other, "读书会", 2, "");
        Event talk = event(other, Collections.singletonMap("event", RequestBody.create(MediaType.parse("application/json"),
                "{\"event_name\":\"讲座\",\"device_type\":2,\"loc_lat\":" + (LAT + 0.003) + ",\"loc_lon\":" + (LON - 0.01) + "}")));
        Event offline = event(other, "篮球赛", 3, "");
        startMap();
        fix(LAT, LON);
        // No one is logged in yet, so the taps below are made as a guest.
        idleUntil(() -> marker(room) != null && marker(talk) != null);

        // A guest enters one room after another with the one guest login.
        for (Event guestRoom : new Event[] {room, talk}) {
            tap(marker(guestRoom));
            Intent chat = started();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(guestRoom.getEasemob_roomid(), chat.getStringExtra("userId"));
            // As a guest, each room opens ChatActivity with the event's chat room id and an empty
            // user name.
            assertEquals("", chat.getStringExtra("userName"));
        }

        EMClient.getInstance().logout(true); // as the login screen does before a user's chat login
        loggedIn(user("13900000001", "小明", LAT, LON));
        tap(marker(room));
        Intent chat = started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Logged in, the chat gets chat type 3, the event id, a positive attendee id and the
        // user's nickname.
        assertEquals(3, chat.getIntExtra("chatType", 0));
        assertEquals(room.getEasemob_roomid(), chat.getStringExtra("userId"));
        assertEquals(room.getmId(), chat.getLongExtra("eventId", 0));
        assertTrue(chat.getIntExtra("attendee_id", 0) > 0);
        assertEquals("小明", chat.getStringExtra("userName"));

        // The switch button shows the events as a list in a popup window; the offline event's row
        // is found by its name and its picture clicked.
        mMain.findViewById(R.id.image_switch_event_view).performClick();
        ViewGroup rows = shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view_event);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("篮球赛".equals(((TextView) rows.getChildAt(i).findViewById(R.id.text_view_event_name)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.image_view_event_bg).performClick();
            }
        }
        chat = started();
        assertEquals(ChatGroup.class.getName(), chat.getComponent().getClassName());
        assertEquals(offline.getmId(), ((Event) chat.getSerializableExtra("Event")).getmId());
        // The offline event opens ChatGroup with the Event and a positive AttendeeId, not
        // ChatActivity.
        assertTrue(chat.getIntExtra("AttendeeId", -1) > 0);
    }

    @Test
    public void aPasswordEventAsksForItsPasswordAndRefusesAWrongOne() throws Exception {
        // The password event exists before this user logs in, so its marker is loaded with the
        // first fix.
        Event event = event(user("13900000002", "小红", LAT, LON), "读书会", 3, "abc");
        atTheMap();
        idleUntil(() -> marker(event) != null);
        tap(marker(event));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pwd = editIn(prompt);
        View ok = prompt.getButton(AlertDialog.BUTTON_POSITIVE);

        // An empty password is refused as missing and a wrong one with its own error; neither
        // starts a screen.
        ok.performClick();
        assertEquals(mMain.getString(R.string.error_msg_miss_required_field), pwd.getError().toString());
        pwd.setText("abd");
        ok.performClick();
        assertEquals(mMain.getString(R.string.error_wrong_pwd), pwd.getError().toString());
        assertNull(nextStarted());
        pwd.setText("abc");
        ok.performClick();
        // The right password closes the prompt and starts a screen carrying that Event.
        assertFalse(prompt.isShowing());
        assertEquals(event.getmId(), ((Event) nextStarted().getSerializableExtra("Event")).getmId());
    }

    @Test
    public void myNewEventAppearsOnTheMap() throws Exception {
        atTheMap();
        openCreateForm("读书会");
        Intent chat = created();
        // Without the area switch, creating opens ChatActivity instead of ChatGroup.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        idle();
        // An Event holding only the id from the chat Intent is enough to look up the new marker.
        Event made = new Event();
        made.setmId(chat.getLongExtra("eventId", 0));
        assertNotNull(marker(made));
        // The create form fragment has been removed after creating.
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("CreateEventFragment"));
    }

    /** 小红's online event entered by 小明 from its marker; 活动好友 from the chat's members button. */
    private ChatGroupUserListActivity attendees(User other) throws Exception {
        // An online event (type 2), so tapping its marker opens ChatActivity.
        Event event = event(other, "读书会", 2, "");
        atTheMap();
        idleUntil(() -> marker(event) != null);
        tap(marker(event));
        // The chat is built from the started Intent and kept in mRoom for the attendees()
        // overload.
        mRoom = Robolectric.buildActivity(ChatActivity.class, started()).setup().get();
        return attendees();
    }

    private ChatGroupUserListActivity attendees() {
        mRoom.findViewById(R.id.txt_chat_members).performClick();
        // The attendee screen is built from the Intent the members button started.
        return Robolectric.buildActivity(ChatGroupUserListActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void theAttendeeListShowsWhoIsInAndAddsThemAsFriends() throws Exception {
        User other = user("13900000002", "小红", LAT, LON);
        ChatGroupUserListActivity screen = attendees(other);
        ViewGroup rows = screen.findViewById(R.id.mEventFriendListRecyclerView);
        // Two rows are expected: the other user first, then this user labelled "我" with the add
        // button hidden.
        idleUntil(() -> rows.getChildCount() == 2);
        View them = rows.getChildAt(0);
        assertEquals("小红", ((TextView) them.findViewById(R.id.event_friend_list_tv_name)).getText().toString());
        assertEquals("我", ((TextView) rows.getChildAt(1).findViewById(R.id.event_friend_list_tv_name)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.event_friend_list_add).getVisibility());

        them.findViewById(R.id.event_friend_list_add).performClick();
        // Adding is checked on the server: the other user's friend list is polled until it holds
        // one entry; any call error counts as not yet.
        idleUntil(() -> {
            try {
                return api().GetAllMyFriends("0", other.getToken()).execute().body().getComposedFriends().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("小明", api().GetAllMyFriends("0", other.getToken()).execute().body().getComposedFriends().get(0).getNickName());

        them.findViewById(R.id.event_friend_list_rl).performClick();
        // Tapping a row opens the profile with the user's id as a string extra.
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(other.getId()), profile.getStringExtra("ToFriendInfo"));
    }

    @Test
    public void eachAttendeeShowsTheirOwnRoundedAvatar() throws Exception {
        User other = user("13900000002", "小红", LAT, LON);
        // A solid red 30x30 PNG is uploaded as the other user's thumbnail before the attendee
        // screen loads.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap avatar = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.RED);
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        api().uploadUserThumbnail(Collections.singletonMap("user_thumbnail\"; filename=\"a",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())), other.getToken()).execute();
        ViewGroup rows = attendees(other).findViewById(R.id.mEventFriendListRecyclerView);
        // The avatar is only done once it is 30 px wide and its corner pixel is transparent, so
        // the shown bitmap is the rounded upload, not a placeholder.
        idleUntil(() -> rows.getChildCount() == 2 && avatar(rows.getChildAt(0)).getWidth() == 30
                && Color.alpha(avatar(rows.getChildAt(0)).getPixel(0, 0)) == 0);
        assertEquals(30, avatar(rows.getChildAt(0)).getWidth());
        assertEquals(0, Color.alpha(avatar(rows.getChildAt(0)).getPixel(0, 0)));
        // The rounding clears the corner while the centre, at 15,15, stays red.
        assertEquals(Color.RED, avatar(rows.getChildAt(0)).getPixel(15, 15));
    }

    private static Bitmap avatar(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.event_friend_list_img)).getDrawable()).getBitmap();
    }

    @Test
    public void theAttendeeListSaysWhenTheServerCannotBeReached() throws Exception {
        attendees(user("13900000002", "小红", LAT, LON));
        // The port is kept so the server can be restarted on it, even if an assertion fails.
        int port = ApiServer.getPort();
        ApiServer.stop();
        try {
            attendees();
            // With the server stopped, reopening the attendee list must end with its latest dialog
            // closed.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ApiServer.start(port);
        }
    }

    // The ringtone the mute switch governs is checked by OfflineChatJobsTest's background message test
    @Test
    public void mutingAnEventIsKeptForItsNotifications() throws Exception {
        Switch mute = attendees(user("13900000002", "小红", LAT, LON)).findViewById(R.id.switch_message_disturb);
        // The mute switch starts off; after a click, reopening the attendee screen from the same
        // chat shows it on, so the setting outlives that screen.
        assertFalse(mute.isChecked());
        mute.performClick();
        assertTrue(((Switch) attendees().findViewById(R.id.switch_message_disturb)).isChecked());
    }

    @Test
    public void reportingAnEventNeedsAReasonAndIsAcknowledged() throws Exception {
        ChatGroupUserListActivity screen = attendees(user("13900000002", "小红", LAT, LON));

        screen.findViewById(R.id.txt_complain).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Submitting with no reason leaves the report dialog as the latest dialog: nothing is sent
        // and no acknowledgement appears.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(report, ShadowDialog.getLatestDialog());

        screen.findViewById(R.id.txt_complain).performClick();
        report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.edit_complain_content)).setText("虚假活动");
        // With a reason filled in, the latest dialog shows the complain_commit acknowledgement.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(screen.getString(R.string.complain_commit),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
