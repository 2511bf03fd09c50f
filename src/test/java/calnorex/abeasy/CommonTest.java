/*
 * Checks that Common keeps the logged-in user and event messages in local storage on a fresh
 * Robolectric application. The user tests round-trip one record through store, update and remove,
 * reading it back each time with getCurrentUser. The message tests insert rows and read them back
 * filtered by event id or found by exact timestamp. Each test gets its own Common in setUp, and
 * the first test expects no current user before anything is stored.
 */
package calnorex.abeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.utils.Common;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private Common mCommon;

    @Before
    public void setUp() {
        mCommon = new Common(RuntimeEnvironment.getApplication());
    }

    /**
     * Id, account and token are fixed and only the nickname varies, so the update test can detect
     * the change from the nickname alone.
     */
    private User user(String nickName) {
        User user = new User();
        user.setId(7);
        user.setUserAccount("ab12cd34");
        user.setToken("token-7");
        user.setNickName(nickName);
        return user;
    }

    private EventMessage message(long eventId, String content, String timeStamp) {
        EventMessage message = new EventMessage();
        message.setEventId(eventId);
        message.setMessageContent(content);
        message.setTimeStamp(timeStamp);
        return message;
    }

    @Test
    public void storedUserIsTheCurrentUser() {
        assertNull(mCommon.getCurrentUser());
        // Only a positive result is required here, not a particular value, so the test does not
        // depend on what number storeLoggedInUserInfo reports.
        assertTrue(mCommon.storeLoggedInUserInfo(user("小明")) > 0);
        User current = mCommon.getCurrentUser();
        assertEquals(7, current.getId());
        assertEquals("ab12cd34", current.getUserAccount());
        assertEquals("token-7", current.getToken());
        assertEquals("小明", current.getNickName());
    }

    @Test
    public void updateChangesTheStoredUser() {
        mCommon.storeLoggedInUserInfo(user("小明"));
        // Exactly one stored user record is expected to change when the same id is stored again
        // with a new nickname.
        assertEquals(1, mCommon.updateLocalUserInfo(user("小红")));
        assertEquals("小红", mCommon.getCurrentUser().getNickName());
    }

    @Test
    public void removeLeavesNoCurrentUser() {
        mCommon.storeLoggedInUserInfo(user("小明"));
        // Removal reports one record, after which getCurrentUser falls back to null as it did
        // before anything was stored.
        assertEquals(1, mCommon.removeLocalUserInfo());
        assertNull(mCommon.getCurrentUser());
    }

    @Test
    public void eventMessagesAreListedPerEventInInsertOrder() {
        // The event-2 message is inserted between the two event-1 messages, so a filter that
        // ignored the event id would return three rows.
        mCommon.InsertEventMessage(message(1, "你好", "t1"));
        mCommon.InsertEventMessage(message(2, "别的活动", "t2"));
        mCommon.InsertEventMessage(message(1, "再见", "t3"));
        // With the second argument 1, the two event-1 rows come back in insert order, t1 before
        // t3, and the event-2 row is skipped.
        List<EventMessage> messages = mCommon.GetEventMessageList(1, 1);
        assertEquals(2, messages.size());
        assertEquals("你好", messages.get(0).getMessageContent());
        assertEquals("再见", messages.get(1).getMessageContent());
    }

    @Test
    public void eventMessageExistsByTimestamp() {
        mCommon.InsertEventMessage(message(1, "你好", "1500000000000"));
        // The lookup matches the whole timestamp string, so a value differing only in its last
        // digit is reported as absent.
        assertTrue(mCommon.IsExistsEventMessage("1500000000000"));
        assertFalse(mCommon.IsExistsEventMessage("1500000000001"));
    }
}
