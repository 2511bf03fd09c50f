/*
 * Checks EaseCommon's stored conversation list and its online message table on a fresh Robolectric
 * application. Conversations are inserted, listed by chat type, updated, and deleted one at a time
 * or all at once. Online messages are inserted per conversation id, looked up by message id and
 * deleted per conversation. Once every conversation is gone, GetConversationList returns null,
 * while an emptied online conversation is returned as an empty list; callers have to handle both
 * cases.
 */
package calnorex.abeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EaseCommonTest {

    private EaseCommon mEaseCommon;

    @Before
    public void setUp() {
        mEaseCommon = new EaseCommon(RuntimeEnvironment.getApplication());
    }

    /**
     * The chat type is always 1, matching the GetConversationList(1) queries below, and the
     * content is always the same, so the update test can detect its content change.
     */
    private Conversation conversation(String id, String nickName, String chatTime) {
        Conversation conversation = new Conversation();
        conversation.setConversationId(id);
        conversation.setChatType(1);
        conversation.setUserNickName(nickName);
        conversation.setChatTime(chatTime);
        conversation.setContent("你好");
        return conversation;
    }

    /**
     * Only the conversation id, message id and content are set; the delete test groups rows by the
     * conversation id.
     */
    private OnlineConversation onlineMessage(String conversationId, String msgId) {
        OnlineConversation message = new OnlineConversation();
        message.setConversationId(conversationId);
        message.setMsgId(msgId);
        message.setContent("你好");
        return message;
    }

    @Test
    public void conversationsAreListedNewestFirst() {
        // a is inserted first with the earlier time, so getting b first shows the list follows
        // chatTime rather than insert order.
        mEaseCommon.InsertConversation(conversation("a", "小明", "03月15日 14:30"));
        mEaseCommon.InsertConversation(conversation("b", "小红", "03月16日 09:00"));
        List<Conversation> list = mEaseCommon.GetConversationList(1);
        assertEquals(2, list.size());
        assertEquals("b", list.get(0).getConversationId());
        assertEquals("a", list.get(1).getConversationId());
    }

    @Test
    public void updateStoresTheUnreadCount() {
        Conversation conversation = conversation("a", "小明", "03月15日 14:30");
        mEaseCommon.InsertConversation(conversation);
        // The same object is changed and passed back, so the update finds the stored row by its
        // conversation id "a".
        conversation.setUnReadCount(3);
        conversation.setContent("在吗");
        // The method name is spelled UpdtaeConversation in EaseCommon; the call reports the one
        // row it changed.
        assertEquals(1, mEaseCommon.UpdtaeConversation(conversation));
        // Reading the row back through getConversation shows that both the unread count (3) and
        // the new content were written.
        Conversation stored = mEaseCommon.getConversation("a");
        assertEquals(3, stored.getUnReadCount());
        assertEquals("在吗", stored.getContent());
    }

    @Test
    public void conversationsAreDeletedOneOrAll() {
        mEaseCommon.InsertConversation(conversation("a", "小明", "03月15日 14:30"));
        mEaseCommon.InsertConversation(conversation("b", "小红", "03月16日 09:00"));
        mEaseCommon.InsertConversation(conversation("c", "小刚", "03月17日 10:00"));
        assertEquals(1, mEaseCommon.DeleteConversation("a"));
        assertNull(mEaseCommon.getConversation("a"));
        assertEquals(2, mEaseCommon.GetConversationList(1).size());
        // After a was deleted, two rows remain, so deleting everything reports 2.
        assertEquals(2, mEaseCommon.DeleteAllConversation());
        // An empty conversation table yields null here, not an empty list.
        assertNull(mEaseCommon.GetConversationList(1));
    }

    @Test
    public void onlineMessageExistsByMsgId() {
        // Existence is decided by msgId alone: m1 is found and m2, never inserted, is not.
        mEaseCommon.insertOnlineConversation(onlineMessage("room1", "m1"));
        assertTrue(mEaseCommon.IsExistsOnlineConversation("m1"));
        assertFalse(mEaseCommon.IsExistsOnlineConversation("m2"));
    }

    @Test
    public void deletingOnlineMessagesKeepsOtherConversations() {
        mEaseCommon.insertOnlineConversation(onlineMessage("room1", "m1"));
        mEaseCommon.insertOnlineConversation(onlineMessage("room1", "m2"));
        mEaseCommon.insertOnlineConversation(onlineMessage("room2", "m3"));
        // Both room1 rows, m1 and m2, are deleted together, giving a count of 2, while room2's m3
        // is left in place.
        assertEquals(2, mEaseCommon.deleteOnlineConversation("room1"));
        // An emptied online conversation comes back as an empty list, unlike GetConversationList.
        assertTrue(mEaseCommon.getOnlineConversationList("room1", 1).isEmpty());
        assertEquals("m3", mEaseCommon.getOnlineConversationList("room2", 1).get(0).getMsgId());
    }
}
