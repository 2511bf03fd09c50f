/*
 * Lets the current user edit profile details (nickname, search radius in kilometres, stranger
 * visibility, gender, age and region) and submits them to the server. onCreate builds the helpers
 * from the hosting MainActivity, then onCreateView wires the views, fills the age spinner and
 * loads the stored user into the form. The update button validates the form, disables itself
 * behind a progress bar and posts a JSON body through Retrofit. On success it saves the returned
 * user locally and pops this screen off the back stack. Region is chosen in a RegionFragment
 * opened on top and stored via setRegion.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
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

/**
 * 个人信息填写
 *A simple {@link Fragment} subclass.
 */
public class RegisterStepThreeFragment extends Fragment {

    private EditText mNickNameEditText;
    private EditText mCalnoRexRadiusEditText;
    private TextView mCalnoRexAccountTextView;
    private Switch mStrangerDiscoverableSwitch;
    private Button mUpdateButton;
    private ProgressBar mProgressBar;
    private Spinner mUserGenderSpinner;
    /**
     * Spinner position of the chosen gender, sent unchanged as the gender property.
     */
    private int mSelectedGender;
    private User mCurrentUser;
    /**
     * Trimmed form values captured by checkRequiredFields and read by the update handler right
     * after, so validation must run before the JSON is built.
     */
    private String mNickName;
    private String mCalnoRexRadius;

    private TextView txt_region;
    private Spinner spinner_age;
    private LinearLayout linear_address;

    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private InputMethodManager mInputMethodManager;
    /**
     * Empty means no region chosen; then the region property is left out of the request and
     * RegionFragment is opened with an empty string.
     */
    private String currentRegion = "";



    public RegisterStepThreeFragment() {
        // Required empty public constructor
    }


    /**
     * The arguments bundle is empty, and onCreate reads nothing from it.
     */
    public static RegisterStepThreeFragment newInstance() {
        RegisterStepThreeFragment fragment = new RegisterStepThreeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // These helpers must exist before onCreateView, since initAge and loadLocalUserInfo use
        // mCommonKits; the cast requires the host to be a MainActivity.
        mCommonKits = new Common(getActivity());
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit()
                .create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_register_step_three, container, false);

