/*
 * Shows the phone contacts that the server matches to registered users and lets the user send each
 * one a friend request. On every resume, onResume turns the app-wide contact list into
 * ContactPhone entries with spaces removed, and sumbitContactList posts them with the current
 * user's token. A successful reply fills or refreshes the inner ContactFriendAdapter and stores in
 * shared preferences how many rows have status "-1". Tapping add on a row stores that row's index
 * in the shared position field and calls AddFriend; on success, AddFriend marks the row "0" and
 * sends a Hyphenate contact request. The host must be a SingleFragmentNoToolbarActivity, because
 * onCreate and onCreateView cast to it.
 */
package calnorex.abeasy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.ContactPhone;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.network.response.SumbitContact;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.view.CommonNodataView;
import calnorex.abeasy.view.RecycleContactFriendViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnPassContactFragment extends Fragment {
    private RecyclerView mUnPassedFriendListRecyclerView;
    private Common mCommonKits;
    private ProgressBar mProgressBar;
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Request body reused on every resume; onResume replaces its contacts list before each submit.
     */
    private SumbitContact sumbitContact = new SumbitContact();
    /**
     * The server's latest list; after a load the adapter holds this same list, and AddFriend
     * indexes into it by position.
     */
    private List<ContactPhone> contactPhones;
    private ContactFriendAdapter contactFriendAdapter;
    private CommonNodataView commonNodataView;
    /**
     * Row index shared between the adapter and AddFriend: every bind overwrites it, and each tap
     * handler sets it to its own row just before calling AddFriend.
     */
    private int position = 0;

    /**
     * The bundle carries no keys, so the fragment takes no arguments.
     */
    public static UnPassContactFragment newInstance() {
        UnPassContactFragment fragment = new UnPassContactFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        mCommonKits = new Common(getActivity());
        // Opened in MainActivity and in NewFriendActivity; both are SingleFragmentNoToolbarActivity.
        mCalnoRexAPIService = ((SingleFragmentNoToolbarActivity)getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_list, null);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("通讯录");
        ((SingleFragmentNoToolbarActivity)getActivity()).setSupportActionBar(toolbar);
        ((SingleFragmentNoToolbarActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((SingleFragmentNoToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Built here but not attached; the empty-result branch of sumbitContactList adds it to the
        // RecyclerView's parent.
        commonNodataView = new CommonNodataView(getActivity());
        commonNodataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commonNodataView.setVisibility(View.GONE);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar_loading);
        mUnPassedFriendListRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view_unpassed_list);
        mUnPassedFriendListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        //读取通讯录信息
        ArrayList<ContactPhone> contactPhoneList = new ArrayList<>();
        // Each number loses its spaces, so "123 456" is sent as "123456".
        for (String mobile : BaseAppliaction.getBaseApp().contactlist) {
            ContactPhone c = new ContactPhone();
            c.setMobile(mobile.replaceAll(" ", ""));
            contactPhoneList.add(c);
        }
        // Rebuilt on each resume, so the request reflects the contact list as it is now.
        sumbitContact.setContacts(contactPhoneList);
        sumbitContactList();
    }

    /*提交通讯录，获取其中的好友*/
    private void sumbitContactList() {
        mProgressBar.setVisibility(View.VISIBLE);
        JsonObject RequestParams = new JsonObject();
        // The contacts go as one JSON string inside the object: Gson turns the whole SumbitContact
        // into text, and addProperty stores that text as a string value.
        RequestParams.addProperty("token", mCommonKits.getCurrentUser().getToken());
        RequestParams.addProperty("contacts", new Gson().toJson(sumbitContact));
        mCalnoRexAPIService.PostContactList(RequestParams).enqueue(new Callback<SumbitContact>() {
            @Override
            public void onResponse(Call<SumbitContact> call, Response<SumbitContact> response) {
                // The user has left this screen; there is nothing left to show the reply on.
                if (getActivity() == null) return;
                SumbitContact result = response.body();
                // A reply without a parsable body is ignored here and shows no message.
                if (result != null) {
                    int code = response.code();
                    // Code 1 means success and -1 a server error; any other code changes nothing
                    // on screen.
                    if (result.getCode() == 1) {
                        contactPhones = result.getContacts();
                        if (contactPhones != null && contactPhones.size() > 0) {
                            // An empty view left by an earlier load would cover the list.
                            commonNodataView.setVisibility(View.GONE);
                            // The adapter is built once; later loads hand it the new list, so
                            // the rows and the adds below both use contactPhones.
                            if (contactFriendAdapter == null) {
                                contactFriendAdapter = new ContactFriendAdapter(contactPhones);
                                mUnPassedFriendListRecyclerView.setAdapter(contactFriendAdapter);
                            } else {
                                contactFriendAdapter.contactPhoneList = contactPhones;
                                contactFriendAdapter.notifyDataSetChanged();
                            }
                            // Recounted from the new list on every successful load that has rows.
                            setUnSumbitCount();
                        } else {
                            commonNodataView.setVisibility(View.VISIBLE);
                            //没有数据时显示空视图
                            CommonNodataView.VisitableCommonNoDataView(
                                    getActivity(),
                                    R.mipmap.logo,
                                    "暂时没有可添加的通讯录好友");
                            // addView throws IllegalStateException when the empty view already has
                            // a parent, for example on a second empty load; the catch keeps the
                            // view that is already attached and logs the error.
                            try{
                                ((ViewGroup)mUnPassedFriendListRecyclerView.getParent())
                                        .addView(commonNodataView);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        mProgressBar.setVisibility(View.GONE);
                    } else if (response.body().getCode() == -1) {
                        Snackbar.make(
                                mUnPassedFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_SHORT).show();
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<SumbitContact> call, Throwable t) {
                // A network failure is only logged; no message is shown.
                t.printStackTrace();
            }
        });
    }

    /**
     * Counts the rows whose status equals "-1"; TextUtils.equals treats null as unequal, so the
     * statuses "-1", "0", "-1" and null give 2, stored under "contactFriendsCount".
     */
    private void setUnSumbitCount() {
        int count = 0;
        for (ContactPhone contactPhone : contactPhones) {
            if (TextUtils.equals(contactPhone.getStatus(), "-1"))
                count++;
        }
        //记录未申请数量
        SharedPreferencesUtils.putInt(getActivity(), "contactFriendsCount", count);
    }

    //发送添加好友
    private void AddFriend(int userId) {
        // The tapped row, kept for the reply: later binds and taps overwrite the field.
        final int position = this.position;
        mProgressBar.setVisibility(View.VISIBLE);
        JsonObject RequestParams = new JsonObject();
        RequestParams.addProperty("userId", userId);
        RequestParams.addProperty("token", mCommonKits.getCurrentUser().getToken());
        // The request goes out with an empty greeting text.
        RequestParams.addProperty("message", "");
        Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(RequestParams);
        apiAddFriend.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (getActivity() == null) return;
                mProgressBar.setVisibility(View.GONE);
                // With no parsed body, the error body is read but only the generic server-error
                // alert is shown; the read can throw IOException, which is only logged.
                if (response.body() == null) {
                    try {
                        String msg = response.errorBody().string();
                        Snackbar.make(
                                mUnPassedFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_SHORT
                        ).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    Snackbar.make(
                            mUnPassedFriendListRecyclerView,
                            mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                            Snackbar.LENGTH_SHORT
                    ).show();
                } else if (response.body().getCode() == 101) {
                    Snackbar.make(
                            mUnPassedFriendListRecyclerView,
                            response.body().getMsg(),
                            Snackbar.LENGTH_SHORT
                    ).show();
                } else {
                    // Any code other than -1 or 101 counts as success.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // position is the row tapped for this request, whatever was bound
                            // or tapped since.
                            contactPhones.get(position).setStatus("0");
                            mUnPassedFriendListRecyclerView.getAdapter().notifyItemChanged(position);
                        }
                    });
                    Snackbar.make(
                            mUnPassedFriendListRecyclerView,
                            getString(R.string.alert_msg_request_successfully),
                            Snackbar.LENGTH_SHORT
                    ).show();
                    //向环信发送好友请求
                    try {
                        // Runs only after the server accepted the request; the Hyphenate contact
                        // request goes to the same tapped row with an empty reason string.
                        EMClient.getInstance().contactManager().addContact(contactPhones.get(position).getUser_account(),"");
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                // Hides the spinner and shows the generic alert for network or conversion
                // failures.
                mProgressBar.setVisibility(View.GONE);
                Snackbar.make(
                        mUnPassedFriendListRecyclerView,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                        Snackbar.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * Rows come from contactPhoneList; the fragment swaps this field in place on a reload rather
     * than building a new adapter.
     */
    public class ContactFriendAdapter extends RecyclerView.Adapter<RecycleContactFriendViewHolder> {
        private List<ContactPhone> contactPhoneList;

        public ContactFriendAdapter(List<ContactPhone> list) {
            contactPhoneList = list;
        }

        @Override
        public RecycleContactFriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_contact_friend, parent, false);
            return RecycleContactFriendViewHolder.newInstance(v);
        }

        @Override
        public void onBindViewHolder(RecycleContactFriendViewHolder holder, int position) {
            // Set on every bind, so after scrolling it holds the last bound index, not the tapped
            // one; the tap handlers below reset it.
            UnPassContactFragment.this.position = position;
            // 点击时记住被点击的行，后续绑定会覆盖 position
            final int itemPosition = position;
            holder.BindContactFriend(contactPhoneList.get(position));
            // An add listener is attached only when the status is empty or anything other than
            // "0", so rows with "-1" or no status can send a request and rows with "0" get none.
            if (TextUtils.isEmpty(contactPhoneList.get(position).getStatus())) {
                holder.setOnAddContactFriend(new RecycleContactFriendViewHolder.onToAddContactFriend() {
                    @Override
                    public void onToAddfriend(ContactPhone contactPhone) {
                        UnPassContactFragment.this.position = itemPosition;
                        AddFriend(contactPhone.getUserId());
                    }
                });
            } else if (!TextUtils.equals(contactPhoneList.get(position).getStatus(), "0")) {
                holder.setOnAddContactFriend(new RecycleContactFriendViewHolder.onToAddContactFriend() {
                    @Override
                    public void onToAddfriend(ContactPhone contactPhone) {
                        UnPassContactFragment.this.position = itemPosition;
                        AddFriend(contactPhone.getUserId());
                    }
                });
            }

            //跳转
            holder.setToFriendUserInfo(new RecycleContactFriendViewHolder.onToFriendUserInfo() {
                @Override
                public void onToFriendUserInfo(ContactPhone contactPhone) {
                    Intent intent = new Intent(getActivity(), FriendUserInfoActivity.class);
                    // The user id is passed as a string extra under "ToFriendInfo".
                    intent.putExtra("ToFriendInfo",contactPhone.getUserId()+"");
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows instead of throwing.
            return contactPhoneList == null ? 0 : contactPhoneList.size();
        }
    }
}
