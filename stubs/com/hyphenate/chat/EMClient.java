// Stand-in for the Hyphenate (Easemob) chat SDK (not served by any reachable registry): an in-process chat service shared by the whole JVM.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The service state is static: accounts, each user's conversations, and the events that wait for a
 * user's next login. Each EMClient is one device; getInstance() is this app's, newDevice() gives
 * further ones (another user's phone, or the same account logging in elsewhere). Callbacks and
 * listeners run on the main looper.
 */
public class EMClient {
    /**
     * Accounts, conversations and waiting events live only in these static maps of this process
     * and vanish when it ends, unlike Hyphenate, whose server and local database keep them.
     */
    private static final Map<String, String> sAccounts = new HashMap<>();
    private static final Map<String, Map<String, EMConversation>> sConversations = new HashMap<>();
    private static final Map<String, List<Consumer<EMClient>>> sPending = new HashMap<>();
    private static final List<EMClient> sDevices = new ArrayList<>();
    private static EMClient sInstance;

    private String mCurrentUser;
    private final List<EMConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager mChatManager = new EMChatManager(this);
    private final EMContactManager mContactManager = new EMContactManager(this);
    private final EMGroupManager mGroupManager = new EMGroupManager();

    static {
        reset();
    }

    private EMClient() {
    }

    public static synchronized EMClient getInstance() {
        return sInstance;
    }

    public static synchronized EMClient newDevice() {
        EMClient device = new EMClient();
        sDevices.add(device);
        return device;
    }

    /** Forgets every account, conversation, device and listener, e.g. between tests. */
    public static synchronized void reset() {
        sAccounts.clear();
        sConversations.clear();
        sPending.clear();
        sDevices.clear();
        sInstance = newDevice();
    }

    public EMChatManager chatManager() {
        return mChatManager;
    }

    public EMContactManager contactManager() {
        return mContactManager;
    }

    public EMGroupManager groupManager() {
        return mGroupManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    public void createAccount(String username, String pwd) throws HyphenateException {
        synchronized (EMClient.class) {
            if (TextUtils.isEmpty(username)) {
                throw new HyphenateException(EMError.INVALID_USER_NAME, "Invalid user name");
            }
            if (sAccounts.containsKey(username)) {
                throw new HyphenateException(EMError.USER_ALREADY_EXIST, "User already exist");
            }
            sAccounts.put(username, pwd);
        }
    }

    /** A login of an account that is logged in on another device disconnects that device (206). */
    public void login(String username, String password, final EMCallBack callback) {
        synchronized (EMClient.class) {
            final int error;
            if (mCurrentUser != null) {
                error = EMError.USER_ALREADY_LOGIN;
            } else if (!sAccounts.containsKey(username)) {
                error = EMError.USER_NOT_FOUND;
            } else if (!TextUtils.equals(sAccounts.get(username), password)) {
                error = EMError.USER_AUTHENTICATION_FAILED;
            } else {
                error = EMError.EM_NO_ERROR;
            }
            if (error != EMError.EM_NO_ERROR) {
                runOnMain(() -> callback.onError(error, "login failed: " + error));
                return;
            }
            for (final EMClient device : sDevices) {
                if (username.equals(device.mCurrentUser)) {
                    device.mCurrentUser = null;
                    runOnMain(() -> {
                        for (EMConnectionListener listener : device.mConnectionListeners) {
                            listener.onDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE);
                        }
                    });
                }
            }
            mCurrentUser = username;
            runOnMain(() -> {
                callback.onSuccess();
                for (EMConnectionListener listener : mConnectionListeners) {
                    listener.onConnected();
                }
            });
            List<Consumer<EMClient>> pending = sPending.remove(username);
            if (pending != null) {
                for (Consumer<EMClient> event : pending) {
                    runOnMain(() -> event.accept(this));
                }
            }
        }
    }

    /**
     * unbindToken is ignored in this stub; in Hyphenate it decides whether the device's push token
     * is unbound on logout.
     */
    public int logout(boolean unbindToken) {
        synchronized (EMClient.class) {
            mCurrentUser = null;
        }
        return EMError.EM_NO_ERROR;
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        logout(unbindToken);
        runOnMain(callback::onSuccess);
    }

    public boolean isLoggedInBefore() {
        return getCurrentUser() != null;
    }

    public String getCurrentUser() {
        synchronized (EMClient.class) {
            return mCurrentUser;
        }
    }

    /**
     * Each callback and listener is posted to the main looper in this stub, whereas Hyphenate
     * calls them on its own background threads.
     */
    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    String requireUser() throws HyphenateException {
        String user = getCurrentUser();
        if (user == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "User is not logged in");
        }
        return user;
    }

    static synchronized void requireAccount(String username) throws HyphenateException {
        if (!sAccounts.containsKey(username)) {
            throw new HyphenateException(EMError.USER_NOT_FOUND, "User " + username + " not found");
        }
    }

    /** Hands an event to the device where the user is logged in, or keeps it for their next login. */
    static synchronized void deliver(String username, Consumer<EMClient> event) {
        for (EMClient device : sDevices) {
            if (username.equals(device.mCurrentUser)) {
                runOnMain(() -> event.accept(device));
                return;
            }
        }
        sPending.computeIfAbsent(username, k -> new ArrayList<>()).add(event);
    }

    static synchronized EMConversation conversation(String user, String id, EMConversation.EMConversationType type, boolean create) {
        Map<String, EMConversation> conversations = sConversations.computeIfAbsent(user, k -> new HashMap<>());
        EMConversation conversation = conversations.get(id);
        if (conversation == null && create) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /**
     * Stores the message in the sender's conversation and in each recipient's: the other user of a
     * one-to-one chat, or every other user holding a conversation with the room id. CMD messages
     * are only delivered.
     */
    static synchronized void send(String from, final EMMessage message) {
        message.setFrom(from);
        String to = message.getTo();
        boolean oneToOne = message.getChatType() == EMMessage.ChatType.Chat;
        EMConversation.EMConversationType type = EMConversation.EMConversationType.valueOf(message.getChatType().name());
        boolean store = message.getType() != EMMessage.Type.CMD;
        List<String> recipients = new ArrayList<>();
        if (oneToOne) {
            recipients.add(to);
        } else {
            // Room recipients are the users who already hold a non-Chat conversation with this id,
            // not a member list kept by a server as in Hyphenate, so a user who has not yet
            // created that room conversation gets nothing.
            for (Map.Entry<String, Map<String, EMConversation>> entry : sConversations.entrySet()) {
                EMConversation room = entry.getValue().get(to);
                if (room != null && room.getType() != EMConversation.EMConversationType.Chat && !from.equals(entry.getKey())) {
                    recipients.add(entry.getKey());
                }
            }
        }
        if (store) {
            conversation(from, to, type, true).addMessage(message, false);
        }
        for (String user : recipients) {
            if (store) {
                conversation(user, oneToOne ? from : to, type, true).addMessage(message, true);
            }
            deliver(user, device -> device.chatManager().dispatch(message));
        }
    }
}