        setHasOptionsMenu(true);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_user_details);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCalnoRexAccountTextView = (TextView) v.findViewById(R.id.text_view_calnorex_account);
        mNickNameEditText = (EditText) v.findViewById(R.id.edit_text_nick_name);
        mCalnoRexRadiusEditText = (EditText) v.findViewById(R.id.edit_text_calnorex_radius);
        mStrangerDiscoverableSwitch = (Switch) v.findViewById(R.id.switch_discoverable_stranger);
        txt_region = (TextView)v.findViewById(R.id.txt_region);
        // spinner_age must be found before initAge, which sets its adapter and selection.
        spinner_age = (Spinner) v.findViewById(R.id.spinner_age);
        initAge();
        linear_address = (LinearLayout)v.findViewById(R.id.linear_address);
        linear_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the picker over this fragment rather than replacing it, so this instance
                // and its form stay alive and show again on back; the current region is passed in
                // along with true.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, RegionFragment.newInstance(currentRegion,true),RegionFragment.class.getSimpleName()).addToBackStack(RegionFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });


        mUpdateButton = (Button) v.findViewById(R.id.button_update);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFocus is null when no view holds focus, and its window token is needed
                // to hide the keyboard.
                if (getActivity().getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if(checkRequiredFields()){
                    // Keeping the button disabled until a reply arrives stops a second tap from
                    // sending a duplicate request.
                    processSingletonTask(true);

                    JsonObject details = new JsonObject();
                    details.addProperty("systemName",mNickName);
                    // The form shows kilometres and the server gets metres: entering 5 sends 5000.
                    // Validation already limited the value to 1..100, so at most 100000 is sent.
                    details.addProperty("calnorexRadius",Integer
                            .valueOf(mCalnoRexRadius)*1000);
                    details.addProperty("isDiscoverableStranger",
                            mStrangerDiscoverableSwitch.isChecked()?1:0);
                    details.addProperty("token",mCurrentUser.getToken());
                    details.addProperty("gender",mSelectedGender);
                    // The last spinner entry is empty, meaning no age, and then age is left out;
                    // otherwise the label itself is sent, e.g. "25".
                    if(!TextUtils.isEmpty(spinner_age.getSelectedItem().toString())) {
                        details.addProperty("age", spinner_age.getSelectedItem().toString());
                    }
                    if(!TextUtils.isEmpty(currentRegion)){
                        details.addProperty("region", currentRegion);
                    }

                    Call<CompleteUserDetailsResult> apiCompleteUserInfoDetails =
                            mCalnoRexAPIService.CompleteUserInfoDetails(details);
                    apiCompleteUserInfoDetails.enqueue(new Callback<CompleteUserDetailsResult>() {
                        @Override
                        public void onResponse(Call<CompleteUserDetailsResult> call, Response<CompleteUserDetailsResult> response) {
                            // Left (back or rotation) before the reply: a failure has no screen to
                            // show on; saved details are still kept locally below.
                            if(getActivity()==null && (response.body()==null || response.body().getCode()==-1)){
                                return;
                            }
                            // A null body means a non-success HTTP reply. The error body is read
                            // and discarded, and if that read throws, no Snackbar is shown but the
                            // button is still re-enabled.
                            if(response.body()==null){
                                try {
                                    response.errorBody().string();
                                    Snackbar.make(mUpdateButton,mCommonKits
                                            .getAlertMessageBaseType( Enums
                                                    .AlertType.RemoteServerError),Snackbar.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                processSingletonTask(false);
                            }else if(response.body().getCode()==-1){
                                Snackbar.make(mUpdateButton,mCommonKits
                                        .getAlertMessageBaseType( Enums
                                                .AlertType.RemoteServerError),Snackbar.LENGTH_LONG).show();
                                processSingletonTask(false);
                            }else{
                                // On success the button stays disabled and the progress bar stays
                                // visible, because the screen is popped right after.
                                mCommonKits.updateLocalUserInfo(response.body().getUser());
                                // When detached, the user is still saved locally but there is no
                                // back stack left to pop.
                                if(getActivity()!=null){
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<CompleteUserDetailsResult> call, Throwable throwable) {
                            // When detached, the views and the Snackbar anchor belong to a screen
                            // that is gone, so nothing is shown.
                            if(getActivity()==null){
                                return;
                            }
                            processSingletonTask(false);
                            Snackbar.make(mUpdateButton,mCommonKits
                                    .getAlertMessageBaseType( Enums
                                            .AlertType.RemoteServerError),Snackbar.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_update);

        mUserGenderSpinner = (Spinner) v.findViewById(R.id.spinner_gender);
        mUserGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Gender is stored as the raw position, so the order of the spinner entries
                // defines the codes sent to the server.
                mSelectedGender = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs last, so every view it fills has already been found.
        loadLocalUserInfo();
        return v;
    }

    private void initAge(){
        // Reads the user itself because mCurrentUser is not loaded until loadLocalUserInfo runs
        // later in onCreateView.
        User user = mCommonKits.getCurrentUser();
        // 91 entries: positions 0..89 hold "10".."99", and position 90 is the empty no-age entry.
        String[] arrAge = new String[91];
        for(int i =0; i < 90; i++){
            String age = String.valueOf(i + 10);
            arrAge[i] = age;
        }
        arrAge[90] = "";
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,arrAge);
        spinner_age.setAdapter(adapter);
        // Age 0 means unset and selects the empty entry. Otherwise the position is age minus 10,
        // e.g. age 25 selects position 15, which reads "25".
        if(user.getAge() == 0) {
            spinner_age.setSelection(90);
        }else{
            spinner_age.setSelection(user.getAge() - 10);
        }
    }

    /**
     * Returns true only when the nickname is non-empty and the radius is 1..100 inclusive. Fields
     * are checked in order, and only the first failing one gets focus and an error.
     */
    private boolean checkRequiredFields(){
        boolean result = false;
        mNickName = mNickNameEditText.getText().toString().trim();
        mCalnoRexRadius = mCalnoRexRadiusEditText.getText().toString().trim();

        if(mNickName.isEmpty()){
            mNickNameEditText.requestFocus();
            mNickNameEditText.setError(getString(R.string.error_msg_miss_required_field));
        }else if(mCalnoRexRadius.isEmpty()){
            mCalnoRexRadiusEditText.requestFocus();
            mCalnoRexRadiusEditText.setError(getString(R.string.error_msg_miss_required_field));
        }else {
            int calnoRexRadius = Integer.valueOf(mCalnoRexRadius);
            if(calnoRexRadius <= 0 || calnoRexRadius > 100){
                mCalnoRexRadiusEditText.requestFocus();
                mCalnoRexRadiusEditText.setError(getString(R.string.error_msg_calnorex_radius_desc));
            }else{
                result = true;
            }
        }

        return result;
    }

    /**
     * true shows the progress bar and disables the update button; false hides the bar and enables
     * the button again.
     */
    private void processSingletonTask(boolean start){
        if(start){
            mProgressBar.setVisibility(View.VISIBLE);
            mUpdateButton.setEnabled(false);
        }else{
            mProgressBar.setVisibility(View.GONE);
            mUpdateButton.setEnabled(true);
        }
    }

    private void loadLocalUserInfo(){
        mCurrentUser = mCommonKits.getCurrentUser();

        mCalnoRexAccountTextView.setText(mCurrentUser.getUserAccount());
        // The stored radius is in metres and is shown as whole kilometres by integer division:
        // 5000 shows 5, and 5500 also shows 5.
        mCalnoRexRadiusEditText.setText(String.valueOf(mCurrentUser.getCalnoRexRadius()/1000));
        mStrangerDiscoverableSwitch
                .setChecked(mCurrentUser.getDiscoverableForStranger()==1);
        // The stored gender is the spinner position, as in user info, so it is sent back unchanged.
        mUserGenderSpinner.setSelection(mCurrentUser.getGender(), true);
    }
    /**
     * Updates the label and currentRegion, which is sent on submit and passed back to the picker
     * the next time it opens.
     */
    public void setRegion(String region){
        txt_region.setText(region);
        currentRegion = region;
    }

}
