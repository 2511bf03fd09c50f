/*
 * Shows the signed-in user's friends, loaded as page 1 from the API service, with three entry
 * areas for new friends, contact friends and recommended friends, each with a count badge, and a
 * toolbar search for users. onCreate builds the API service from MainActivity's Retrofit instance
 * and starts ContactService. onCreateView wires the views and fills the badges from counts cached
 * in shared preferences. Every onResume refreshes the new-friend and recommended counts and
 * reloads the list, and each reply is handled in a Retrofit callback. The inner adapter draws the
 * same list object the fragment holds in mComposedFriends, so removing a deleted friend from that
 * list updates both.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.easeui.utils.HashMapUser;

import calnorex.abeasy.R;
import calnorex.abeasy.Service.ContactService;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.NewFriendActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.network.response.GetTotalFriendsResult;
import calnorex.abeasy.network.response.GetTotalRecommendedFriendsResult;
import calnorex.abeasy.network.response.SearchUserResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.view.CircleProgressBar;
import calnorex.abeasy.view.RecyclerFriendItemViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 显示好友列表信息的Fragment，
 *
 * 1、显示已加为好友的用户列表，并提供删除好友与查看好友详细信息的操作；
 * 2、提供用户的搜索操作功能；
 * 3、提供新朋友、通讯录好友与系统推荐好友的入口，并显示相应的数量。
 */
public class FriendListFragment extends Fragment {

    /**
     * Badge for the count of friend requests not yet passed; onCreateView fills it from the cache
     * and setTotalUnPassedFriends fills it from the server.
     */
    private TextView mTotalUnPassedTextView;
    /**
     * Badge for the recommended-friend count, filled from the cache first and later by
     * setTotalRecommendedFriends.
     */
    private TextView mTotalRecommendedFriendsTextView;
    private TextView fragment_friend_contacts;
    /**
     * Tapping this area opens NewFriendActivity.
     */
    private View mNewFriendsView;
    /**
     * Tapping this area swaps this fragment for UnPassContactFragment in fragmentContainer.
     */
    private RelativeLayout area_new_friends_contacts;
    /**
     * Tapping this area swaps this fragment for FriendRecommendFragment in fragmentContainer.
     */
    private RelativeLayout area_new_friends_calnorex;

    private TextView fragment_friend_list_calnorex;
    /**
     * Badge for the contact-friend count; only the cached "contactFriendsCount" value sets it,
     * because no request in this class refreshes it.
     */
    private TextView mText_view_total_contact_friends;


    /**
     * Inline spinner for loadFriends; every branch of that request's callbacks hides it again. The
     * search uses its own dialog instead.
     */
    private ProgressBar mProgressBar;

    private RecyclerView mFriendListRecyclerView;

    /**
     * Built in onCreate; every request in this class goes through it, so none can run before
     * onCreate.
     */
    private CalnoRexAPIService mCalnoRexAPIService;

    /**
     * Friends from the last successful loadFriends, or null before that. The current adapter holds
     * this same object, and the delete handler removes entries from it.
     */
    private ArrayList<ComposedFriend> mComposedFriends;

    /**
     * Used by searchUsers to close the soft keyboard before the search starts.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Supplies the current user's token, which every request sends, and the text of the shared
     * server-error alert.
     */
    private Common mCommonKits;

    /**
     * Empty public constructor, so the framework can rebuild the fragment by reflection.
     */
    public FriendListFragment() {
    }

