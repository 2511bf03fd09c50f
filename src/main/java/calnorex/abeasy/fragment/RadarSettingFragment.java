/*
 * Edits the current user's radar settings, a discoverable-for-strangers switch and a radius chosen
 * from a spinner, and saves them to the server. onCreateView runs the init steps in a fixed order.
 * initCommonFunc loads the user and the API service, and initSpinner sets the adapter, both before
 * initData reads them. initToolbar finds the progress bar before any submit can use it. Save asks
 * for confirmation, then submit sends the values. A success stores the returned user locally and
 * calls Back. processSingletonTask locks both buttons while the request is in flight.
 */
package calnorex.abeasy.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CompleteUserDetailsResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must be a MainActivity, because initCommonFunc and initToolbar cast
 * getActivity() to it.
 */
public class RadarSettingFragment extends UserSettingFragment implements CompoundButton.OnCheckedChangeListener {


    private SwitchCompat switchCompat;
    private Spinner spinner_distance;
    private View view;
    private Common mCommonKits;
    private User mCurrentUser;
    private ProgressBar mProgressBar;
    private CalnoRexAPIService mCalnoRexAPIService;
    private Button save;
    private Button cancel;

    public static RadarSettingFragment newInstance() {
        return new RadarSettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_radar, container, false);
        setHasOptionsMenu(true);
        // Must run first: initData and initButtons read mCurrentUser, and submit uses the API
        // service.
        initCommonFunc();
        initToolbar(view);
        initSwitchCompat(view);
        // The spinner adapter must exist before initData, which casts and searches it.
        initSpinner(view);
        initData();
        initButtons(view);
        return view;
    }

    /**
     * Selects the spinner item whose text equals the stored radius plus "m"; a radius of 500
     * matches an item reading "500m". If no item matches, the spinner keeps its default selection.
     * A null user leaves both controls unchanged.
     */
    private void initData() {
        if (mCurrentUser != null) {
            switchCompat.setChecked(mCurrentUser.getDiscoverableForStranger() == 1);
            ArrayAdapter<CharSequence> adapter;
            adapter = (ArrayAdapter<CharSequence>) spinner_distance.getAdapter();
            int count = adapter.getCount();
            String value = mCurrentUser.getCalnoRexRadius() + "m";
            for (int i = 0; i < count; i++) {
                if (TextUtils.equals(value, adapter.getItem(i).toString())) {
                    spinner_distance.setSelection(i, true);
                    break;
                }
            }
        }
    }

    private void initCommonFunc() {
        mCommonKits = new Common(getActivity());
        mCurrentUser = mCommonKits.getCurrentUser();
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    private void initSwitchCompat(View view) {
        switchCompat = (SwitchCompat) view.findViewById(R.id.switch_compat);
        switchCompat.setOnCheckedChangeListener(this);
    }


    private void initSpinner(View view) {
        spinner_distance = (Spinner) view.findViewById(R.id.spinner_distance);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.spinner_distance, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_distance.setAdapter(adapter);
    }

    /**
     * With no current user, the buttons are never looked up or wired, so save and cancel stay null
     * and the screen cannot submit.
     */
    private void initButtons(final View view) {
        if (mCurrentUser != null) {
            save = (Button) view.findViewById(R.id.btn_save);
            cancel = (Button) view.findViewById(R.id.btn_cancel);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder promptDialog = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the dialog closes only through OK or Cancel; only OK
                    // leads to submit.
                    promptDialog.setCancelable(false);
                    promptDialog.setTitle(R.string.alert_title);
                    promptDialog.setMessage(R.string.alert_msg_save_radar_info);
                    promptDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            submit(view);
                        }
                    });
                    promptDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    promptDialog.show();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Back();
                }
            });
        }
    }

    /**
     * true shows the progress bar and disables both buttons so no second save or cancel can start
     * while a request runs; false undoes this. It needs initButtons to have set save and cancel.
     */
    private void processSingletonTask(boolean starting) {

        if (starting) {
            mProgressBar.setVisibility(View.VISIBLE);
            save.setEnabled(false);
            cancel.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.GONE);
            save.setEnabled(true);
            cancel.setEnabled(true);
        }


    }

    private void submit(final View view) {

        processSingletonTask(true);

        JsonObject radarInfo = new JsonObject();
        radarInfo.addProperty("systemName", mCurrentUser.getNickName());
        // Removes every "m" from the spinner text, so "500m" is sent as "500"; this relies on the
        // items being a number followed by "m".
        radarInfo.addProperty("calnorexRadius", spinner_distance.getSelectedItem().toString().replace("m", ""));
        // The switch is read only here. Its change listener takes no action, so toggling it
        // changes nothing until save.
        radarInfo.addProperty("isDiscoverableStranger", switchCompat.isChecked() ? 1 : 0);
        radarInfo.addProperty("token", mCurrentUser.getToken());

        Call<CompleteUserDetailsResult> callbackCall = mCalnoRexAPIService.CompleteUserInfoDetails(radarInfo);
        callbackCall.enqueue(new Callback<CompleteUserDetailsResult>() {
            @Override
            public void onResponse(Call<CompleteUserDetailsResult> call, Response<CompleteUserDetailsResult> response) {
                CompleteUserDetailsResult result = response.body();
                // Only code 1 counts as success; the returned user replaces the locally stored one
                // before leaving the screen.
                if (result != null && result.getCode() == 1) {
                    mCommonKits.updateLocalUserInfo(response.body().getUser());
                    Back();
                } else if (result == null || !TextUtils.isEmpty(result.getMsg())) {
                    Snackbar.make(view, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                }
                // Runs after every response outcome, so the buttons come back even when Back was
                // just called.
                processSingletonTask(false);
            }

            @Override
            public void onFailure(Call<CompleteUserDetailsResult> call, Throwable t) {
                t.printStackTrace();
                Snackbar.make(view, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                processSingletonTask(false);
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Dispatches on the view id; for switch_compat it takes no action.
        int id = compoundButton.getId();
        switch (id) {
            case R.id.switch_compat:
                break;
        }
    }
}
