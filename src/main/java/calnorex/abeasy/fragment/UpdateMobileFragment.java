/*
 * Lets the user bind a new mobile number to the account. The get-captcha button checks the input,
 * starts a 60-second countdown on itself, then asks the server whether the number is free and, if
 * so, has a code sent to it. The submit button checks the number and the code, runs the same
 * availability query, shows a progress bar, verifies the code and then sends the new number with
 * the user's token. checkMobile and checkCaptcha store the trimmed input in mMobile and mCaptcha,
 * and the asynchronous callbacks later read those fields, so validation must run before any
 * request. On success the local user record is replaced and the back stack is popped.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.network.response.UpdateMobileAndSystemNameResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.view.CircleProgressBar;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 更改绑定的手机号
 */

public class UpdateMobileFragment extends Fragment {
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment; the countdown runs there and may touch the button.
     */
    Handler handler = new Handler();
    int second = 60;//总共60s
    /**
     * Each run shows the remaining seconds and re-posts itself a second later. Trace: the first
     * run shows 60, runs continue down to showing 1, and the run that shows 0 drops temp to -1, so
     * the second block restores the label at once. The whole countdown takes about 60 seconds.
     */
    Runnable runnable = new Runnable() {  //每一秒执行一次

        // A field of the anonymous Runnable, so it keeps its value between runs; it copies second
        // once, when the Runnable is built.
        int temp = second;  //倒计时的剩余秒数

        @Override
        public void run() {
            if (temp >= 0) {
                mGenerateCaptchaButton.setText(String.valueOf(temp));  //在按钮上显示剩余秒数
                temp--;//减减，总共60,减60次为0
                handler.postDelayed(this, 1000);//postDelayed(this,1000)方法安排一个Runnable对象到主线程队列中
            }

            //停止再次调用
            if (temp < 0) {
                mGenerateCaptchaButton.setText(getString(R.string.label_user_update_mobile_get_captcha));//恢复获取验证码
                mGenerateCaptchaButton.setEnabled(true);//设为可点击
                // Needed because the first block has already queued the next run in this same
                // pass; without the removal the countdown would restart from 60.
                handler.removeCallbacks(this);//从消息队列中移除
                // Reset so the next click starts again from 60 rather than from -1.
                temp = second;//倒计时结束后重置，以便下次重新计时
            }
        }
    };
    /**
     * Built in onCreate from MainActivity's Retrofit instance; every server call here goes through
     * it.
     */
    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;
    private InputMethodManager inputMethodManager;
    private View mLayoutView;
    private Button mGenerateCaptchaButton;
    private EditText mMobileEditText;
    private EditText mCaptchaEditText;
    /**
     * Filled by checkMobile and read later by the network callbacks, so it holds the last
     * validated input, not what the field shows now.
     */
    private String mMobile;
    /**
     * Filled by checkCaptcha on the submit path only; tryApplyCaptcha sends this value.
     */
    private String mCaptcha;
    /**
     * Created only on the submit path after the number is found free; each later call either
     * dismisses it on failure or hands it on, and the update call's reply closes it.
     */
    private CircleProgressBar mCircleProgressBar;

