/*
 * Shows one conversation as a two-line list and sends plain text into it. onResume opens the
 * conversation, registers mMessageListener, clears unread counts and rebuilds mRows through
 * loadHistory; onPause removes the listener, so incoming messages refresh the list only while the
 * screen is in front. A send goes through the chat service, and its success callback stores the
 * room row, updates the stored conversation with saveConversation and reloads the list. Every
 * reload clears mRows and rebuilds it from storage, so the list never keeps a row that storage
 * lacks.
 */
package calnorex.abeasy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.HashMapUser;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatGroupUserListActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * The online chat of ChatActivity: chatType 1 is one-to-one with userId, chatType 3 the chat room
 * userId of an event. Room history is the online_conversation rows BaseAppliaction stores, one-to-one
 * history the chat service's conversation.
 */
public class ChatFragment extends BaseChatFragment {
    // 1 文本, 2 大表情, 3 图片, 4 位置, 5 语音, 6 视频 (online_conversation categories)
    private static final String[] CATEGORY_LABELS = {"", "", "", "[图片]", "[位置]", "[声音]", "[视频]"};

    private View mView;
    private ListView mChatListView;
    private EditText mMessageEditText;
    private Button mSendButton;
    private TextView mMembersTextView;

    // Each row is {name, content, "1" for my own message}.
    private List<String[]> mRows = new ArrayList<>();
    /**
     * Backs mRows directly, so loadHistory refills that list and then only needs
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String[]> mAdapter;

    private EaseCommon easeCommon;
    private Common mCommonKits;
    private String mNickName;
    private String mAvatar;
    private String mFriendAvatar;
    private String mUserName;
    private long mEventId;
    /**
     * -1 when the arguments carry no attendee id; it is sent with room messages, passed to the
     * member list and stored on the room conversation.
     */
    private int mAttendeeId;