    /**
     * Attaches an empty Bundle; onCreate reads nothing from it.
     */
    public static FriendListFragment newInstance() {
        FriendListFragment fragment = new FriendListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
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

        }
        // The casts below need the host activity to be MainActivity; any other host fails with
        // ClassCastException.
        mCommonKits = new Common(getActivity());
        mCalnoRexAPIService = ((MainActivity)getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // 启动联系人服务
        Intent intent = new Intent(getActivity(), ContactService.class);
        // Runs on every onCreate, so re-creating the fragment asks the service to start again.
        getActivity().startService(intent);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_friend_list, container, false);

        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true);

        // The fragment's own toolbar becomes MainActivity's support action bar, with the home/up
        // affordance shown.
        Toolbar tool_bar = (Toolbar)v.findViewById(R.id.tool_bar_main);
        tool_bar.setTitle(R.string.title_friend_list);
        ((MainActivity)getActivity()).setSupportActionBar(tool_bar);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFriendListRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view_friend_list);

        // Default LinearLayoutManager, which gives a vertical single-column list.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mFriendListRecyclerView.setLayoutManager(llm);

        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar_loading);

        mNewFriendsView = v.findViewById(R.id.area_new_friends);
        mNewFriendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewFriendActivity.class);
                startActivity(intent);
            }
        });


        area_new_friends_contacts = (RelativeLayout)v.findViewById(R.id.area_new_friends_contacts);
        fragment_friend_contacts = (TextView)v.findViewById(R.id.fragment_friend_contacts);
        mText_view_total_contact_friends = (TextView) v.findViewById(R.id.text_view_total_contact_friends);
        area_new_friends_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing and adding to the back stack under the class's simple name lets Back
                // return to this list.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer,
                                UnPassContactFragment.newInstance(),
                                UnPassContactFragment.class.getSimpleName())
                        .addToBackStack(UnPassContactFragment.class.getSimpleName())
                        .commit();
            }
        });

        area_new_friends_calnorex = (RelativeLayout)v.findViewById(R.id.area_new_friends_calnorex);
        fragment_friend_list_calnorex = (TextView)v.findViewById(R.id.fragment_friend_list_calnorex);
        area_new_friends_calnorex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer,
                                FriendRecommendFragment.newInstance(),
                                FriendRecommendFragment.class.getSimpleName())
                        .addToBackStack(FriendRecommendFragment.class.getSimpleName())
                        .commit();
            }
        });

        mTotalUnPassedTextView = (TextView)v.findViewById(R.id.text_view_total_unpassed_friends);
        // A missing key gives -1. Only a positive count shows the badge; otherwise it keeps the
        // visibility set in the layout. onResume may later overwrite this value with the server's
        // count.
        int unpassed_friend = SharedPreferencesUtils.getInt(getActivity(), "newFriendsCount", -1);
        if (unpassed_friend > 0) {
            mTotalUnPassedTextView.setVisibility(View.VISIBLE);
            mTotalUnPassedTextView.setText("" + unpassed_friend);
        }

        mTotalRecommendedFriendsTextView = (TextView)v.findViewById(R.id.text_view_total_recommended_friends);
        // Same cache-then-refresh scheme as above, using the recommended count that
        // loadTotalRecommendedFriends stores.
        int unRecommended_friend = SharedPreferencesUtils.getInt(getActivity(), "recommendFriendsCount", -1);
        if (unRecommended_friend > 0) {
            mTotalRecommendedFriendsTextView.setVisibility(View.VISIBLE);
            mTotalRecommendedFriendsTextView.setText("" + unRecommended_friend);
        }

        // Nothing in this class writes "contactFriendsCount", so this badge shows only what
        // another component left in the cache.
        int unContact_friend = SharedPreferencesUtils.getInt(getActivity(), "contactFriendsCount", -1);
        if (unContact_friend > 0) {
            mText_view_total_contact_friends.setVisibility(View.VISIBLE);
            mText_view_total_contact_friends.setText("" + unContact_friend);
        }

        return v;
    }

    /**
     * The three requests run in parallel and touch separate views, so their replies may arrive in
     * any order. Because this runs on every resume, returning from another screen reloads the
     * list.
     */
    @Override
    public void onResume(){
        super.onResume();

        // 装载未通过与与推荐为好友的用户信息
        loadTotalUnPassedFriends();
        loadTotalRecommendedFriends();
        // 加载现有的好友信息列表
        loadFriends();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search action of menu_search_stranger is the item with id action_search_location,
        // and its action view is a SearchView.
        inflater.inflate(R.menu.menu_search_stranger, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search_location);
        final SearchView userSearchView = (SearchView)searchMenuItem.getActionView();
        userSearchView.setIconifiedByDefault(true);
        userSearchView.setQueryHint(getString(R.string.hint_login_entity));
        userSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty submit sends nothing. Returning false leaves the SearchView to do its
                // default submit handling as well.
                if (!s.isEmpty()) {
                    searchUsers(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) { return false; }
        });
        userSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the field, the query is cleared and the view collapses back to
                // its icon, so the old text never returns.
                if (!hasFocus) {
                    userSearchView.setQuery("", false);
                    userSearchView.setIconified(true);
                }
            }
        });
    }

    /**
     * 根据条件搜索系统用户信息，结果显示给新的Fragment，其上显示搜索结果的用户列表信息
     * @param criteria 搜索条件
     */
    private void searchUsers(String criteria) {
        // Hides the keyboard, shows a blocking CircleProgressBar, and sends the criteria with the
        // token. A null body or code -1 shows the server-error alert, an empty or null user list
        // shows "no result", and any other reply opens UserSearchResultFragment with the users.
        if (getActivity().getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        final CircleProgressBar mCircleProgressBar = CircleProgressBar.create(getActivity(), true);
        mCircleProgressBar.show();
        Call<SearchUserResult> apiSearchUser = mCalnoRexAPIService.SearchUser(criteria,
                mCommonKits.getCurrentUser().getToken());
        apiSearchUser.enqueue(new Callback<SearchUserResult>() {
            @Override
            public void onResponse(Call<SearchUserResult> call, Response<SearchUserResult> response) {
                // The user has left this screen; there is nothing left to show the reply on.
                if (getActivity() == null) return;
                // The dialog is dismissed before any branch, so every response path while the user
                // is still here closes it, including the early return below.
                mCircleProgressBar.dismiss();
                // Retrofit leaves body() null for a non-2xx status. In that case the error body is
                // read and the shared alert is shown; if reading throws IOException, only the
                // stack trace is printed and no alert appears.
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                .show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }  else {
                    // Only code -1 counts as failure here; any other code goes on to check the
                    // user list.
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        if (response.body().getUsers() == null || response.body().getUsers().size() <= 0) {
                            // 没有找到符合查询条件的用户，提示用户“无结果”
                            Snackbar.make(mFriendListRecyclerView,
                                    getString(R.string.alert_msg_no_result_found), Snackbar.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // commitAllowingStateLoss because the reply can come after the activity
                        // has saved its state, where commit() would throw IllegalStateException.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragmentContainer,
                                        UserSearchResultFragment.newInstance((ArrayList)response.body().getUsers()),
                                        UserSearchResultFragment.class.getSimpleName())
                                .addToBackStack(UserSearchResultFragment.class.getSimpleName())
                                .commitAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchUserResult> call, Throwable throwable) {
                // 使用统一的提示信息
                Snackbar.make(mFriendListRecyclerView,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                        .show();

                mCircleProgressBar.dismiss();
            }
        });
    }

    /**
     * 通过网络获取好友列表信息，调用获取所有好友的接口并请求第一页的内容。
     */
    private void loadFriends() {

        mProgressBar.setVisibility(View.VISIBLE);

        Call<GetFriendsResult> apiGetAllMyFriends = mCalnoRexAPIService.GetAllMyFriends(String.valueOf(1),
                mCommonKits.getCurrentUser().getToken());
        apiGetAllMyFriends.enqueue(new Callback<GetFriendsResult>() {
            @Override
            public void onResponse(Call<GetFriendsResult> call, Response<GetFriendsResult> response) {
                if (getActivity() == null) return;
                // Same null-body handling as in searchUsers, but the spinner is hidden even when
                // reading the error body throws.
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                .show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mProgressBar.setVisibility(View.GONE);
                }  else {
                    // Code -1 is a failure; any other code counts as success and replaces the
                    // list.
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mFriendListRecyclerView,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                .show();
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        // The field now points at a new list. An older adapter keeps its old list,
                        // but the adapter is replaced a few lines below.
                        mComposedFriends = (ArrayList<ComposedFriend>)response.body().getComposedFriends();
                        if (mComposedFriends.size() > 0) {
                            // The shared account-to-user-id map is created lazily the first time
                            // friends are loaded.
                            if (HashMapUser.userIdHashMap == null) {
                                HashMapUser.userIdHashMap = new HashMap<>();
                            }
                            for (ComposedFriend composedFriend : mComposedFriends) {
                                // Keyed by account, so a reload overwrites a friend's entries. The
                                // avatar URL is Host.RetrieveFile + "/" + thumbnail; thumbnail
                                // "a.png" gives RetrieveFile + "/a.png". Entries are never removed
                                // here, so friends who disappear from the list keep their entries.
                                BaseAppliaction.getBaseApp().userAvatarHashMap.put(composedFriend.getCalnoRexAccount(), Host.RetrieveFile + "/" + composedFriend.getThumbnail());
                                BaseAppliaction.getBaseApp().userNickNameHashMap.put(composedFriend.getCalnoRexAccount(), composedFriend.getNickName());
                                HashMapUser.userIdHashMap.put(composedFriend.getCalnoRexAccount(),composedFriend.getFUserId());
                            }
                        }

                        // A new adapter is set even for an empty list, which clears rows from an
                        // earlier load.
                        mFriendListRecyclerView.setAdapter(new FriendRecyclerAdapter(mComposedFriends));
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetFriendsResult> call, Throwable throwable) {
                // 使用统一的提示信息
                Snackbar.make(mFriendListRecyclerView,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                        .show();
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 装载未通过加好友验证的人员总数，显示在小红点处并保存
     */
    private void loadTotalUnPassedFriends() {
        // Passes "0" and the token; the reply carries the count shown on the new-friends badge.
        Call<GetTotalFriendsResult> apiGetTotalFriends = mCalnoRexAPIService.GetTotalFriends("0",
                mCommonKits.getCurrentUser().getToken());
        apiGetTotalFriends.enqueue(new Callback<GetTotalFriendsResult>() {
            @Override
            public void onResponse(Call<GetTotalFriendsResult> call, Response<GetTotalFriendsResult> response) {
                if (getActivity() == null) return;
                // Only code 1 is taken as success here, unlike loadFriends, which accepts anything
                // but -1. With code 0 the badge and the cache stay unchanged.
                if (response.body() != null && response.body().getCode() == 1)  {
                    setTotalUnPassedFriends(response.body().getTotal());
                    // Cached so the next onCreateView can show the count before this request comes
                    // back.
                    SharedPreferencesUtils.putInt(getActivity(), "newFriendsCount", response.body().getTotal());
                }
            }

            @Override
            public void onFailure(Call<GetTotalFriendsResult> call, Throwable throwable) {
                // 无处理
            }
        });
    }

    /**
     * 装载系统推荐加好友的人员总数，显示在小红点处并保存
     */
    private void loadTotalRecommendedFriends() {
        Call<GetTotalRecommendedFriendsResult> apiGetTotalRecommendedFriends = mCalnoRexAPIService.GetTotalRecommendedFriends(
                mCommonKits.getCurrentUser().getToken());
        apiGetTotalRecommendedFriends.enqueue(new Callback<GetTotalRecommendedFriendsResult>() {
            @Override
            public void onResponse(Call<GetTotalRecommendedFriendsResult> call, Response<GetTotalRecommendedFriendsResult> response) {
                if (getActivity() == null) return;
                // Same rule: only code 1 updates the badge and the "recommendFriendsCount" cache.
                if (response.body() != null && response.body().getCode() == 1) {
                    setTotalRecommendedFriends(response.body().getTotal());
                    SharedPreferencesUtils.putInt(getActivity(), "recommendFriendsCount", response.body().getTotal());
                }
            }

            @Override
            public void onFailure(Call<GetTotalRecommendedFriendsResult> call, Throwable throwable) {
                // 无处理
            }
        });
    }

    /**
     * 更新界面上推荐好友数量的显示，数量不大于0时隐藏。
     * @param total 记录数
     */
    private void setTotalRecommendedFriends(Integer total) {
        // total is unboxed by the comparison, so it must not be null. A total of 0 or less hides
        // the badge; 3 shows it with the text "3".
        if (total <= 0) {
            mTotalRecommendedFriendsTextView.setVisibility(View.GONE);
        } else {
            mTotalRecommendedFriendsTextView.setVisibility(View.VISIBLE);
            mTotalRecommendedFriendsTextView.setText("" + total);
        }
    }

    /**
     * 更新界面上未通过好友验证数量的显示，数量不大于0时隐藏。
     * @param total 记录数
     */
    private void setTotalUnPassedFriends(Integer total) {
        // Same rule as setTotalRecommendedFriends: null is not allowed because of unboxing, 0 or
        // less hides the badge, and 5 shows "5".
        if (total <= 0) {
            mTotalUnPassedTextView.setVisibility(View.GONE);
        } else {
            mTotalUnPassedTextView.setVisibility(View.VISIBLE);
            mTotalUnPassedTextView.setText(String.valueOf(total));
        }
    }

    /**
     * 显示好友列表的适配器，提供列表的展示、删除好友以及查看好友详细信息的功能。
     */
    public class FriendRecyclerAdapter extends RecyclerView.Adapter<RecyclerFriendItemViewHolder> {

        /**
         * Holds the list passed in, not a copy; loadFriends passes mComposedFriends, so removals
         * made through the field show up here.
         */
        private List<ComposedFriend> mComposedFriendList;
        private Boolean mShowAddFriendButton;

        public FriendRecyclerAdapter(List<ComposedFriend> composedFriends) {
            mComposedFriendList = composedFriends;
        }

        @Override
        public RecyclerFriendItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_friend_item, parent, false);
            // The holder gets a reference to this fragment along with three fixed flags.
            return RecyclerFriendItemViewHolder.newInstance(view, FriendListFragment.this, false, false, true);
        }

        @Override
        public void onBindViewHolder(final RecyclerFriendItemViewHolder holder, int position) {
            // The listeners are set again on every bind, so a recycled holder always acts on the
            // friend it now shows.
            holder.setBindComposedFriend(mComposedFriendList.get(position));
            holder.setOnDeleteFriendListener(new RecyclerFriendItemViewHolder.OnDeleteFriendListener() {
                @Override
                public void onDeleteFriend(final ComposedFriend composedFriend) {
                    // Cancel only closes the dialog. OK closes it and sends the delete request
                    // right away.
                    AlertDialog.Builder delConfirmDialog = new AlertDialog.Builder(getActivity());
                    delConfirmDialog.setTitle(R.string.alert_title);
                    delConfirmDialog.setMessage(R.string.alert_msg_confirm_delete_friend);
                    delConfirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    delConfirmDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            JsonObject param = new JsonObject();
                            // The request body uses the friend's Fid and the token, while the info
                            // screen below is given getFUserId.
                            param.addProperty("friendId", composedFriend.getFid());
                            param.addProperty("token", mCommonKits.getCurrentUser().getToken());
                            Call<SimpleResult> apiDeleteFriend = mCalnoRexAPIService.DeleteFriend(param);

                            apiDeleteFriend.enqueue(new Callback<SimpleResult>() {
                                @Override
                                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                                    // Same reply handling as the other requests: null body or code
                                    // -1 shows the shared alert, and any other code counts as
                                    // deleted.
                                    if (response.body() == null) {
                                        try {
                                            response.errorBody().string();
                                            Snackbar.make(mFriendListRecyclerView,
                                                    mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                                    .show();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (response.body().getCode() == -1) {
                                            Snackbar.make(mFriendListRecyclerView,
                                                    mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            // mComposedFriends is the same list object the current
                                            // adapter was built with in loadFriends, so removing
                                            // from it also changes the adapter's data. The deleted
                                            // friend is looked up there now, since the holder may
                                            // show another friend by the time the reply comes; a
                                            // reload may already have dropped them.
                                            int index = mComposedFriends.indexOf(composedFriend);
                                            // A negative index means a reload has already dropped
                                            // the friend, so nothing is removed. Example: with 5
                                            // rows and the friend at index 1, the list shrinks to
                                            // 4, row 1 is removed, and rows 1 to 3 are rebound.
                                            if (index >= 0) {
                                                mComposedFriends.remove(index);
                                                mFriendListRecyclerView.getAdapter().notifyItemRemoved(index);
                                                // Rebinds the rows from the removed one to the end.
                                                mFriendListRecyclerView.getAdapter().notifyItemRangeChanged(index, mComposedFriends.size() - index);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                                    // 使用统一的提示信息
                                    Snackbar.make(mFriendListRecyclerView,
                                            mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                    });
                    delConfirmDialog.show();
                }
            });

            holder.setToFriendListener(new RecyclerFriendItemViewHolder.OnToFriendListener() {
                @Override
                public void onToFriend(ComposedFriend composedFriend) {
                    Intent intent = new Intent(getActivity(), FriendUserInfoActivity.class);
                    // FriendUserInfoActivity reads the friend's user id from the "ToFriendInfo"
                    // extra.
                    intent.putExtra("ToFriendInfo", composedFriend.getFUserId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives 0 rows instead of throwing.
            return mComposedFriendList == null ? 0 : mComposedFriendList.size();
        }
    }
}
