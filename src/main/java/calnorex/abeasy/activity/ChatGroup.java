/*
 * Runs the offline event chat. onCreate works out which event is open, partly from the intent and
 * partly from preferences it then rewrites. On a new entry it joins or creates the event's Wi-Fi
 * Direct network through the server and starts the BLE server. Every send first stores the message
 * locally, then puts the same serialized row on the mesh and on the group sockets. The list is
 * reloaded from the database after each send and when the member screen returns.
 */
package calnorex.abeasy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.ble.BLEUtil;
import calnorex.abeasy.chat.ConnectionService;
import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.BtNode;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.model.WFD;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.CreateAndroidNetworkResult;
import calnorex.abeasy.network.response.GetAllAliveAndroidNetworksByEventIdResult;
import calnorex.abeasy.network.response.StepperAndroidNetworkAttendeeResult;
import calnorex.abeasy.utils.AACUtils;
import calnorex.abeasy.utils.BytesUtil;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.FileUtils;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Chat of an offline event (chat type 7): messages go to the event's Wi-Fi Direct group over the
 * sockets of ConnectionService and to the Bluetooth mesh, and the list shows the event's rows of
 * the event_message table. Event id -1 is the anonymous room 小黑屋, which uses the mesh only.
 */
public class ChatGroup extends Activity {
    private static final String TAG = "ChatGroup";
    private static final int REQUEST_PICTURE = 100;
    private static final int REQUEST_USER_LIST = 200;
    /**
     * The application object shared by the screens; this activity registers itself on it and reads
     * the home activity, P2P manager and device from it.
     */
    public BaseAppliaction mApp;
    /**
     * The mesh node shared with the home activity.
     */
    public BtNode mBtNode;
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private Event mEvent;
    /**
     * The attendee id for this event, or -1 when none is known.
     */
    private int mAttendeeId;
    private ListView mListView;
    private EditText mInputEditText;
    private Button mVoiceButton;
    /**
     * Non-null only while a voice recording runs; the voice button uses it as its toggle state.
     */
    private AACUtils mAACUtils;
    /**
     * File name of the recording in progress, kept so that the second tap can read the file back.
     */
    private String mVoiceName;
    /**
     * Replaced as a whole on each reload from the database; the adapter and the click handler
     * index into it.
     */
    private List<EventMessage> mMessages = new ArrayList<>();
    private MessageAdapter mAdapter = new MessageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group);
        mApp = (BaseAppliaction) getApplication();
        // Publishes this screen on the application object.
        mApp.mChatGroup = this;
        mCommonKits = new Common(this);
        mCalnoRexAPIService = getRetrofit().create(CalnoRexAPIService.class);

        // The FIRST_MSG launch (a message arrived while the chat was closed) carries no "Event":
        // it continues the message's event, the current one.
        long lastEventId = SharedPreferencesUtils.getLong(this, "currenteventid");
        // An explicit "Event" extra takes priority; the preference values below are only
        // fallbacks.
        mEvent = (Event) getIntent().getSerializableExtra("Event");
        EventMessage firstMsg = (EventMessage) getIntent().getSerializableExtra("FIRST_MSG");
        if (mEvent == null) {
            mEvent = new Event();
            // The message's event id is used when there is one; otherwise the stored current id.
            mEvent.setmId(firstMsg != null ? firstMsg.getEventId() : lastEventId);
            mEvent.setmEventName(SharedPreferencesUtils.getString(this, "currentEventName"));
        }
        // Compared before the preferences are overwritten below, so it tells whether the previous
        // chat belonged to this event.
        boolean sameEvent = mEvent.getmId() == lastEventId;
        // A stored UUID is reused only for the same event, since it belongs to the stored event.
        if (mEvent.getmTransferServiceUUID() == null && sameEvent) {
            mEvent.setmTransferServiceUUID(SharedPreferencesUtils.getString(this, "currenteventuuid"));
        }
        // The intent's "AttendeeId" wins. Otherwise the stored id is used for the same event, and
        // -1 for a different one.
        mAttendeeId = getIntent().getIntExtra("AttendeeId", sameEvent ? SharedPreferencesUtils.getInt(this, "attendeeId", -1) : -1);
        // Entering anew (not reopening the event we are still in) joins its network and BLE.
        boolean isNewEntry = !sameEvent || SharedPreferencesUtils.getBoolean(this, "hasQuitEvent");

        // From here on these preferences describe this event, which is what the next launch
        // compares against.
        SharedPreferencesUtils.putLong(this, "currenteventid", mEvent.getmId());
        SharedPreferencesUtils.putString(this, "currentEventName", mEvent.getmEventName());
        SharedPreferencesUtils.putString(this, "currenteventuuid", mEvent.getmTransferServiceUUID());
        SharedPreferencesUtils.putInt(this, "attendeeId", mAttendeeId);
        SharedPreferencesUtils.putBoolean(this, "isChatGroupOpen", true);
        // Cleared here, so a later reopen counts as a return to this event unless the user quits
        // it in between.
        SharedPreferencesUtils.putBoolean(this, "hasQuitEvent", false);
        // The home activity's event name follows this chat.
        mApp.mHomeActivity.eventName = mEvent.getmEventName();

        // One mesh node serves all chat screens; a server's node is stopped when it quits.
        mBtNode = mApp.mHomeActivity.btNode;
        if (mBtNode == null) {
            mBtNode = new BtNode(this);
            mApp.mHomeActivity.btNode = mBtNode;
        }
        // Started on every creation, even when the event is only reopened.
        mBtNode.start();
        // Example: the stored event is 5 and hasQuitEvent is false, so reopening event 5 skips the
        // join, while opening event 7, or event 5 after quitting, joins again.
        if (isNewEntry) {
            // BLE is served only when the event has a transfer UUID.
            if (mEvent.getmTransferServiceUUID() != null)
                BLEUtil.getInstance(this).openBLE(mEvent.getmTransferServiceUUID());
            initNetwork();
        }
        initView();
        initListView(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while this screen is in the foreground and cleared in onPause.
        mApp.isFocusChatActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.isFocusChatActivity = false;
    }

    private void initView() {
        ((TextView) findViewById(R.id.chat_group_title)).setText(mEvent.getmEventName());
        mListView = (ListView) findViewById(R.id.chat_group_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to mMessages, because the adapter shows that list in
                // order.
                EventMessage message = mMessages.get(position);
                // Types 4 (voice) and 5 (video) store a playable file path as their content.
                if (message.getMsgType() == 4 || message.getMsgType() == 5) {
                    playMedia(message.getMessageContent());
                }
            }
        });
        mInputEditText = (EditText) findViewById(R.id.chat_group_input);
        findViewById(R.id.chat_group_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is sent, so input made only of whitespace sends nothing.
                String text = mInputEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    // Type 0 is text; the text is both the wire message and the stored content.
                    sendMessage(0, text, null, text);
                    mInputEditText.setText("");
                }
            }
        });
        findViewById(R.id.chat_group_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The chosen image comes back in onActivityResult with REQUEST_PICTURE.
                startActivityForResult(intent, REQUEST_PICTURE);
            }
        });
        // The first tap starts recording, the second stops it and sends the voice.
        mVoiceButton = (Button) findViewById(R.id.chat_group_voice);
        mVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAACUtils == null) {
                    // The name carries the current time in milliseconds, so every recording gets a
                    // new file.
                    mVoiceName = "voice-" + System.currentTimeMillis() + ".aac";
                    mAACUtils = new AACUtils();
                    mAACUtils.start(mVoiceName);
                    mVoiceButton.setText("发送语音");
                } else {
                    mAACUtils.stop();
                    mAACUtils = null;
                    mVoiceButton.setText("语音");
                    // The file is read from the root of external storage under the same name, so
                    // the recorder must write there for the voice to be sent.
                    String path = Environment.getExternalStorageDirectory() + "/" + mVoiceName;
                    byte[] voice = readBytes(path);
                    // readBytes returns null when the file cannot be read; then nothing is sent
                    // and nothing is stored.
                    if (voice != null)
                        sendMessage(4, "[语音]", voice, path);
                }
            }
        });
        findViewById(R.id.chat_group_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatGroup.this, ChatGroupUserListActivity.class);
                intent.putExtra("eventId", mEvent.getmId());
                // Passes network type 3 along with the attendee and the event id, which also
                // serves as the conversation id.
                intent.putExtra("networkType", 3);
                intent.putExtra("attendee_id", mAttendeeId);
                intent.putExtra("conversationId", String.valueOf(mEvent.getmId()));
                startActivityForResult(intent, REQUEST_USER_LIST);
            }
        });
    }

    /**
     * Re-reads the event's messages from the database. keepPosition false scrolls to the newest.
     */
    void initListView(boolean keepPosition) {
        // Loads this event's rows only; with a null result the list becomes empty.
        List<EventMessage> messages = mCommonKits.GetEventMessageList(mEvent.getmId(), 1);
        mMessages = messages == null ? new ArrayList<EventMessage>() : messages;
        mAdapter.notifyDataSetChanged();
        // Jumps to the last row, the newest one, after a send or on first display.
        if (!keepPosition)
            mListView.setSelection(mMessages.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
            try {
                // The whole picture is read into memory before it is sent.
                byte[] picture = readStream(getContentResolver().openInputStream(data.getData()));
                // A local copy named with the current time keeps the picture on this device,
                // because the stored row holds only a path.
                String path = FileUtils.getFileFromBytes(picture, Environment.getExternalStorageDirectory()
                        + "/" + getPackageName() + "/wifip2pshared-" + System.currentTimeMillis() + ".jpg");
                // Type 3 sends the picture bytes, while the row keeps the copy's path, which the
                // adapter decodes.
                sendMessage(3, "[图片]", picture, path);
            } catch (IOException e) {
                // On a read or write error the picture is neither stored nor sent.
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_USER_LIST) {
            // The list may have been cleared there.
            initListView(true);
        }
    }

    /**
     * Stores our own copy, then sends the row to the mesh and to the Wi-Fi Direct group. The
     * timestamp is the key that receivers and relays de-duplicate on.
     */
    private void sendMessage(int type, String msg, byte[] data, String content) {
        User user = mCommonKits.getCurrentUser();
        // Without a logged-in user the sender is the guest name with id -1.
        String sendUser = user != null ? user.getNickName() : "游客";
        long userId = user != null ? user.getId() : -1;
        // A readable time for display. The timestamp below is what identifies the message.
        String time = new Date().toString();
        // Current milliseconds plus a random number from 0 to 9999, for example "1712-42", so two
        // sends in the same millisecond still differ unless the random parts match too.
        String timeStamp = System.currentTimeMillis() + "-" + new Random().nextInt(10000);
        // The device name is null while this device's P2P info is unknown; data is null for text.
        MessageRow row = new MessageRow(mApp.mThisDevice != null ? mApp.mThisDevice.deviceName : null,
                msg, time, mEvent.getmId(), type, sendUser, data, timeStamp, userId);

        EventMessage eventMessage = new EventMessage();
        eventMessage.setEventId(mEvent.getmId());
        eventMessage.setMessageContent(content);
        eventMessage.setCreatedTime(time);
        // isSend 1 marks our own message, which the adapter shows with the self label.
        eventMessage.setIsSend(1);
        eventMessage.setMsgType(type);
        eventMessage.setSendUser(sendUser);
        eventMessage.setSendUserId(userId);
        eventMessage.setTimeStamp(timeStamp);
        // Stored and shown before sending, so our copy stays in the list even if both transports
        // fail.
        mCommonKits.InsertEventMessage(eventMessage);
        initListView(false);

        try {
            // Serialized once, so the mesh and the group receive the same bytes.
            byte[] bytes = BytesUtil.toByteArray(row);
            mBtNode.broadcastFrame(bytes);
            // The mesh gets every message, while the group sockets get it only when
            // ConnectionService is running.
            if (ConnectionService.getInstance() != null)
                ConnectionService.getInstance().sendFrame(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the event's Wi-Fi Direct group: the first device creates the group and registers the
     * network, later ones step its attendee count and connect to its owner. 小黑屋 has no network
     * on the server, only this local record for quitting.
     */
    private void initNetwork() {
        final WFD wfd = new WFD();
        wfd.setmEventId(mEvent.getmId());
        // A new network number from the current milliseconds; it is used only if this device ends
        // up creating the group.
        wfd.setmNetworkNumber(String.valueOf(System.currentTimeMillis()));
        // Set before the anonymous-room check, so that room also gets a record.
        mApp.mHomeActivity.mCurrentWFD = wfd;
        if (mEvent.getmId() == -1) {
            return;
        }
        mCalnoRexAPIService.GetAllAliveAndroidNetworksByEventId(mEvent.getmId()).enqueue(new Callback<GetAllAliveAndroidNetworksByEventIdResult>() {
            @Override
            public void onResponse(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Response<GetAllAliveAndroidNetworksByEventIdResult> response) {
                // A failed or non-1 answer neither creates nor joins, so the device stays off
                // Wi-Fi Direct.
                if (response.body() == null || response.body().getCode() != 1) {
                    return;
                }
                // No live network for the event: this device becomes its owner.
                if (response.body().getWFDs() == null || response.body().getWFDs().isEmpty()) {
                    createNetwork(wfd);
                } else {
                    // Only the first live network is joined; any others are ignored.
                    joinNetwork(response.body().getWFDs().get(0));
                }
            }

            @Override
            public void onFailure(Call<GetAllAliveAndroidNetworksByEventIdResult> call, Throwable t) {
            }
        });
    }

    private void createNetwork(final WFD wfd) {
        // Marked as server at once, before the server or the P2P stack has answered.
        mApp.mIsServer = true;
        User user = mCommonKits.getCurrentUser();
        JsonObject network = new JsonObject();
        network.addProperty("event_id", wfd.getmEventId());
        network.addProperty("network_no", wfd.getmNetworkNumber());
        // The stored address is sent first; the group callback below reports the address again
        // once the group stands.
        network.addProperty("owner_mac_address", SharedPreferencesUtils.getString(this, "deviceaddress"));
        network.addProperty("owner_device_id", SharedPreferencesUtils.getInt(this, "deviceid"));
        // Starts at 1, the creator; joiners step it up.
        network.addProperty("total_attendee", 1);
        // The token is added only for a logged-in user.
        if (user != null)
            network.addProperty("token", user.getToken());
        mCalnoRexAPIService.CreateAndroidNetwork(network).enqueue(new Callback<CreateAndroidNetworkResult>() {
            @Override
            public void onResponse(Call<CreateAndroidNetworkResult> call, Response<CreateAndroidNetworkResult> response) {
            }

            @Override
            public void onFailure(Call<CreateAndroidNetworkResult> call, Throwable t) {
            }
        });
        // Without a P2P manager the network is registered on the server but no group is formed.
        if (mApp.mP2pMan == null)
            return;
        // Once the group stands, its owner address is final: the server gets it again.
        mApp.mP2pMan.createGroup(mApp.mP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                JsonObject owner = new JsonObject();
                owner.addProperty("network_no", wfd.getmNetworkNumber());
                // The live P2P address is preferred, with the stored address as fallback.
                owner.addProperty("owner_mac_address", mApp.mThisDevice != null ? mApp.mThisDevice.deviceAddress
                        : SharedPreferencesUtils.getString(ChatGroup.this, "deviceaddress"));
                mCalnoRexAPIService.UpdateAndroidNetworkOwnerMacAddr(owner).enqueue(new Callback<CreateAndroidNetworkResult>() {
                    @Override
                    public void onResponse(Call<CreateAndroidNetworkResult> call, Response<CreateAndroidNetworkResult> response) {
                    }

                    @Override
                    public void onFailure(Call<CreateAndroidNetworkResult> call, Throwable t) {
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                // Only logged; the server keeps the network record even though no group was
                // formed.
                BaseAppliaction.PTPLog.e(TAG, "createGroup failed: " + reason);
            }
        });
    }

    private void joinNetwork(WFD wfd) {
        // This device is a client of the found group.
        mApp.mIsServer = false;
        // Replaces the record made in initNetwork with the server's, so quitting refers to the
        // joined network.
        mApp.mHomeActivity.mCurrentWFD = wfd;
        JsonObject stepper = new JsonObject();
        stepper.addProperty("network_no", wfd.getmNetworkNumber());
        // Direction 1 raises the network's attendee count by one.
        stepper.addProperty("direction", 1);
        mCalnoRexAPIService.StepperAndroidNetworkAttendee(stepper).enqueue(new Callback<StepperAndroidNetworkAttendeeResult>() {
            @Override
            public void onResponse(Call<StepperAndroidNetworkAttendeeResult> call, Response<StepperAndroidNetworkAttendeeResult> response) {
            }

            @Override
            public void onFailure(Call<StepperAndroidNetworkAttendeeResult> call, Throwable t) {
            }
        });
        if (mApp.mP2pMan != null) {
            WifiP2pConfig config = new WifiP2pConfig();
            // Connects to the owner's address as reported by the server.
            config.deviceAddress = wfd.getmOwnerMacAddress();
            mApp.mHomeActivity.connect(config);
        }
    }

    private void playMedia(String path) {
        try {
            // A new player on each tap; prepare loads the file synchronously before playback
            // starts.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] readBytes(String path) {
        try {
            return readStream(new FileInputStream(new File(path)));
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells the caller that nothing could be read.
            return null;
        }
    }

    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in chunks of 4096 bytes until end of stream, then closes the stream.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public Retrofit getRetrofit() {
        // Builds a new Retrofit client on every call.
        return new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Rows: sender ("我" for our own), then the text, the picture, the video's thumbnail, or
     * [语音] / [视频] that play on a tap.
     */
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own, so the position serves as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused and every field is reset below, so no content from a
            // previous row remains.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.adapter_chat_group_item, parent, false);
            EventMessage message = mMessages.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.chat_group_item_name);
            TextView content = (TextView) convertView.findViewById(R.id.chat_group_item_content);
            ImageView image = (ImageView) convertView.findViewById(R.id.chat_group_item_image);
            name.setText(message.getIsSend() == 1 ? "我" : message.getSendUser());
            // Pictures show their stored file and videos their thumbnail; other types show no
            // image.
            String picture = message.getMsgType() == 3 ? message.getMessageContent()
                    : message.getMsgType() == 5 ? message.getVideoPicPath() : null;
            // If the file is missing, decodeFile yields null and the image is left empty.
            image.setImageBitmap(picture != null ? BitmapFactory.decodeFile(picture) : null);
            image.setVisibility(picture != null ? View.VISIBLE : View.GONE);
            // Pictures show no text, since the image stands for them.
            content.setText(message.getMsgType() == 4 ? "[语音]" : message.getMsgType() == 5 ? "[视频]"
                    : message.getMsgType() == 3 ? "" : message.getMessageContent());
            return convertView;
        }
    }
}