    /**
     * A matching message triggers a full reload from storage rather than appending that one
     * message, with view work posted through runOnUiThread.
     */
    private EMMessageListener mMessageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                // Rooms match on the recipient, which is the room id; one-to-one chats match
                // single-chat messages whose sender is the friend. A batch holding three matching
                // messages posts three reloads.
                boolean isThisChat = chatType == 3 ? TextUtils.equals(message.getTo(), toChatUsername)
                        : message.getChatType() == EMMessage.ChatType.Chat && TextUtils.equals(message.getFrom(), toChatUsername);
                // getActivity() is null once the fragment is detached, and the posted work needs
                // the activity.
                if (isThisChat && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing unread first keeps messages that arrive while the chat is
                            // open from counting as unread.
                            resetUnread();
                            loadHistory();
                        }
                    });
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> message) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    /**
     * Callers put chatType, userId, nickName and the other keys read in onCreate into args.
     */
    public static ChatFragment newInstance(Bundle args) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = getArguments();
        // Defaults to the one-to-one chat; userId is read with no default.
        chatType = fragmentArgs.getInt("chatType", 1);
        toChatUsername = fragmentArgs.getString("userId");
        mNickName = fragmentArgs.getString("nickName");
        if (mNickName == null) {
            // The notification of a one-to-one message carries only friends' nicknames.
            mNickName = HashMapUser.userNickNameHashMap.get(toChatUsername);
        }
        // avatar and userName fall back to empty strings, which sendTextMessage sends as
        // attributes; friendAvatar may stay null and is only stored for one-to-one chats.
        mAvatar = fragmentArgs.getString("avatar", "");
        mFriendAvatar = fragmentArgs.getString("friendAvatar");
        mUserName = fragmentArgs.getString("userName", "");
        // -1 marks a missing event id; rooms send it as a string attribute and store it as the
        // conversation user name.
        mEventId = fragmentArgs.getLong("eventId", -1);
        mAttendeeId = fragmentArgs.getInt("attendee_id", -1);

        // EaseCommon reads and writes stored conversations and room rows; Common supplies the
        // current user for the friendId attribute.
        easeCommon = new EaseCommon(getActivity());
        mCommonKits = new Common(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        // initView must run first, because setUpView attaches the adapter and listeners to the
        // views it finds.
        initView();
        setUpView();
        return mView;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(mNickName);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mChatListView = (ListView) mView.findViewById(R.id.list_chat);
        mMessageEditText = (EditText) mView.findViewById(R.id.edit_chat_message);
        mSendButton = (Button) mView.findViewById(R.id.button_chat_send);
        mMembersTextView = (TextView) mView.findViewById(R.id.txt_chat_members);
    }

    @Override
    protected void setUpView() {
        // Uses the platform two-line item layout; getView sets both texts itself, since the plain
        // ArrayAdapter would only write the array's toString into text1.
        mAdapter = new ArrayAdapter<String[]>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mRows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                String[] row = getItem(position);
                TextView name = (TextView) view.findViewById(android.R.id.text1);
                TextView content = (TextView) view.findViewById(android.R.id.text2);
                name.setText(row[0]);
                content.setText(row[1]);
                // Rows marked "1" are mine and align to the end; all others align to the start.
                int gravity = "1".equals(row[2]) ? Gravity.END : Gravity.START;
                name.setGravity(gravity);
                content.setGravity(gravity);
                return view;
            }
        };
        mChatListView.setAdapter(mAdapter);
        // Keeps the list scrolled to the newest row each time the data changes.
        mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mMessageEditText.getText().toString().trim();
                // The text is trimmed first, so whitespace-only input is never sent.
                if (!TextUtils.isEmpty(content)) {
                    sendTextMessage(content);
                }
            }
        });

        // Only an event's room has an attendee list.
        mMembersTextView.setVisibility(chatType == 3 ? View.VISIBLE : View.GONE);
        if (chatType == 3) {
            mMembersTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    // Request code 4 stays clear of the base class's codes 1 to 3.
                    startActivityForResult(new Intent(getActivity(), ChatGroupUserListActivity.class)
                            .putExtra("networkType", 4)
                            .putExtra("eventId", mEventId)
                            .putExtra("attendee_id", mAttendeeId)
                            .putExtra("conversationId", toChatUsername), 4);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening a room conversation also joins the room, so its messages reach this user.
        if (EMClient.getInstance().isLoggedInBefore()) {
            // The final true asks the service to create the conversation if it is absent, with the
            // type EaseCommonUtils maps from chatType.
            EMClient.getInstance().chatManager().getConversation(toChatUsername, EaseCommonUtils.getConversationType(chatType), true);
        }
        // Added here and removed in onPause, so the listener is registered once per resume.
        EMClient.getInstance().chatManager().addMessageListener(mMessageListener);
        resetUnread();
        loadHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
    }

    /**
     * Clears unread state both in the local conversation table and in the chat service; the stored
     * row is written back only when its count was above zero.
     */
    private void resetUnread() {
        Conversation conversation = easeCommon.getConversation(toChatUsername);
        if (conversation != null && conversation.getUnReadCount() > 0) {
            conversation.setUnReadCount(0);
            easeCommon.UpdtaeConversation(conversation);
        }
        // Without a login the service conversation is skipped.
        EMConversation conversationEM = EMClient.getInstance().isLoggedInBefore()
                ? EMClient.getInstance().chatManager().getConversation(toChatUsername) : null;
        if (conversationEM != null) {
            conversationEM.markAllMessagesAsRead();
        }
    }

    /**
     * Rooms read their stored rows from easeCommon; one-to-one chats read every message of the
     * service conversation, which needs a login, so without one the list stays empty.
     */
    private void loadHistory() {
        mRows.clear();
        if (chatType == 3) {
            List<OnlineConversation> onlineConversations = easeCommon.getOnlineConversationList(toChatUsername, 1);
            if (onlineConversations != null) {
                for (OnlineConversation row : onlineConversations) {
                    boolean isMine = row.getDirection() == 1;
                    String name = isMine ? "我" : HashMapUser.userNickNameHashMap.get(row.getFrom());
                    // Categories 1 and 2 show their stored text and higher ones a label, so a
                    // category 5 row reads "[声音]"; the label array covers categories up to 6.
                    String content = row.getCategory() <= 2 ? row.getContent() : CATEGORY_LABELS[row.getCategory()];
                    // Falls back to the raw sender id when the nickname map has no entry for it.
                    mRows.add(new String[]{name == null ? row.getFrom() : name, content, isMine ? "1" : "0"});
                }
            }
        } else if (EMClient.getInstance().isLoggedInBefore()) {
            EMConversation conversationEM = EMClient.getInstance().chatManager().getConversation(toChatUsername);
            if (conversationEM != null) {
                for (EMMessage message : conversationEM.getAllMessages()) {
                    // A message is mine when its sender equals the logged-in user; other messages
                    // show the friend's nickname.
                    boolean isMine = TextUtils.equals(message.getFrom(), EMClient.getInstance().getCurrentUser());
                    mRows.add(new String[]{isMine ? "我" : mNickName, getContent(message), isMine ? "1" : "0"});
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only text bodies show their text; image, location, voice and video become bracketed labels,
     * and every other type reads "[文件]".
     */
    private String getContent(EMMessage message) {
        if (message.getType() == EMMessage.Type.TXT) {
            return ((EMTextMessageBody) message.getBody()).getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            return "[图片]";
        } else if (message.getType() == EMMessage.Type.LOCATION) {
            return "[位置]";
        } else if (message.getType() == EMMessage.Type.VOICE) {
            return "[声音]";
        } else if (message.getType() == EMMessage.Type.VIDEO) {
            return "[视频]";
        }
        return "[文件]";
    }

    /**
     * Sends the text with the attributes BaseAppliaction reads when it arrives; once sent, the
     * message is stored for this list and the conversation row is updated.
     */
    private void sendTextMessage(final String content) {
        // The recipient is the friend's id or the room id; the message is marked as a room message
        // only for chatType 3.
        final EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        // One millisecond value is shared by the room attribute and the stored room row, so both
        // carry the same stamp.
        final String time = String.valueOf(System.currentTimeMillis());
        message.setAttribute("thumbnail_url", mAvatar);
        message.setAttribute("username", mUserName);
        if (chatType == 3) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
            message.setAttribute("msgId", message.getMsgId());
            // friendId is an empty string when no current user is known.
            message.setAttribute("friendId", mCommonKits.getCurrentUser() == null ? "" : String.valueOf(mCommonKits.getCurrentUser().getId()));
            message.setAttribute("nickName", mNickName);
            message.setAttribute("eventId", String.valueOf(mEventId));
            message.setAttribute("attendee_id", mAttendeeId);
            message.setAttribute("time", time);
        }
        // Set before sendMessage so the callback is in place when the send completes.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The input is cleared only after success, so failed text stays in the box
                        // for another try.
                        mMessageEditText.setText("");
                        if (chatType == 3) {
                            // Rooms keep their own copy of sent text as a category 1, direction 1
                            // row, which loadHistory then shows as mine.
                            OnlineConversation onlineConversation = new OnlineConversation();
                            onlineConversation.setConversationId(toChatUsername);
                            onlineConversation.setFrom(message.getFrom());
                            onlineConversation.setMsgId(message.getMsgId());
                            onlineConversation.setTimeStamp(time);
                            onlineConversation.setCategory(1);
                            onlineConversation.setDirection(1);
                            onlineConversation.setContent(content);
                            easeCommon.insertOnlineConversation(onlineConversation);
                        }
                        saveConversation(content);
                        loadHistory();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure only a notice is shown and nothing is stored.
                        Snackbar.make(mSendButton, "发送失败", Snackbar.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Inserts the conversation row the first time and updates it afterwards, each time setting the
     * latest text, the current time and an unread count of 0.
     */
    private void saveConversation(String content) {
        Conversation conversation = easeCommon.getConversation(toChatUsername);
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = new Conversation();
            conversation.setConversationId(toChatUsername);
        }
        conversation.setChatType(chatType);
        // Rooms keep the event id as user name and the attendee id, as BaseAppliaction stores them.
        conversation.setUserName(chatType == 3 ? String.valueOf(mEventId) : toChatUsername);
        if (chatType == 3) {
            conversation.setAttendceId(mAttendeeId);
        } else {
            conversation.setThumbnailUrl(mFriendAvatar);
        }
        conversation.setUserNickName(mNickName);
        conversation.setContent(content);
        // Stored via BaseAppliaction.getDateToString; TimeMessageComparator parses this field when
        // ordering conversations.
        conversation.setChatTime(BaseAppliaction.getDateToString(System.currentTimeMillis()));
        conversation.setUnReadCount(0);
        if (isNew) {
            easeCommon.InsertConversation(conversation);
        } else {
            easeCommon.UpdtaeConversation(conversation);
        }
    }
}
