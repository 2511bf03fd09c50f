/*
 * Lets the signed-in user turn stranger discovery on or off, set the radius that goes with it, and
 * save both to the server. onCreate builds the helper kit and API service from the host
 * MainActivity. onCreateView wires the views through initView, and onResume then rewrites the
 * radius field in metres or kilometres. The confirm button runs checkAreas, and only when that
 * passes does it run updateUserAreas, which posts the request. A successful reply is stored
 * locally and the screen is popped off the back stack.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CompleteUserDetailsResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoAreasFragment extends Fragment{



    //CalnoRex Radius
    private String mCalnoRexRadius;
    private Button update_userinfo_areas_confirm;
    private EditText userinfo_calnorex_et;
    private Switch mCalnoRexRadiusSwitch;
    private TextView text_view_calnorex_radius_unit;


    //Common kit
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;


    public static UserInfoAreasFragment newInstance() {
        return new UserInfoAreasFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Common is created here, before onCreateView, because initView and onResume both read the
        // current user through it.
        mCommonKits = new Common(getActivity());
        // Casts the host to MainActivity, so hosting this fragment in any other activity throws
        // ClassCastException here.
        mCalnoRexAPIService = ((MainActivity)getActivity()).getRetrofit().create(CalnoRexAPIService.class);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_userinfo_areas, container, false);
        // initView runs before onResume, so the radius text it sets is overwritten by onResume
        // right after.
        initView(v);

        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("范围");

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below 1000 the stored value is shown as metres, e.g. 800 gives "800" with "m". From 1000
        // up it is divided down to kilometres, e.g. 3000 gives "3" with "km".
        if (mCommonKits.getCurrentUser().getCalnoRexRadius() < 1000) {
            userinfo_calnorex_et.setText("" + mCommonKits.getCurrentUser().getCalnoRexRadius());
            text_view_calnorex_radius_unit.setText("m");
        } else {
            // Integer division drops the remainder, so 1500 shows as "1" km; saved unchanged, it
            // stays 1500.
            userinfo_calnorex_et.setText(""+Integer.parseInt(""+mCommonKits.getCurrentUser().getCalnoRexRadius())/1000);
            text_view_calnorex_radius_unit.setText("km");
        }
    }

    private void initView(View view) {
        userinfo_calnorex_et = (EditText) view.findViewById(R.id.userinfo_calnorex_et);

        update_userinfo_areas_confirm = (Button) view.findViewById(R.id.update_userinfo_areas_confirm);
        update_userinfo_areas_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkAreas()){
                    updateUserAreas();
                }
            }
        });

        text_view_calnorex_radius_unit = (TextView)view.findViewById(R.id.text_view_calnorex_radius_unit);

        // The listener is attached before the initial setChecked below, so setting the switch to
        // on also runs displayCalnoRexRadiusComponent.
        mCalnoRexRadiusSwitch = (Switch) view.findViewById(R.id.switch_discoverable_stranger);
        mCalnoRexRadiusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayCalnoRexRadiusComponent(isChecked);
            }
        });
        // Only a stored flag of exactly 1 turns the switch on; any other value leaves it off.
        if (mCommonKits.getCurrentUser().getDiscoverableForStranger() == 1){
            mCalnoRexRadiusSwitch.setChecked(true);
        }else{
            mCalnoRexRadiusSwitch.setChecked(false);
        }

        // The same flag sets visibility directly, because setChecked(false) on a switch that is
        // already off fires no listener.
        if (mCommonKits.getCurrentUser().getDiscoverableForStranger() == 1) {
            displayCalnoRexRadiusComponent(true);
            userinfo_calnorex_et.setText(String.valueOf(mCommonKits.getCurrentUser().getCalnoRexRadius() / 1000));
        } else {
            displayCalnoRexRadiusComponent(false);
        }
    }


    /**
     * Shows or hides the radius field and its unit label together. In both branches the field text
     * is reset to the stored radius in whole kilometres, so toggling the switch discards any typed
     * value.
     */
    private void displayCalnoRexRadiusComponent(boolean display) {
        if (display) {
            userinfo_calnorex_et.setVisibility(View.VISIBLE);
            text_view_calnorex_radius_unit.setVisibility(View.VISIBLE);
        } else {
            userinfo_calnorex_et.setVisibility(View.GONE);
            text_view_calnorex_radius_unit.setVisibility(View.GONE);
        }

        userinfo_calnorex_et.setText(String.valueOf(mCommonKits.getCurrentUser().getCalnoRexRadius() / 1000));

    }

    /**
     * Validates only when the switch is on. Then the field must hold a number from 1 to 100; "0"
     * or "150" sets the range error and returns false. With the switch off it passes even with an
     * empty field.
     */
    private boolean checkAreas() {
        boolean proceed = false;

        // Kept in a field because updateUserAreas reads it later, so this check must run before
        // every update.
        mCalnoRexRadius = userinfo_calnorex_et.getText().toString().trim();
        if(mCalnoRexRadiusSwitch.isChecked()){
            if (mCalnoRexRadius.isEmpty()) {
                userinfo_calnorex_et.requestFocus();
                userinfo_calnorex_et.setError(getString(R.string.error_msg_miss_required_field));
            } else {
                int fanRadius = Integer.valueOf(mCalnoRexRadius);
                if(fanRadius > 0 && fanRadius <= 100) {
                    proceed = true;
                } else {
                    userinfo_calnorex_et.requestFocus();
                    userinfo_calnorex_et.setError(getString(R.string.error_msg_calnorex_radius_desc));
                }
            }
        } else {
            proceed = true; //如果反范关闭，则不用检查Radius
        }

        return proceed;
    }

    private void updateUserAreas() {
        // Disables the radius field while the call runs. Only the error paths re-enable it, since
        // success leaves the screen.
        processSingletonTask(true);
        JsonObject object = new JsonObject();
        int radius = mCommonKits.getCurrentUser().getCalnoRexRadius();
        // The field shows the stored radius in metres below 1000 (onResume), else in whole
        // kilometres; left as shown, it is not read back as kilometres.
        if (!TextUtils.isEmpty(mCalnoRexRadius) && !mCalnoRexRadius.equals("" + radius) && !mCalnoRexRadius.equals("" + radius / 1000)) {
            // A changed entry is taken as kilometres and multiplied up, e.g. typing "5" over a
            // stored 3000 sends "5000".
            object.addProperty("calnorexRadius", "" + Integer.valueOf(mCalnoRexRadius) * 1000);
        }else{
            // An empty or unchanged field keeps the stored radius, which is already in metres.
            object.addProperty("calnorexRadius",String.valueOf(mCommonKits.getCurrentUser().getCalnoRexRadius()));
        }
        // The flag is sent as the string "1" or "0", the value initView compares against.
        if (mCalnoRexRadiusSwitch.isChecked()) {
            object.addProperty("isDiscoverableStranger", "1");
        }else{
            object.addProperty("isDiscoverableStranger","0");
        }
        // The stored user's token goes with the update, and radius and flag are always sent
        // together even if only one changed.
        object.addProperty("token", mCommonKits.getCurrentUser().getToken());

        Call<CompleteUserDetailsResult> call = mCalnoRexAPIService.CompleteUserInfoDetails(object);
        call.enqueue(new Callback<CompleteUserDetailsResult>() {
            @Override
            public void onResponse(Call<CompleteUserDetailsResult> call, Response<CompleteUserDetailsResult> response) {
                // Left (back or rotation) before the reply: there is no screen to show it on or to
                // leave, but a range the server saved is still kept locally.
                if (getActivity() == null) {
                    // A code of -1 marks a server-side failure, so only other codes carry a user
                    // worth saving.
                    if (response.body() != null && response.body().getCode() != -1) {
                        mCommonKits.updateLocalUserInfo(response.body().getUser());
                    }
                    return;
                }
                if (response.body() == null) {
                    try {
                        // The error body is read and dropped; the user sees the generic server
                        // error instead.
                        response.errorBody().string();
                        Snackbar.make(userinfo_calnorex_et, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    processSingletonTask(false);

                } else {
                    //Remote service Uncaught exceptions
                    if (response.body().getCode() == -1) {
                        Snackbar.make(userinfo_calnorex_et, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else {
                        // Shows the server's own message before saving and leaving.
                        Snackbar.make(userinfo_calnorex_et, response.body().getMsg(), Snackbar.LENGTH_LONG).show();

                        //Save user info locally
                        mCommonKits.updateLocalUserInfo(response.body().getUser());
                        // Pops this screen; the getActivity check at the top of onResponse ensures
                        // an activity exists here.
                        Back();
                    }
                }
            }

            @Override
            public void onFailure(Call<CompleteUserDetailsResult> call, Throwable t) {
                // Once detached there is no view for the Snackbar, so the failure is dropped
                // without a message.
                if (getActivity() == null) {
                    return;
                }
                processSingletonTask(false);
                Snackbar.make(userinfo_calnorex_et, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Toggles only the radius field's enabled state; the confirm button is left as it is.
     */
    private void processSingletonTask(boolean isBegin) {
        if (isBegin) {
            userinfo_calnorex_et.setEnabled(false);
        } else {
            userinfo_calnorex_et.setEnabled(true);
        }
    }

    /**
     * Pops the top back-stack entry of the host activity; getActivity must be non-null when this
     * is called.
     */
    public void Back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
