/*
 * Builds a form for creating an event at a position handed in through newInstance, checks it, and
 * sends it as a multipart request. If that succeeds, it joins the new event and opens its chat. A
 * background picture can come from the camera or the gallery; both paths end in a crop request,
 * and the file held in mTempFile is what the create request uploads. The create button hides the
 * keyboard, validates through checkEventInfo, locks the form with processSingletonTask and calls
 * createEvent. The callbacks of createEvent chain the join call and, when needed, a chat login
 * before leaving the screen. The host activity must be a MainActivity, which supplies Retrofit and
 * the toolbar and is told about the new event.
 */
package calnorex.abeasy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.jialin.chat.PictureUtils;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.AddressInfo;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.AttendeeByUserAndEventResult;
import calnorex.abeasy.network.response.CreateEventResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.PhotoUtil;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateEventFragment extends Fragment {

    /**
     * Static, so every instance of this class shares it. newInstance writes it, and onCreate
     * replaces it with a new AddressInfo that holds only lat and lon from the arguments, so no
     * other field of the passed AddressInfo survives onCreate.
     */
    private static AddressInfo mAddressInfo; // the address information
    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;
    private InputMethodManager mInputMethodManager;

    private View view;
    private Switch mEnableEventPasswordSwitch;
    private View mEventPwdLayout;
    private EditText mEventNameEditText;
    private EditText mEventDurationEditText;
    private EditText mEventRadiusEditText;
    private ProgressBar mCreateEventProgressBar;
    private Button mCreateButton;
    private Switch switch_area_setings;
    private NumberPicker number_event_time_limit;

    private EditText mEventPwdEditText;
    private EditText mConfirmEventPwdEditText;

    private Button mEventBgButton;
    private ImageView mEventBgImageView;

    /**
     * File name of the gallery copy inside the app cache directory. Each gallery pick copies with
     * REPLACE_EXISTING, so a new pick overwrites the previous copy.
     */
    public static final String TMP_PATH = "clip_temp.jpg";

    private String mEventName;
    private String mEventPwd;
    private String mConfirmEventPwd;

    private int mEventDuration;
    private int mEventRadius;

    /**
     * Request codes passed to startActivityForResult and matched in the switch of
     * onActivityResult: gallery, camera, then crop.
     */
    private final int CODE_USE_GALLERY = 100;
    private final int CODE_USE_CAMERA = 200;
    private final int CODE_USE_CLIPE = 300;
    private final int SELECT_PIC_KITKAT = 1;
    private final int SELECT_PIC = 2;

    private Dialog dialog;
    /**
     * The picture to upload. A camera or gallery pick sets it. A non-OK activity result or the
     * long-press clear sets it to null. createEvent deletes the file on disk after an OK create.
     */
    private File mTempFile;

    /**
     * Sent as "device_type": 2 while the area switch is off, 3 while it is on. Only the value 2
     * also adds the "owner" field.
     */
    private int device_type=2;

    public CreateEventFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param addressInfo address information when create this activity
     * @return A new instance of fragment CreateEventFragment.
     */
    public static CreateEventFragment newInstance(AddressInfo addressInfo) {
        // The position is stored as two doubles under "lat" and "lon", the same keys onCreate
        // reads back.
        CreateEventFragment fragment = new CreateEventFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", addressInfo.getLat());
        args.putDouble("lon", addressInfo.getLon());
        fragment.setArguments(args);
        // The address is held in a static field, set again from the arguments in onCreate, so a
        // fragment recreated by the system after its process was killed still has its position.
        mAddressInfo = addressInfo;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the static mAddressInfo keeps whatever the last newInstance call
        // stored. A create click reads its lat and lon, so one of the two must have set it.
        if (getArguments() != null) {
            mAddressInfo = new AddressInfo();
            mAddressInfo.setLat(getArguments().getDouble("lat"));
            mAddressInfo.setLon(getArguments().getDouble("lon"));
        }

        // Below, the host is cast to MainActivity to get its Retrofit instance, so this fragment
        // can only be attached to a MainActivity.
        mCommonKits = new Common(getActivity());
        // Kept so the create handler can hide the soft keyboard before submitting.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        /*
        Create Retrofit handler
         */
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_create_event, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar_main);
        // The toolbar is then installed as the host's support action bar with the up arrow shown;
        // those casts also assume a MainActivity host.
        toolbar.setTitle("创建活动");

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds the picture-source dialog before the listeners below that show it.
        initDialog();

        mCreateEventProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mEventNameEditText = (EditText) view.findViewById(R.id.edit_text_event_name);
        mEventDurationEditText = (EditText) view.findViewById(R.id.edit_text_event_duration);
        mEventRadiusEditText = (EditText) view.findViewById(R.id.edit_text_event_radius);
        mCreateButton = (Button) view.findViewById(R.id.button_create);

        mCreateButton.setOnClickListener(new View.OnClickListener() { // when click create button trigger event processing
            @Override
            public void onClick(View v) {

                // getCurrentFocus is null when no view has focus. There is then no window token to
                // pass, so hiding is skipped.
                if (getActivity().getCurrentFocus() != null) {// hide keyboard
                    mInputMethodManager.hideSoftInputFromWindow(
                            getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // checkEventInfo also fills mEventName and, while the password switch is on,
                // mEventPwd, which the JSON below reads. It must run before the JSON is built.
                if (checkEventInfo()) { // check the form data is legal or not

                    // Disables the create button and shows progress. Only the failure paths in
                    // createEvent enable the button again.
                    processSingletonTask(true);

                     // Read from shared preferences under "deviceid" as an int and sent as its
                     // decimal string, for example 42 becomes "42".
                     int deviceId = SharedPreferencesUtils.getInt(getActivity() , "deviceid");

                    JsonObject eventJson = new JsonObject();
                    User user=mCommonKits.getCurrentUser();
                    eventJson.addProperty("event_name",mEventName);
                    eventJson.addProperty("user_account", user.getUserAccount());
                    eventJson.addProperty("is_active",1);
                    // For a new event, creator and modified_by are both the current user's id.
                    eventJson.addProperty("creator",user.getId());
                    eventJson.addProperty("modified_by",user.getId());
                    eventJson.addProperty("device_id",deviceId+"");
                    eventJson.addProperty("loc_lat",mAddressInfo.getLat());
                    eventJson.addProperty("loc_lon",mAddressInfo.getLon());
                    // "owner" is added only while the area switch is off, because the switch sets
                    // device_type to 3 when on.
                    if(device_type==2){//地理位置活动多一个字段用于判定该活动的创建者
                        eventJson.addProperty("owner", user.getUserAccount());
                    }
                    eventJson.addProperty("device_type",device_type);
                    // mEventPwd can still hold a value from an earlier validation while the switch
                    // is off. The password is therefore sent only when the switch is on, which is
                    // also the only case in which checkEventInfo refreshes it.
                    if(mEnableEventPasswordSwitch.isChecked()) {
                        eventJson.addProperty("event_password", mEventPwd);
                    }
                    // Picker values run 0 to 23 and display "1h" to "24h". Adding 1 sends the
                    // hours shown: "5h" is value 4 and sends 5.
                    eventJson.addProperty("event_timeout",number_event_time_limit.getValue()+1);//小时

                    Map<String, RequestBody> eventObj = new HashMap<>();
                    // The file part exists only when a picture was picked, and its type is
                    // declared as image/png whatever the file's real format.
                    if(mTempFile!=null) {
                        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), mTempFile);
                        String name = mCommonKits.getCurrentUser().getUserAccount() + "-event";
                        // The key closes the quoted part name and appends a filename, so a
                        // multipart part named by it carries filename="<account>-event". For
                        // example, account "amy" gives the filename "amy-event".
                        eventObj.put("event_bg\"; filename=\"" + name + "\"", fileBody);
                    }

                    Gson gson = new Gson();
                    RequestBody eventBody = RequestBody.create(
                            MediaType.parse("application/json"),
                            gson.toJson(eventJson));
                    // The form JSON travels as the "event" part with type application/json, next
                    // to the optional picture part.
                    eventObj.put("event", eventBody);
                    createEvent(eventObj);
                }
            }
        });
        switch_area_setings = (Switch) view.findViewById(R.id.switch_area_setings);
        // Starts unchecked to match the initial device_type of 2.
        switch_area_setings.setChecked(false);//默认位置不隐藏
        switch_area_setings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    device_type = 3;
                } else {
                    device_type =2;
                }
            }
        });
        number_event_time_limit = (NumberPicker) view.findViewById(R.id.number_event_time_limit);
        // Must run after the picker field is assigned, since it configures that picker.
        initNumberPicker();

        mEnableEventPasswordSwitch = (Switch) view.findViewById(R.id.switch_event_pwd);
        mEventPwdLayout = view.findViewById(R.id.layout_event_password);
        mEnableEventPasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Hiding the password layout does not clear the typed passwords. They are ignored
                // because checkEventInfo and the create handler read them only while the switch is
                // on.
                mEventPwdLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mEventPwdEditText = (EditText) view.findViewById(R.id.edit_text_event_pwd);
        mConfirmEventPwdEditText = (EditText) view.findViewById(R.id.edit_text_event_pwd_confirm);

        mEventBgButton = (Button) view.findViewById(R.id.button_set_event_bg);
        mEventBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The isShowing check keeps a repeated tap from showing the dialog again while it
                // is open.
                if (dialog != null && !dialog.isShowing())
                    dialog.show();
            }
        });

        mEventBgImageView = (ImageView) view.findViewById(R.id.image_view_event_bg);
        mEventBgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && !dialog.isShowing())
                    dialog.show();
            }
        });

        mEventBgImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press on the picture asks for confirmation before removing the
                // background.
                AlertDialog.Builder clearBgDialog = new AlertDialog.Builder(getActivity());
                clearBgDialog.setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_msg_confirm_clear_event_bg_img)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the picked file (the cache copy for the gallery, the
                                // photo file for the camera), clears the reference so nothing is
                                // uploaded, and swaps the empty image back for the button.
                                if (mTempFile != null) {
                                    mTempFile.delete();
                                }
                                mTempFile = null;
                                mEventBgImageView.setImageResource(0);
                                mEventBgImageView.setVisibility(View.GONE);
                                mEventBgButton.setVisibility(View.VISIBLE);
                            }
                        }).show();


                // Returning true consumes the long press, so the click listener does not also open
                // the picker dialog.
                return true;
            }
        });

        return view;
    }

    /**
     * Builds the picture-source dialog once. Its listeners read the dialog field only when tapped,
     * so the Dialog can be created last, below.
     */
    private void initDialog() {
        View outerView;
        Button btnCancel,btnTakePic,btnUseGallery;
        outerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pick_pic, null);
        btnTakePic = ((Button) outerView.findViewById(R.id.btnTakePic));
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // EXTRA_OUTPUT tells the camera app to write the full photo into this new file.
                // Its result arrives in onActivityResult under CODE_USE_CAMERA.
                mTempFile = PictureUtils.getPhotoFile(getActivity());
                //拍照的本质就是把用户拍摄的照片写入到一个Uri指定的地址
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                //指定照片保存路径
                Uri uri = Uri.fromFile(mTempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, CODE_USE_CAMERA);
            }
        });
        btnUseGallery = (Button) outerView.findViewById(R.id.btnUseGallery);
        btnUseGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before launching, so the dialog is not left on screen behind the
                // picker.
                dialog.dismiss();
                try{
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // Asks any app that offers image content. If no app handles it,
                    // ActivityNotFoundException is caught, and the inner block tries the same
                    // intent once more and prints any failure.
                    startActivityForResult(intent, CODE_USE_GALLERY);
                }catch(ActivityNotFoundException e){
                    e.printStackTrace();
                    try{
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, CODE_USE_GALLERY);
                    }catch(Exception e2){
                        e.printStackTrace();
                    }
                }
            }
        });

        btnCancel = (Button) outerView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( dialog!= null && dialog.isShowing() )
                    dialog.dismiss();
            }
        });

        // The placeholder fills the area outside the buttons. Releasing a touch there (ACTION_UP)
        // dismisses the dialog, and returning true consumes every touch on it.
        View placeHolderView = outerView.findViewById(R.id.viewPlaceHolder);
        placeHolderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP ){
                    if( dialog!= null && dialog.isShowing() )
                        dialog.dismiss();
                }
                return true;
            }
        });

        // The dialog uses the CustomProgressDialog style, with the inflated picker layout as its
        // content.
        dialog  = new Dialog(getActivity(), R.style.CustomProgressDialog);
        dialog.setContentView(outerView);
    }

    private void initNumberPicker(){

        // Label i is shown for value i, so the list must keep exactly as many entries as the 0 to
        // 23 range below.
        String[] arr = new String[]{"1h","2h","3h","4h","5h","6h","7h","8h","9h","10h","11h","12h","13h","14h","15h","16h","17h","18h","19h","20h","21h","22h","23h","24h"};

        number_event_time_limit.setMaxValue(23);
        number_event_time_limit.setMinValue(0);
        // Blocks focus for the picker's inner text field, so a value is chosen by scrolling rather
        // than typing and no keyboard opens.
        number_event_time_limit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        number_event_time_limit.setDisplayedValues(arr);

        // Hides the two selection lines around the current value.
        setNumberPickerDividerColor(number_event_time_limit);

    }

    /**
     * 设置numberPicker两条线的颜色
     * @param numberPicker
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker){
        // Scans only the fields NumberPicker itself declares. If no field named mSelectionDivider
        // exists on the running platform, the loop ends and nothing changes.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for(Field pf : pickerFields){
            if(pf.getName().equals("mSelectionDivider")){
                pf.setAccessible(true);
                try {
                    // A transparent ColorDrawable replaces the divider drawable, which makes both
                    // lines invisible. Any exception is only printed.
                    pf.set(numberPicker, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first field with the matching name.
                break;
            }
        }
    }

    /**
     * 设置numberPickerline的高度
     * @param numberPicker
     */
    private void setNumberPickerDividerHeight(NumberPicker numberPicker){
        // Same reflective lookup as above, for the field named mSelectionDividerHeight. Any
        // exception from setting it is printed and ignored.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for(Field pf : pickerFields){
            if(pf.getName().equals("mSelectionDividerHeight")){
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, 0.0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * process information checking work
     *
     * @return whether form data is legal
     */
    private boolean checkEventInfo() {

        // Each failing check returns false at once, so only the first bad field gets focus and an
        // error. valid stays true and is returned when every check passes.
        boolean valid = true;

        // Trimmed, so a name of only spaces counts as empty.
        mEventName = mEventNameEditText.getText().toString().trim();
        if (mEventName.isEmpty()) {
            mEventNameEditText.requestFocus();
            mEventNameEditText.setError(getString(R.string.error_msg_miss_required_field));
            return false;
        }

        // The password fields are read and checked only while the switch is on. Otherwise
        // mEventPwd and mConfirmEventPwd are left as they were.
        if (mEnableEventPasswordSwitch.isChecked()) {
            mEventPwd = mEventPwdEditText.getText().toString().trim();
            mConfirmEventPwd = mConfirmEventPwdEditText.getText().toString().trim();

            if (mEventPwd.isEmpty()) {
                mEventPwdEditText.requestFocus();
                mEventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                return false;
            }

            if (mConfirmEventPwd.isEmpty()) {
                mConfirmEventPwdEditText.requestFocus();
                mConfirmEventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                return false;
            }

            // Compared after trimming, so "abc " and "abc" match. On a mismatch, the error is
            // shown on the first password field.
            if (!mEventPwd.equals(mConfirmEventPwd)) {
                mEventPwdEditText.requestFocus();
                mEventPwdEditText.setError(getString(R.string.error_msg_different_password));
                return false;
            }

        }
        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void createEvent(Map<String, RequestBody> bodyMap){

        // The user's token is passed with the multipart map, and enqueue sends the request
        // asynchronously; results arrive in the callback below.
        Call<CreateEventResult> apiCreateEvent = mCalnoRexAPIService.CreateEvent(bodyMap, mCommonKits.getCurrentUser().getToken());
        apiCreateEvent.enqueue(new Callback<CreateEventResult>() {
            @Override
            public void onResponse(Call<CreateEventResult> call, final Response<CreateEventResult> response) {
                // The picked background file is deleted once the event is created; after an error
                // it is kept, so a retry uploads it again.
                if (mTempFile != null && response.body() != null && TextUtils.equals(response.body().getRst(), "OK")) {
                    mTempFile.delete();
                }
                // Retrofit leaves body null for a non-2xx response. The error body is read and
                // discarded, and the form is enabled again even if reading it throws.
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mCreateButton,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    processSingletonTask(false);
                }else {
                    // An "Error" result shows a message and unlocks the form. A rst value other
                    // than "Error" or "OK" matches neither branch, so nothing is shown and the
                    // form stays locked.
                    if (TextUtils.equals(response.body().getRst(), "Error")) {
                        Snackbar.make(mCreateButton,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else if (TextUtils.equals(response.body().getRst(), "OK")) {
                        // The event comes from the nested result. When the server also returned an
                        // attendee, the online count starts at 1.
                        final Event newEvent = response.body().getmEvent().getEvent();
                        if(response.body().getmEvent().getAttendee()!=null){
                            newEvent.setmOnLineCounts(1);
                        }

                        // The join request carries the new event's id and the user's token as
                        // JSON.
                        JsonObject event = new JsonObject();
                        event.addProperty("event_id",newEvent.getmId());
                        event.addProperty("token",mCommonKits.getCurrentUser().getToken());

                        final Call<AttendeeByUserAndEventResult> attendeeByUserAndEvent = mCalnoRexAPIService.JoinEventByEventId(event);

                        attendeeByUserAndEvent.enqueue(new Callback<AttendeeByUserAndEventResult>() {
                            @Override
                            public void onResponse(Call<AttendeeByUserAndEventResult> call, Response<AttendeeByUserAndEventResult> response1) {
                                // put chat-group ID in extra data bundle
                                Bundle mBundle = null;
                                // The join result is checked only for presence; when it is null,
                                // nothing happens and the form remains disabled.
                                if(response1.body()!=null){
                                    //创建了活动就自动加入聊天
                                    if (TextUtils.isEmpty(newEvent.getEasemob_roomid())) {
                                        ((MainActivity) getActivity()).notifyNewEventCreated(newEvent);
                                        // This branch runs when the event has no chat room id. The
                                        // host has been told of the event, this fragment leaves
                                        // the back stack, and ChatGroup opens with the whole Event
                                        // as a serializable extra.
                                        getActivity().getSupportFragmentManager().popBackStack();

                                        Intent eventIntent = new Intent(getActivity(), ChatGroup.class);
                                        mBundle = new Bundle();
                                        mBundle.putSerializable("Event", newEvent);
                                        eventIntent.putExtras(mBundle);
                                        startActivity(eventIntent); // start activity

                                    }else if(EMClient.getInstance().isLoggedInBefore()){

                                        ((MainActivity) getActivity()).notifyNewEventCreated(newEvent);
                                        // This branch runs when the chat client is already logged
                                        // in. After notifying the host and popping this fragment,
                                        // ChatActivity opens with the event's room id as userId
                                        // and the attendee id from the join result.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        Intent eventIntent=new Intent(getActivity(), ChatActivity.class);
                                        eventIntent.putExtra("chatType",3)
                                                .putExtra("userId",newEvent.getEasemob_roomid())
                                                .putExtra("nickName",newEvent.getmEventName())
                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                .putExtra("eventId",newEvent.getmId())
                                                .putExtra("attendee_id",response1.body().getAttendee().getmAttdeeeId()) // quitting the event needs it
                                                .putExtra("userName",mCommonKits.getCurrentUser().getNickName());
                                        startActivity(eventIntent);

                                    }else {
                                        // A failed chat login stops the progress and shows the error; create stays
                                        // disabled, as the event already exists.
                                        EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                                            @Override
                                            public void onSuccess() {
                                                ((MainActivity) getActivity()).notifyNewEventCreated(newEvent);
                                                // After a successful chat login, the same steps run
                                                // as in the logged-in branch above.
                                                getActivity().getSupportFragmentManager().popBackStack();
                                                Intent eventIntent=new Intent(getActivity(), ChatActivity.class);
                                                eventIntent.putExtra("chatType",3)
                                                        .putExtra("userId",newEvent.getEasemob_roomid())
                                                        .putExtra("nickName",newEvent.getmEventName())
                                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                        .putExtra("eventId",newEvent.getmId())
                                                        .putExtra("attendee_id",response1.body().getAttendee().getmAttdeeeId())
                                                        .putExtra("userName",mCommonKits.getCurrentUser().getNickName());
                                                startActivity(eventIntent);
                                            }
                                            @Override
                                            public void onProgress(int progress, String status) {
                                            }
                                            @Override
                                            public void onError(int code, String message) {
                                                // Only the progress bar is hidden here; the create
                                                // button stays disabled.
                                                mCreateEventProgressBar.setVisibility(View.GONE);
                                                Snackbar.make(mCreateButton,
                                                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                                        Snackbar.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<AttendeeByUserAndEventResult> call, Throwable t) {
                                // A failed join call hides only the progress bar. The create
                                // button stays disabled, because processSingletonTask is not
                                // called here.
                                mCreateEventProgressBar.setVisibility(View.GONE);
                                Snackbar.make(mCreateButton,
                                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        });



                    }
                }
            }

            @Override
            public void onFailure(Call<CreateEventResult> call, Throwable t) {
                // On a network failure the form is re-enabled and the temp file kept for a retry,
                // matching the error paths in onResponse.
                processSingletonTask(false);
                // Shown on the create button so the message sits over this form.
                Snackbar.make(mCreateButton,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                        Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * true marks a request in flight: progress is shown and the create button is disabled so it
     * cannot be tapped again. false reverses both.
     */
    private void processSingletonTask(boolean isToStart) {
        if (isToStart) {
            mCreateEventProgressBar.setVisibility(View.VISIBLE);
            mCreateButton.setEnabled(false);
        } else {
            mCreateEventProgressBar.setVisibility(View.GONE);
            mCreateButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A result other than OK from any of the three requests, including a cancelled crop, drops
        // the picked file reference, so no background is uploaded.
        if (resultCode != Activity.RESULT_OK) {
            mTempFile = null;
            return;
        }
        switch (requestCode) {
            case CODE_USE_GALLERY:
                // The picked Uri is resolved to a file path through PhotoUtil and copied to
                // cache/clip_temp.jpg. If the copy throws, the error is printed and mTempFile
                // still names the cache path. The crop then starts from the original Uri.
                String path = PhotoUtil.getPath(getActivity(), data.getData());
                // mTempFile is deleted after use, so it is a copy of the picked photo, not the user's own file.
                mTempFile = new File(getActivity().getCacheDir(), TMP_PATH);
                try {
                    java.nio.file.Files.copy(new File(path).toPath(), mTempFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startPhotoZoom(data.getData());
                break;
            case CODE_USE_CAMERA:
                // The camera wrote to mTempFile. Its path is resolved again through PhotoUtil
                // before the crop starts on the same file Uri.
                Uri uri = Uri.fromFile(mTempFile);
                mTempFile = new File(PhotoUtil.getPath(getActivity(), uri));
                startPhotoZoom(uri);
                break;
            case CODE_USE_CLIPE:
                // The button is swapped for the image view even when no bitmap comes back. With
                // null extras, the view is visible but empty.
                mEventBgImageView.setVisibility(View.VISIBLE);
                mEventBgButton.setVisibility(View.GONE);
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The cropped bitmap comes back under "data" because return-data is set in
                    // startPhotoZoom. It is only displayed; the upload reads mTempFile.
                    Bitmap bm = extras.getParcelable("data");
                    mEventBgImageView.setImageBitmap(bm);

                }
                break;
        }

    }

    public void startPhotoZoom(Uri uri) {

        // Starts the crop action; its result returns under CODE_USE_CLIPE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // From KITKAT on, the Uri is resolved to a file path and passed as a file Uri; older
        // versions pass the Uri unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String path = PhotoUtil.getPath(getActivity(), uri);
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        } else {
            intent.setDataAndType(uri, "image/*");
        }

        // These extras ask for a crop frame with an aspect of 1 to 2.3, scaling, and output of 414
        // by 180.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 2.3d);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 414);// 输出图片大小
        intent.putExtra("outputY", 180);
        // return-data makes the cropper put the bitmap in the result extras, which
        // onActivityResult reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CODE_USE_CLIPE);
    }

    /**
     * A "file" Uri yields its path directly; any other scheme goes through a content query. A
     * FileNotFoundException is printed and null is returned.
     */
    public String getFilePath(Uri mUri){
        String path = null;
        try {
            String scheme = mUri.getScheme();
            if (scheme.equals("file")) {
                path = mUri.getPath();
            } else {
                path = getFilePathByUri(mUri);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return path;
    }
    private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
        // A null projection returns every column. The path is taken from column index 1 of the
        // first row, so the result depends on the provider's column order.
        Cursor cursor = getActivity().getContentResolver().query(mUri, null,null,null,null);
        cursor.moveToFirst();
        return cursor.getString(1);
    }

}
