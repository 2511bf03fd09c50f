/*
 * Second registration step: sends a verification code to the mobile of the user passed in, checks
 * the code the user types, then registers the account and moves on to step three. onCreate starts
 * a one-shot location fix, and its coordinates are copied into the user just before registering.
 * Sign-up chains two asynchronous calls, ApplyCaptcha then Register, and keeps the sign-up button
 * disabled until the chain fails or Register replies. A Handler-driven countdown keeps the code
 * button disabled for about sixty seconds after each request.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.RegisterResult;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.view.CircleProgressBar;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterStepTwoFragment extends Fragment {


    /**
     * Bundle key under which newInstance stores the user and onCreate reads it back.
     */
    private static String ARG_PASSED_IN_USER = "passed_in_user";
    /**
     * Set only from the arguments, and both click handlers dereference it, so the fragment must be
     * made through newInstance with a non-null user.
     */
    private User mPassedInUser;

    private EditText mCaptchaEditText;
    private Button mGenerateCaptchaButton;
    /**
     * Trimmed code text, set by checkRequiredFields and sent to ApplyCaptcha; it is stale until
     * that method runs.
     */
    private String mCaptcha;
    private Button mSignUpButton;
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private ProgressBar mProgressBar;
    private InputMethodManager mInputMethodManager;
    private AMapLocationClient mLocationClient;
    /**
     * Written only by a successful location callback; until then both keep the double default 0.0,
     * and that is what gets sent if sign-up finishes first.
     */
    private double mCurrentLat;
    private double mCurrentLon;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it; it
     * drives the countdown.
     */
    Handler handler = new Handler();
    /**
     * Start value of the countdown in seconds; the runnable copies it when it is built and again
     * on each reset.
     */
    int second = 60;

    /**
     * One tick per second shows the remaining seconds, then the runnable reposts itself. Trace
     * from 60: the run at 0 s shows 60, and the run at 60 s shows 0 and drops temp to -1. The
     * second check in that same run then restores the label, re-enables the button and removes the
     * repost it just queued, leaving temp at 60 for the next request.
     */
    Runnable runnable = new Runnable(){
        // Kept inside the runnable so each repost carries on from where the last tick stopped.
        int temp = second;
        @Override
        public void run() {

            if (temp >= 0) {
                mGenerateCaptchaButton.setText(String.format("%s秒后重新获取", String.valueOf(temp)));
                temp--;
                handler.postDelayed(this, 1000);
            }
            // A separate check, not an else, so the reset happens in the same run that showed 0.
            if (temp < 0) {
                mGenerateCaptchaButton.setText(getString(R.string.button_label_captcha));
                mGenerateCaptchaButton.setEnabled(true);
                // Cancels the delayed post queued a few lines above; without it one more tick
                // would start a new count.
                handler.removeCallbacks(this);
                temp = second;
            }
        }
    };

    public RegisterStepTwoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the user as a Serializable argument, so a recreated fragment gets the same user back.
     */
    public static RegisterStepTwoFragment newInstance(User user) {
        RegisterStepTwoFragment fragment = new RegisterStepTwoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PASSED_IN_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPassedInUser =  (User)getArguments().getSerializable(ARG_PASSED_IN_USER);
        }

        // The host activity is cast to MainActivity here and in onCreateView, so the fragment
        // works only inside it; its Retrofit instance supplies the API service.
        mCommonKits = new Common(getActivity());
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mLocationClient = new AMapLocationClient(getActivity());

        // On success the fix's coordinates are kept and an error code is only logged; either way
        // the client is then stopped, so no further fixes arrive.
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        mCurrentLat = aMapLocation.getLatitude();
                        mCurrentLon = aMapLocation.getLongitude();
                    }
                    else {
                        Log.e("AmapError","location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                    }
                }

                if (mLocationClient.isStarted()) {
                    mLocationClient.stopLocation();
                }
            }
        });


        // Asks for a single high-accuracy fix with address lookup and active Wi-Fi scanning, and
        // refuses mock locations; the client starts at once so a fix can be ready before sign-up.
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setWifiActiveScan(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);

        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_step_two, container, false);

        // The toolbar becomes the action bar with the up arrow shown; setHasOptionsMenu lets the
        // fragment take part in the options menu.
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_captcha);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCaptchaEditText = (EditText)v.findViewById(R.id.edit_text_captcha);
        mGenerateCaptchaButton = (Button) v.findViewById(R.id.button_captcha);
        mGenerateCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the mobile from the passed-in user on each click; the button itself is
                // disabled inside generateCaptcha.
                generateCaptcha(mPassedInUser.getMobile());
            }
        });


        mSignUpButton = (Button) v.findViewById(R.id.button_sign_up);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so the snackbar and progress are visible;
                // getCurrentFocus is null when nothing has focus.
                if(getActivity().getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Also fills mCaptcha, which the request body below depends on.
                if (checkRequiredFields()) {
                    // Disables sign-up for the whole chain; each failure branch below re-enables
                    // it, and Register re-enables it when it answers.
                    processSingletonTask(true);

                    // Created with false as its second argument, and closed only in the callbacks
                    // below.
                    final CircleProgressBar circleProgressBar = CircleProgressBar.create(getActivity(), false);
                    circleProgressBar.show();

                    JsonObject captcha = new JsonObject();
                    captcha.addProperty("mobile", mPassedInUser.getMobile());
                    captcha.addProperty("captcha", mCaptcha);


                    // The body is a JSON object with mobile and captcha; the server's reply
                    // decides whether Register is called.
                    Call<SimpleResult> apiApplyCaptcha = mCalnoRexAPIService.ApplyCaptcha(captcha);
                    apiApplyCaptcha.enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            circleProgressBar.dismiss();
                            // Left (rotation) before the code was checked: nothing is registered yet.
                            if (getActivity() == null) {
                                return;
                            }
                            if (response.body() == null) {
                                try {
                                    // Reading the error body closes its stream; the text itself is
                                    // dropped and a generic server error is shown.
                                    response.errorBody().string();

                                    Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                processSingletonTask(false);
                            }
                            else  if (response.body().getCode() == -1) {
                                Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                                processSingletonTask(false);
                            }
                            else  if (response.body().getCode() == 0) {
                                Snackbar.make(mSignUpButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();

                                processSingletonTask(false);
                            }
                            else {
                                mPassedInUser.setCurrentLat(mCurrentLat);
                                mPassedInUser.setCurrentLon(mCurrentLon);

                                JsonObject user = new JsonObject();
                                user.addProperty("user", (new Gson()).toJson(mPassedInUser));

                                register(user);
                            }
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable t) {
                            if (getActivity() == null) {
                                return;
                            }
                            Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                            // A transport failure verified nothing, so sign-up is re-enabled for
                            // another try.
                            processSingletonTask(false);
                            circleProgressBar.dismiss();
                        }
                    });


                }
            }
        });

        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar_register);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopped with the view it writes to, not on pause, so it ends and gives the button back.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the location client made in onCreate; the client lives as long as the fragment,
        // not its view.
        mLocationClient.onDestroy();
    }

    /**
     * Disables the button and starts the countdown before the request is sent, so the wait applies
     * whatever the reply is; the reply only decides which message is shown.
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
                // 返回的 response 有三种情况：
                // 1，response未能成功到达，body为null
                // 2，response成功到达，Code是-1，body不能为null
                // 3，response成功到达，Code不是-1，body不能为null

                // 先判断 body是不是 null，进而才能使用它的成员函数
                if (response.body() == null) {
                    try {
                        response.errorBody().string();

                        Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (response.body().getCode() == -1) {
                    Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                }
                else {
                    // Any code other than -1 shows the server's message, whether it reports
                    // success or refusal.
                    Snackbar.make(mSignUpButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Returns false and marks the field with an error when the trimmed code is empty; for example
     * "  " trims to "" and fails.
     */
    private boolean checkRequiredFields() {
        mCaptcha = mCaptchaEditText.getText().toString().trim();
        if(mCaptcha.isEmpty()) {
            mCaptchaEditText.requestFocus();
            mCaptchaEditText.setError(getString(R.string.error_msg_miss_required_field));
            return false;
        }

        return true;
    }


    /**
     * Sends the nested user JSON; the user in the reply, not the local one, is what gets stored.
     */
    private void register(JsonObject user) {
        Call<RegisterResult> apiRegister = mCalnoRexAPIService.Register(user);
        apiRegister.enqueue(new Callback<RegisterResult>() {
            @Override
            public void onResponse(Call<RegisterResult> call, Response<RegisterResult> response) {
                // Runs first on every reply, so the button and progress bar are restored even when
                // the method returns early below.
                processSingletonTask(false);
                // Left (back or rotation) before the reply: a failure has no screen to show on; an
                // account that was made is still kept below, with its chat account.
                if (getActivity() == null && (response.body() == null || response.body().getCode() == -1)) {
                    return;
                }
                // 返回的 response 有三种情况：
                // 1，response未能成功到达，body为null
                // 2，response成功到达，Code是-1，body不能为null
                // 3，response成功到达，Code不是-1，body不能为null

                // 先判断 body是不是 null，进而才能使用它的成员函数
                if (response.body() == null) {
                    try {
                        response.errorBody().string();

                        Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (response.body().getCode() == -1) {
                    Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                }
                else {
                    // Before it is saved, the returned user is set to discoverable (1) and given
                    // an empty nickname.
                    response.body().getUser().setDiscoverableForStranger(1);
                    response.body().getUser().setNickName("");
                    // Stored before the chat account call and before the activity check, so a
                    // created account is saved even if the screen is gone.
                    mCommonKits.storeLoggedInUserInfo(response.body().getUser());

                    //注册环信聊天系统账号
                    RegisterHuanxinText(response.body().getUser().getUserAccount(), "123456");

                    // Stops the countdown, since the code button is no longer used after
                    // registration.
                    handler.removeCallbacks(runnable);
                    if (getActivity() == null) {
                        return;
                    }

                    // Popping each named entry inclusive removes it and every entry above it,
                    // which clears login and both registration steps. These pops are queued before
                    // the add below, so step three is added after they run and is left as the
                    // newest entry.
                    getActivity().getSupportFragmentManager()
                            .popBackStack(LoginFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getActivity().getSupportFragmentManager()
                            .popBackStack(RegisterStepOneFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getActivity().getSupportFragmentManager()
                            .popBackStack(RegisterStepTwoFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentContainer, RegisterStepThreeFragment.newInstance(), RegisterStepThreeFragment.class.getSimpleName())
                            .addToBackStack(RegisterStepThreeFragment.class.getSimpleName())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            }

            @Override
            public void onFailure(Call<RegisterResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mSignUpButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                // Re-enables sign-up after a transport failure; unlike onResponse, this step is
                // skipped when the activity is gone.
                processSingletonTask(false);
            }
        });
    }

    /**
     * Runs the SDK's createAccount on a new thread so the calling thread is not held. A
     * HyphenateException is only printed, so the flow goes on even if the chat account is not
     * created.
     */
    private void RegisterHuanxinText(final String userAccount, final String password){
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 调用sdk注册方法
                    EMClient.getInstance().createAccount( userAccount, password);

                } catch (final HyphenateException e) {

                    e.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * Toggles the busy state: true shows the progress bar and disables sign-up, false hides the
     * bar and re-enables it. The code button is left alone because the countdown controls it.
     */
    private void processSingletonTask(boolean start) {
        if (start) {
            mProgressBar.setVisibility(View.VISIBLE);
            mSignUpButton.setEnabled(false);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mSignUpButton.setEnabled(true);
        }
    }
}
