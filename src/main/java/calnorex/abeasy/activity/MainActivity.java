/*
 * Hosts the map screen as the app's home and links Wi‑Fi Direct actions, incoming chat messages
 * and leaving an event to the rest of the app. onCreate registers the activity on the shared
 * application object as mApp.mHomeActivity so other components can call back into it, and starts
 * ConnectionService; onDestroy clears that reference. startChatActivity takes an incoming
 * MessageRow, stores it, updates the event's conversation, refreshes or opens ChatGroup, relays it
 * over BLE or the Bluetooth node, and posts a notification when the app is in the background.
 * Leaving goes through quitEventLoginned or quitEventAnonymous, which close BLE, close or leave
 * the Wi‑Fi Direct network through the REST service, and then call QuitEvent, whose success ends
 * the P2P connection through cancelDisconnect. Fragment helpers pass region choices back to the
 * registration or user-info fragment and refresh the map's new-message display.
 */
package calnorex.abeasy.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.DeviceListFragment;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.fragment.CityFragment;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.fragment.RegionFragment;
import calnorex.abeasy.fragment.RegisterStepThreeFragment;
import calnorex.abeasy.fragment.StateFragment;
import calnorex.abeasy.fragment.UserInfoFragment;
import calnorex.abeasy.model.BLETransferData;
import calnorex.abeasy.model.BtNode;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.QuitEventResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.utils.ActivityUtil;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.FileUtils;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Implements DeviceListFragment.DeviceActionListener, so the device list's connect, disconnect,
 * cancel and detail actions land here and run against the WifiP2pManager and channel held on mApp.
 */
