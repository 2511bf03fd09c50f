/*
 * Shows the members of an event's chat group and that group's settings: clearing its messages, a
 * do-not-disturb switch for each event, a complaint dialog and leaving the event. onCreate builds
 * the shared Common helper and API service, reads the event id, network type, attendee id and
 * conversation id from the launching intent, and requests the attendee list. That request's async
 * callback fills the RecyclerView through the inner adapter, whose rows open a profile screen or
 * send a friend request. Leaving goes through the home activity held on the application object
 * when networkType is 3, or through QuitOnlineEvent when it is 4, and then closes this screen and
 * the chat screen recorded on the application.
 */
package calnorex.abeasy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.EventFriend;
import calnorex.abeasy.network.response.EventFriendList;
import calnorex.abeasy.network.response.QuitEventResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.StatusBarUtils;
import calnorex.abeasy.view.CircleProgressBar;
import calnorex.abeasy.view.RecycleEventFriendItemViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChatGroupUserListActivity extends AppCompatActivity {

    /**
     * Chat SDK helper used to delete the online conversation. It is created at the end of
     * onCreate, after initView has attached listeners, which works because it is only read inside
     * click handlers.
     */
    private EaseCommon easeCommon;

    private Common mCommonKits;
    /**
     * Snapshot of the signed-in user taken in initCommonFunc. getEvengList and the view holders
     * use this copy, while the quit and add-friend paths ask mCommonKits again.
     */
    private User mCurrentUser;
    private CalnoRexAPIService mCalnoRexAPIService;

    private Event event;
    /**
     * Event id from the intent, -1 when the extra is absent. It is also the SharedPreferences key
     * for the do-not-disturb flag and the id passed to DeleteEventById.
     */
    private long eventId;
    private RecyclerView mEventFriendListRecyclerView;

    private BaseAppliaction mApp;

    /**
     * Holds the attendee list from the latest successful response; the adapter is built around the
     * first list received.
     */
    private ArrayList<EventFriend> eventFriendLists;
    private EventFriendAdapter eventFriendAdapter;

    /**
     * Attendee id from the intent, -1 if missing. QuitOnlineEvent skips the server call when it is
     * -1.
     */
    private int attendee_id;
    private String conversationId;
    /**
     * Picks the quit path (3 or 4) and is returned as the result code on back press. It becomes -1
     * when the intent lacks the extra, and stays 0 when there is no intent.
     */
    private int networkType=0;

    private TextView txt_message_clear;
    private Switch switch_message_disturb;
    private TextView txt_complain;
    private TextView txt_quit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp= (BaseAppliaction) getApplication();
        setContentView(R.layout.activity_chatgroupuserlist);
        setStatusBar();
        // Must run before getEvengList, because the list request needs mCurrentUser,
        // mCalnoRexAPIService and the RecyclerView that this call sets up.
        initCommonFunc();
        initToolbar();

        Intent intent=getIntent();
        // With no intent the ids keep their field defaults of 0 and no list is requested.
        if (intent!=null){
            eventId=intent.getLongExtra("eventId",-1);
            networkType=intent.getIntExtra("networkType",-1);
            attendee_id=intent.getIntExtra("attendee_id",-1);
            conversationId=intent.getStringExtra("conversationId");

            // Asynchronous: the result arrives in the callback after initView has already run.
            getEvengList((int)eventId);
        }
        // initView uses eventId as the do-not-disturb key, so it has to come after the intent
        // extras are read.
        initView();

        easeCommon=new EaseCommon(this);
    }

    /**
     * Finds the four setting rows and attaches their listeners. The switch is preset from
     * SharedPreferences before its listener is attached, so the preset does not write back.
     */
    private void initView() {
        txt_message_clear=(TextView)findViewById(R.id.txt_message_clear);
        txt_message_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder clearAlert=new AlertDialog.Builder(ChatGroupUserListActivity.this);
                clearAlert.setCancelable(false);
                clearAlert.setTitle(R.string.alert_title);
                clearAlert.setMessage(R.string.message_clear_tip);
                // Clearing removes the local event record by eventId and the online conversation
                // by conversationId; the dialog closes on its own after the button is pressed.
                clearAlert.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mCommonKits.DeleteEventById(eventId);
                        easeCommon.deleteOnlineConversation(conversationId);
                    }
                });
                clearAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                clearAlert.show();
            }
        });
        switch_message_disturb=(Switch)findViewById(R.id.switch_message_disturb);
        // When no value is stored for this event, the switch keeps its layout default.
        if (SharedPreferencesUtils.contains(this,String.valueOf(eventId))){
            // The stored boolean is the inverse of the switch: true shows it unchecked and false
            // shows it checked. For example, a stored false under key "12" for event 12 turns the
            // switch on.
            boolean isSound=SharedPreferencesUtils.getBoolean(this,String.valueOf(eventId));
            if (isSound){
                switch_message_disturb.setChecked(false);
            }else {
                switch_message_disturb.setChecked(true);
            }
        }
        switch_message_disturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking stores false and unchecking stores true, matching the inversion read
                // above.
                if (isChecked){
                    SharedPreferencesUtils.putBoolean(ChatGroupUserListActivity.this,String.valueOf(eventId),false);
                }else {
                    SharedPreferencesUtils.putBoolean(ChatGroupUserListActivity.this,String.valueOf(eventId),true);
                }
            }
        });

        txt_complain=(TextView)findViewById(R.id.txt_complain);
        txt_complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder complainAlert=new AlertDialog.Builder(ChatGroupUserListActivity.this);
                LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                // The inflated layout supplies the EditText whose text decides whether the
                // follow-up dialog appears.
                final LinearLayout layout=(LinearLayout)inflater.inflate(R.layout.dialog_view,null);
                final EditText editText=(EditText)layout.findViewById(R.id.edit_complain_content);
                complainAlert.setView(layout);
                complainAlert.setCancelable(false);
                complainAlert.setTitle(R.string.title_complain);
                complainAlert.setMessage(R.string.complain_title);
                complainAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only non-empty text opens the confirmation dialog; with empty text the
                        // complaint dialog simply closes.
                        if (!TextUtils.isEmpty(editText.getText().toString())){
                            AlertDialog.Builder commitAlert=new AlertDialog.Builder(ChatGroupUserListActivity.this);
                            commitAlert.setCancelable(false);
                            commitAlert.setTitle(R.string.alert_title);
                            commitAlert.setMessage(R.string.complain_commit);
                            commitAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            commitAlert.show();
                        }
                    }
                });
                complainAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                complainAlert.show();
            }
        });
        txt_quit=(TextView)findViewById(R.id.txt_quit);
        txt_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only networkType 3 and 4 are handled; for any other value, tapping the quit row
                // does nothing.
                if (networkType==3){
                    // A signed-in user gets a confirmation dialog first; without one, the quit
                    // runs at once.
                    if (mCommonKits.getCurrentUser() != null){
                        final AlertDialog.Builder quitAlert=new AlertDialog.Builder(ChatGroupUserListActivity.this);
                        quitAlert.setCancelable(false);
                        quitAlert.setTitle(R.string.alert_title);
                        quitAlert.setMessage("确定要退出活动?");
                        quitAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //退出活动
                                //获取活动id
                                long eventid = SharedPreferencesUtils.getLong(ChatGroupUserListActivity.this, "currenteventid");
                                int mAttendId = SharedPreferencesUtils.getInt(ChatGroupUserListActivity.this, "attendeeId");
                                // The home activity is held on the application object and may be
                                // null; in that case only the "hasQuitEvent" flag is set before
                                // closing.
                                if (mApp.mHomeActivity != null) {
                                    mApp.mHomeActivity.quitEventLoginned(eventid,mAttendId,mApp.mHomeActivity.mCurrentWFD.getmNetworkNumber());
                                }
                                SharedPreferencesUtils.putBoolean(ChatGroupUserListActivity.this, "hasQuitEvent", true);

                                // Closes this screen and the chat group activity stored on the
                                // application object.
                                finish();
                                mApp.mChatGroup.finish();
                            }
                        });
                        quitAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        quitAlert.show();
                    }else {
                        // Path with no signed-in user: it reads the same ids from
                        // SharedPreferences but calls quitEventAnonymous, which takes no network
                        // number.
                        long eventid = SharedPreferencesUtils.getLong(ChatGroupUserListActivity.this,
                                "currenteventid");
                        int mAttendId = SharedPreferencesUtils.getInt(ChatGroupUserListActivity.this,
                                "attendeeId");
                        if (mApp.mHomeActivity != null) {
                            mApp.mHomeActivity.quitEventAnonymous(eventid,mAttendId);
                        }
                        SharedPreferencesUtils.putBoolean(ChatGroupUserListActivity.this, "hasQuitEvent", true);

                        finish();
                        mApp.mChatGroup.finish();
                    }
                }else if(networkType==4){
                    // A signed-in user confirms, and QuitOnlineEvent closes the screens only after
                    // the server agrees; without a user, both screens close with no request.
                    if (mCommonKits.getCurrentUser() != null){
                        final AlertDialog.Builder quitAlert=new AlertDialog.Builder(ChatGroupUserListActivity.this);
                        quitAlert.setCancelable(false);
                        quitAlert.setTitle(R.string.alert_title);
                        quitAlert.setMessage("确定要退出活动?");
                        quitAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //退出活动
                                QuitOnlineEvent(eventId,attendee_id);
                            }
                        });
                        quitAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        quitAlert.show();
                    }else {
                        finish();
                        mApp.chatActivity.finish();
                    }
                }
            }
        });
    }

    /**
     * Sends the quit request for an online event with the user's token. Only a response with code
     * 1 closes this screen and the chat activity. An empty body, any other code or a network
     * failure shows a server-error Snackbar and leaves both open. With no user or an attendee id
     * of -1, it calls cancelDisconnect on the home activity instead.
     */
    private void QuitOnlineEvent(long eventId,int mAttendeeId) {

        if (mCommonKits.getCurrentUser() != null && mAttendeeId != -1) {
            JsonObject quitEvent = new JsonObject();


            quitEvent.addProperty("event_id", eventId);
            quitEvent.addProperty("attendee_id", mAttendeeId);
            quitEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());

            Call<QuitEventResult> quitEventResultCall = mCalnoRexAPIService.QuitEventByEventId(quitEvent);

            quitEventResultCall.enqueue(new Callback<QuitEventResult>() {
                @Override
                public void onResponse(Call<QuitEventResult> call, Response<QuitEventResult> response) {


                    QuitEventResult body = response.body();
                    // Retrofit leaves the body null on a non-success response; the error body
                    // string is read, but only the generic message is shown.
                    if (body == null) {
                        try {
                            String s = response.errorBody().string();
                            Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {

                        if (body.getCode() == 1) {
                              finish();
                              mApp.chatActivity.finish();


                        } else {
                            Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<QuitEventResult> call, Throwable t) {
                    t.printStackTrace();
                    Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                }

            });
        }else {
            mApp.mHomeActivity.cancelDisconnect();
        }
    }
    protected void setStatusBar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimary));
    }
    /**
     * Creates the helpers every later step relies on: Common, the current-user snapshot, the
     * Retrofit API service, and the RecyclerView with a vertical linear layout manager.
     */
    private void initCommonFunc() {
        mCommonKits=new Common(this);
        mCurrentUser=mCommonKits.getCurrentUser();
        mCalnoRexAPIService=getRetrofit().create(CalnoRexAPIService.class);
        //初始化控件
        mEventFriendListRecyclerView=(RecyclerView)findViewById(R.id.mEventFriendListRecyclerView);
        mEventFriendListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }
    /**
     * Builds a fresh OkHttpClient and Retrofit on each call, with Gson converting JSON bodies; the
     * interceptor passes each request on unchanged.
     */
    public Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request());
            }
        }).build();

        return new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
    /**
     * The up arrow finishes with RESULT_OK, while the system back button returns networkType as
     * the result code.
     */
    private void initToolbar(){
        Toolbar toolbar=(Toolbar)findViewById(R.id.tool_bar_main);
        toolbar.setTitle("活动好友");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK,null);
                finish();
            }
        });
    }

    /**
     * Requests the event's attendee list with the current user's token and shows a progress dialog
     * until either callback runs; it does nothing when no user is signed in. Only code 1 with a
     * non-empty list reaches the adapter: the first such response creates and attaches it, and
     * later ones call notifyDataSetChanged. Other codes and empty lists leave the view unchanged
     * without a message.
     */
    private void getEvengList(long eventId){
        if (mCurrentUser != null) {
            final CircleProgressBar mCircleProgressBar = CircleProgressBar.create(ChatGroupUserListActivity.this, true);
            mCircleProgressBar.show();

            Call<EventFriendList> apiGetFriendList = mCalnoRexAPIService.GetEventFriendsList((int)eventId, mCurrentUser.getToken());
            apiGetFriendList.enqueue(new Callback<EventFriendList>() {
                @Override
                public void onResponse(Call<EventFriendList> call, Response<EventFriendList> response) {
                    //关闭加载loading
                    mCircleProgressBar.dismiss();
                    int code = response.code();
                    // An empty body shows the server-error Snackbar and stops here.
                    if (response.body() == null) {
                        String s = response.toString();
                        Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        return;
                    }else if (response.body() !=null){
                         if (response.body().getCode()==1){
                             Logger.e("活动好友列表:"+response.body().toString());
                             // Gson builds List fields as ArrayList, which is what lets this cast
                             // succeed.
                             eventFriendLists= (ArrayList<EventFriend>) response.body().getAttendees();
                             if (eventFriendLists!=null&&eventFriendLists.size()>0){
                                if (eventFriendAdapter==null){
                                    eventFriendAdapter=new EventFriendAdapter(eventFriendLists);
                                    mEventFriendListRecyclerView.setAdapter(eventFriendAdapter);
                                }else {
                                    eventFriendAdapter.notifyDataSetChanged();
                                }
                             }
                        }
                    }

                }

                @Override
                public void onFailure(Call<EventFriendList> call, Throwable t) {
                    mCircleProgressBar.dismiss();
                    Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        setResult(networkType,null); // before super finishes, which delivers the result
        super.onBackPressed();
        finish();
    }

    /**
     * Binds each EventFriend to a RecycleEventFriendItemViewHolder and wires its two actions:
     * opening the friend's profile and sending a friend request. A null list counts as zero rows.
     */
    private class EventFriendAdapter extends RecyclerView.Adapter<RecycleEventFriendItemViewHolder> {
        private List<EventFriend> eventFriendList;

        public EventFriendAdapter(List<EventFriend> eventFriendList){
            this.eventFriendList=eventFriendList;
        }
        @Override
        public RecycleEventFriendItemViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_friend_list, parent, false);

            // Each holder receives this activity and the user snapshot taken in initCommonFunc.
            return RecycleEventFriendItemViewHolder.newInstance(ChatGroupUserListActivity.this, itemView, mCurrentUser);
        }

        @Override
        public void onBindViewHolder(RecycleEventFriendItemViewHolder holder,final int position) {

            holder.bindEventFriend(eventFriendList.get(position));

            // Listeners are set again on every bind, replacing those of an earlier row when a
            // holder is recycled.
            holder.setOnToFriendUserInfoListenr(new RecycleEventFriendItemViewHolder.OnToFriendUserInfoListenr() {
                @Override
                public void ToFriendUserInfo(EventFriend eventFriend) {
                    //启动好友个人信息界面
                    Intent intent=new Intent(ChatGroupUserListActivity.this,FriendUserInfoActivity.class);
                    // Passes the friend's user id under the extra "ToFriendInfo".
                    intent.putExtra("ToFriendInfo",eventFriend.getUser_id());
                    startActivity(intent);
                }
            });

            holder.setOnAddEventFriendListenr(new RecycleEventFriendItemViewHolder.OnAddEventFriendListenr() {
                @Override
                public void AddEventFriend(final EventFriend eventFriend) {

                    // The friend request body holds the target user id, the current user's token
                    // and an empty message.
                    JsonObject addFriendInfo = new JsonObject();
                    addFriendInfo.addProperty("userId", eventFriend.getUser_id());
                    addFriendInfo.addProperty("token", mCommonKits.getCurrentUser().getToken());
                    addFriendInfo.addProperty("message", "");
                    Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(addFriendInfo);
                    apiAddFriend.enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            SimpleResult simpleResult = response.body();
                            if (simpleResult == null) {
                                try {
                                    String s = response.errorBody().string();
                                    Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (simpleResult.getCode() == -1) {
                                Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                            } else if (simpleResult.getCode() == 101) {
                                Snackbar.make(mEventFriendListRecyclerView, simpleResult.getMsg(), Snackbar.LENGTH_LONG).show();

                            } else {
                                //添加成功
                                Snackbar.make(mEventFriendListRecyclerView, getString(R.string.alert_msg_request_successfully), Snackbar.LENGTH_LONG).show();
                                //环信添加好友
                                try {
                                    // On success the account is also added as a chat SDK contact
                                    // with an empty reason. The row is looked up by the position
                                    // captured when the listener was set.
                                    EMClient.getInstance().contactManager().addContact(eventFriendList.get(position).getUser_account(),"");
                                } catch (HyphenateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable t) {
                            Snackbar.make(mEventFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return eventFriendList==null ? 0:eventFriendList.size();
        }
    }
}
