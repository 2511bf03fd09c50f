/*
 * Lists the user's chat conversations in a RecyclerView, ordered by TimeMessageComparator, and
 * opens the matching chat screen when a row is tapped. onCreate marks the list as open in shared
 * preferences, registers handlerRefreshUI with the application so refresh events call loaddata,
 * and builds the Retrofit service from the host FriendMessageListActivity. onResume reloads
 * conversations from EaseCommon and, for a signed-in user, fetches friends to fill the
 * application's avatar and nickname maps keyed by account. refreshRecyclerViewNewMessage replaces
 * or prepends one conversation in the list that loaddata handed to the adapter. A long press on a
 * row offers a dialog that deletes that row and its stored conversation.
 */
package calnorex.abeasy.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.comparator.TimeMessageComparator;
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.view.RecyleMessageListViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Must be hosted by FriendMessageListActivity, because onCreate and onCreateView cast
 * getActivity() to it for the Retrofit instance and the support action bar.
 */
public class MessageListFragment extends Fragment {

    private RecyclerView mMessageListRecyclerView;

    private Common mCommonKits;
    private LinearLayoutManager layoutManager;

    /**
     * Sorted in place and edited by refreshRecyclerViewNewMessage; loaddata passes this same list
     * object to the adapter, so edits here change what the adapter shows.
     */
    private List<Conversation> conversationList;
    /**
     * Overwritten on each successful friends response and read only inside that callback.
     */
    private ArrayList<ComposedFriend> mComposedFriends;
    private CalnoRexAPIService mCalnoRexAPIService;
    private MessageListAdapter messageListAdapter;
    private int position;

    private BaseAppliaction appliaction;
    private TimeMessageComparator timeMessageComparator;

    private EaseCommon easeCommon;