public class MainActivity extends SingleFragmentNoToolbarActivity implements
        DeviceListFragment.DeviceActionListener {
    /**
     * Log tag passed to BaseAppliaction.PTPLog and Log.e in this class.
     */
    public static final String TAG = "PTP_Activity";
    /**
     * Set through setAfterEventCreatedListener; notifyNewEventCreated calls it without a null
     * check, so it must be set before any event is announced.
     */
    private AfterEventCreatedListener mAfterEventCreatedListener;
    /**
     * True from onResume until onStop; public so other classes can read whether this screen is in
     * front.
     */
    public boolean mHasFocus = false;
    /**
     * Set in onCreate; all shared P2P, chat, server-role and device state in this class is read
     * and written through it.
     */
    BaseAppliaction mApp = null;
    /**
     * Network record of the current event; quitEventLoginned resets it to null when this device is
     * the server.
     */
    public WFD mCurrentWFD = null;
    /**
     * Public; the notification for a real event (id other than -1) reads it as the event name
     * through mApp.mHomeActivity.
     */
    public String eventName;
    /**
     * Public and not assigned in this class; both quit methods call stop on it when mApp.mIsServer
     * is true, so it has to be set by then.
     */
    public BtNode btNode;
    /**
     * Created in onCreate; supplies the current user, device-info logging and the local store of
     * event messages.
     */
    private Common mCommonKits;
    /**
     * Retrofit proxy created in onCreate; every REST call in this class (close, step, list
     * networks, quit event) goes through it.
     */
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Called by loadUserThumbnail without a null check; set through setLoadUserThumbnailListener.
     */
    private OnLoadUserThumbnailListener mLoadUserThumbnailListener;
    /**
     * Created in onCreate; looks up, inserts and updates the event conversations kept by the chat
     * library.
     */
    private EaseCommon mEaseCommon;
    /**
     * Holds the "conflict" intent extra read in onCreate; false when the extra is missing.
     */
    public boolean isNextLogin;

    public boolean isNextLogin() {
        return isNextLogin;
    }

    public void setNextLogin(boolean nextLogin) {
        isNextLogin = nextLogin;
    }

    /**
     * The one fragment this activity hosts is MapFragment; updateNewMessage finds it again by its
     * class's simple name.
     */
    @Override
    protected Fragment createFragment() {
        return MapFragment.newInstance();
    }

    /**
     * Only stored and returned here; callers set and read it through the accessors.
     */
    private Enums.ActionType mActionType;

    public Enums.ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(Enums.ActionType actionType) {
        this.mActionType = actionType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast assumes the manifest's application class is BaseAppliaction.
        mApp = (BaseAppliaction) getApplication();
        // Both flags are written as true each time the activity is created.
        SharedPreferencesUtils.putBoolean(MainActivity.this, "hasQuitEvent", true);
        SharedPreferencesUtils.putBoolean(MainActivity.this, "hasQuitBlackRoom", true);
        // Created before any REST call below, since all of them use mCalnoRexAPIService.
        mCalnoRexAPIService = getRetrofit().create(CalnoRexAPIService.class);
        // Publishes this activity on the application object; QuitEvent and the notification code
        // also reach it through mApp.mHomeActivity.
        mApp.mHomeActivity = this;
        mCommonKits = new Common(this);
        // Records an "Open App" entry; with no logged-in user it sends id -1 and an empty mobile
        // number.
        mCommonKits.recordDeviceInfo(this, "Open App", "Welcome", mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1, mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "", "");
        mEaseCommon = new EaseCommon(this);
        // Called on every creation; starting a service that is already running only delivers
        // another start request to it.
        Intent intentService = new Intent(this, ConnectionService.class);
        startService(intentService);

        Intent intent = getIntent();
        if (null != intent) {
            // A missing intent extra yields false, so a normal launch leaves isNextLogin false.
            isNextLogin = intent.getBooleanExtra("conflict", false);
            setNextLogin(isNextLogin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the screen as in front before replaying the stored P2P state below.
        mHasFocus = true;
        // The device object kept on mApp is replayed on each resume, so updateThisDevice logs a
        // device-info record again.
        if (mApp.mThisDevice != null) {
            updateThisDevice(mApp.mThisDevice);
            // Connection info is replayed only when the stored device status is
            // WifiP2pDevice.CONNECTED.
            if (mApp.mP2pInfo != null && mApp.mThisDevice.status == WifiP2pDevice.CONNECTED) {
                onConnectionInfoAvailable(mApp.mP2pInfo);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared in onStop, not onPause, so the flag stays true while the screen is only partly
        // covered.
        mHasFocus = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, code that reads mApp.mHomeActivity sees null instead of a destroyed
        // activity.
        mApp.mHomeActivity = null;
    }

    /**
     * Posts the device-info record to the UI thread; the user id falls back to -1 and the mobile
     * number to an empty string when no user is logged in.
     */
    public void updateThisDevice(WifiP2pDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCommonKits.recordDeviceInfo(MainActivity.this, "Update Device Address",
                        "Update Data", mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1, mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "", "");
            }
        });
    }

    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }

        });
    }

    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }

        });
    }

    @Override
    public void showDetails(WifiP2pDevice device) {
    }

    @Override
    public void connect(WifiP2pConfig config) {
        // Asks the framework to connect on mApp's channel; onSuccess only means the request was
        // accepted, and the actual link is reported later through the P2P connection broadcasts.
        mApp.mP2pMan.connect(mApp.mP2pChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                // Every failure reason gets the same short toast.
                Toast.makeText(MainActivity.this, "距离太远了连接不上..",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void disconnect() {
        // Removes the current P2P group, which ends the connection for this device; the outcome is
        // only logged.
        mApp.mP2pMan.removeGroup(mApp.mP2pChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reasonCode) {
                BaseAppliaction.PTPLog.d(TAG, "Disconnect failed. Reason : 1=error, 2=busy; " + reasonCode);
            }

            @Override
            public void onSuccess() {
                BaseAppliaction.PTPLog.d(TAG, "Disconnect succeed. ");
            }

        });
    }

    /**
     * Shows a long toast and a cancelable dialog; the positive button opens the system wireless
     * settings and the negative button finishes this activity.
     */
    public void onChannelDisconnected() {
        Toast.makeText(this,
                "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.",
                Toast.LENGTH_LONG).show();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("WiFi Direct down, please re-enable WiFi Direct")
                .setCancelable(true)
                .setPositiveButton("Re-enable WiFi Direct",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        })
                .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    @Override
    public void cancelDisconnect() {
        // Picks the teardown by the stored device status: CONNECTED goes through disconnect
        // (removeGroup), AVAILABLE or INVITED withdraws a pending request with cancelConnect, and
        // any other status, a null device or a null manager does nothing. Example: status INVITED
        // calls cancelConnect and only logs the result.
        if (mApp.mP2pMan != null) {
            if (mApp.mThisDevice != null && mApp.mThisDevice.status == WifiP2pDevice.CONNECTED) {
                disconnect();
            } else if (mApp.mThisDevice != null
                    && (mApp.mThisDevice.status == WifiP2pDevice.AVAILABLE
                    || mApp.mThisDevice.status == WifiP2pDevice.INVITED)) {
                mApp.mP2pMan.cancelConnect(mApp.mP2pChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        BaseAppliaction.PTPLog.d(TAG, "cancelConnect : success canceled...");
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        BaseAppliaction.PTPLog.d(TAG, "cancelConnect : cancel connect request failed..." + reasonCode);
                    }

                });
            }
        }
    }

    /**
     * Runs the whole handling on the UI thread because it touches views, starts activities and
     * posts notifications.
     */
    public void startChatActivity(final MessageRow initMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Accepts a message only for the event id stored under "currenteventid", and only
                // when it has no timestamp or its timestamp is not already stored. Example: stored
                // id 12, message id 12 with timestamp "t1" already saved: dropped; same message
                // with an empty timestamp: handled.
                if (initMsg.mEventId == SharedPreferencesUtils.getLong(MainActivity.this, "currenteventid") && (initMsg.mTimeStamp == null || TextUtils.isEmpty(initMsg.mTimeStamp) || !mCommonKits.IsExistsEventMessage(initMsg.mTimeStamp))) {

                    // skip messages echoed back from this device by the current user
                    if (!(mCommonKits.getCurrentUser() != null && TextUtils.equals(initMsg.mSendUser, mCommonKits.getCurrentUser().getNickName()) && TextUtils.equals(mApp.mThisDevice.deviceName, initMsg.mSender))) {
                        // Local record of the received message; isSend 0 below marks it as
                        // incoming.
                        EventMessage eventMessage = new EventMessage();
                        // mPicture carries the binary payload: type 3 is written as a .jpg, type 4
                        // as an .aac file and type 5 as a video file plus a preview image; for any
                        // other type with a payload the content stays unset.
                        if (initMsg.mPicture != null) {
                            if (initMsg.mType == 3) {
                                // currentTimeMillis in the file name gives each received payload a
                                // new file; image and video files go under a folder named after
                                // the package, voice files straight under external storage.
                                String path = FileUtils.getFileFromBytes(initMsg.mPicture,
                                        Environment.getExternalStorageDirectory()
                                                + "/" + MainActivity.this.getPackageName() + "/wifip2pshared-" + System.currentTimeMillis() + ".jpg");
                                eventMessage.setMessageContent(path);
                                // mMsg is replaced with a fixed label before the conversation, BLE
                                // and notification code below read it, so those show the label
                                // instead of binary data.
                                initMsg.mMsg = "[图片]";
                            } else if (initMsg.mType == 4) {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice-" + System.currentTimeMillis() + ".aac";
                                FileUtils.getFileFromBytes(initMsg.mPicture, path);
                                eventMessage.setMessageContent(path);
                                initMsg.mMsg = "[语音]";
                            } else if (initMsg.mType == 5) {
                                String videoPath = Environment.getExternalStorageDirectory() + "/" + MainActivity.this.getPackageName() + "/video-" + System.currentTimeMillis() + ".wav";
                                String picPath = Environment.getExternalStorageDirectory() + "/" + MainActivity.this.getPackageName() + "/video-pic" + System.currentTimeMillis() + ".png";
                                FileUtils.getFileFromBytes(initMsg.mPicture, videoPath);
                                // getVideoPicPath builds the preview image for the saved video at
                                // picPath and returns the path that is stored with the message.
                                String videoPicPath = FileUtils.getVideoPicPath(videoPath, picPath);
                                eventMessage.setVideoPicPath(videoPicPath);
                                eventMessage.setMessageContent(videoPath);
                                initMsg.mMsg = "[视频]";
                            }
                        } else {
                            // Text messages store mMsg itself as the content.
                            eventMessage.setMessageContent(initMsg.mMsg);
                        }

                        // The created time is the local receive time, not the sender's mTime,
                        // which the conversation and notification use instead.
                        eventMessage.setCreatedTime(new Date().toString());
                        eventMessage.setEventId(initMsg.mEventId);
                        eventMessage.setIsSend(0);
                        eventMessage.setMsgType(initMsg.mType);
                        eventMessage.setSendUser(initMsg.mSendUser);
                        eventMessage.setSendUserId(initMsg.mSenderUserId);
                        // The timestamp is stored only when present; it is the key
                        // IsExistsEventMessage checks when the same frame arrives again.
                        if (null != initMsg.mTimeStamp && !TextUtils.isEmpty(initMsg.mTimeStamp))
                            eventMessage.setTimeStamp(initMsg.mTimeStamp);
                        mCommonKits.InsertEventMessage(eventMessage);

                        // Uses the stored current event id when the key exists, else the message's
                        // own id. Example: stored 12 updates or creates conversation "12"; an id
                        // of 0 or -1 touches no conversation.
                        long mCurrentEventId = SharedPreferencesUtils.contains(MainActivity.this, "currenteventid") ? SharedPreferencesUtils.getLong(MainActivity.this, "currenteventid") : initMsg.mEventId;
                        if (mCurrentEventId > 0) {
                            Conversation conversation = mEaseCommon.getConversation(String.valueOf(mCurrentEventId));
                            if (null == conversation) {
                                insertConversation(initMsg);
                            } else {
                                updateConversation(initMsg, conversation);
                            }
                        }

                        // An open, focused ChatGroup reloads its list in place; otherwise
                        // ChatGroup is launched with an intent that mApp builds from this message.
                        if (mApp.isFocusChatActivity) {
                            mApp.mChatGroup.initListView(false);
                        } else {
                            Intent intent = mApp.getLauchActivityIntent(ChatGroup.class, eventMessage);
                            startActivity(intent);
                        }
                        // BLE forwarding is only for messages without a timestamp and only while
                        // "isbleserver" is true; type 0 goes as TXT bytes, type 3 as IMG raw
                        // payload, and other types are not forwarded.
                        if (TextUtils.isEmpty(initMsg.mTimeStamp) && SharedPreferencesUtils.getBoolean(MainActivity.this, "isbleserver")) {
                            BLETransferData bleTransferData = new BLETransferData();
                            if (initMsg.mType == 0) {
                                // String.getBytes() uses the platform default charset, which is
                                // UTF-8 on Android.
                                bleTransferData.setCONTENT(initMsg.mMsg.getBytes());
                                bleTransferData.setNAME(initMsg.mSendUser);
                                bleTransferData.setTYPE("TXT");
                                BLEUtil.getInstance(MainActivity.this).sendMsg(bleTransferData);
                            } else if (initMsg.mType == 3) {
                                bleTransferData.setTYPE("IMG");
                                bleTransferData.setCONTENT(initMsg.mPicture);
                                bleTransferData.setNAME(initMsg.mSendUser);
                                BLEUtil.getInstance(MainActivity.this).sendIMG(bleTransferData);
                            }
                        }
                        // Frames that carry a timestamp are rebroadcast over the Bluetooth node
                        // whether the event id is -1 or a real event; frames without one are
                        // rebroadcast only when this device is the server. A message is stored
                        // before it is relayed, so the timestamp check above stops the same frame
                        // from being handled again when it comes back. mChatGroup is null when
                        // ChatGroup was not opened since the app started (the phone still in the group).
                        if (initMsg.mEventId == -1 && initMsg.mTimeStamp != null && !TextUtils.isEmpty(initMsg.mTimeStamp)) {
                            if (mApp.mChatGroup != null && mApp.mChatGroup.mBtNode != null) {
                                try {
                                    // Serializes initMsg as it stands now, after any label has
                                    // replaced mMsg above; if serialization throws, the trace is
                                    // printed and nothing is broadcast.
                                    byte[] bytes = BytesUtil.toByteArray(initMsg);
                                    mApp.mChatGroup.mBtNode.broadcastFrame(bytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (initMsg.mEventId != -1 && initMsg.mTimeStamp != null && !TextUtils.isEmpty(initMsg.mTimeStamp)) {
                            if (mApp.mChatGroup != null && mApp.mChatGroup.mBtNode != null) {
                                try {
                                    byte[] bytes = BytesUtil.toByteArray(initMsg);
                                    mApp.mChatGroup.mBtNode.broadcastFrame(bytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (mApp.mIsServer && mApp.mChatGroup != null && mApp.mChatGroup.mBtNode != null) {
                            try {
                                byte[] bytes = BytesUtil.toByteArray(initMsg);
                                mApp.mChatGroup.mBtNode.broadcastFrame(bytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Refreshes the map's new-message display, except for messages from the
                        // fixed system sender name or for event -1.
                        if (!TextUtils.equals("小泛", eventMessage.getSendUser()) && initMsg.mEventId != -1) {
                            updateNewMessage();
                        }
                        // A system notification is posted only while the app is in the background.
                        boolean isBackground = ActivityUtil.isBackground(MainActivity.this);
                        if (isBackground) {
                            Notification notification = new Notification(
                                    R.drawable.ic_action_discover, initMsg.mMsg,
                                    System.currentTimeMillis());
                            CharSequence contentTitle = initMsg.mSendUser;
                            CharSequence contentText = initMsg.mMsg;
                            EventMessage message = new EventMessage();
                            message.setMessageContent(initMsg.mMsg);
                            message.setEventId(initMsg.mEventId);
                            message.setCreatedTime(initMsg.mTime);
                            Intent notificationIntent = new Intent(MainActivity.this, ChatGroup.class);
                            Bundle bundle = new Bundle();
                            Event event = new Event();
                            // The notification's Event carries the message's event id; event -1
                            // gets a fixed name, any other id takes eventName from the home
                            // activity.
                            event.setmId(initMsg.mEventId);
                            if (-1 == initMsg.mEventId) {
                                event.setmEventName("小黑屋");
                            } else {
                                event.setmEventName(mApp.mHomeActivity.eventName);
                            }
                            bundle.putSerializable("Event", event);
                            // AttendeeId is added only for a real event and only when a stored
                            // "attendeeId" other than -1 exists.
                            if (-1 != initMsg.mEventId && SharedPreferencesUtils.contains(MainActivity.this, "attendeeId") && -1 != SharedPreferencesUtils.getInt(MainActivity.this, "attendeeId", -1)) {
                                bundle.putInt("AttendeeId", SharedPreferencesUtils.getInt(MainActivity.this, "attendeeId", -1));
                            }
                            notificationIntent.putExtras(bundle);
                            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification
                            // refreshes the extras of the same PendingIntent, and FLAG_ONE_SHOT
                            // lets it fire only once.
                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(MainActivity.this, 0, notificationIntent,
                                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationManager notificationMgr = (NotificationManager) MainActivity.this
                                    .getSystemService(NOTIFICATION_SERVICE);
                            Notification.Builder builder = new Notification.Builder(MainActivity.this);
                            builder.setContentTitle(contentTitle);
                            builder.setContentText(contentText);
                            builder.setSmallIcon(R.mipmap.logo2);
                            builder.setContentIntent(contentIntent);

                            notification = builder.getNotification();
                            // Assigning the flag replaces any other flags the builder set; the
                            // notification is dismissed once it is tapped.
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            // The fixed id R.mipmap.logo2 makes each new message replace the
                            // previous notification instead of adding another.
                            notificationMgr.notify(R.mipmap.logo2, notification);

                            // The ringtone plays only when a boolean is stored under the event
                            // id's string and that value is true; a missing key means no sound.
                            // ChatGroupUserListActivity stores true for "sound on", false when muted.
                            if (SharedPreferencesUtils.contains(MainActivity.this, String.valueOf(mCurrentEventId)) && SharedPreferencesUtils.getBoolean(MainActivity.this, String.valueOf(mCurrentEventId))) {
                                // Plays the device's default notification sound.
                                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                                r.play();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends only network_no to the close endpoint; a body with code 1 is logged, and other codes
     * or transport failures are ignored.
     */
    private void closeNetWork(long mEventId, String mNetWorkNumer) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("network_no", mNetWorkNumer);
        retrofit2.Call<CreateAndroidNetworkResult> apiCloseAndroidNetwork = mCalnoRexAPIService.CloseAndroidNetwork(jsonObject);
        apiCloseAndroidNetwork.enqueue(new retrofit2.Callback<CreateAndroidNetworkResult>() {
            @Override
            public void onResponse(retrofit2.Call<CreateAndroidNetworkResult> call, retrofit2.Response<CreateAndroidNetworkResult> response) {
                if (response.body() != null && response.body().getCode() == 1) {
                    Log.e(TAG, "quit network succeed");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CreateAndroidNetworkResult> call, Throwable t) {
            }
        });
    }

    /**
     * Changes the server's attendee count for pNetWorkNo by pDirection; quitNetWork passes -1 when
     * this device leaves.
     */
    private void StepperAndroidNetworkAttendee(String pNetWorkNo, int pDirection) {
        JsonObject parames = new JsonObject();
        parames.addProperty("network_no", pNetWorkNo);
        parames.addProperty("direction", pDirection);
        retrofit2.Call<StepperAndroidNetworkAttendeeResult> apiStepperAndroidNetworkAttendee = mCalnoRexAPIService.StepperAndroidNetworkAttendee(parames);
        apiStepperAndroidNetworkAttendee.enqueue(new retrofit2.Callback<StepperAndroidNetworkAttendeeResult>() {
            @Override
            public void onResponse(retrofit2.Call<StepperAndroidNetworkAttendeeResult> call, retrofit2.Response<StepperAndroidNetworkAttendeeResult> response) {
                if (response.body() == null) {
                    try {
                        // Reads the error body, which also consumes it; its text is not used
                        // further.
                        response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == 1) {

                }
            }

            @Override
            public void onFailure(retrofit2.Call<StepperAndroidNetworkAttendeeResult> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Asks the server for the event's live networks. If exactly one network comes back, it is
     * closed when it has zero attendees and otherwise its attendee count is stepped by -1. If
     * there are several, the entry whose number matches mNetWorkNumer decides the same choice; none
     * matching leaves them all alone.
     */
    private void quitNetWork(long mEventId, final String mNetWorkNumer) {
        retrofit2.Call<GetAllAliveAndroidNetworksByEventIdResult> apiGetAllAliveAndroidNetworksByEventId = mCalnoRexAPIService.GetAllAliveAndroidNetworksByEventId(mEventId);
        apiGetAllAliveAndroidNetworksByEventId.enqueue(new retrofit2.Callback<GetAllAliveAndroidNetworksByEventIdResult>() {
            @Override
            public void onResponse(retrofit2.Call<GetAllAliveAndroidNetworksByEventIdResult> call, retrofit2.Response<GetAllAliveAndroidNetworksByEventIdResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == 1) {
                    if (response.body().getWFDs().size() == 1) {
                        WFD wfd = response.body().getWFDs().get(0);
                        if (wfd.getmTotalAttendee() == 0) {
                            closeNetWork(mEventId, mNetWorkNumer);
                        } else {
                            // The single-network case steps the number reported by the server, not
                            // mNetWorkNumer, so it acts even when the two differ.
                            StepperAndroidNetworkAttendee(wfd.getmNetworkNumber(), -1);
                        }
                    } else {
                        List<WFD> lstWfd = response.body().getWFDs();
                        // An empty list leaves all networks as they are.
                        if (lstWfd.size() > 0) {
                            WFD matchedWfd = null;
                            // Example: networks A with 3 attendees and B with 0, mNetWorkNumer
                            // "B": B is matched and, having 0 attendees, is closed with
                            // closeNetWork.
                            for (WFD wfd : lstWfd) {
                                if (TextUtils.equals(wfd.getmNetworkNumber(), mNetWorkNumer)) {
                                    matchedWfd = wfd;
                                    break;
                                }
                            }
                            // matchedWfd stays null when no listed network matches mNetWorkNumer: there is none to leave.
                            if (matchedWfd == null) {
                                return;
                            }
                            if (matchedWfd.getmTotalAttendee() > 0) {
                                StepperAndroidNetworkAttendee(mNetWorkNumer, -1);
                            } else {
                                closeNetWork(mEventId, mNetWorkNumer);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<GetAllAliveAndroidNetworksByEventIdResult> call, Throwable t) {
            }
        });
    }

    /**
     * Without a user or with attendee -1 it skips the server and goes straight to
     * cancelDisconnect; otherwise it posts event_id, attendee_id and token and disconnects only
     * when the reply code is 1, so other codes, error bodies and failures leave the P2P link up.
     */
    private void QuitEvent(long eventId, int mAttendeeId) {
        if (mCommonKits.getCurrentUser() == null || mAttendeeId == -1) {
            // Goes through mApp.mHomeActivity, which is this activity until onDestroy clears it.
            mApp.mHomeActivity.cancelDisconnect();
        } else {
            JsonObject quitEvent = new JsonObject();
            quitEvent.addProperty("event_id", eventId);
            quitEvent.addProperty("attendee_id", mAttendeeId);
            quitEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
            retrofit2.Call<QuitEventResult> apiQuitEventByEventId = mCalnoRexAPIService.QuitEventByEventId(quitEvent);
            apiQuitEventByEventId.enqueue(new retrofit2.Callback<QuitEventResult>() {
                @Override
                public void onResponse(retrofit2.Call<QuitEventResult> call, retrofit2.Response<QuitEventResult> response) {
                    if (response.body() == null) {
                        try {
                            response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (response.body().getCode() == 1) {
                        mApp.mHomeActivity.cancelDisconnect();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<QuitEventResult> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Does nothing without a logged-in user. The server closes its network, stops btNode and
     * clears mCurrentWFD; a client leaves through quitNetWork. QuitEvent is then called at once,
     * without waiting for those asynchronous network calls to finish.
     */
    public void quitEventLoginned(long eventId, int mAttendeeId, String netWorkNumber) {
        if (mCommonKits.getCurrentUser() != null) {
            SharedPreferencesUtils.putBoolean(this, "isChatGroupOpen", false);
            BLEUtil.getInstance(this).closeBLE();
            if (mApp.mIsServer) {
                closeNetWork(eventId, netWorkNumber);
                btNode.stop();
                mCurrentWFD = null;
            } else {
                quitNetWork(eventId, netWorkNumber);
            }

            QuitEvent(eventId, mAttendeeId);
        }
    }

    /**
     * Makes no network REST calls; QuitEvent then either posts the quit or, with no user or
     * attendee -1, goes straight to cancelDisconnect.
     */
    public void quitEventAnonymous(long eventId, int mAttendeeId) {
        SharedPreferencesUtils.putBoolean(this, "isChatGroupOpen", false);
        BLEUtil.getInstance(this).closeBLE();
        if (mApp.mIsServer) {
            btNode.stop();
        }
        QuitEvent(eventId, mAttendeeId);
    }

    /**
     * Skips event -1 and the fixed system sender. Unread count is reset to 0 while ChatGroup is on
     * top, else the stored count plus one, e.g. 4 becomes 5; chat type 7 and the stored event name
     * and UUID match insertConversation.
     */
    private void updateConversation(MessageRow initMsg, Conversation conversation) {
        if (initMsg.mEventId != -1 && !TextUtils.equals("小泛", initMsg.mSendUser)) {
            Conversation update = new Conversation();
            update.setConversationId(String.valueOf(initMsg.mEventId));
            update.setChatType(7);
            update.setUserName(initMsg.mSendUser);
            update.setContent(initMsg.mMsg);
            update.setUserNickName(SharedPreferencesUtils.getString(this, "currentEventName"));
            update.setChatTime(initMsg.mTime);
            if (ActivityUtil.isTopActivy(this, "ChatGroup")) {
                update.setUnReadCount(0);
            } else {
                update.setUnReadCount(conversation.getUnReadCount() + 1);
            }
            update.setTransferServiceUUID(SharedPreferencesUtils.getString(this, "currenteventuuid"));
            mEaseCommon.UpdtaeConversation(update);
            Log.e("ChatGroup", "UPDATE-" + update.getConversationId());
            // The friend message list, when open, is told of the update even if ChatGroup is on
            // top.
            if (mApp.friendMessageListActivity != null)
                mApp.friendMessageListActivity.NotificationNewMessageIn(update);
        }
    }

    /**
     * Creates the event conversation with an unread count of 1, or 0 while ChatGroup is on top;
     * unlike updateConversation, the friend list is notified only when ChatGroup is not on top.
     */
    private void insertConversation(MessageRow initMsg) {
        if (!TextUtils.equals("小泛", initMsg.mSendUser)) {
            if (initMsg.mEventId != -1) {
                Conversation insert = new Conversation();
                insert.setConversationId(String.valueOf(initMsg.mEventId));
                insert.setChatType(7);
                insert.setUserName(initMsg.mSendUser);
                insert.setContent(initMsg.mMsg);
                insert.setUserNickName(SharedPreferencesUtils.getString(this, "currentEventName"));
                insert.setChatTime(initMsg.mTime);
                if (ActivityUtil.isTopActivy(this, "ChatGroup")) {
                    insert.setUnReadCount(0);
                } else {
                    insert.setUnReadCount(1);
                }
                insert.setTransferServiceUUID(SharedPreferencesUtils.getString(this, "currenteventuuid"));
                mEaseCommon.InsertConversation(insert);
                if (mApp.friendMessageListActivity != null && !ActivityUtil.isTopActivy(this, "ChatGroup"))
                    mApp.friendMessageListActivity.NotificationNewMessageIn(insert);
            }
        }
    }

    /**
     * Implemented by whoever registers through setLoadUserThumbnailListener; loadUserThumbnail
     * forwards to it.
     */
    public interface OnLoadUserThumbnailListener {
        void loadLocalUserInfo();
    }

    /**
     * Closes the region picker fragments first, then hands the chosen name to the registration or
     * user-info fragment found by its class's simple name; no matching fragment means nothing is
     * set.
     */
    public void reFreshUserInfoRegion(String name, boolean isRegist) {
        closeFragment();
        if (isRegist) {
            RegisterStepThreeFragment registerStepThreeFragment = (RegisterStepThreeFragment) getSupportFragmentManager().findFragmentByTag(RegisterStepThreeFragment.class.getSimpleName());
            if (null != registerStepThreeFragment) {
                registerStepThreeFragment.setRegion(name);
            }
        } else {
            UserInfoFragment userInfoFragment = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag(UserInfoFragment.class.getSimpleName());
            if (null != userInfoFragment) {
                userInfoFragment.setRegion(name);
            }
        }
    }

    /**
     * Refreshes the hosted MapFragment, if present, after a new message arrives.
     */
    public void updateNewMessage() {
        MapFragment mapFragment = (MapFragment) this.getMapfragmentByClassSipleName(MapFragment.class.getSimpleName());
        if (null != mapFragment) {
            mapFragment.updateUi();
        }
    }

    /**
     * Linear search of the attached fragments by class simple name; returns the first match, or
     * null when the list is null, empty or has no match.
     */
    private Fragment getMapfragmentByClassSipleName(String simpleName) {
        List<Fragment> lstFragment = getSupportFragmentManager().getFragments();
        if (null != lstFragment && lstFragment.size() > 0) {
            for (Fragment fragment : lstFragment) {
                if (TextUtils.equals(fragment.getClass().getSimpleName(), simpleName)) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Registration receives only realRegion, while the user-info fragment receives both the shown
     * name and realRegion.
     */
    public void reFreshUserInfoRegion(String name, String realRegion, boolean isRegist) {
        closeFragment();
        if (isRegist) {
            RegisterStepThreeFragment registerStepThreeFragment = (RegisterStepThreeFragment) getSupportFragmentManager().findFragmentByTag(RegisterStepThreeFragment.class.getSimpleName());
            if (null != registerStepThreeFragment) {
                // Registration saves the full region, as user info does, not the short label.
                registerStepThreeFragment.setRegion(realRegion);
            }
        } else {
            UserInfoFragment userInfoFragment = (UserInfoFragment) getSupportFragmentManager().findFragmentByTag(UserInfoFragment.class.getSimpleName());
            if (null != userInfoFragment) {
                userInfoFragment.setRegion(name, realRegion);
            }
        }
    }

    /**
     * Pops the back stack once for each picker fragment found, up to three times; each pop removes
     * the top entry whichever fragment it holds, and the pops are queued, not run at once.
     */
    public void closeFragment(){
        CityFragment city= (CityFragment) getSupportFragmentManager().findFragmentByTag(CityFragment.class.getSimpleName());
        if(null != city){
            getSupportFragmentManager().popBackStack();
        }

        StateFragment state= (StateFragment) getSupportFragmentManager().findFragmentByTag(StateFragment.class.getSimpleName());
        if(null != state){
            getSupportFragmentManager().popBackStack();
        }
        RegionFragment region= (RegionFragment) getSupportFragmentManager().findFragmentByTag(RegionFragment.class.getSimpleName());
        if(null != region){
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Forwards to the registered listener; calling it before setLoadUserThumbnailListener throws a
     * NullPointerException.
     */
    public void loadUserThumbnail() {
        mLoadUserThumbnailListener.loadLocalUserInfo();
    }

    public void setLoadUserThumbnailListener(OnLoadUserThumbnailListener loadUserThumbnailListener) {
        mLoadUserThumbnailListener = loadUserThumbnailListener;
    }

    /**
     * Forwards the new event to the registered listener; it must be set first.
     */
    public void notifyNewEventCreated(Event newEvent) {
        mAfterEventCreatedListener.afterEventCreated(newEvent);
    }

    public void setAfterEventCreatedListener(AfterEventCreatedListener afterEventCreatedListener) {
        mAfterEventCreatedListener = afterEventCreatedListener;
    }

    /**
     * Implemented by the component that registers through setAfterEventCreatedListener to react to
     * a newly created event.
     */
    public interface AfterEventCreatedListener {
        void afterEventCreated(Event newEvent);
    }
}
