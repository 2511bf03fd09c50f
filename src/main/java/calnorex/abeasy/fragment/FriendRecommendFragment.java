/*
 * Shows the current user's friend recommendations from the server and lets them send friend
 * requests with a short message. onCreate builds the API service, the Common helper and the
 * keyboard manager. onCreateView sets up the toolbar, the RecyclerView and a hidden empty-state
 * view. Each onResume calls loadRecommendFriends, which fetches the list, sorts it and installs a
 * fresh FriendRecyclerAdapter, or shows the empty view. Rows whose status is not "0" get an add
 * handler. That handler opens a message dialog and posts AddFriend; on success it sets the row's
 * status to "0", redraws the row and adds the account as an EMClient contact.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.comparator.RecommendFriendComparator;
import calnorex.abeasy.model.RecommendFriend;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.RecommendResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.view.CircleProgressBar;
import calnorex.abeasy.view.CommonNodataView;
import calnorex.abeasy.view.RecyleRecommendItemHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendRecommendFragment extends Fragment {
    private static String ARG_PASSED_IN_USERS = "passed_in_users";
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private InputMethodManager mInputMethodManager;
    /**
     * The list from the latest successful load. The adapter holds this same list instance, so
     * status changes made in the add callbacks land here too.
     */
    private List<RecommendFriend> mRecommendFriends;
    private RecyclerView mUserResultRecyclerView;
    /**
     * The trimmed text from the most recent confirmed add dialog. It is overwritten on every
     * confirm and read only to build that request.
     */
    private String mMessage;
    /**
     * Built in onCreateView with GONE visibility and no parent. It is attached to the
     * RecyclerView's parent only when a load returns no friends.
     */
    private CommonNodataView commonNodataView;
    private RecommendFriendComparator recommendFriendComparator;

    /**
     * The arguments Bundle is set but left empty, so the fragment takes no input and loads
     * everything from the server.
     */
    public static FriendRecommendFragment newInstance() {
        FriendRecommendFragment fragment = new FriendRecommendFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Services are built once per fragment instance here, before any view exists, so loadRecommendFriends
     * and the adapter callbacks can rely on them being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommonKits = new Common(getActivity());
        // The cast requires the host activity to be MainActivity, or it throws ClassCastException.
        // The API service is built from that activity's shared Retrofit instance.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the tool_bar_main and recycler_view_user_search_result ids that
        // are looked up below.
        View v = inflater.inflate(R.layout.fragment_user_search_result, container, false);
        // Registers the fragment for options-menu callbacks, so the up button enabled on the
        // toolbar can reach it.
        setHasOptionsMenu(true);

        //widget
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        // The toolbar becomes the activity's support action bar, with home and up shown, each time
        // the view is created.
        toolbar.setTitle("推荐好友");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        commonNodataView = new CommonNodataView(getActivity());
        commonNodataView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        commonNodataView.setVisibility(View.GONE);
        mUserResultRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_user_search_result);
        // A LinearLayoutManager lays the rows out as one vertical list in sorted order.
        mUserResultRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recommendFriendComparator =new RecommendFriendComparator();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the statuses after returning from
        // FriendUserInfoActivity. Each reload replaces the adapter with a new one.
        loadRecommendFriends();
    }

    private void loadRecommendFriends() {
        // getCurrentFocus is null when no view has focus, so the keyboard is hidden only when
        // there is a window token to pass.
        if (getActivity().getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        final CircleProgressBar mCircleProgressBar = CircleProgressBar.create(getActivity(), true);
        // Shown before the request is enqueued. The response and failure callbacks dismiss it.
        mCircleProgressBar.show();
        // The request carries only the current user's token, so getCurrentUser must return a user
        // here.
        Call<RecommendResult> apiGetRecommendFriends = mCalnoRexAPIService.GetRecommendFriends(mCommonKits.getCurrentUser().getToken());
        // enqueue runs the call off the main thread. Retrofit on Android delivers the callbacks
        // back on the main thread, which lets them touch views directly.
        apiGetRecommendFriends.enqueue(new Callback<RecommendResult>() {
            @Override
            public void onResponse(Call<RecommendResult> call, Response<RecommendResult> response) {
                // The user has left this screen; there is nothing left to show the reply on.
                if (getActivity() == null) return;
                // The progress bar is dismissed first on every response branch while the user is
                // still here; onFailure dismisses it too, so it never stays on screen after the
                // call ends.
                mCircleProgressBar.dismiss();
                // Retrofit leaves body null for a non-2xx reply and fills errorBody instead.
                if (response.body() == null) {
                    try {
                        // The error body is read and discarded. If reading it throws IOException,
                        // the catch only logs, and no snackbar is shown.
                        response.errorBody().string();
                        Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else if (response.body().getFriends() != null && response.body().getFriends().size() > 0) {
                    mRecommendFriends = response.body().getFriends();
                    if (mRecommendFriends != null && mRecommendFriends.size() > 0) {
                        // Sorts in place. The adapter gets this same list, so row positions follow
                        // the comparator's order.
                        Collections.sort(mRecommendFriends, recommendFriendComparator);
                        // An empty view left by an earlier load would cover the list.
                        commonNodataView.setVisibility(View.GONE);
                        mUserResultRecyclerView.setAdapter(new FriendRecyclerAdapter(getActivity(), mRecommendFriends));
                    }else {
                        commonNodataView.setVisibility(View.VISIBLE);
                        CommonNodataView.VisitableCommonNoDataView(getActivity(), R.mipmap.logo, "暂时没有添加推荐的朋友");
                        try {
                            ((ViewGroup) mUserResultRecyclerView.getParent()).addView(commonNodataView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Covers a successful reply whose friends list is null or empty. The user gets
                    // both a snackbar and the empty-state view.
                    Snackbar.make(mUserResultRecyclerView, getString(R.string.alert_msg_no_result_found), Snackbar.LENGTH_LONG).show();
                    commonNodataView.setVisibility(View.VISIBLE);
                    CommonNodataView.VisitableCommonNoDataView(getActivity(), R.mipmap.logo, "暂时没有添加推荐的朋友");
                    try {
                        ((ViewGroup) mUserResultRecyclerView.getParent()).addView(commonNodataView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<RecommendResult> call, Throwable throwable) {
                // Runs on network errors or when the reply cannot be converted. The progress bar
                // is dismissed after the snackbar.
                Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                mCircleProgressBar.dismiss();
            }
        });
    }

    /**
     * A non-static inner class, so row callbacks use the fragment's API service, Common helper,
     * keyboard manager and RecyclerView directly.
     */
    public class FriendRecyclerAdapter extends RecyclerView.Adapter<RecyleRecommendItemHolder> {
        /**
         * The list passed in by loadRecommendFriends. Row callbacks change entries in place.
         */
        private List<RecommendFriend> mUserList;

        public FriendRecyclerAdapter(Context context, List<RecommendFriend> users) {
            mUserList = users;
        }

        @Override
        public RecyleRecommendItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params, with attachToRoot false; the
            // RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recylerecommenditem, parent, false);
            // The holder is given the fragment.
            return RecyleRecommendItemHolder.newInstance(view, FriendRecommendFragment.this);
        }

        @Override
        public void onBindViewHolder(final RecyleRecommendItemHolder holder, final int position) {
            holder.bindRecommendFriend(mUserList.get(position));
            // Choosing the add handler: status "" or null takes the else branch, status "1" takes
            // this branch, and status "0" gets no add listener set at all.
            if (!TextUtils.isEmpty(mUserList.get(position).getStatus())) {
                if (!TextUtils.equals(mUserList.get(position).getStatus(), "0")) {
                    holder.setOnAddRecommendFriend(new RecyleRecommendItemHolder.onToAddRecommendFriend() {
                        @Override
                        public void onToAddRecommendFriend(RecommendFriend recommendFriend) {
                            AlertDialog.Builder addFriendMessageDialog = new AlertDialog.Builder(getActivity());
                            addFriendMessageDialog.setTitle(R.string.alert_title);
                            // The dialog view has no parent root. Its edit_text_message field is
                            // read when OK is pressed.
                            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_friend_message, null);
                            addFriendMessageDialog.setView(dialogView);
                            addFriendMessageDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            addFriendMessageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Hides the keyboard left up by the message field before the
                                    // request starts.
                                    if (getActivity().getCurrentFocus() != null) {
                                        mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    }
                                    // Trimmed before sending, so "  hi  " goes out as "hi", and
                                    // input of only spaces is sent as an empty string.
                                    mMessage = ((EditText) dialogView.findViewById(R.id.edit_text_message)).getText().toString().trim();
                                    dialog.dismiss();
                                    JsonObject params = new JsonObject();
                                    // The target id comes from holder.getAdapterPosition at click
                                    // time, the row's current place in the adapter.
                                    params.addProperty("userId", mUserList.get(holder.getAdapterPosition()).getId());
                                    params.addProperty("token", mCommonKits.getCurrentUser().getToken());
                                    params.addProperty("message", mMessage);
                                    // AddFriend takes a JSON body with userId, token and message.
                                    Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(params);
                                    apiAddFriend.enqueue(new Callback<SimpleResult>() {
                                        @Override
                                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                                            // Once the fragment is detached there is no activity
                                            // to build the snackbar or run the update on, so the
                                            // reply is dropped.
                                            if (getActivity() == null) return;
                                            if (response.body() == null) {
                                                try {
                                                    response.errorBody().string();
                                                    Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            } else if (response.body().getCode() == -1) {
                                                Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                            } else if (response.body().getCode() == 101) {
                                                Snackbar.make(mUserResultRecyclerView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Snackbar.make(mUserResultRecyclerView, getString(R.string.alert_msg_request_successfully), Snackbar.LENGTH_LONG).show();
                                                // Sets the status at the bound position to "0" and
                                                // asks for a redraw. The rebind then takes the "0"
                                                // path, which sets no new add listener.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mUserList.get(position).setStatus("0");
                                                        mUserResultRecyclerView.getAdapter().notifyItemChanged(position);
                                                    }
                                                });
                                                try {
                                                    // Adds the target's account as an EMClient contact
                                                    // with an empty reason string. A HyphenateException
                                                    // is only logged and does not undo the server-side
                                                    // request.
                                                    EMClient.getInstance().contactManager().addContact(mUserList.get(position).getUser_account(), "");
                                                } catch (HyphenateException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                                            // A transport or conversion failure shows the generic
                                            // server error and leaves the row's status unchanged.
                                            Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                            addFriendMessageDialog.show();
                        }
                    });
                }
            } else {
                // Rows with an empty or null status get the same dialog and request flow as the
                // non-"0" branch above.
                holder.setOnAddRecommendFriend(new RecyleRecommendItemHolder.onToAddRecommendFriend() {
                    @Override
                    public void onToAddRecommendFriend(RecommendFriend recommendFriend) {
                        AlertDialog.Builder addFriendMessageDialog = new AlertDialog.Builder(getActivity());
                        addFriendMessageDialog.setTitle(R.string.alert_title);
                        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_friend_message, null);
                        addFriendMessageDialog.setView(dialogView);
                        addFriendMessageDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        addFriendMessageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity().getCurrentFocus() != null) {
                                    mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }
                                // As in the other branch, the trimmed message is stored in
                                // mMessage right before the request is built.
                                mMessage = ((EditText) dialogView.findViewById(R.id.edit_text_message)).getText().toString().trim();
                                dialog.dismiss();
                                JsonObject params = new JsonObject();
                                // The userId again comes from the holder's current adapter
                                // position at click time.
                                params.addProperty("userId", mUserList.get(holder.getAdapterPosition()).getId());
                                params.addProperty("token", mCommonKits.getCurrentUser().getToken());
                                params.addProperty("message", mMessage);
                                Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(params);
                                apiAddFriend.enqueue(new Callback<SimpleResult>() {
                                    @Override
                                    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                                        // Drops the reply once the fragment has no activity.
                                        if (getActivity() == null) return;
                                        if (response.body() == null) {
                                            try {
                                                response.errorBody().string();
                                                Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else if (response.body().getCode() == -1) {
                                            Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                        } else if (response.body().getCode() == 101) {
                                            // Code 101 shows the server's message text as it is.
                                            Snackbar.make(mUserResultRecyclerView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            // Any other code is treated as success and marks the
                                            // row as requested.
                                            Snackbar.make(mUserResultRecyclerView, getString(R.string.alert_msg_request_successfully), Snackbar.LENGTH_LONG).show();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Sets the status to "0", so the next bind of this
                                                    // row attaches no add listener.
                                                    mUserList.get(position).setStatus("0");
                                                    mUserResultRecyclerView.getAdapter().notifyItemChanged(position);
                                                }
                                            });
                                            try {
                                                // The EMClient contact add happens after the server
                                                // accepted the request. Its exception is only
                                                // printed.
                                                EMClient.getInstance().contactManager().addContact(mUserList.get(position).getUser_account(), "");
                                            } catch (HyphenateException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                                        // On failure, the row keeps its current status, so the
                                        // user can try again.
                                        Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                        addFriendMessageDialog.show();
                    }
                });
            }
            // Every row gets a tap-through to the friend's profile, whatever its status.
            holder.setToFriendUserInfo(new RecyleRecommendItemHolder.onToFriendUserInfo() {
                @Override
                public void onToFriendUserInfo(RecommendFriend recommendFriend) {
                    Intent intent = new Intent(getActivity(), FriendUserInfoActivity.class);
                    // The id is concatenated with "" so the "ToFriendInfo" extra is always a
                    // String.
                    intent.putExtra("ToFriendInfo", recommendFriend.getId() + "");
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of throwing.
            return mUserList == null ? 0 : mUserList.size();
        }
    }
}
