/*
 * Shows and edits the signed-in user's nickname, gender, age and region, then posts them to the
 * server. onCreateView finds every view and attaches the listeners before calling initView, which
 * creates the helper kit and API service and fills the views from the stored user. The submit
 * button runs checkTypedInfo and, when the nickname is present, saveUserInfo. The region row opens
 * RegionFragment over this screen, and setRegion sets both the displayed text and the
 * currentRegion value that gets sent. A successful save updates the locally stored user and pops
 * this screen.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CompleteUserDetailsResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoFragment extends Fragment {
    private int sexFlag=-1;
    private TextView user_account,txt_region;
	private EditText mUserNickNameEditText;
    /**
     * Position of the chosen gender spinner entry, seeded from the stored user and updated by the
     * spinner listener; it is sent unchanged as the gender field.
     */
    private int mSelectedGender;
     private Spinner mUserGenderSpinner,spinner_age;

    private Button mSubmitButton;
    private LinearLayout linear_address;
    private ProgressBar mCreateEventProgressBar;

    private String mUserNickName;

    //Common kit
    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;

    /**
     * Full region string sent to the server. It can differ from the text shown in txt_region when
     * setRegion is called with two arguments.
     */
    private String currentRegion=null;


    public static UserInfoFragment newInstance(String country) {
        UserInfoFragment userInfoFragment = new UserInfoFragment();
        Bundle args = new Bundle();

        // Stores the given string in the arguments under the key "country".
        args.putCharSequence("country", country);
        userInfoFragment.setArguments(args);

        return userInfoFragment;
    }

    private void initView() {

        // Created here rather than in onCreate, so mCommonKits stays null until onCreateView
        // reaches initView at its end.
        mCommonKits = new Common(getActivity());
        mCalnoRexAPIService = ((MainActivity)getActivity()).getRetrofit().create(CalnoRexAPIService.class);

        User user = mCommonKits.getCurrentUser();

        mUserNickNameEditText.setText(user.getNickName());
        user_account.setText(user.getUserAccount());

        mSelectedGender = user.getGender();

        // The stored gender value is used directly as the spinner position.
        mUserGenderSpinner.setSelection(user.getGender(), true);
        currentRegion=(user.getRegion()==null?"":user.getRegion());
        if(!TextUtils.isEmpty(currentRegion)) {
            // A three-part region is shortened for display while the full string is kept for
            // sending. "中国 A B" shows "A B", and any other "X A B" shows "X B". Regions with
            // another number of parts are shown whole.
            String[] regionArr = currentRegion.split(" ");
            if (regionArr.length == 3) {
                if (TextUtils.equals(regionArr[0], "中国"))
                    setRegion(regionArr[1] + " " + regionArr[2], currentRegion);
                else
                    setRegion(regionArr[0] + " " + regionArr[2], currentRegion);
            } else
                setRegion(currentRegion);
        }else
            setRegion("");

        // Builds 91 entries: positions 0 to 89 hold "10" to "99", and position 90 is blank,
        // standing for no age.
        String[] arrAge = new String[91];
        for (int i = 0; i < arrAge.length-1; i++) {
            arrAge[i] = String.valueOf(i + 10);
        }
        arrAge[90]="";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,arrAge);
        spinner_age.setAdapter(adapter);
        // An age of 0 selects the blank entry. Any other age maps to position age minus 10, e.g.
        // 25 selects position 15, which shows "25".
        if (user.getAge() == 0) {
            spinner_age.setSelection(90);
        } else {
            spinner_age.setSelection(user.getAge() - 10);
        }
    }

    private void displayCalnoRexRadiusComponent(boolean display) {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_userinfo, container, false);

        //CalnoRex - Title bar
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_userinfo);

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	mUserNickNameEditText = (EditText) v.findViewById(R.id.user_nick_name);

        user_account =(TextView) v.findViewById(R.id.user_account);
        txt_region=(TextView)v.findViewById(R.id.txt_region);
        spinner_age=(Spinner) v.findViewById(R.id.spinner_age);

        mSubmitButton = (Button) v.findViewById(R.id.update_userinfo_user_confirm);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( checkTypedInfo() ) {
                    saveUserInfo();
                }

            }
        });
        mUserGenderSpinner = (Spinner) v.findViewById(R.id.spinner_gender);
        linear_address=(LinearLayout)v.findViewById(R.id.linear_address);
        linear_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add rather than replace keeps this fragment and its views in place underneath.
                // The back-stack entry lets Back remove RegionFragment and return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer, RegionFragment.newInstance(currentRegion,false),
                                RegionFragment.class.getSimpleName())
                        .addToBackStack(RegionFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });
        mUserGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mSelectedGender = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //初始化数据
		initView();
        return v;
    }

    private void saveUserInfo() {

        // Disables the submit button until the call fails; on success the screen is popped
        // instead.
        processSingletonTask(true);
        JsonObject object = new JsonObject();
        // The raw field text is sent, not the trimmed mUserNickName that checkTypedInfo checked,
        // so surrounding spaces reach the server.
        object.addProperty("systemName", mUserNickNameEditText.getText().toString());
        object.addProperty("gender", mSelectedGender);
        object.addProperty("token", mCommonKits.getCurrentUser().getToken());
        // The blank age entry leaves age out of the request, and an empty currentRegion likewise
        // leaves out region.
        if(!TextUtils.isEmpty(spinner_age.getSelectedItem().toString()))
            object.addProperty("age",spinner_age.getSelectedItem().toString());
        if(!TextUtils.isEmpty(currentRegion))
            object.addProperty("region",currentRegion);

        Call<CompleteUserDetailsResult> call = mCalnoRexAPIService.CompleteUserInfoDetails(object);
        call.enqueue(new Callback<CompleteUserDetailsResult>() {
            @Override
            public void onResponse(Call<CompleteUserDetailsResult> call, Response<CompleteUserDetailsResult> response) {
                if (response.body() == null) {
                    try {
                        // The error body is read and discarded; the Snackbar shows the generic
                        // server error instead.
                        response.errorBody().string();
                        Snackbar.make(mSubmitButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    processSingletonTask(false);

                } else {
                    //Remote service Uncaught exceptions
                    if (response.body().getCode() == -1) {
                        Snackbar.make(mSubmitButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else {
                        Snackbar.make(mSubmitButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();

                        // A returned radius of 0 is replaced by the locally stored one before
                        // saving, so saving the profile does not clear the radius kept on the
                        // device.
                        if(response.body().getUser().getCalnoRexRadius() == 0) {
                            response.body().getUser().setCalnoRexRadius(mCommonKits.getCurrentUser().getCalnoRexRadius());
                        }
                        //Save user info locally
                        mCommonKits.updateLocalUserInfo(response.body().getUser());
                        Back();
                    }
                }
            }

            @Override
            public void onFailure(Call<CompleteUserDetailsResult> call, Throwable t) {
                processSingletonTask(false);
                Snackbar.make(mSubmitButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void processSingletonTask(boolean isBegin) {
        if (isBegin) {
            mSubmitButton.setEnabled(false);
        } else {
            mSubmitButton.setEnabled(true);
        }
    }

    public void Back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * Passes when the trimmed nickname is non-empty. Otherwise it focuses the field and marks it
     * with the required-field error.
     */
    private boolean checkTypedInfo() {
        boolean proceed = true;

        mUserNickName = mUserNickNameEditText.getText().toString().trim();

        if (mUserNickName.isEmpty()) {
            mUserNickNameEditText.requestFocus();
            mUserNickNameEditText.setError(getString(R.string.error_msg_miss_required_field));
            proceed = false;
        }

        return proceed;

    }
    public void setRegion(String region){
        txt_region.setText(region);
        currentRegion=region;
    }
    /**
     * Shows region but keeps realRegion for sending. The order matters, because the one-argument
     * call also overwrites currentRegion.
     */
    public void setRegion(String region,String realRegion){
        setRegion(region);
        currentRegion=realRegion;
    }

}
