/*
 * Lists the friend entries fetched for the current user and lets any entry whose status is "0" be
 * set to status 1 on the server from its row. onCreate builds the Common helper, the API service
 * and the input manager, and it needs the host to be a NewFriendActivity. onCreateView sets up the
 * toolbar and a row that opens UnPassContactFragment, then calls loadUnPassedFriendRequest. That
 * request fills mComposedFriends. The inner adapter shows that list, and its status callback edits
 * entries in it by position. An empty or missing result shows a no-data view next to the list
 * instead of an adapter.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.NewFriendActivity;
import calnorex.abeasy.model.ComposedFriend;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.GetFriendsResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.view.CommonNodataView;
import calnorex.abeasy.view.RecyclerFriendItemViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewFriendsFragment extends Fragment {
    /**
     * Built in each onCreateView and added to the list's parent only when the fetch returns no
     * entries.
     */
    private CommonNodataView commonNodataView;
    private InputMethodManager mInputMethodManager;
    /**
     * Holds the last fetched entries; the adapter is given this same list, so status edits made
     * through this field show up in the rows.
     */
    private ArrayList<ComposedFriend> mComposedFriends;

    /**
     * The arguments Bundle is empty, so the instance carries no state from its caller.
     */
    public static NewFriendsFragment newInstance() {
        NewFriendsFragment fragment = new NewFriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NewFriendsFragment() {
    }

    private RecyclerView mUnPassedFriendListRecyclerView;
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private ProgressBar mProgressBar;
    private RelativeLayout add_contact_friends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        mCommonKits = new Common(getActivity());
        // The casts here and in onCreateView throw ClassCastException if any activity other than
        // NewFriendActivity hosts this fragment.
        mCalnoRexAPIService = ((NewFriendActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_friends, container, false);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_new_friend);
        ((NewFriendActivity) getActivity()).setSupportActionBar(toolbar);
        ((NewFriendActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((NewFriendActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Made in code with MATCH_PARENT params so that, once added to the list's parent, it fills
        // that parent; it starts GONE and is made VISIBLE only on an empty result.
        commonNodataView = new CommonNodataView(getActivity());
        commonNodataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commonNodataView.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_loading);
        add_contact_friends = (RelativeLayout) v.findViewById(R.id.add_contact_friends);
        add_contact_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this fragment in fragmentContainer and adds the change to the back
                // stack, so Back returns here. That rebuilds the view through onCreateView and
                // runs the fetch again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, UnPassContactFragment.newInstance(), UnPassContactFragment.class.getSimpleName())
                        .addToBackStack(UnPassContactFragment.class.getSimpleName())
                        .commit();
            }
        });
        mUnPassedFriendListRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_unpassed_list);
        // The list needs a layout manager before any adapter is set, or RecyclerView lays out no
        // rows.
        mUnPassedFriendListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadUnPassedFriendRequest();
        return v;
    }


    /**
     * Shows the progress bar, then fetches asynchronously with the user's token. Each branch of
     * both callbacks hides the bar again: error body, code -1, success and transport failure.
     */
    private void loadUnPassedFriendRequest() {
        mProgressBar.setVisibility(View.VISIBLE);
        final Call<GetFriendsResult> call = mCalnoRexAPIService.GetAllMyFriends(String.valueOf(0), mCommonKits.getCurrentUser().getToken());
        call.enqueue(new Callback<GetFriendsResult>() {
            @Override
            public void onResponse(Call<GetFriendsResult> call, Response<GetFriendsResult> response) {
                // A null body means Retrofit got a non-2xx reply; the user sees only the generic
                // remote-error message, whatever the error body holds.
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    // A code of -1 in a parsed body is handled the same as an HTTP error.
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        mComposedFriends = (ArrayList<ComposedFriend>) response.body().getComposedFriends();
                        // Both null and an empty list lead to the no-data view; no adapter is set
                        // in that case, so the list stays empty.
                        if (mComposedFriends == null || mComposedFriends.size() <= 0) {
                            commonNodataView.setVisibility(View.VISIBLE);
                            // Passes the app logo and a fixed message to the no-data helper.
                            CommonNodataView.VisitableCommonNoDataView(getActivity(), R.mipmap.logo, "暂时没有添加新朋友");
                            try {
                                // The view goes into the RecyclerView's parent, not the list
                                // itself. addView throws IllegalStateException if the view already
                                // has a parent, so the failure is caught and only logged.
                                ViewGroup viewGroup = (ViewGroup) mUnPassedFriendListRecyclerView.getParent();
                                viewGroup.addView(commonNodataView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mUnPassedFriendListRecyclerView.setAdapter(new UnPassedFriendRecyclerAdapter(mComposedFriends));

                        }
                        mProgressBar.setVisibility(View.GONE);

                    }
                }
            }

            @Override
            public void onFailure(Call<GetFriendsResult> call, Throwable t) {
                Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inner, not static, so its callbacks can reach the fragment's API service, Common helper,
     * list view and mComposedFriends.
     */
    public class UnPassedFriendRecyclerAdapter extends RecyclerView.Adapter<RecyclerFriendItemViewHolder> {
        private List<ComposedFriend> mComposedFriendList;

        public UnPassedFriendRecyclerAdapter(List<ComposedFriend> composedFriends) {
            mComposedFriendList = composedFriends;
        }

        @Override
        public RecyclerFriendItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_friend_item, parent, false);
            // Each holder gets this fragment and three fixed flags, the same for every row.
            return RecyclerFriendItemViewHolder.newInstance(view, NewFriendsFragment.this, false, true, false);
        }

        @Override
        public void onBindViewHolder(RecyclerFriendItemViewHolder holder, final int position) {
            holder.setBindComposedFriend(mComposedFriendList.get(position));
            // Only rows whose status is exactly "0" get the review listener; TextUtils.equals also
            // returns false for a null status, so such rows get none.
            if (TextUtils.equals(mComposedFriendList.get(position).getStatus(), "0")) {
                holder.setOnReviewFriendRequestListener(new RecyclerFriendItemViewHolder.OnReviewFriendRequestListener() {
                    @Override
                    public void onReviewFriendRequest(final ComposedFriend composedFriend) {
                        // The request body is JSON with the entry's fid as friendId, status 1 and
                        // the user's token.
                        final JsonObject params = new JsonObject();
                        params.addProperty("friendId", composedFriend.getFid());
                        params.addProperty("status", 1);
                        params.addProperty("token", mCommonKits.getCurrentUser().getToken());
                        final Call<SimpleResult> call = mCalnoRexAPIService.UpdateFriendshipStatus(params);
                        call.enqueue(new Callback<SimpleResult>() {
                            @Override
                            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                                if (response.body() == null) {
                                    try {
                                        response.errorBody().string();
                                        Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (response.body().getCode() == -1) {
                                        Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        // On success the local entry at the bound position is set
                                        // to "1" and only that row is redrawn, so the list is not
                                        // fetched again.
                                        mComposedFriends.get(position).setStatus("1");
                                        mUnPassedFriendListRecyclerView.getAdapter().notifyItemChanged(position);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<SimpleResult> call, Throwable t) {
                                Snackbar.make(mUnPassedFriendListRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }

            // Every row, whatever its status, opens FriendUserInfoActivity with the entry's
            // FUserId under the "ToFriendInfo" extra.
            holder.setToFriendListener(new RecyclerFriendItemViewHolder.OnToFriendListener() {
                @Override
                public void onToFriend(ComposedFriend composedFriend) {
                    Intent intent = new Intent(getActivity(), FriendUserInfoActivity.class);
                    intent.putExtra("ToFriendInfo", composedFriend.getFUserId());
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return mComposedFriendList == null ? 0 : mComposedFriendList.size();
        }
    }
}
