/*
 * Lets a user set a new password by phone number and an SMS code, through a chain of Retrofit
 * calls. The code button checks the form without the code and asks the server whether the number
 * is registered. If it is, the button requests a code and starts a 60-second countdown on itself.
 * The reset button checks the full form and submits the code; only when the server accepts it does
 * it send the new password. On success it stores and then clears the user, logs out of the chat
 * client and opens the login screen. checkRequiredFields captures the field values that the
 * callbacks read later, and each callback returns early once the fragment has no activity.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.ResetPasswordResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends Fragment {
    /**
     * Built in onCreate from the hosting MainActivity's Retrofit instance; all four server calls
     * go through it.
     */
    private CalnoRexAPIService mCalnoRexAPIService;
    private InputMethodManager mInputMethodManager;
    /**
     * Helper used for alert texts, phone-number validation and the stored user.
     */
    private Common mCommonKits;

    /**
     * Shown, with the reset button disabled, while the code check and the password reset are
     * pending; see processSingletonTask.
     */
    private ProgressBar mProgressBar;
    private EditText mMobileEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private EditText mCaptchaEditText;
    private Button mGenerateCaptchaButton;
    private Button mResetPasswordButton;

    /**
     * Trimmed copies of the inputs, filled by checkRequiredFields and read by the click handlers
     * and callbacks, so they always hold the values from the latest check.
     */
    private String mMobile;
    private String mNewPassword;
    private String mConfirmPassword;
    private String mCaptcha;

    /**
     * Bound to the looper of the thread that constructs the fragment; the countdown posts to it
     * and updates the button from there.
     */
    Handler handler = new Handler();
    /**
     * Countdown length in seconds, copied into the runnable when it is created and again each time
     * a count finishes.
     */
    int second = 60;
    /**
     * Counts the code button down once per second: each run shows temp, decrements it and reposts
     * itself. Starting from 60 it shows 60, 59 … 1. On the run that shows 0, temp drops to -1, so
     * that same run restores the label, re-enables the button and resets temp to 60, about 60
     * seconds after generateCaptcha first posted it.
     */
    Runnable runnable = new Runnable() {
        int temp = second;

        @Override
        public void run() {
            if (temp >= 0) {
                mGenerateCaptchaButton.setText(String.format("%s秒后重新获取", String.valueOf(temp)));
                temp--;
                handler.postDelayed(this, 1000);
            }
            if (temp < 0) {
                mGenerateCaptchaButton.setText(getString(R.string.button_label_captcha));
                mGenerateCaptchaButton.setEnabled(true);
                // Needed because the first branch has just reposted this runnable in the same run;
                // left queued, it would start the count over from 60.
                handler.removeCallbacks(this);
                temp = second;
            }
        }
    };

    /**
     * No arguments are set; the empty bundle only keeps getArguments() non-null.
     */
    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // Casts the host to MainActivity, so the fragment can only be attached to that activity.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mCommonKits = new Common(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);

        setHasOptionsMenu(true);

        //Title Bar
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        // Installs this layout's toolbar as the activity's action bar with the up arrow shown.
        toolbar.setTitle(R.string.title_reset_password);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //End

        mMobileEditText = (EditText) v.findViewById(R.id.edit_text_mobile);
        mNewPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mConfirmPasswordEditText = (EditText) v.findViewById(R.id.edit_text_confirm_password);
        mCaptchaEditText = (EditText) v.findViewById(R.id.edit_text_captcha);

        mGenerateCaptchaButton = (Button) v.findViewById(R.id.button_captcha);
        // Requests an SMS code: validates everything except the code, then asks the server whether
        // the number is registered before a code is sent.
        mGenerateCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first; getCurrentFocus() is null when no view has focus,
                // which this check guards.
                if (getActivity().getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (checkRequiredFields(false)) {
                    // Disabled so a second tap cannot start another lookup while this one is
                    // pending; both callbacks re-enable it.
                    mGenerateCaptchaButton.setEnabled(false);

                    Call<SimpleResult> apiIsMobileExisting = mCalnoRexAPIService.IsMobileExisting(mMobile);
                    apiIsMobileExisting.enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            // Left (back or rotation) before the reply: nothing to show it on.
                            if (getActivity() == null) {
                                return;
                            }
                            // Re-enabled here, but generateCaptcha disables it again at once when
                            // the number is registered.
                            mGenerateCaptchaButton.setEnabled(true);
                            // A null body means an unsuccessful HTTP status. The error body is
                            // read and dropped, and if reading it throws, only the stack trace is
                            // printed and no Snackbar appears.
                            if (response.body() == null) {
                                try {
                                    response.errorBody().string();
                                    Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Codes: -1 is a server error, 1 means the number is registered
                                // and a code is requested, and any other value is reported as an
                                // unknown number.
                                if (response.body().getCode() == -1) {
                                    Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } else if (response.body().getCode() == 1) {
                                    // Reads mMobile at reply time, so it is the value from the
                                    // most recent checkRequiredFields call.
                                    generateCaptcha(mMobile);
                                } else {
                                    Snackbar.make(mResetPasswordButton, getString(R.string.alert_msg_mobile_is_not_existing), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                            if (getActivity() == null) {
                                return;
                            }
                            mGenerateCaptchaButton.setEnabled(true);
                            Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        mResetPasswordButton = (Button) v.findViewById(R.id.button_reset_password);
        // Resets the password in two steps: ApplyCaptcha checks the code, and resetPassword is
        // called only if the code is accepted.
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkRequiredFields(true)) {
                    // Shows progress and locks the reset button; each failure branch below undoes
                    // this, while on acceptance the unlock is left to resetPassword.
                    processSingletonTask(true);

                    JsonObject captcha = new JsonObject();
                    captcha.addProperty("mobile", mMobile);
                    captcha.addProperty("captcha", mCaptcha);

                    Call<SimpleResult> apiApplyCaptcha = mCalnoRexAPIService.ApplyCaptcha(captcha);
                    apiApplyCaptcha.enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            if (getActivity() == null) {
                                return;
                            }
                            // Same null-body handling as the lookup above, except that the form is
                            // also unlocked here.
                            if (response.body() == null) {
                                try {
                                    response.errorBody().string();
                                    Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                processSingletonTask(false);
                            } else {
                                // -1 is a server error and 0 a rejected code, shown with the
                                // server's own message; any other code counts as accepted.
                                if (response.body().getCode() == -1) {
                                    Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                    processSingletonTask(false);
                                } else if (response.body().getCode() == 0) {
                                    Snackbar.make(mResetPasswordButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                                    processSingletonTask(false);
                                } else {
                                    // Only the new password and the number are sent; the code was
                                    // already checked by the call above.
                                    JsonObject pwd = new JsonObject();
                                    pwd.addProperty("newPwd", mNewPassword);
                                    pwd.addProperty("mobile", mMobile);

                                    resetPassword(pwd);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                            if (getActivity() == null) {
                                return;
                            }
                            Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                            processSingletonTask(false);
                        }
                    });
                }
            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        return v;
    }

    /**
     * Reads and trims all four inputs into the fields, then checks them in a fixed order. It stops
     * at the first failure, focusing that field and setting its error. Both passwords are required
     * even to request a code; only the code itself is skipped when forResetPassword is false. For
     * example, new password "abc" with confirmation "abd" marks the new-password field and returns
     * false.
     */
    private boolean checkRequiredFields(boolean forResetPassword) {
        boolean isAllRequiredFieldsArePresent = true;

        mMobile = mMobileEditText.getText().toString().trim();
        mNewPassword = mNewPasswordEditText.getText().toString().trim();
        mConfirmPassword = mConfirmPasswordEditText.getText().toString().trim();
        mCaptcha = mCaptchaEditText.getText().toString().trim();

        if (mMobile.isEmpty()) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_miss_required_field));
            isAllRequiredFieldsArePresent = false;
        } else if (!mCommonKits.isMobileNO(mMobile)) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_invalid_mobile));
            isAllRequiredFieldsArePresent = false;
        } else if (mNewPassword.isEmpty()) {
            mNewPasswordEditText.requestFocus();
            mNewPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
            isAllRequiredFieldsArePresent = false;
        } else if (mConfirmPassword.isEmpty()) {
            mConfirmPasswordEditText.requestFocus();
            mConfirmPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
            isAllRequiredFieldsArePresent = false;
        } else if (!mNewPassword.equals(mConfirmPassword)) {
            mNewPasswordEditText.requestFocus();
            mNewPasswordEditText.setError(getString(R.string.error_msg_different_password));
            isAllRequiredFieldsArePresent = false;
        } else if (forResetPassword) {
            if (mCaptcha.isEmpty()) {
                mCaptchaEditText.requestFocus();
                mCaptchaEditText.setError(getString(R.string.error_msg_miss_required_field));
                isAllRequiredFieldsArePresent = false;
            }
        }

        return isAllRequiredFieldsArePresent;
    }

    /**
     * Toggles the busy state: true shows the progress bar and disables the reset button, false
     * hides the bar and enables the button. The code button is not touched.
     */
    private void processSingletonTask(boolean disabled) {
        if (disabled) {
            mProgressBar.setVisibility(View.VISIBLE);
            mResetPasswordButton.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mResetPasswordButton.setEnabled(true);
        }
    }

    /**
     * Disables the button and starts the countdown before the request, so the 60-second wait runs
     * whether or not the SMS request succeeds.
     */
    private void generateCaptcha(String mobile) {
        mGenerateCaptchaButton.setEnabled(false);
        handler.post(runnable);

        Call<SimpleResult> apiGenerateCaptcha = mCalnoRexAPIService.GenerateCaptcha(mobile);
        apiGenerateCaptcha.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (getActivity() == null) {
                    return;
                }

                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any code other than -1 is shown with the server's message, so both a sent
                    // and a refused code reach the user as text.
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(mResetPasswordButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the new password. A non-error reply ends the flow: it stores the returned user, pops
     * back, clears the stored user and the chat login, and opens the login screen.
     */
    private void resetPassword(JsonObject pwd) {
        Call<ResetPasswordResult> apiResetPassword = mCalnoRexAPIService.ResetPassword(pwd);
        apiResetPassword.enqueue(new Callback<ResetPasswordResult>() {
            @Override
            public void onResponse(Call<ResetPasswordResult> call, Response<ResetPasswordResult> response) {
                if (getActivity() == null) {
                    return;
                }

                if (response.body() == null) {
                    // Unlocked before the error body is read, so the form comes back even if
                    // reading it throws.
                    processSingletonTask(false);
                    try {
                        response.errorBody().string();
                        Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else {
                        //Update the local user info with the returned user.
                        mCommonKits.updateLocalUserInfo(response.body().getUser());
                        // On success the progress state is left as it is, because the screen is
                        // popped right after this message.
                        Toast.makeText(getActivity(), getString(R.string.alert_msg_pwd_reset_successfully), Toast.LENGTH_LONG).show();
                        //返回登录
                        getActivity().getSupportFragmentManager().popBackStack();
                        //环信退出登录
                        if (mCommonKits.getCurrentUser() != null) {
                            // Read before removeLocalUserInfo so that the sign-out record still
                            // has the number and id. popBackStack only queues the pop, so
                            // getActivity() still returns the activity for these steps.
                            String mobile = mCommonKits.getCurrentUser().getMobile();
                            long userId = mCommonKits.getCurrentUser().getId();
                            // remove user info from local db
                            if (mCommonKits.removeLocalUserInfo() > 0) {
                                // The sign-out is recorded only when the removal reports a
                                // positive count.
                                mCommonKits.recordDeviceInfo(getActivity(), "Sign Out", "", userId, mobile, "");
                            }
                            // Logs out of the chat client only if a login is stored; only success
                            // is logged, and errors and progress are ignored.
                            if (EMClient.getInstance().isLoggedInBefore()) {
                                EMClient.getInstance().logout(false, new EMCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        Logger.e("退出成功");
                                    }

                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, String s) {

                                    }
                                });
                            }
                            // Reached only when a stored user existed, otherwise the queued pop is
                            // the only navigation; replaces the container's fragment with a new
                            // login screen and puts this transaction on the back stack under this
                            // class's name.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction().
                                    replace(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(ResetPasswordFragment.class.getSimpleName())
                                    .commit();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResetPasswordResult> call, Throwable throwable) {
                if (getActivity() == null) {
                    return;
                }
                // A network failure is reported and the form is unlocked.
                Snackbar.make(mResetPasswordButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                processSingletonTask(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown with the view whose button it writes to; it runs on while the screen
        // is only paused (e.g. to read the SMS), so the button comes back when the count ends.
        handler.removeCallbacks(runnable);
    }
}
