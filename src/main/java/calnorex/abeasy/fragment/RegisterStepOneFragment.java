/*
 * Runs the first registration step: it checks the mobile number and the two password fields, asks
 * the server through IsMobileExisting whether the number is taken, and on a free number pushes
 * RegisterStepTwoFragment with a User holding the mobile and password. checkRequiredFields fills
 * mMobile, mPassword and mConfirmPassword as a side effect, and the request and its callback read
 * those fields afterwards, so validation has to run first. processSingletonTask brackets the
 * request, keeping the next button disabled while it runs. A separate link opens LawFragment.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.SimpleResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegisterStepOneFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegisterStepOneFragment extends Fragment {
    /**
     * Helper built in onCreate; it supplies the mobile-format check and the server-error message
     * text.
     */
    private Common mCommonKits;
    private InputMethodManager mInputMethodManager;
    private CalnoRexAPIService mCalnoRexAPIService;

    private EditText mMobileEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private Button mNextButton;
    private ProgressBar mProgressBar;
    private TextView txt_law;
    /**
     * Trimmed input values, set only by checkRequiredFields and read by the request and its
     * callbacks.
     */
    private String mMobile;
    private String mPassword;
    private String mConfirmPassword;

    public RegisterStepOneFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RegisterStepOneFragment.
     */
    public static RegisterStepOneFragment newInstance() {
        // The arguments are an empty bundle, so getArguments is non-null but carries nothing.
        RegisterStepOneFragment fragment = new RegisterStepOneFragment();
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
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_step_one, container, false);

        // Registers this fragment for options-menu callbacks on the toolbar installed below.
        setHasOptionsMenu(true);

        // setup toolbar
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_register);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // bind UI reference
        mMobileEditText = (EditText) v.findViewById(R.id.edit_text_mobile);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mConfirmPasswordEditText = (EditText) v.findViewById(R.id.edit_text_confirm_password);
        mNextButton = (Button) v.findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFocus returns null when no view has focus, so the keyboard is hidden
                // only when a focused view can supply a window token.
                if (getActivity().getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The request goes out only when every field passes; otherwise checkRequiredFields
                // has already marked the failing field.
                if (checkRequiredFields()) {
                    // start singleton task
                    processSingletonTask(true);

                    // check moblie existing
                    final Call<SimpleResult> apiIsMobileExisting = mCalnoRexAPIService.IsMobileExisting(mMobile);
                    // Asynchronous request; on Android, Retrofit delivers onResponse or onFailure
                    // on the main thread, so the callbacks can touch views directly.
                    apiIsMobileExisting.enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            // Left (back or rotation) before the reply: nothing to show it on.
                            if (getActivity() == null) {
                                return;
                            }
                            // Restores the button and hides the progress bar before any outcome is
                            // handled, so every reply path leaves the form usable again.
                            processSingletonTask(false);

                            // Retrofit leaves the body null for a non-success HTTP status; the
                            // error body is read and discarded, and the user sees the generic
                            // server-error message.
                            if (response.body() == null) {
                                try {
                                    response.errorBody().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Snackbar.make(mNextButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                            } else {
                                // Result codes: -1 is a server-side error, 1 means the number is
                                // already registered, and any other code, such as 0, counts as the
                                // number being free.
                                if (response.body().getCode() == -1) {
                                    // remote server error
                                    Snackbar.make(mNextButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                                } else if (response.body().getCode() == 1) {
                                    // mobile was registered
                                    Snackbar.make(mNextButton, getString(R.string.alert_msg_mobile_not_available), Snackbar.LENGTH_LONG).show();
                                } else {
                                    // mobile is ok
                                    User user = new User();
                                    // The password goes to step two inside this User; the confirm
                                    // value is not passed on, since it has already matched.
                                    user.setMobile(mMobile);
                                    user.setPassword(mPassword);
                                    // Added over this fragment rather than replacing it, with a
                                    // back-stack entry, so pressing back returns to the filled-in
                                    // form.
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.fragmentContainer, RegisterStepTwoFragment.newInstance(user),
                                                    RegisterStepTwoFragment
                                                            .class.getSimpleName())
                                            .addToBackStack(RegisterStepTwoFragment
                                                    .class.getSimpleName())
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .commit();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable throwable) {
                            if (getActivity() == null) {
                                return;
                            }
                            // A transport failure, such as no network, a timeout or an unparsable
                            // reply, ends the task the same way and shows the same server-error
                            // message.
                            processSingletonTask(false);

                            // server error
                            Snackbar.make(mNextButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
txt_law = (TextView)v.findViewById(R.id.txt_law);
        // Opens LawFragment above the form; popping the back stack returns here.
        txt_law.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer,
                                LawFragment.newInstance(),
                                LawFragment.class.getSimpleName())
                        .addToBackStack(LoginFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });
        return v;
    }

    /**
     * Checks in a fixed order and flags only the first problem: empty mobile, empty password,
     * empty confirmation, bad mobile format, then mismatched passwords. Values are trimmed first,
     * so "  " counts as empty and "abc " matches "abc"; returns true only when all checks pass.
     */
    private boolean checkRequiredFields() {
        // retrieve value from EditText
        mMobile = mMobileEditText.getText().toString().trim();
        mPassword = mPasswordEditText.getText().toString().trim();
        mConfirmPassword = mConfirmPasswordEditText.getText().toString().trim();

        if (mMobile.isEmpty()) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_miss_required_field));
        } else if (mPassword.isEmpty()) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
        } else if (mConfirmPassword.isEmpty()) {
            mConfirmPasswordEditText.requestFocus();
            mConfirmPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
        } else if (!mCommonKits.isMobileNO(mMobile)) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_invalid_mobile));
        } else if (!mPassword.equals(mConfirmPassword)) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_different_password));
        } else {
            return true;
        }

        return false;
    }

    /**
     * true shows the progress bar and disables the next button, so a second tap cannot send a
     * duplicate request; false reverses both.
     */
    private void processSingletonTask(boolean start) {
        if (start) {
            mProgressBar.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mNextButton.setEnabled(true);
        }
    }
}
