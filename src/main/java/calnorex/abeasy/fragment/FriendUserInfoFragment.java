/*
 * Shows one user's profile fetched from the server and lets the viewer dial their number, open a
 * chat or send a friend request. onCreate reads the target user id from the arguments and builds
 * the API service from the host FriendUserInfoActivity's Retrofit instance, so only that activity
 * can host this fragment. onCreateView binds the views and starts getFriendUserInfo, whose reply
 * fills the views and the fields mtel, userAccount, nickName, friendAvatar and isFriend. onClick
 * reads those fields, so until the reply arrives, taps on the phone number and the send button do
 * nothing. Once it has arrived, send opens ChatActivity for a friend or calls addFriend, which
 * posts the request and also adds the contact through the Hyphenate client.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.network.response.UserResult;
import calnorex.abeasy.utils.AsyncImageLoader;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ToastUtil;
import calnorex.abeasy.view.CircleProgressBar;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FriendUserInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FriendUserInfoFragment extends Fragment implements View.OnClickListener {
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Id of the user being shown. It is the lookup key, the friend-request target, and is compared
     * as a string with the current user's id to detect the viewer's own profile.
     */
    private String id;
    private ImageView fragment_friendinfo_img;
    private TextView fragment_friendinfo_name;
    private TextView fragment_friendinfo_calnorex_name;
    private TextView fragment_friendinfo_tel;
    private Button fragment_friendinfo_send;
    private TextView txt_age;//年龄
    private TextView txt_region;//地区
    /**
     * Friendship flag from the server reply. On send, 1 opens a chat, 0 sends a friend request,
     * and any other value does nothing. It stays 0 until the reply is handled.
     */
    private int isFriend=0;
    /**
     * Profile values copied from the server reply. They stay null until it arrives, and onClick's
     * empty checks on them are what keep taps from acting early.
     */
    private String mtel;
    private String userAccount;
    private String nickName;
    private String userName;
    private String  friendAvatar;

    private ImageView text_view_nick_img;
    public FriendUserInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a fragment with an empty argument bundle. onCreate looks for the user id under the
     * "ToFriendInfo" key, so a caller has to put it there before the fragment is created.
     */
    public static FriendUserInfoFragment newInstance() {
        FriendUserInfoFragment fragment = new FriendUserInfoFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id= getArguments().getString("ToFriendInfo");
        }
        mCommonKits = new Common(getActivity());
        // The cast ties this fragment to FriendUserInfoActivity; under any other host it throws
        // ClassCastException here.
        mCalnoRexAPIService = ((FriendUserInfoActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friendinfo, container, false);
        initView(v);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("好友资料");
        ((FriendUserInfoActivity) getActivity()).setSupportActionBar(toolbar);
        ((FriendUserInfoActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((FriendUserInfoActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes the whole host activity rather than popping this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Started after initView so that the reply handler finds every view already bound.
        getFriendUserInfo();
        return v;
    }

    private void initView(View v) {
        fragment_friendinfo_name = (TextView) v.findViewById(R.id.fragment_friendinfo_name);
        fragment_friendinfo_calnorex_name = (TextView) v.findViewById(R.id.fragment_friendinfo_calnorex_name);
        fragment_friendinfo_tel = (TextView) v.findViewById(R.id.fragment_friendinfo_tel);
        fragment_friendinfo_tel.setOnClickListener(this);
        fragment_friendinfo_send = (Button) v.findViewById(R.id.fragment_friendinfo_send);
        fragment_friendinfo_send.setOnClickListener(this);
        text_view_nick_img = (ImageView) v.findViewById(R.id.text_view_nick_img);
        fragment_friendinfo_img = (ImageView) v.findViewById(R.id.fragment_friendinfo_img);
        txt_age = (TextView) v.findViewById(R.id.txt_age);
        txt_region = (TextView) v.findViewById(R.id.txt_region);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_friendinfo_tel://打电话
                // Opens the dialer with the number filled in rather than placing the call.
                // Surrounding whitespace is trimmed before the tel: URI is built.
                if (!TextUtils.isEmpty(mtel)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mtel.trim()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.fragment_friendinfo_send://发消息
                if (!TextUtils.isEmpty(userAccount)) {
                    // Ids are compared as strings: a current user id of 42 becomes "42" and
                    // matches an id of "42", in which case a toast refuses messaging oneself.
                    if(!TextUtils.equals(""+mCommonKits.getCurrentUser().getId(),id)){
                        if(isFriend==1){
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("userId", userAccount);
                            intent.putExtra("nickName", nickName);
                            intent.putExtra("chatType", 1);
                            intent.putExtra("friendAvatar", friendAvatar);
                            // Avatar URLs are the file host plus "/" plus the thumbnail path, the
                            // same rule the reply handler uses for friendAvatar.
                            intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                            intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                            startActivity(intent);
                        }else if(isFriend==0){
                            addFriend();
                        }
                    }else{
                        ToastUtil.show(getActivity(), "不能与自己发消息哦");
                    }
                }
                break;
        }
    }

    /**
     * The spinner is shown only when the request is made, so with no current user none is left
     * showing.
     */
    private void getFriendUserInfo() {
        final CircleProgressBar mCircleProgressBar = CircleProgressBar.create(getActivity(), true);
        if (mCommonKits.getCurrentUser() != null) {
            mCircleProgressBar.show();
            // The request runs asynchronously, so the fragment may be detached by the time a
            // callback runs.
            Call<UserResult> userCall = mCalnoRexAPIService.GetFriendUserInfo(id, mCommonKits.getCurrentUser().getToken(),"yes");
            userCall.enqueue(new Callback<UserResult>() {
                @Override
                public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                    // The user has left this screen; there is nothing left to show the reply on.
                    if (getActivity() == null) return;
                    mCircleProgressBar.dismiss();
                    int code = response.code();
                    // Retrofit leaves the body null for an unsuccessful status. In that case the
                    // else branch shows the raw error body text as a toast.
                    if (response.body() != null) {
                        UserResult userResult = response.body();
                        // Only code 1 fills the views. Any other code leaves the profile blank,
                        // with the spinner already dismissed.
                        if (userResult != null && userResult.getCode() == 1) {
                            fragment_friendinfo_name.setText(userResult.getUser().getNickName());
                            fragment_friendinfo_calnorex_name.setText("泛泛号:  " + userResult.getUser().getUserAccount());
                            fragment_friendinfo_tel.setText(userResult.getUser().getMobile());
                            mtel=userResult.getUser().getMobile();
                            userAccount=userResult.getUser().getUserAccount();
                            nickName = userResult.getUser().getNickName();
                            // Gender 0 or 1 picks an icon and -1 hides it; any other value leaves
                            // the layout's default.
                            if(userResult.getUser().getGender()==0){
                                text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
                            }else if(userResult.getUser().getGender()==1){
                                text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
                            }else if(userResult.getUser().getGender()==-1){
                                text_view_nick_img.setVisibility(View.INVISIBLE);
                            }
                            friendAvatar=Host.RetrieveFile + "/" + userResult.getUser().getThumbnailUrl();
                            AsyncImageLoader.getInstace().loadimage(getActivity(),Host.RetrieveFile + "/" + userResult.getUser().getThumbnailUrl(), fragment_friendinfo_img);
                            isFriend=userResult.getIsFriend();
                            // An age of 0 is treated as unknown and leaves the field as laid out.
                            if (userResult.getUser().getAge() != 0) {
                                txt_age.setText(""+userResult.getUser().getAge());
                            }
                            if (userResult.getUser().getRegion() != null) {
                                String region = userResult.getUser().getRegion();
                                // The region is space-separated. With exactly three parts the
                                // middle part is dropped, except when the first is "中国", in which
                                // case the first is dropped instead: "A B C" shows "A C". Any
                                // other count shows the raw string.
                                String[] regionArr = region.split(" ");
                                if (regionArr.length == 3) {
                                    if (TextUtils.equals(regionArr[0], "中国")) {
                                        txt_region.setText(regionArr[1] + " " + regionArr[2]);
                                    } else {
                                        txt_region.setText(regionArr[0] + " " + regionArr[2]);
                                    }
                                } else {
                                    txt_region.setText(region);
                                }
                            }
                            // Only non-friends get a relabelled button: on their own profile it
                            // reads as send message, and on anyone else's as add friend. A friend
                            // keeps the layout's label.
                            if(isFriend!=1){
                                if(TextUtils.equals(""+mCommonKits.getCurrentUser().getId(),id)){
                                    fragment_friendinfo_send.setText("发消息");
                                }else{
                                    fragment_friendinfo_send.setText("加好友");
                                }
                            }
                        }
                    } else {
                        try {
                            String error = response.errorBody().string();
                            ToastUtil.show(getActivity(), error);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserResult> call, Throwable throwable) {
                    // A network failure only hides the spinner; no message is shown.
                    mCircleProgressBar.dismiss();
                }
            });
        }
    }
    /**
     * Posts a friend request for id with an empty message. The Hyphenate contact call uses
     * userAccount, so this has to run after the profile reply, which onClick ensures by checking
     * userAccount first.
     */
    private void addFriend() {
        JsonObject params = new JsonObject();
        params.addProperty("userId", id);
        params.addProperty("token", mCommonKits.getCurrentUser().getToken());
        params.addProperty("message", "");
        Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(params);
        apiAddFriend.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (getActivity() == null) return;
                // Outcomes: no body or code -1 show a generic server error, code 101 shows the
                // server's own message, and any other code counts as success.
                if (response.body() == null) {
                    try {
                        String result = response.errorBody().string();
                        Snackbar.make(fragment_friendinfo_send, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    Snackbar.make(fragment_friendinfo_send, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_SHORT).show();
                } else if (response.body().getCode() == 101) {
                    Snackbar.make(fragment_friendinfo_send, response.body().getMsg(), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(fragment_friendinfo_send, getString(R.string.alert_msg_request_successfully), Snackbar.LENGTH_SHORT).show();
                    try {
                        // On success the contact is also added in the Hyphenate chat client with
                        // an empty reason. A failure there is only logged, and the back stack is
                        // still popped.
                        EMClient.getInstance().contactManager().addContact(userAccount, "");
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                    // After a successful request this pops the host activity's fragment back
                    // stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                // A network failure shows the same generic server error as a bad reply.
                Snackbar.make(fragment_friendinfo_send, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

}
