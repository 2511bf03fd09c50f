/*
 * Shows the sign-in screen and sends the entered account or mobile number and password to the
 * server through a Retrofit service built from the host MainActivity. Pressing Enter in the
 * password field or tapping the button runs launchLogin. launchLogin hides the keyboard, validates
 * the input with checkLoginInfo, locks the button through processSingletonTask and calls login.
 * login's callback sorts the reply by its code: failures unlock the button and show a Snackbar,
 * while success stores the user, records device info, signs in to the chat client and pops this
 * screen. Three text links push the reset-password, registration and law screens on top.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.HashMapUser;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.LoginResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Const;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    private EditText mLoginEntityEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private ProgressBar mLoginProgressBar;
    private View mForgetPasswordView;
    private View mRegisterView;

    private InputMethodManager mInputMethodManager;

    private CalnoRexAPIService mCalnoRexAPIService;

    /**
     * Trimmed input from the last checkLoginInfo call; launchLogin reads these only after that
     * check has passed.
     */
    private String mLoginEntity;
    private String mPassword;

    /**
     * Helper from which this screen gets phone-number checks, alert texts, current-user storage
     * and device logging.
     */
    private Common mCommonKits;
    private TextView txt_law;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is always empty, so onCreate finds nothing to read in it.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }

        mCommonKits = new Common(getActivity());

        // The host must be a MainActivity, because it supplies the Retrofit instance; any other
        // host makes this cast throw ClassCastException.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Both flags are set to true each time this fragment is created, before any login is
        // attempted.
        SharedPreferencesUtils.putBoolean(getActivity(), "hasQuitEvent", true);

        SharedPreferencesUtils.putBoolean(getActivity(), "hasQuitBlackRoom", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_login);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoginEntityEditText = (EditText) v.findViewById(R.id.edit_text_login_entity);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;

                // Checking for ACTION_DOWN makes one Enter press start one login instead of two,
                // since a key sends both a down and an up event. Returning true consumes the key,
                // so the EditText does not handle Enter itself.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    launchLogin();
                    consumed = true;
                }

                return consumed;
            }
        });
        mLoginButton = (Button) v.findViewById(R.id.button_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLogin();
            }
        });

        mLoginProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_login);

        mForgetPasswordView = v.findViewById(R.id.text_view_forget_password);
        mForgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add is used rather than replace, so the login view stays underneath, and
                // pressing back pops the pushed screen to reveal it again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer, ResetPasswordFragment.newInstance(), ResetPasswordFragment.class.getSimpleName())
                        .addToBackStack(ResetPasswordFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });

        mRegisterView = v.findViewById(R.id.text_view_register);
        mRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer, RegisterStepOneFragment.newInstance(), RegisterStepOneFragment.class.getSimpleName())
                        .addToBackStack(RegisterStepOneFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });
        txt_law = (TextView) v.findViewById(R.id.txt_law);
        txt_law.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer, LawFragment.newInstance(), LawFragment.class.getSimpleName())
                        .addToBackStack(LoginFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });


        return v;
    }

    private void launchLogin() {
        // Without this check, hiding the keyboard would throw NullPointerException when no view
        // has focus.
        if (getActivity().getCurrentFocus() != null)
            mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (checkLoginInfo()) {
            // The progress bar is shown and the button is disabled before the request is queued;
            // each reply branch in login, apart from success, turns them back.
            processSingletonTask(true);

            JsonObject user = new JsonObject();
            // The same phone-number test chooses the JSON key: input that passes it is sent as
            // {"mobile": ..., "pwd": ...}, and any other input is sent as {"userAccount": ...,
            // "pwd": ...}.
            if (mCommonKits.isMobileNO(mLoginEntity))
                user.addProperty("mobile", mLoginEntity);
            else
                user.addProperty("userAccount", mLoginEntity);
            user.addProperty("pwd", mPassword);

            login(user);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private boolean checkLoginInfo() {
        boolean result = false;
        // Both fields are trimmed, so a password typed with leading or trailing spaces is sent
        // without them.
        mLoginEntity = mLoginEntityEditText.getText().toString().trim();
        mPassword = mPasswordEditText.getText().toString().trim();
        // The checks run in order and stop at the first failure, so only one field shows an error
        // at a time. The login entry must be either a phone number or exactly
        // Const.CalnoRexAccountLength characters long.
        if (mLoginEntity.isEmpty()) {
            mLoginEntityEditText.requestFocus();
            mLoginEntityEditText.setError(getString(R.string.error_msg_miss_required_field));
        } else if (!mCommonKits.isMobileNO(mLoginEntity) && mLoginEntity.length() != Const.CalnoRexAccountLength) {
            mLoginEntityEditText.requestFocus();
            mLoginEntityEditText.setError(getString(R.string.error_msg_invalid_login_entity));
        } else if (mPassword.isEmpty()) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
        } else {
            result = true;
        }

        return result;
    }


    private void login(JsonObject user) {
        Call<LoginResult> apiLogin = mCalnoRexAPIService.Login(user);
        apiLogin.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                // Left with back before the reply: the login is dropped along with the screen.
                if (getActivity() == null)
                    return;
                // A missing body means a non-2xx reply. If reading the error body throws
                // IOException, the Snackbar is skipped, but the button is still unlocked below.
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    processSingletonTask(false);
                } else if (response.body().getCode() == -1) {
                    Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    processSingletonTask(false);
                } else if (response.body().getCode() == 0) {
                    Snackbar.make(mLoginButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                    processSingletonTask(false);
                } else {

                    mCommonKits.storeLoggedInUserInfo(response.body().getUser());
                    // If no current user was stored, -1L and an empty string are logged in place
                    // of the id and mobile.
                    mCommonKits.recordDeviceInfo(getActivity()
                            , "Login"
                            , "Login"
                            , mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1L
                            , mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : ""
                            , "");

                    //环信帐号信息集合
                    if (HashMapUser.userIdHashMap == null) {
                        // The shared map is created on first use. A second login with the same
                        // account overwrites its id entry, stored as a decimal string.
                        HashMapUser.userIdHashMap = new HashMap<>();
                    }
                    HashMapUser.userIdHashMap.put(response.body().getUser().getUserAccount(), response.body().getUser().getId() + "");
                    /**
                     *  环信登陆
                     */
                    //关闭环信账号
                    EMClient.getInstance().logout(true);
                    //登录环信 123456 密码
                    if (!EMClient.getInstance().isLoggedInBefore()) {
                        EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                // On success, groups and conversations are loaded into the chat
                                // client.
                                EMClient.getInstance().groupManager().loadAllGroups();
                                EMClient.getInstance().chatManager().loadAllConversations();
                                Logger.d("main", "\u767b\u9646\u804a\u5929\u670d\u52a1\u5668\u6210\u529f\uff01");
                            }

                            @Override
                            public void onError(int i, String s) {
                                Logger.e("\u73af\u4fe1:\u767b\u5f55\u5931\u8d25" + s);
                            }

                            @Override
                            public void onProgress(int i, String s) {

                            }
                        });
                    }
                    ((MainActivity) getActivity()).loadUserThumbnail();

                    // Popping the back stack removes this screen. The progress bar is left running
                    // because the view goes away with it.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable throwable) {
                // onFailure covers transport errors such as no network. It has the same guard
                // against a missing activity as onResponse, since touching views after the screen
                // is gone would fail.
                if (getActivity() == null)
                    return;
                processSingletonTask(false);
                Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }


    private void RegisterHuanxinText(final String userAccount, final String password) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 调用sdk注册方法
                    EMClient.getInstance().createAccount(userAccount, password);
                } catch (HyphenateException e) {
                    // 注册失败
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the progress bar and disables the login button while a request is running, then hides
     * the bar and enables the button again when called with false.
     */
    private void processSingletonTask(boolean isProcessing) {
        if (isProcessing) {
            mLoginProgressBar.setVisibility(View.VISIBLE);
            mLoginButton.setEnabled(false);
        } else {
            mLoginProgressBar.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
        }
    }
}
