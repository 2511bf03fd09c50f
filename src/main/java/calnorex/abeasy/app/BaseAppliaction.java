/*
 * Application subclass that prepares process-wide services at start-up: the chat SDK with its
 * message, contact and connection listeners, a background load of the phone's contacts, a crash
 * handler and the image loader. Incoming chat messages flow from the SDK listener into the
 * conversation store held by easeCommon. On the way they update an in-memory conversation list,
 * unread counts and the static avatar and nickname maps, then ping whichever UI handlers screens
 * have registered. The class also holds public Wi-Fi P2P state and forwards socket start requests
 * to ConnectionService's handler. Other code reaches it through the static singleton that onCreate
 * sets.
 */
package calnorex.abeasy.app;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.model.OnlineConversation;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.HashMapUser;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.EasyUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.NewFriendActivity;
import calnorex.abeasy.chat.AppPreferences;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.model.Contact;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.CrashHandler;
import calnorex.abeasy.utils.GetPinyin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class BaseAppliaction extends Application {

    /**
     * Cursor over the device's phone-number rows, assigned and walked inside loadContact's
     * background task and closed at the end of a successful pass.
     */
    private Cursor cursor;
    private static final String TAG = "PTP_APP";
    private Common mCommonKits;
    /**
     * Set by setMainUIHandler; stays null until a screen registers, and the refresh methods skip
     * sending while it is null.
     */
    private Handler refreshMainUIHandler;
    private Handler refreshMessageFriendUIHandler;
    public FriendMessageListActivity friendMessageListActivity;
    /**
     * The three constants are the what codes sent to the registered handlers: the first two go to
     * the main handler, the third to the message-list handler.
     */
    public static final int refreshMainMessageUI = 1;
    public static final int refreshMainFriendUI = 2;
    public static final int refreshFriendMessageUI = 3;
    /**
     * Static maps keyed by chat account. getUserInfo prefers these over the HashMapUser maps
     * whenever this nickname map holds a non-empty entry for the account.
     */
    public static HashMap<String, String> userAvatarHashMap = new HashMap<>();
    public static HashMap<String, String> userNickNameHashMap = new HashMap<>();
    /**
     * Contacts keyed by display name and filled by loadContact; rows sharing a name merge into one
     * Contact.
     */
    public static HashMap<String, Contact> mapContact = new HashMap<>();

    /**
     * Phone numbers collected by loadContact, only the first number seen for each new display
     * name.
     */
    public List<String> contactlist = new ArrayList<>();

    /**
     * Display options built at the end of initImageLoader, null until that has run.
     */
    public DisplayImageOptions options;
    /**
     * Set first thing in onCreate; getBaseApp returns null before then.
     */
    public static BaseAppliaction baseAppliaction;

    private EaseUI easeUI;
    protected EMConnectionListener connectionListener;
    public EMMessageListener messageListener = null;
    protected EMContactListener contactListener;

    /**
     * Group conversation handle, reassigned for every group or chat-room message before
     * insertOnlineConversation reads its id.
     */
    private EMConversation conversationEM;
    private EaseCommon easeCommon;
    /**
     * Reloaded from easeCommon for every received message, then searched and edited in place by
     * the listener.
     */
    private List<Conversation> conversationList;

    /**
     * Wi-Fi P2P state is public and mutable; within this class only mMyAddr is written (via
     * setMyAddr) and only mPeers is read (by getConnectedPeer).
     */
    public WifiP2pManager mP2pMan = null;
    public WifiP2pManager.Channel mP2pChannel = null;
    public boolean mP2pConnected = false;
    public String mMyAddr = null;
    public String mDeviceName = null;
    public WifiP2pDevice mThisDevice = null;
    public WifiP2pInfo mP2pInfo = null;
    public boolean mIsServer = false;
    public boolean isFocusChatActivity = false;

    public MainActivity mHomeActivity = null;
    public ChatGroup mChatGroup = null;
    public ChatActivity chatActivity = null;

    /**
     * Peer list scanned by getConnectedPeer.
     */
    public List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
    /**
     * Buffered messages, replaced wholesale by clearMessages.
     */
    public JSONArray mMessageArray = new JSONArray();
    public boolean isDiscoverDevice = false;
    public String currentEventDeviceAddress = "";

    /**
     * True only when the stored "p2pEnabled" preference trims to exactly "1": " 1 " gives true,
     * while "true", "0" or a missing value give false.
     */
    public boolean isP2pEnabled(){
        String state = AppPreferences.getStringFromPref(this, AppPreferences.PREF_NAME, "p2pEnabled");
        if (state != null && "1".equals(state.trim()))
            return true;

        return false;
    }

    /*
        Start scoket server.
     */
    public void startSocketServer(){
        // The message is obtained from ConnectionService's own handler, so code 1001 is handled on
        // that handler's thread rather than the caller's.
        Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
        msg.what = 1001;
        ConnectionService.getInstance().getHandler().sendMessage(msg);
    }

    /*
        Send start client message to ConnectionService.
     */
    public void startSocketClient(String hostname){
        Log.d(TAG, "startSocketClient : client connect to group owner : " + hostname);

        // Same pattern as startSocketServer with code 1002, passing the group owner's hostname in
        // obj for the handler to read.
        Message msg = ConnectionService.getInstance().getHandler().obtainMessage();
        msg.what = 1002;
        msg.obj = hostname;
        ConnectionService.getInstance().getHandler().sendMessage(msg);
    }

    /**
     * Scans every peer and keeps overwriting the result, so with two CONNECTED peers the later one
     * in mPeers is returned. It returns null when none is connected.
     */
    public WifiP2pDevice getConnectedPeer(){
        WifiP2pDevice peer = null;

        for (WifiP2pDevice d : mPeers){
            PTPLog.d(TAG, "getConnectedPeer : device : " + d.deviceName +
                    " status: " + ConnectionService.getDeviceStatus(d.status));
            if (d.status == WifiP2pDevice.CONNECTED)
                peer = d;
        }
        return peer;
    }

    /*
        Clear messages stored in message array.
     */
    public void clearMessages(){
        // A fresh array is assigned rather than emptying the old one, so code still holding the
        // previous reference keeps its contents.
        mMessageArray = new JSONArray();
    }

    /*
        Get launch activity intent.
     */
    public Intent getLauchActivityIntent(Class<?> cls, EventMessage initmsg){
        // The first message travels as a Serializable extra under "FIRST_MSG", so EventMessage
        // must implement Serializable for putSerializable to accept it.
        Intent i = new Intent(this, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FIRST_MSG", initmsg);
        i.putExtras(bundle);
        return i;
    }

    public void setMyAddr(String addr){
        this.mMyAddr = addr;
    }

    /**
     * Order matters here: the singleton is set before Common and the chat SDK init, which both
     * receive baseAppliaction. loadContact only starts an AsyncTask, so contacts fill in after
     * onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        baseAppliaction = this;
        mCommonKits = new Common(baseAppliaction);
        initHuanxinChat();
        loadContact();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        initImageLoader(this);
        easeCommon = new EaseCommon(this);
    }

    /**
     * Returns the instance stored by onCreate; callers running before onCreate get null.
     */
    public static BaseAppliaction getBaseApp() {
        return baseAppliaction;
    }

    /** 初始化SDK，注册各类监听*/
    private void initHuanxinChat() {
        // Listeners and providers are registered only when easeUI.init returns true; if it returns
        // false, no message, contact or connection callbacks are attached.
        EMOptions options = new EMOptions();
        // 默认添加好友时，是不需要验证的，改成需要验证
        options.setAcceptInvitationAlways(false);
        // Read acknowledgements stay on while delivery acknowledgements are turned off.
        options.setRequireAck(true);
        // 不需要送达回执
        options.setRequireDeliveryAck(false);
        // 退出群聊时不删除聊天记录
        options.setDeleteMessagesAsExitGroup(false);
        easeUI = EaseUI.getInstance();
        if (easeUI.init(baseAppliaction, options)) {
            RegistListener();
            // Chat UI lookups of names and avatars are all answered by getUserInfo below.
            easeUI.setUserProfileProvider(new EaseUI.EaseUserProfileProvider() {

                @Override
                public EaseUser getUser(String username) {
                    return getUserInfo(username);
                }
            });
            // Only the launch intent carries app-specific logic; the text, title and icon
            // callbacks return null or 0.
            easeUI.getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
                @Override
                public String getDisplayedText(EMMessage message) {
                    return null;
                }

                @Override
                public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                    return null;
                }

                @Override
                public String getTitle(EMMessage message) {
                    return null;
                }

                @Override
                public int getSmallIcon(EMMessage message) {
                    return 0;
                }

                @Override
                public Intent getLaunchIntent(EMMessage message) {
                    // Single chats are keyed on the sender with chatType 1. Anything else is keyed
                    // on the recipient (the group) with chatType 3 and adds event and attendee
                    // extras read from message attributes.
                    EMMessage.ChatType chatType = message.getChatType();
                    Intent intent = new Intent(BaseAppliaction.getBaseApp(), ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // If an attribute read throws, the remaining extras are skipped but the intent
                    // is still returned with whatever extras were already put.
                    try {
                        if (chatType == EMMessage.ChatType.Chat) { // 单聊消息
                            intent.putExtra("userId", message.getFrom());
                            // This nickname comes from this class's static map, while the friend
                            // avatar below comes from HashMapUser's map.
                            intent.putExtra("nickName",BaseAppliaction.getBaseApp().userNickNameHashMap.get(message.getFrom()));
                            intent.putExtra("chatType", 1);
                            intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                            intent.putExtra("userName",mCommonKits.getCurrentUser().getNickName());
                            intent.putExtra("friendAvatar",HashMapUser.userAvatarHashMap.get(message.getFrom()));
                        } else { // 群聊消息
                            intent.putExtra("userId", message.getTo());
                            intent.putExtra("nickName",message.getStringAttribute("nickName"));
                            intent.putExtra("chatType", 3);
                            //活动ID
                            // Extras as every other launcher puts them: eventId a long, attendee_id the int attribute.
                            intent.putExtra("eventId", Long.valueOf(message.getStringAttribute("eventId")));
                            intent.putExtra("avatar",  Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                            intent.putExtra("attendee_id",message.getIntAttribute("attendee_id"));
                            intent.putExtra("userName",mCommonKits.getCurrentUser().getNickName());
                            intent.putExtra("friendAvatar",HashMapUser.userAvatarHashMap.get(message.getFrom()));
                        }
                    } catch (HyphenateException | NullPointerException e) { // NullPointerException: a guest has no current user
                        e.printStackTrace();
                    }
                    return intent;
                }
            });
            RegisterHuanxinConnect();
            RegistFriendsListenr();
        }
    }
    /**
     * Always returns a new EaseUser, but username must be non-null because equals is called on it.
     * For the signed-in account, avatar and nickname come from Common's current user, with the
     * avatar URL built as Host.RetrieveFile + "/" + thumbnail. For anyone else they come from this
     * class's maps when a nickname is cached there, otherwise from HashMapUser's maps, which the
     * message listener fills.
     */
    private EaseUser getUserInfo(String username){
        // To get instance of EaseUser, here we get it from the user list in memory
        EaseUser user = null;
        if(username.equals(EMClient.getInstance().getCurrentUser()))
        {
            user = new EaseUser(username);
            // With no current user in Common, the returned user carries only the account name.
            if(mCommonKits.getCurrentUser() != null)
            {
                user.setAvatar(Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl());
                user.setNick(mCommonKits.getCurrentUser().getNickName());
            }
        }
        else {
            user = new EaseUser(username);
            if(!TextUtils.isEmpty(userNickNameHashMap.get(username)))
            {
                user.setAvatar(userAvatarHashMap.get(username));
                user.setNick(userNickNameHashMap.get(username));
            }else{
                user.setAvatar(HashMapUser.userAvatarHashMap.get(username));
                user.setNick(HashMapUser.userNickNameHashMap.get(username));
            }
        }
        return user;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext runs before onCreate, so classes in secondary
        // dex files can load by the time onCreate touches them.
        MultiDex.install(this);
    }

    /**
     * Groups phone rows by display name and skips rows with an empty number. For rows (A,111),
     * (A,222), (B,333), mapContact ends with A→[111,222] and B→[333], and contactlist gets
     * [111,333]. Because the maps are static and only appended to, a second call adds every number
     * again to the existing contacts' lists.
     */
    public void loadContact() {
        new AsyncTask<String, Void, Exception>() {
            @Override
            protected Exception doInBackground(String... params) {
                Exception e = null;
                ContentResolver cr = getContentResolver();
                try {
                    // Only display name (column 0) and number (column 1) are projected; the reads
                    // below use those indexes.
                    cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    // When query returns null, this throws a NullPointerException, which the catch
                    // records and returns.
                    if (cursor.moveToFirst()) {
                        do {
                            String phoneNumber = cursor.getString(1);

                            if (!TextUtils.isEmpty(phoneNumber)) {
                                String name = cursor.getString(0);
                                Contact _contact = mapContact.get(name);
                                if (_contact == null) {
                                    Contact contact = (new Contact());
                                    contact.setName(name);
                                    contact.setSortKey(GetPinyin.getFirstChar(name));
                                    contact.getTel_list().add(phoneNumber); // 手机
                                    contactlist.add(phoneNumber);
                                    mapContact.put(name, contact);
                                } else {//取出联系人
                                    _contact.getTel_list().add(phoneNumber);//手机
                                }

                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e1) {
                    // Any exception is printed and becomes the task's result.
                    e = e1;
                    e.printStackTrace();
                }
                return e;
            }
        }.execute("");


    }

    public void setMainUIHandler(Handler handler) {
        this.refreshMainUIHandler = handler;
    }

    /**
     * Both main-UI refreshes go to the same handler, distinguished by the what code.
     */
    public void refreshMainMessageUI() {
        // Messages can arrive before the map screen has set its handler.
        if (refreshMainUIHandler != null) {
            this.refreshMainUIHandler.sendEmptyMessage(refreshMainMessageUI);
        }
    }

    public void refreshMainFriendUI() {
        // Invitations can arrive before the map screen has set its handler.
        if (refreshMainUIHandler != null) {
            this.refreshMainUIHandler.sendEmptyMessage(refreshMainFriendUI);
        }
    }

    public void setMessageFriendHanlder(Handler handler) {
        this.refreshMessageFriendUIHandler = handler;
    }

    public void refreshFriendMessageUI() {
        // Messages can arrive before the message list was ever opened.
        if (refreshMessageFriendUIHandler != null) {
            this.refreshMessageFriendUIHandler.sendEmptyMessage(refreshFriendMessageUI);
        }
    }

    /**
     * Builds a single listener instance and attaches it to the chat manager; reMoveMessageListener
     * later detaches the same instance through the messageListener field.
     */
    public void RegistListener() {
        messageListener = new EMMessageListener() {
            private BroadcastReceiver broadCastReceiver = null;

            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // For each message, the main UI is poked and the stored conversation list reloaded
                // before any per-message work. An empty reload becomes a new list so the
                // insert-at-front below has a target.
                for (EMMessage message : messages) {
                    refreshMainMessageUI();
                    conversationList = easeCommon.GetConversationList(1);
                    if (conversationList == null) {
                        conversationList = new ArrayList<Conversation>();
                    }
                    // 新消息的声音提示
                    if (!EasyUtils.isAppRunningForeground(baseAppliaction)) {
                        EaseUI.getInstance().getNotifier().onNewMsg(message);
                    } else {
                        if (!isScreenOn(baseAppliaction)) {
                            EaseUI.getInstance().getNotifier().onNewMsg(message);
                        } else {
                            EaseUI.getInstance().getNotifier().viberateAndPlayTone(message);
                        }
                    }

                    Logger.e("收到新消息");
                    if (message != null) {
                        // Every chat type other than group and chat room, including plain chat,
                        // takes the single-chat path keyed on the sender.
                        if (message.getChatType() != EMMessage.ChatType.GroupChat && message.getChatType() != EMMessage.ChatType.ChatRoom) {
                            // 单聊
                            String username = message.getFrom();

                            // A HyphenateException from any attribute read skips the rest of this
                            // message's update, including the store write, although the UI refresh
                            // after the branch still runs.
                            try {
                                String userAvatar = message.getStringAttribute("thumbnail_url");
                                String userNick = message.getStringAttribute("username");
                                // The HashMapUser maps are created on demand so the puts below
                                // never hit a null map.
                                if (HashMapUser.userNickNameHashMap == null) {
                                    HashMapUser.userNickNameHashMap = new HashMap<String, String>();
                                }
                                if (HashMapUser.userAvatarHashMap == null) {
                                    HashMapUser.userAvatarHashMap = new HashMap<String, String>();
                                }

                                HashMapUser.userNickNameHashMap.put(username, userNick);
                                HashMapUser.userAvatarHashMap.put(username, userAvatar);

                                // Preview text: text messages show their body, the listed media
                                // types show fixed bracketed labels, and any other type leaves an
                                // empty string.
                                String content = "";
                                if (message.getType() == EMMessage.Type.TXT) {
                                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                                    content = txtBody.getMessage();
                                } else if (message.getType() == EMMessage.Type.IMAGE) {
                                    content = "[图片]";
                                } else if (message.getType() == EMMessage.Type.CMD) {
                                    content = "[推送]";
                                } else if (message.getType() == EMMessage.Type.FILE) {
                                    content = "[文件]";
                                } else if (message.getType() == EMMessage.Type.VIDEO) {
                                    content = "[视频]";
                                } else if (message.getType() == EMMessage.Type.LOCATION) {
                                    content = "[位置]";
                                } else if (message.getType() == EMMessage.Type.VOICE) {
                                    content = "[声音]";
                                }
                                // Reuses the stored conversation when one exists, so unread counts
                                // accumulate: a stored count of 2 becomes 3.
                                Conversation conversation = easeCommon.getConversation(username);
                                if (conversation == null) {
                                    conversation = new Conversation();
                                }
                                conversation.setContent(content);
                                int count = conversation.getUnReadCount();
                                conversation.setUnReadCount(count + 1);//未读消息数
                                conversation.setChatTime(getDateToString(message.getMsgTime()));
                                conversation.setUserNickName(userNick);
                                // The thumbnail is read from this class's own avatar map, not from
                                // the HashMapUser map filled a few lines above.
                                conversation.setThumbnailUrl(userAvatarHashMap.get(username));
                                // Matches on conversation id in the in-memory list; a hit is
                                // replaced in place and later updated in the store.
                                boolean isupdate = false;
                                if (conversationList != null && conversationList.size() > 0) {
                                    for (int i = 0; i < conversationList.size(); i++) {
                                        if (TextUtils.equals(conversationList.get(i).getConversationId(), username)) {
                                            isupdate = true;
                                            conversationList.set(i, conversation);
                                            break;
                                        }
                                    }
                                }

                                // A new conversation gets its id, user name and chatType 1, goes
                                // to the front of the list and is inserted into the store; an
                                // existing one keeps the values it already had for those fields.
                                if (!isupdate) {
                                    conversation.setChatType(1);
                                    conversation.setConversationId(username);
                                    conversation.setUserName(username);
                                    conversationList.add(0, conversation);
                                    easeCommon.InsertConversation(conversation);
                                    Log.e("MapFragment", "INSERT-" + conversation.getConversationId());
                                } else if (isupdate) {
                                    easeCommon.UpdtaeConversation(conversation);
                                    Log.e("MapFragment", "UPDATE-" + conversation.getConversationId());
                                }

                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // 群聊或聊天室
                            String groupId = message.getTo();
                            String senderAccount = message.getFrom();
                            // The final true asks the SDK to create the conversation if it is
                            // missing; the handle is kept in conversationEM because
                            // insertOnlineConversation reads its id.
                            conversationEM = EMClient.getInstance().chatManager().getConversation(groupId, EaseCommonUtils.getConversationType(3), true);
                            try {

                                String userAvatar = message.getStringAttribute("thumbnail_url");
                                String userNick = message.getStringAttribute("username");
                                // The msgId attribute is the de-duplication key: each media branch
                                // below stores a message only when no online-conversation row with
                                // that id exists yet.
                                String msgId = message.getStringAttribute("msgId");
                                String friendId = message.getStringAttribute("friendId");
                                String nickName = message.getStringAttribute("nickName");
                                if (HashMapUser.userNickNameHashMap == null) {
                                    HashMapUser.userNickNameHashMap = new HashMap<String, String>();
                                }
                                if (HashMapUser.userAvatarHashMap == null) {
                                    HashMapUser.userAvatarHashMap = new HashMap<String, String>();
                                }
                                if (HashMapUser.userIdHashMap == null) {
                                    HashMapUser.userIdHashMap = new HashMap<String, String>();
                                }
                                HashMapUser.userAvatarHashMap.put(senderAccount, userAvatar);
                                HashMapUser.userNickNameHashMap.put(senderAccount, userNick);
                                HashMapUser.userIdHashMap.put(senderAccount, friendId);

                                if (message.getType() == EMMessage.Type.TXT) {
                                    // The big-expression flag defaults to false, so text without
                                    // it is stored as category 1 and with it as category 2.
                                    if (message.getBooleanAttribute("em_is_big_expression", false)) {
                                        if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                            insertOnlineConversation(message, ((EMTextMessageBody) message.getBody()).getMessage(), 0, true, 2);
                                        }
                                    } else {

                                        if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                            insertOnlineConversation(message, ((EMTextMessageBody) message.getBody()).getMessage(), 0, true, 1);
                                        }
                                    }

                                } else if (message.getType() == EMMessage.Type.IMAGE) {
                                    // If the downloaded image file is not on disk, the thumbnail's
                                    // local path is stored instead; a null local URL is passed on
                                    // as null.
                                    String filePath = ((EMImageMessageBody) message.getBody()).getLocalUrl();
                                    if (filePath != null) {
                                        File file = new File(filePath);
                                        if (!file.exists()) {
                                            filePath = ((EMImageMessageBody) message.getBody()).thumbnailLocalPath();
                                        }
                                    }
                                    if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                        insertOnlineConversation(message, filePath, 0, true, 3);
                                    }

                                } else if (message.getType() == EMMessage.Type.CMD) {

                                } else if (message.getType() == EMMessage.Type.FILE) {

                                } else if (message.getType() == EMMessage.Type.VIDEO) {

                                    // Video and location pass empty content because
                                    // insertOnlineConversation reads their details straight from
                                    // the message; CMD and FILE messages store no online row but
                                    // still update the summary below.
                                    if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                        insertOnlineConversation(message, "", 0, true, 6);
                                    }

                                } else if (message.getType() == EMMessage.Type.LOCATION) {

                                    if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                        insertOnlineConversation(message, "", 0, true, 4);
                                    }

                                } else if (message.getType() == EMMessage.Type.VOICE) {

                                    if (!easeCommon.IsExistsOnlineConversation(msgId)) {
                                        insertOnlineConversation(message, ((EMVoiceMessageBody) message.getBody()).getLocalUrl(), 0, true, 5);
                                    }
                                }

                                String content = "";
                                if (message.getType() == EMMessage.Type.TXT) {
                                    EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                                    content = txtBody.getMessage();
                                } else if (message.getType() == EMMessage.Type.IMAGE) {
                                    content = "[图片]";
                                } else if (message.getType() == EMMessage.Type.CMD) {
                                    content = "[推送]";
                                } else if (message.getType() == EMMessage.Type.FILE) {
                                    content = "[文件]";
                                } else if (message.getType() == EMMessage.Type.VIDEO) {
                                    content = "[视频]";
                                } else if (message.getType() == EMMessage.Type.LOCATION) {
                                    content = "[位置]";
                                } else if (message.getType() == EMMessage.Type.VOICE) {
                                    content = "[声音]";
                                }
                                Conversation conversation = easeCommon.getConversation(groupId);
                                if (conversation == null) {
                                    conversation = new Conversation();
                                }

                                // Unlike the single-chat path, group summaries overwrite id, chat
                                // type 3, event id (kept as the user name) and attendee id on
                                // every message, whether or not the conversation is new.
                                conversation.setConversationId(groupId);
                                conversation.setContent(content);
                                int count = conversation.getUnReadCount();
                                conversation.setUnReadCount(count + 1);//未读消息数
                                conversation.setChatTime(getDateToString(message.getMsgTime()));
                                conversation.setUserNickName(nickName);
                                conversation.setChatType(3);
                                conversation.setUserName(message.getStringAttribute("eventId"));
                                conversation.setAttendceId(message.getIntAttribute("attendee_id"));

                                boolean isupdate = false;
                                if (conversationList != null && conversationList.size() > 0) {
                                    for (int i = 0; i < conversationList.size(); i++) {
                                        if (TextUtils.equals(conversationList.get(i).getConversationId(), groupId)) {
                                            isupdate = true;
                                            conversationList.set(i, conversation);
                                            break;
                                        }
                                    }
                                }

                                if (!isupdate) {
                                    conversationList.add(0, conversation);
                                    easeCommon.InsertConversation(conversation);
                                    Log.e("MapFragment", "INSERT-" + conversation.getConversationId());
                                } else if (isupdate) {
                                    easeCommon.UpdtaeConversation(conversation);
                                    Log.e("MapFragment", "UPDATE-" + conversation.getConversationId());
                                }


                            } catch (HyphenateException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs once per non-null message, even when the attribute reads above
                        // failed.
                        refreshFriendMessageUI();
                    }
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                // For each command message the action is only logged. On the first one, a receiver
                // with an empty onReceive is registered for the fixed action string; the broadcast
                // sent after it reaches that receiver, and the receiver field keeps it from being
                // registered twice.
                for (EMMessage message : messages) {
                    EMLog.d(TAG, "收到透传消息");
                    //获取消息body
                    EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message.getBody();
                    final String action = cmdMsgBody.action();//获取自定义action
                    EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action, message.toString()));
                    String CMD_TOAST_BROADCAST = "hyphenate.demo.cmd.toast";
                    IntentFilter cmdFilter = new IntentFilter(CMD_TOAST_BROADCAST);

                    if (broadCastReceiver == null) {
                        broadCastReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                            }
                        };
                        //注册广播接收者
                        baseAppliaction.registerReceiver(broadCastReceiver, cmdFilter);
                    }
                    //发送一个无序广播
                    Intent broadcastIntent = new Intent(CMD_TOAST_BROADCAST);
                    baseAppliaction.sendBroadcast(broadcastIntent, null);
                }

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
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    /**
     * Reports whether the display is on, using PowerManager.isScreenOn.
     */
    public boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public void reMoveMessageListener() {
        // Detaches the listener stored by RegistListener; it only has an effect after
        // RegistListener has run.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    /**
     * Of the contact callbacks, only an incoming invitation acts: it refreshes the main friend UI
     * and posts the invitation notification.
     */
    public void RegistFriendsListenr() {
        contactListener = new EMContactListener() {

            @Override
            public void onContactAgreed(String username) {
            }

            @Override
            public void onContactRefused(String username) {
                // 好友请求被拒绝
            }

            @Override
            public void onContactInvited(String username, String reason) {
                //收到好友邀请
                refreshMainFriendUI();
                showButtonNotify();
            }

            @Override
            public void onContactDeleted(String username) {
                //被删除时回调此方法
            }

            @Override
            public void onContactAdded(String username) {
            }
        };
        EMClient.getInstance().contactManager().setContactListener(contactListener);
    }

    /**
     * Each invitation posts notification id 0, so a newer one replaces the previous. Its pending
     * intent uses request code 1 with FLAG_UPDATE_CURRENT and opens NewFriendActivity.
     */
    public void showButtonNotify() {
        /*点击消息弹出提示*/
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Intent buttonIntent = new Intent(BaseAppliaction.getBaseApp(), NewFriendActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(BaseAppliaction.getBaseApp(), 1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle("申请")
                .setContentText("您有一个新的好友申请")
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.mipmap.logo2);
        Notification notify = mBuilder.build();
        // Assigning flags replaces every bit the builder set, including the ongoing bit, leaving
        // only auto-cancel; sound still plays because it lives in the separate defaults field.
        notify.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(0, notify);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on; the lock is released
        // immediately, so it only wakes the display and does not hold it on.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        wl.acquire();  //点亮屏幕
        wl.release();  //任务结束后释放

        KeyguardManager km = (KeyguardManager) BaseAppliaction.baseAppliaction.getSystemService(Context.KEYGUARD_SERVICE);
        // Disabling the keyguard drops the lock screen for this app's keyguard lock until it is
        // re-enabled, which happens right away, as with the wake lock above.
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //解锁
        kl.disableKeyguard();
        kl.reenableKeyguard();  //恢复锁屏
    }

    /**
     * Builds one online-conversation row from a message and stores it through easeCommon. The
     * row's conversation id comes from conversationEM, so the caller must set that first, as the
     * group path does. Message id and timestamp come from the "msgId" and "time" attributes; a
     * failed read is printed and leaves that field unset.
     */
    private void insertOnlineConversation(EMMessage message, String content, int direct, boolean isReceive, int Category) {
        OnlineConversation onlineConversation = new OnlineConversation();
        onlineConversation.setFrom(message.getFrom());
        // Both branches read msgId the same way, so isReceive does not change the result here.
        if (!isReceive) {
            try {
                onlineConversation.setMsgId(message.getStringAttribute("msgId"));
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        } else {
            try {
                onlineConversation.setMsgId(message.getStringAttribute("msgId"));
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        }

        try {
            onlineConversation.setTimeStamp(String.valueOf(message.getStringAttribute("time")));
        } catch (HyphenateException e) {
            e.printStackTrace();
        }

        onlineConversation.setCategory(Category);

        // 1 文本, 2 大表情, 3 图片, 4 位置, 5 语音, 6 视频
        if (Category == 1) {
            onlineConversation.setContent(content);
        } else if (Category == 2) {

            onlineConversation.setContent(content);
        } else if (Category == 3) {

            onlineConversation.setContent(content);
        } else if (Category == 4) {
            // Defaults stand in when attributes are missing: if latitude parses but longitude is
            // absent, the row stores that latitude, 0.0 longitude and an empty address.
            double latitude = 0.0;
            double longitude = 0.0;
            String locationAddress = "";
            try {
                latitude = Double.parseDouble(message.getStringAttribute("latitude"));
                longitude = Double.parseDouble(message.getStringAttribute("longitude"));
                locationAddress = message.getStringAttribute("address");
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
            onlineConversation.setConversation_longitude(longitude);
            onlineConversation.setConversation_latitude(latitude);
            onlineConversation.setConversation_locationAddress(locationAddress);

        } else if (Category == 5) {
            // Voice duration comes from the "voice_length" attribute and falls back to 0 when
            // absent; content carries the local voice file path passed in.
            int length = 0;
            try {
                length = message.getIntAttribute("voice_length");
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
            onlineConversation.setContent(content);
            onlineConversation.setVoice_length(length);
        } else if (Category == 6) {

            // Video details come from the body: the thumbnail path goes into the image-path slot,
            // duration into the voice-length slot, the local video path into the voice-path slot,
            // the file length into the latitude slot and the remote URL into content.
            long fileLength = ((EMVideoMessageBody) message.getBody()).getVideoFileLength();
            int length = ((EMVideoMessageBody) message.getBody()).getDuration();
            String videoPath = ((EMVideoMessageBody) message.getBody()).getLocalUrl();
            String thumbPath = ((EMVideoMessageBody) message.getBody()).getLocalThumb();
            String remoteUrl = ((EMVideoMessageBody) message.getBody()).getRemoteUrl();
            onlineConversation.setImage_path(thumbPath);
            onlineConversation.setVoice_length(length);
            onlineConversation.setVoice_path(videoPath);
            onlineConversation.setConversation_latitude(fileLength);
            onlineConversation.setContent(remoteUrl);
        }

        // Every caller in this class passes direction 0.
        onlineConversation.setDirection(direct);
        onlineConversation.setConversationId(conversationEM.conversationId());
        easeCommon.insertOnlineConversation(onlineConversation);

    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat is shared between threads; it
     * formats using the default locale and time zone.
     */
    public static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("MM月dd日 HH:mm");
        return sf.format(d);
    }

    /**
     * Only a login on another device triggers an action; removal and other disconnect errors are
     * ignored.
     */
    private void RegisterHuanxinConnect() {
        connectionListener = new EMConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected(final int error) {
                if (error == EMError.USER_REMOVED) {

                } else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) {// 显示帐号在其他设备登陆
                    onConnectionConflict();
                } else {

                }
            }
        };
        EMClient.getInstance().addConnectionListener(connectionListener);

    }
    /**
     * 帐号在别的设备登录
     */
    protected void onConnectionConflict() {
        Intent intent = new Intent(baseAppliaction, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("conflict", true);
        baseAppliaction.startActivity(intent);
    }
    public void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(500 * 1024 * 1024) // 500 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(this, 30 * 1000, 30 * 1000)) // connectTimeout (30 seconds), readTimeout (30 seconds)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);


        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory at
        // the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }


    /**
     * Thin static wrappers that pass the tag and message straight to android.util.Log at info,
     * debug and error level.
     */
    public static class PTPLog {
        public static void i(String TAG, String msg){
            Log.i(TAG, msg);
        }
        public static void d(String TAG, String msg){
            Log.d(TAG, msg);
        }
        public static void e(String TAG, String msg){
            Log.e(TAG, msg);
        }
    }

}