    /**
     * 使用工厂方法得到新的实例，方便向内部传递参数
     */
    public static UpdateMobileFragment newInstance() {
        // The bundle is empty; it only gives getArguments a non-null value.
        UpdateMobileFragment fragment = new UpdateMobileFragment();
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

        // The host must be MainActivity, or this cast throws; Retrofit builds the API
        // implementation from the interface.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_update_mobile, container, false);

        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("更新手机号码");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMobileEditText = (EditText) v.findViewById(R.id.edit_text_merchant_mobile);
        // Pre-fills the field with the current user's mobile as returned by markMobile.
        mMobileEditText.setText(mCommonKits.markMobile(mCommonKits.getCurrentUser().getMobile()));

        mGenerateCaptchaButton = (Button) v.findViewById(R.id.button_generate_captcha);
        // The button is disabled and the countdown started before the server replies, so the
        // button stays locked for the full 60 seconds even if the number proves taken or the
        // request fails.
        mGenerateCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果当前窗口中有获取焦点的输入框，则隐藏键盘
                if (getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //1、检查手机号码是否合法
                if (checkMobile()) {
                    mGenerateCaptchaButton.setEnabled(false);//失效，防止多次点击
                    handler.post(runnable); //启动计时器
                    //2、检查手机号是否已经注册
                    checkMobileAvailability(0);
                }
            }
        });


        Button submitButton = (Button) v.findViewById(R.id.button_submit);
        // Unlike the captcha button, submit has no countdown or disabling; a repeat tap while a
        // request is pending is held back by the progress-bar check in checkMobileAvailability.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果当前窗口中有获取焦点的输入框，则隐藏键盘
                if (getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                //1、检查手机号码是否合法
                if (checkMobile() && checkCaptcha()) {
                    //2、检查手机号是否已经注册
                    // 此处传入1，表示要发送到验证码业务逻辑
                    checkMobileAvailability(1);
                }
            }
        });

        mLayoutView = v.findViewById(R.id.layout_update_mobile);
        mCaptchaEditText = (EditText) v.findViewById(R.id.edit_text_captcha);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown writes to this view's button, so it ends with the view.
        handler.removeCallbacks(runnable);
    }

    /**
     * 验证填写的手机号是否正确
     */
    private boolean checkMobile() {
        // Checks run in order: empty, format by isMobileNO, then same as the current number. The
        // first failure focuses the field, sets its error and returns false.
        mMobile = mMobileEditText.getText().toString().trim();
        if (mMobile.isEmpty()) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.alert_required_field));
            return false;
        }
        if (!mCommonKits.isMobileNO(mMobile)) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.alert_wrong_mobile));
            return false;
        }

        // Rejects re-binding the number the account already has; an unchanged field fails here
        // only if it still equals that number.
        if (mMobile.equalsIgnoreCase(mCommonKits.getCurrentUser().getMobile())) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.alert_same_mobile));
            return false;
        }

        return true;
    }

    /**
     * 验证验证码格式是否正确
     */
    private boolean checkCaptcha() {
        // Empty input is rejected before the format check, so isCaptcha is never called with an
        // empty string.
        mCaptcha = mCaptchaEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mCaptcha)) {
            mCaptchaEditText.setError(getString(R.string.alert_required_field));
            mCaptchaEditText.requestFocus();
            return false;
        }
        if (!mCommonKits.isCaptcha(mCaptcha)) {
            mCaptchaEditText.setError(getString(R.string.alert_invalid_captcha));
            mCaptchaEditText.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * 检查手机号是否已经被注册
     *
     * @param targetAction 0表示获取验证码，1表示申请验证码和更新操作
     */
    private void checkMobileAvailability(final int targetAction) {
        // The reply code decides the branch: no body means an HTTP error, -1 a server fault and 1
        // a number already in use. Any other code counts as free and goes on to the path that
        // targetAction picks.
        Call<SimpleResult> apiIsMobileExisting = mCalnoRexAPIService.IsMobileExisting(mMobile);

        apiIsMobileExisting.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                // Left (back or rotation) before the reply: nothing to show it on.
                if (getActivity() == null) {
                    return;
                }
                if (response.body() == null) {
                    try {
                        // The error body is read and discarded; if reading it throws, the catch
                        // prints the trace and no message is shown.
                        response.errorBody().string();
                        Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    //服务器处理发生错误
                    Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else if (response.body().getCode() == 1) {
                    //此手机号已被占用
                    Snackbar.make(mLayoutView, getString(R.string.alert_msg_mobile_not_available), Snackbar.LENGTH_LONG).show();
                } else {
                    // Captcha path: the countdown is already running from the click, so only the
                    // send request is left.
                    if (targetAction == 0) {
                        tryGenerateCaptcha(mMobile);//申请获取验证码
                    } else if (mCircleProgressBar == null || !mCircleProgressBar.isShowing()) {
                        // The progress bar is created only on the submit path. Every later failure
                        // branch in the captcha and update calls dismisses this instance. A second
                        // submit tapped before the first check returned finds the first bar up and
                        // is dropped, so no bar is left behind unreferenced.
                        mCircleProgressBar = CircleProgressBar.create(getActivity(), false);
                        mCircleProgressBar.show();
                        tryApplyCaptcha(mMobile, mCaptcha);
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 让服务器来发送验证码
     */
    private void tryGenerateCaptcha(String mobile) {
        // A code of -1 gets the generic server-error alert; any other code shows the server's own
        // message, whether the send worked or not.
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
                        Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    //服务器处理发生错误
                    Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else {
                    //显示服务器返回来的数据信息
                    Snackbar.make(mLayoutView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }


    /**
     * 让服务器来验证用户输入的验证码
     */
    private void tryApplyCaptcha(String mobile, String captcha) {

        //需要用POST方法传递的数据
        JsonObject captchaObj = new JsonObject();
        // The code was sent to the new number (tryGenerateCaptcha), so it is checked against that
        // number.
        captchaObj.addProperty("mobile", mobile);
        // Reads mCaptcha, the value checkCaptcha stored, which is the same value the submit path
        // passes in as captcha.
        captchaObj.addProperty("captcha", mCaptcha);

        // Null body, -1 and 0 (a rejected code) each dismiss the progress bar. Any other code
        // keeps it showing and goes on to tryUpdateMobile, whose reply closes it.
        Call<SimpleResult> apiApplyCaptcha = mCalnoRexAPIService.ApplyCaptcha(captchaObj);

        apiApplyCaptcha.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (getActivity() == null) {
                    return;
                }
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mCircleProgressBar.dismiss();// 关闭进度条
                } else if (response.body().getCode() == -1) {
                    //服务器处理发生错误
                    Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    mCircleProgressBar.dismiss();//关闭进度条
                } else if (response.body().getCode() == 0) {  //验证码验证失败
                    //显示服务器返回来的数据信息
                    Snackbar.make(mLayoutView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                    mCircleProgressBar.dismiss();//关闭进度条
                    // 验证码验证成功后，更新手机号
                } else {
                    // 此处传递用户要绑定的新手机号码
                    tryUpdateMobile(mMobile);
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                mCircleProgressBar.dismiss();//进度条消失
            }
        });
    }

    /**
     * 向服务器端提交商家的新手机号码
     */
    private void tryUpdateMobile(String newMobile) {
        //需要用POST方法传递的数据
        JsonObject paramObj = new JsonObject();
        // The session token identifies the account to change; the reply carries the updated user.
        paramObj.addProperty("token", mCommonKits.getCurrentUser().getToken());
        paramObj.addProperty("mobile", newMobile);

        Call<UpdateMobileAndSystemNameResult> apiUpdateMobileAndSystemName = mCalnoRexAPIService.UpdateMobileAndSystemName(paramObj);

        apiUpdateMobileAndSystemName.enqueue(new Callback<UpdateMobileAndSystemNameResult>() {
            @Override
            public void onResponse(Call<UpdateMobileAndSystemNameResult> call, Response<UpdateMobileAndSystemNameResult> response) {
                if (getActivity() == null) {
                    return;
                }
                // Dismissed before branching, so every response that reaches this point closes the
                // bar.
                mCircleProgressBar.dismiss();//进度条消失
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        // Success path: the returned user replaces the local record before the
                        // screen closes, so the screen shown next reads the new number.
                        e.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    //服务器处理发生错误
                    Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else {
                    //更新本地用户数据库信息
                    mCommonKits.updateLocalUserInfo(response.body().getUser());
                    //显示数据信息
                    Snackbar.make(mLayoutView, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                    //返回上一界面
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<UpdateMobileAndSystemNameResult> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                Snackbar.make(mLayoutView, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                mCircleProgressBar.dismiss();//进度条消失
            }
        });
    }
}