    /**
     * Binds to the looper of the thread that constructs the fragment. Messages whose what differs
     * from refreshFriendMessageUI are ignored.
     */
    private Handler handlerRefreshUI=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //新消息事件
            if(msg.what== BaseAppliaction.refreshFriendMessageUI){
                // Rebuilds the whole list and adapter rather than patching a single row.
                loaddata();
            }
        }
    };

    public static MessageListFragment newInstance() {

        // The bundle carries no arguments; it is attached only so getArguments() is non-null.
        Bundle args = new Bundle();

        MessageListFragment fragment = new MessageListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //标志fragment为打开状态
        SharedPreferencesUtils.putBoolean(getActivity(),"isMessageListOpen",true);

        //设置Handler
        appliaction=BaseAppliaction.getBaseApp();
        // From here on the application can send messages to this fragment's handler. Together with
        // the "isMessageListOpen" flag set just above, this lets other code know the list is
        // showing.
        appliaction.setMessageFriendHanlder(handlerRefreshUI);

        easeCommon = new EaseCommon(getActivity());

        mCommonKits = new Common(getActivity());

        // Throws ClassCastException if the fragment is attached to any other activity.
        mCalnoRexAPIService = ((FriendMessageListActivity) getActivity())
                .getRetrofit().create(CalnoRexAPIService.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v  = inflater.inflate(R.layout.fragment_message_list, container, false);
        setHasOptionsMenu(true);

        //消息列表的返回键
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("消息");
        ((FriendMessageListActivity) getActivity()).setSupportActionBar(toolbar);

        ((FriendMessageListActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((FriendMessageListActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clears the open flag before finishing the activity. In this class, this is the only
        // place the flag is set back to false.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.putBoolean(getActivity(),"isMessageListOpen",false);
                getActivity().finish();
            }
        });


        mMessageListRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_friend_list);

        layoutManager = new LinearLayoutManager(getActivity());
        // A default LinearLayoutManager lays rows out vertically, one conversation per row.
        mMessageListRecyclerView.setLayoutManager(layoutManager);
        mMessageListRecyclerView.setItemAnimator(new DefaultItemAnimator());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so conversations that changed while another screen was in front
        // show up when the user returns.
        loaddata();

        // loadFriends dereferences the current user's token, so it is called only when a user is
        // signed in.
        if (mCommonKits.getCurrentUser()!=null){
            loadFriends();
        }
    }

    /**
     * Reads conversations from EaseCommon, replaces a null result with an empty list, sorts in
     * place and attaches a fresh adapter. When the result is empty, any adapter already attached
     * is left as it was.
     */
    public void loaddata(){
        conversationList =easeCommon.GetConversationList(1);

        // refreshRecyclerViewNewMessage sorts with this field, so loaddata has to run first;
        // onResume ensures that.
        timeMessageComparator=new TimeMessageComparator();

        if(conversationList==null){
            conversationList=new ArrayList<Conversation>();
        }

        if (conversationList!=null&&conversationList.size()>0){
            //排序一遍
            Collections.sort(conversationList, timeMessageComparator);

            messageListAdapter=new MessageListAdapter(conversationList);
            mMessageListRecyclerView.setAdapter(messageListAdapter);
            messageListAdapter.notifyDataSetChanged();
        }

    }


    //刷新RecyclerView
    public void refreshRecyclerViewNewMessage(final Conversation conversation) {
        // A detached fragment has no activity to post UI work to, so the list is left unchanged.
        if (getActivity() != null) {
            boolean isConversationChanged=false;

            if(conversationList!=null&&conversationList.size()>0){
                // Linear search by conversation ID using TextUtils.equals, which treats two nulls
                // as equal. Example: IDs [a, b, c] and an incoming b match at i=1, so slot 1 is
                // replaced and row 1 is refreshed before the list is re-sorted.
                for(int i=0;i<conversationList.size();i++){
                    if (TextUtils.equals(conversationList.get(i).getConversationId(),conversation.getConversationId())) {
                        isConversationChanged=true;
                        // The list is written on the calling thread, while the adapter
                        // notifications run through runOnUiThread.
                        conversationList.set(i,conversation);

                        final int index=i;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMessageListRecyclerView.getAdapter().notifyItemChanged(index);
                                Collections.sort(conversationList,timeMessageComparator);
                                mMessageListRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        });
                        // Stops at the first match, so only one entry per conversation ID is
                        // replaced.
                        break;
                    }
                }
            }

            // Needs conversationList to be non-null; loaddata guarantees this by turning a null
            // result into an empty list. The new entry goes in at index 0 before sorting.
            if(isConversationChanged==false){
                conversationList.add(0, conversation);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is null when loaddata found no conversations and so never
                        // set one, so the adapter is built here on first insert.
                        if (messageListAdapter==null){
                            messageListAdapter=new MessageListAdapter(conversationList);
                            mMessageListRecyclerView.setAdapter(messageListAdapter);
                        }
                        // The insert is announced first; the sort can then move the entry, and the
                        // full refresh shows the final order.
                        mMessageListRecyclerView.getAdapter().notifyItemInserted(0);
                        Collections.sort(conversationList,timeMessageComparator);
                        mMessageListRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Needs a signed-in user, because it reads the current user's token; onResume checks this. The
     * request is sent asynchronously, and Retrofit on Android delivers the callbacks on the main
     * thread.
     */
    private void loadFriends() {
        final Call<GetFriendsResult> apiGetAllMyFriends =
                mCalnoRexAPIService.GetAllMyFriends(String.valueOf(1), mCommonKits.getCurrentUser().getToken());

        apiGetAllMyFriends.enqueue(new retrofit2.Callback<GetFriendsResult>() {
            @Override
            public void onResponse(Call<GetFriendsResult> call, Response<GetFriendsResult> response) {
                // The body is null for unsuccessful HTTP responses, and a code of -1 is treated as
                // a failed result, so neither updates the maps.
                if (response.body()!=null) {

                    if (response.body().getCode()!=-1){

                        // The cast only succeeds if getComposedFriends returns an ArrayList at
                        // runtime.
                        mComposedFriends =
                                (ArrayList<ComposedFriend>) response.body().getComposedFriends() ;

                        if (mComposedFriends.size()>0){
                            for (ComposedFriend composedFriend:mComposedFriends){

                                // The avatar URL is Host.RetrieveFile, a slash and the thumbnail,
                                // so a thumbnail x.png becomes RetrieveFile + "/x.png". A repeated
                                // account overwrites its earlier entry.
                                BaseAppliaction.getBaseApp().userAvatarHashMap.put(composedFriend.getCalnoRexAccount(),Host.RetrieveFile+"/"+composedFriend.getThumbnail());
                                BaseAppliaction.getBaseApp().userNickNameHashMap.put(composedFriend.getCalnoRexAccount(),composedFriend.getNickName());
                            }
                        }

                    }

                }
            }

            @Override
            public void onFailure(Call<GetFriendsResult> call, Throwable throwable) {


            }
        });
    }


    /**
     * An inner, non-static class, so it reaches the fragment's mCommonKits, getActivity() and
     * startActivity directly.
     */
    public class MessageListAdapter extends RecyclerView.Adapter<RecyleMessageListViewHolder> {
        /**
         * Shadows the fragment's field of the same name. Inside the adapter, including the delete
         * handler, conversationList means this reference; it is the same list object the fragment
         * passed in.
         */
        private List<Conversation> conversationList;

        public MessageListAdapter(List<Conversation> conversationList){
            this.conversationList=conversationList;
        }

        @Override
        public RecyleMessageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_message_list_item, parent, false);
            return RecyleMessageListViewHolder.newInstance(v, getActivity());
        }

        @Override
        public void onBindViewHolder(final RecyleMessageListViewHolder holder, final int position) {

            // Stores the bound position on the row view as its tag.
            holder.itemView.setTag(position);
            holder.setBindConversation(conversationList.get(position));
            // A new listener is set on every bind. The holder passes back the conversation it is
            // showing, and chat type 1, 3 or 7 picks the screen to open; any other type opens
            // nothing.
            holder.setToChatListener(new RecyleMessageListViewHolder.OnTochatListener() {
                @Override
                public void OnTochat(final Conversation conversation) {
                    // A signed-in user goes to the first branch and a guest to the else branch.
                    if (mCommonKits.getCurrentUser()!=null){
                        //单聊
                        if (conversation.getChatType()== 1){
                            // For chat type 1 with a network connection, an existing chat session
                            // opens the chat at once; otherwise a login comes first and the chat
                            // opens in onSuccess.
                            if(mCommonKits.isNetworkAvailableAndConnected(getActivity())){

                                if (EMClient.getInstance().isLoggedInBefore()){

                                    // Long.valueOf throws NumberFormatException unless the
                                    // conversation ID is a decimal long. The user's own avatar URL
                                    // is built the same way as the friend avatars in loadFriends.
                                    startActivity(new Intent(getActivity(), ChatActivity.class)
                                            .putExtra("userId",conversation.getUserName())
                                            .putExtra("nickName",conversation.getUserNickName())
                                            .putExtra("chatType", conversation.getChatType())
                                            .putExtra("avatar",Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl())
                                            .putExtra("friendAvatar",conversation.getThumbnailUrl())
                                            .putExtra("eventId",Long.valueOf(conversation.getConversationId()))
                                            .putExtra("userName",mCommonKits.getCurrentUser().getNickName()));
                                }else {

                                    // The chat service login is the current user's own account, as everywhere else.
                                    EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                                        @Override
                                        public void onSuccess() {

                                            // Carries the same extras as the already-logged-in
                                            // path above.
                                            startActivity(new Intent(getActivity(), ChatActivity.class)
                                                    .putExtra("userId",conversation.getUserName())
                                                    .putExtra("nickName",conversation.getUserNickName())
                                                    .putExtra("chatType", conversation.getChatType())
                                                    .putExtra("avatar",Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl())
                                                    .putExtra("friendAvatar",conversation.getThumbnailUrl())
                                                    .putExtra("eventId",Long.valueOf(conversation.getConversationId()))
                                                    .putExtra("userName",mCommonKits.getCurrentUser().getNickName()));

                                        }

                                        // A failed login opens no screen.
                                        @Override
                                        public void onError(int i, String s) {

                                        }

                                        @Override
                                        public void onProgress(int i, String s) {

                                        }
                                    });

                                }

                            }else {

                                // With no connection, the chat opens without checking or starting
                                // a chat session.
                                startActivity(new Intent(getActivity(), ChatActivity.class)
                                        .putExtra("userId",conversation.getUserName())
                                        .putExtra("nickName",conversation.getUserNickName())
                                        .putExtra("chatType", conversation.getChatType())
                                        .putExtra("avatar",Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl())
                                        .putExtra("friendAvatar",conversation.getThumbnailUrl())
                                        .putExtra("eventId",Long.valueOf(conversation.getConversationId()))
                                        .putExtra("userName",mCommonKits.getCurrentUser().getNickName()));
                            }
                        }else if(conversation.getChatType()== 3){

                            // For chat type 3 the roles are swapped: userId takes the conversation
                            // ID and eventId is parsed from getUserName(), which must therefore be
                            // a decimal long. The attendee ID is added as well.
                            if (EMClient.getInstance().isLoggedInBefore()){

                                startActivity(new Intent(getActivity(), ChatActivity.class)
                                        .putExtra("chatType", 3)
                                        .putExtra("userId",conversation.getConversationId())
                                        .putExtra("nickName",conversation.getUserNickName())
                                        .putExtra("avatar",Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl())
                                        .putExtra("eventId",Long.valueOf(conversation.getUserName()))
                                        .putExtra("attendee_id",conversation.getAttendceId())
                                        .putExtra("userName",mCommonKits.getCurrentUser().getNickName()));
                            }else {

                                // Signs in as the current user's account, then opens the same chat
                                // as the logged-in path.
                                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                                    @Override
                                    public void onSuccess() {
                                        startActivity(new Intent(getActivity(), ChatActivity.class)
                                                .putExtra("chatType", 3)
                                                .putExtra("userId",conversation.getConversationId())
                                                .putExtra("nickName",conversation.getUserNickName())
                                                .putExtra("avatar",Host.RetrieveFile+"/"+mCommonKits.getCurrentUser().getThumbnailUrl())
                                                .putExtra("eventId",Long.valueOf(conversation.getUserName()))
                                                .putExtra("attendee_id",conversation.getAttendceId())
                                                .putExtra("userName",mCommonKits.getCurrentUser().getNickName()));
                                    }

                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, String s) {

                                    }
                                });
                            }

                        }else if (conversation.getChatType()== 7){

                            // Chat type 7 opens ChatGroup with a serialized Event under the key
                            // "Event": its ID is parsed from the conversation ID, its name is the
                            // nickname and it carries the transfer UUID. No login step runs on
                            // this path.
                            Intent chatIntent = new Intent(getActivity(), ChatGroup.class);

                            Bundle mBundle = new Bundle();
                            Event mEvent = new Event();
                            mEvent.setmId(Long.valueOf(conversation.getConversationId()));
                            mEvent.setmEventName(conversation.getUserNickName());
                            mEvent.setmTransferServiceUUID(conversation.getTransferServiceUUID());
                            mBundle.putSerializable("Event", mEvent);
                            chatIntent.putExtras(mBundle);
                            startActivity(chatIntent);

                        }

                    }else {

                        if (conversation.getChatType()== 1){
                            // The guest path passes blank avatar and name extras and an eventId of
                            // -1.
                            startActivity(new Intent(getActivity(), ChatActivity.class)
                                    .putExtra("userId",conversation.getUserName())
                                    .putExtra("nickName",conversation.getUserNickName())
                                    .putExtra("chatType", conversation.getChatType())
                                    .putExtra("avatar","")
                                    .putExtra("friendAvatar","")
                                    .putExtra("eventId",-1)
                                    .putExtra("userName",""));
                        }else  if(conversation.getChatType()== 3){

                            // A guest already in the chat service (its own guest account) goes straight in; a second login fails.
                            if(mCommonKits.isNetworkAvailableAndConnected(getActivity()) && !EMClient.getInstance().isLoggedInBefore()){
                                // A guest with no connection takes the else branch too, and opens
                                // the chat without any login.
                                EMClient.getInstance().login("654321","123456",new EMCallBack() {//回调
                                    @Override
                                    public void onSuccess() {

                                        startActivity(new Intent(getActivity(), ChatActivity.class)
                                                .putExtra("chatType", 3)
                                                .putExtra("userId",conversation.getConversationId())
                                                .putExtra("nickName",conversation.getUserNickName())
                                                .putExtra("avatar","")
                                                .putExtra("eventId",Long.valueOf(conversation.getUserName()))
                                                .putExtra("userName",""));
                                    }

                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, String s) {

                                    }
                                });

                            }else {
                                // Same extras as the onSuccess path, with no login.
                                startActivity(new Intent(getActivity(), ChatActivity.class)
                                        .putExtra("chatType", 3)
                                        .putExtra("userId",conversation.getConversationId())
                                        .putExtra("nickName",conversation.getUserNickName())
                                        .putExtra("avatar","")
                                        .putExtra("eventId",Long.valueOf(conversation.getUserName()))
                                        .putExtra("userName",""));
                            }

                        }else if (conversation.getChatType()== 7){
                            // Same as the signed-in chat type 7 path, because this screen takes no
                            // user identity.
                            Intent chatIntent = new Intent(getActivity(), ChatGroup.class);

                            Bundle mBundle = new Bundle();
                            Event mEvent = new Event();
                            mEvent.setmId(Long.valueOf(conversation.getConversationId()));
                            mEvent.setmEventName(conversation.getUserNickName());
                            mEvent.setmTransferServiceUUID(conversation.getTransferServiceUUID());
                            mBundle.putSerializable("Event", mEvent);
                            chatIntent.putExtras(mBundle);
                            startActivity(chatIntent);

                        }
                    }
                }
            });

            // A long press opens a small delete dialog placed just above the pressed row.
            holder.setOnLongClick(new RecyleMessageListViewHolder.OnLongClick() {
                @Override
                public void onLongClick(View v, final Conversation conversation) {
                    // Inflated with a null root because the dialog supplies the parent window.
                    View currentView= getActivity().getLayoutInflater().inflate(R.layout.message_delete_bg,null);
                    final TextView message_delete= (TextView) currentView.findViewById(R.id.message_delete);

                    final Dialog myDialog= new Dialog(getActivity(),R.style.MyDialogStyle);
                    myDialog.setContentView(currentView);

                    // Returns the same holder that is being bound; only its on-screen position is
                    // used here.
                    RecyclerView.ViewHolder viewHolder=mMessageListRecyclerView.getChildViewHolder(holder.itemView);
                    int[] location=new int[2];
                    viewHolder.itemView.getLocationOnScreen(location);
                    DisplayMetrics displayMetrics=new DisplayMetrics();
                    Display display=getActivity().getWindowManager().getDefaultDisplay();
                    display.getMetrics(displayMetrics);

                    WindowManager.LayoutParams params=myDialog.getWindow().getAttributes();

                    // With BOTTOM gravity, y is an offset up from the screen bottom. Example:
                    // screen height 1920 and row top 600 give y=1320, so the dialog's bottom edge
                    // sits at 600, just above the row.
                    params.y=display.getHeight()-location[1];
                    params.gravity=Gravity.BOTTOM;
                    myDialog.getWindow().setAttributes(params);
                    // Tapping outside the dialog dismisses it without deleting anything.
                    myDialog.setCanceledOnTouchOutside(true);
                    myDialog.show();

                    message_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click already runs on the UI thread, so runOnUiThread runs this
                            // block immediately, before the dismiss below.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row's position now, not the one it was bound at.
                                    final int position=holder.getAdapterPosition();
                                    // The ID is read before removal, because the item at this
                                    // index is gone afterwards.
                                    final String conversationId=conversationList.get(position).getConversationId();

                                    // Removes the entry from the adapter's list, which is also the
                                    // fragment's list when loaddata or
                                    // refreshRecyclerViewNewMessage built the adapter.
                                    conversationList.remove(position);

                                    // The full refresh after the remove rebinds every row, so each
                                    // row's tag and bound conversation match its new position.
                                    messageListAdapter.notifyItemRemoved(position);
                                    messageListAdapter.notifyItemChanged(position);
                                    messageListAdapter.notifyDataSetChanged();

                                    // Deleting the stored conversation too keeps it from coming
                                    // back on the next loaddata.
                                    easeCommon.DeleteConversation(conversationId);
                                }
                            });

                            myDialog.dismiss();
                        }
                    });
                }
            });
        }


        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return conversationList==null?0:conversationList.size();
        }
    }

}
