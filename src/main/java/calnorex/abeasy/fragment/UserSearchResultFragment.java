/*
 * Shows a list of users handed in by the caller and lets the current user send any of them a
 * friend request with a short message. The list travels in the fragment's arguments bundle, is
 * read back in onCreate and given to FriendRecyclerAdapter in onCreateView. Tapping add on a row
 * opens a dialog, and confirming it posts the target's id, the current user's token and the
 * message through a Retrofit service taken from MainActivity. The outcome is shown in a Snackbar,
 * and on success the user is also added as a Hyphenate contact. The host activity must be
 * MainActivity, because both the toolbar setup and the API service cast to it.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.view.RecyclerFriendItemViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserSearchResultFragment extends Fragment {

    /**
     * Key under which newInstance stores the user list and onCreate reads it back.
     */
    private static String ARG_PASSED_IN_USERS = "passed_in_users";
    private RecyclerView mUserResultRecyclerView;
    /**
     * Users to show. It stays null when the fragment is built without arguments, and then no
     * adapter is set.
     */
    private ArrayList<User> mPassedInUsers;
    private InputMethodManager mInputMethodManager;
    /**
     * Trimmed text of the most recently confirmed dialog. Each OK press overwrites it before the
     * request is built.
     */
    private String mMessage;

    public UserSearchResultFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the list as a Serializable argument rather than only in a field, so the users in it
     * must be serializable.
     */
    public static UserSearchResultFragment newInstance(ArrayList<User> passedInUsers) {
        UserSearchResultFragment fragment = new UserSearchResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PASSED_IN_USERS, passedInUsers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPassedInUsers = (ArrayList<User>) getArguments().getSerializable(ARG_PASSED_IN_USERS);
        }
        // Fetched once here so the dialog's OK handler can hide the soft keyboard.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_search_result, container, false);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_user_search_result);
        ((MainActivity)getActivity()).setSupportActionBar(toolbar);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserResultRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_user_search_result);
        mUserResultRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With a null or empty list no adapter is attached, so the list stays blank.
        if (mPassedInUsers != null && mPassedInUsers.size() > 0) {
            mUserResultRecyclerView.setAdapter(new FriendRecyclerAdapter(getActivity(), mPassedInUsers));
        }

        return v;
    }

    /**
     * Binds each User to a RecyclerFriendItemViewHolder and wires that row's add action into the
     * request flow. It keeps the list reference it is given, not a copy.
     */
    public class FriendRecyclerAdapter extends RecyclerView.Adapter<RecyclerFriendItemViewHolder> {

        private List<User> mUserList;
        private Common mCommonKits;
        private CalnoRexAPIService mCalnoRexAPIService;

        public FriendRecyclerAdapter(Context context, List<User> userList) {
            this.mUserList = userList;
            mCommonKits = new Common(context);
            // The context must be a MainActivity, because its Retrofit instance builds the API
            // service; any other context fails this cast.
            mCalnoRexAPIService = ((MainActivity)context).getRetrofit().create(CalnoRexAPIService.class);
        }

        @Override
        public RecyclerFriendItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_friend_item, parent, false);
            return RecyclerFriendItemViewHolder.newInstance(view, UserSearchResultFragment.this, true, false, false);
        }

        @Override
        public void onBindViewHolder(final RecyclerFriendItemViewHolder holder, int position) {
            // Each bind sets a fresh listener that captures this holder and the user it was asked
            // to add.
            holder.setBindUser(mUserList.get(position));
            holder.setOnAddFriendListener(new RecyclerFriendItemViewHolder.OnAddFriendListener() {
                @Override
                public void onAddFriend(final User user) {
                    AlertDialog.Builder addFriendMessageDialog = new AlertDialog.Builder(getActivity());
                    addFriendMessageDialog.setTitle(R.string.alert_title);
                    // Inflated with a null parent because the dialog provides the container. The
                    // view is final so the OK handler can read its message field.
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
                            // Hides the keyboard only when some view has focus, since the window
                            // token comes from that view.
                            if (getActivity().getCurrentFocus() != null)
                                mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            mMessage = ((EditText) dialogView.findViewById(R.id.edit_text_message)).getText().toString().trim();

                            dialog.dismiss();
                            JsonObject params = new JsonObject();
                            // The target id is read from the list at the holder's position when OK
                            // is pressed, while the contact added on success uses the user passed
                            // to onAddFriend.
                            params.addProperty("userId", mUserList.get(holder.getAdapterPosition()).getId());
                            params.addProperty("token", mCommonKits.getCurrentUser().getToken());
                            params.addProperty("message", mMessage);

                            Call<SimpleResult> apiAddFriend = mCalnoRexAPIService.AddFriend(params);
                            apiAddFriend.enqueue(new Callback<SimpleResult>() {
                                @Override
                                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                                    // The user has left this screen; there is nothing left to show the reply on.
                                    if (getActivity() == null) return;
                                    // When no parsed body is returned, for example on an error
                                    // HTTP status, the error body is read but only a generic
                                    // server-error message is shown.
                                    if (response.body() == null) {
                                        try {
                                            String errorBody = response.errorBody().string();
                                            Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (response.body().getCode() == -1){
                                        Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                    } else if (response.body().getCode() == 101) {
                                        Snackbar.make(mUserResultRecyclerView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Snackbar.make(mUserResultRecyclerView, getString(R.string.alert_msg_request_successfully), Snackbar.LENGTH_LONG).show();

                                        // Also add the friend as a Hyphenate contact: the user the request went to,
                                        // whatever the holder shows by now
                                        try {
                                            // An empty string is passed as the reason. A
                                            // HyphenateException here is only printed, and the
                                            // request already accepted by the server stays in
                                            // place.
                                            EMClient.getInstance().contactManager().addContact(user.getUserAccount(), "");
                                        } catch (HyphenateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                                    // Network or conversion failures get the same generic
                                    // server-error message as code -1.
                                    Snackbar.make(mUserResultRecyclerView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    addFriendMessageDialog.show();

                }
            });
        }

        @Override
        public int getItemCount () {
            // A null list counts as zero rows.
            return (mUserList == null) ? 0 : mUserList.size();
        }

    }

}
