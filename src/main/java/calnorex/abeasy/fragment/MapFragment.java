package calnorex.abeasy.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommon;
import com.hyphenate.easeui.utils.HashMapUser;
import com.hyphenate.exceptions.HyphenateException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.ChatGroup;
import calnorex.abeasy.activity.FriendMessageListActivity;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.log.Logger;
import calnorex.abeasy.model.AddressInfo;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.NearbyFriend;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.AttendeeByUserAndEventResult;
import calnorex.abeasy.network.response.GetNearEventListResult;
import calnorex.abeasy.network.response.NearbyFriendResult;
import calnorex.abeasy.network.response.UpdateUserStatusResult;
import calnorex.abeasy.network.response.UpdateUserThumbnailResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ImageUtil;
import calnorex.abeasy.utils.PermissionUtil;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.ToastUtil;
import calnorex.abeasy.view.RecyclerEventItemViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CalnoRex map fragment
 */
public class MapFragment extends Fragment implements
        View.OnClickListener,
        LocationSource,
        MainActivity.OnLoadUserThumbnailListener,
        AMap.CancelableCallback,
        SingleFragmentNoToolbarActivity.OnMapFragmentBackKeyPressListener,
        MainActivity.AfterEventCreatedListener,
        AMap.InfoWindowAdapter,
        AMap.OnMapLoadedListener {

    private Common mCommonKits;
    private EaseCommon easeCommon;

    //在线人数view
    private ImageView img_user_setting;

    private LinearLayout toolbar_layout;
    private FrameLayout map_online_fl;
    private Button fragment_map_heiwu;
    private RelativeLayout heiwu_rl;

    //消息view
    private ImageButton fragment_map_calnorex;
    private TextView fragment_map_message_tv;
    private TextView fragment_map_friends_tv;
    private HorizontalScrollView hscroll;
    private LinearLayout fragment_map_friends;
    private ImageButton fragment_map_conversation;
    private ImageButton fragment_map_friendlist;

    private RelativeLayout fragment_map_rl;//FanFan水波纹
    private ImageView mWave1, mWave2;
    private AnimationSet mAnimationSet1, mAnimationSet2, mAnimationSet3;

    private CalnoRexAPIService mCalnoRexAPIService;

    //Map
    private android.app.AlertDialog.Builder conflictBuilder;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private SupportMapFragment mSupportMapFragment;
    private AddressInfo mAddressinfo;
    private AMap mAMap;
    private ImageButton refresh;
    private int count;
    private MainActivity mainActivity;
    private String mHuanxinName;
    private int attendee_id;

    /**
     * Loads nearby events once the map is ready, but only if a position is already known.
     * device_type 2 is sent with every location request in this class.
     */
    @Override
    public void onMapLoaded() {
        if (mAddressinfo != null) {
            JsonObject Location = new JsonObject();
            Location.addProperty("lat", mAddressinfo.getLat());
            Location.addProperty("lon", mAddressinfo.getLon());
            Location.addProperty("device_type", 2);
            GetNearEventList(Location);
        }
    }

    /**
     * Reports the user's position to the server. It is called for every fix after the first, is
     * skipped for guests, and its reply is only logged.
     */
    private void updateUserStatus(double lat, double lon) {
        if (mCommonKits.getCurrentUser() != null) {
            JsonObject userStatus = new JsonObject();

            userStatus.addProperty("lat", lat);
            userStatus.addProperty("lon", lon);
            userStatus.addProperty("token", mCommonKits.getCurrentUser().getToken());
            Call<UpdateUserStatusResult> userStatusService = mCalnoRexAPIService.UpdateUserStatus(userStatus);
            userStatusService.enqueue(new Callback<UpdateUserStatusResult>() {
                @Override
                public void onResponse(Call<UpdateUserStatusResult> call, Response<UpdateUserStatusResult> response) {
                    if(response != null && response.body() != null) {
                        Log.e("MapFragment", "Code:" + response.body().getCode() + ",Msg:" + response.body().getMsg());
                    }
                }

                @Override
                public void onFailure(Call<UpdateUserStatusResult> call, Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    /**
     * Set by ConnectionChangeReceiver and recomputed in onResume; changeNetView reads it.
     */
    private boolean isNet = true;
    /**
     * Selects the create button's action: 0 opens event creation, which needs a known position,
     * and 1 opens the friend list. Other values do nothing.
     */
    private int calnorexTag;
    private int active_calnorex = 0;
    private int friend_calnorex = 1;

    /**
     * Required empty public constructor
     */
    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        // The arguments bundle is empty; onCreate reads nothing from it.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs MainActivity as host: it supplies the Retrofit instance and takes this fragment as
     * thumbnail and event-created listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // The application posts badge updates to handlerRefreshUI from here on.
        appliaction = BaseAppliaction.getBaseApp();
        appliaction.setMainUIHandler(handlerRefreshUI);

        mCommonKits = new Common(getActivity());
        easeCommon = new EaseCommon(getActivity());
        MainActivity ma = (MainActivity) getActivity();
        mCalnoRexAPIService = ma.getRetrofit().create(CalnoRexAPIService.class);
        if (mCommonKits.getCurrentUser() != null) {
            // A logged-in user is signed into the chat service as the fragment is created. On
            // success, groups and conversations are loaded; a failure is only logged.
            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                @Override
                public void onSuccess() {
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    Logger.d("main", "登陆聊天服务器成功！");
                }

                @Override
                public void onProgress(int progress, String status) {
                }

                @Override
                public void onError(int code, String message) {
                    Logger.e("环信:登录失败" + message);
                }
            });

            // The shared account-to-id map is created on first use and always receives the current
            // user's entry.
            if (HashMapUser.userIdHashMap == null)
                HashMapUser.userIdHashMap = new HashMap<>();
            HashMapUser.userIdHashMap.put(mCommonKits.getCurrentUser().getUserAccount(), mCommonKits.getCurrentUser().getId() + "");
        } else {
            // Guests get a chat account name with a random suffix from 0 to 65535. The same
            // mHuanxinName is used for the guest chat login in checkInEvent and onInfoWindowClick.
            mHuanxinName += getIntHuanxin();
            RegisterHuanxinText(mHuanxinName, "123456");
        }
        ma.setLoadUserThumbnailListener(this);
        ma.setAfterEventCreatedListener(this);
    }

    private int getIntHuanxin() {
        Random rand = new Random();
        // The bound is exclusive, so results run from 0 to 65535.
        return rand.nextInt(65536);
    }

    /**
     * createAccount blocks on the network, so it runs on its own thread. A HyphenateException is
     * only printed and the guest stays unregistered.
     */
    private void RegisterHuanxinText(final String userAccount, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().createAccount(userAccount, password);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Can be called from a background thread because the change is posted to the UI thread.
     * Nothing happens once the fragment is detached.
     */
    public void updateUi() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment_map_message_tv.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * initView runs first because changeNetView and the location callbacks use the views it finds.
     * initDrawlayout relies on mCommonKits from onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        initView(v);

        initDrawlayout(v);

        img_user_setting = (ImageView) v.findViewById(R.id.img_user_setting);
        fragment_map_conversation = (ImageButton) v.findViewById(R.id.fragment_map_conversation);
        fragment_map_friendlist = (ImageButton) v.findViewById(R.id.fragment_map_friendlist);

        img_user_setting.setOnClickListener(this);
        fragment_map_conversation.setOnClickListener(this);
        fragment_map_friendlist.setOnClickListener(this);

        //map
        AMapOptions aMapOptions = new AMapOptions();
        aMapOptions.compassEnabled(true);
        aMapOptions.logoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
        aMapOptions.mapType(AMap.MAP_TYPE_NORMAL);
        aMapOptions.scaleControlsEnabled(true);
        aMapOptions.scrollGesturesEnabled(true);
        aMapOptions.zoomControlsEnabled(true);

        mSupportMapFragment = SupportMapFragment.newInstance(aMapOptions);
        // The tag check keeps a child map restored by the framework from being added a second
        // time.
        if (getChildFragmentManager().findFragmentByTag(SupportMapFragment.class.getSimpleName()) == null)
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_fragment_container, mSupportMapFragment, SupportMapFragment.class.getSimpleName())
                    .commit();

        // Create Event Fab button
        mCreateEventFab = (ImageButton) v.findViewById(R.id.fab_create_event);
        // A long press opens the fixed room (id -1 with a fixed transfer UUID) that the offline
        // button also opens.
        mCreateEventFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                Bundle mBundle = new Bundle();
                Event event = new Event();
                event.setmEventName(MapFragment.this.getString(R.string.label_red_light_room));
                event.setmId(-1);
                event.setmTransferServiceUUID("E20A39F4-73F5-4BC4-A12F-17D1AD07A961");
                mBundle.putSerializable("Event", event);
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
                return true;
            }
        });

        // Asks for one high-accuracy fix, then reloads events, nearby friends and friends' events,
        // and shows the ripple for 3000 ms.
        refresh = (ImageButton) v.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //初始化定位
                final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                //设置定位参数
                AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                // The once-location option ends the client after one result. The listener also
                // stops it if it is still running.
                aMapLocationClientOption.setOnceLocation(true);
                aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                aMapLocationClient.setLocationOption(aMapLocationClientOption);
                aMapLocationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("lat", aMapLocation.getLatitude());
                        jsonObject.addProperty("lon", aMapLocation.getLongitude());
                        jsonObject.addProperty("device_type", 2);
                        GetNearEventList(jsonObject);
                        loadFriends(aMapLocation.getLatitude() + "", aMapLocation.getLongitude() + "");
                        getFriendsEventList(jsonObject);

                        fragment_map_rl.setVisibility(View.VISIBLE);
                        showWaveAnimation();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment_map_rl.setVisibility(View.GONE);
                                clearWaveAnimation();
                            }
                        }, 3000);
                        mListener.onLocationChanged(aMapLocation);
                        if (aMapLocationClient.isStarted()) {
                            aMapLocationClient.stopLocation();
                        }
                    }
                });
                aMapLocationClient.startLocation();
            }
        });

        // Send out create event request
        mCreateEventFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Creating an event needs a logged-in user with a positive id. Anyone else is
                // offered the login screen instead.
                if (mCommonKits.getCurrentUser() == null || mCommonKits.getCurrentUser().getId() <= 0) {
                    AlertDialog.Builder unLoginAlert = new AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_create_event);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                } else {
                    if (calnorexTag == 0) {
                        // With no position yet, the press does nothing.
                        if (mAddressinfo != null)
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragmentContainer, CreateEventFragment.newInstance(mAddressinfo), CreateEventFragment.class.getSimpleName())
                                    .addToBackStack(CreateEventFragment.class.getSimpleName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                    } else if (calnorexTag == 1) {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                                .addToBackStack(FriendListFragment.class.getSimpleName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                    }
                }
            }
        });

        // Switch between event list view and map view
        mSwitchEventsView = (ImageView) v.findViewById(R.id.image_switch_event_view);
        // Toggles the event list popup. The icon changes to show which view the next press
        // switches to.
        mSwitchEventsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event list view is no shown.
                if (!mIsEventListShown) {
                    // With no friends' events loaded, no popup is built. A Snackbar instead offers
                    // a one-shot relocate at zoom 17 and a reload.
                    if (mFriendEventList == null || mFriendEventList.size() <= 0) {

                        Snackbar.make(mCreateEventFab, "您附近还没有活动~", Snackbar.LENGTH_LONG)
                                .setAction("找找看", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //初始化定位
                                        final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                                        //设置定位参数
                                        AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                                        aMapLocationClientOption.setOnceLocation(true);
                                        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                        aMapLocationClient.setLocationOption(aMapLocationClientOption);
                                        aMapLocationClient.setLocationListener(new AMapLocationListener() {
                                            @Override
                                            public void onLocationChanged(AMapLocation aMapLocation) {
                                                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 17f));
                                                mListener.onLocationChanged(aMapLocation);
                                                JsonObject Location = new JsonObject();
                                                Location.addProperty("lat", aMapLocation.getLatitude());
                                                Location.addProperty("lon", aMapLocation.getLongitude());
                                                Location.addProperty("device_type", 2);
                                                if (aMapLocationClient.isStarted()) {
                                                    aMapLocationClient.stopLocation();
                                                }
                                                GetNearEventList(Location);
                                                getFriendsEventList(Location);
                                            }
                                        });
                                        aMapLocationClient.startLocation();
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.textColorPrimary))
                                .show();
                    } else {
                        // Change icon
                        mSwitchEventsView.setImageResource(R.mipmap.map_marker);

                        // Create popup view
                        final View eventListPopupView = ((LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.fragment_event_list, null);
                        mEventsRecyclerView = (RecyclerView) eventListPopupView.findViewById(R.id.recycler_view_event);
                        mEventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        mEventListSwipeRefreshLayout =
                                (SwipeRefreshLayout) eventListPopupView.findViewById(R.id.swipe_refresh_layout_event_list);
                        // Pull-to-refresh relocates once and reloads only the friends' events.
                        // getFriendsEventList stops the spinner when the reply arrives.
                        mEventListSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                //初始化定位
                                final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                                //设置定位参数
                                AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                                aMapLocationClientOption.setOnceLocation(true);
                                aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                aMapLocationClient.setLocationOption(aMapLocationClientOption);
                                // 设置定位监听
                                aMapLocationClient.setLocationListener(new AMapLocationListener() {
                                    @Override
                                    public void onLocationChanged(AMapLocation aMapLocation) {
                                        // 刷新活动缓存
                                        JsonObject Location = new JsonObject();
                                        Location.addProperty("lat", aMapLocation.getLatitude());
                                        Location.addProperty("lon", aMapLocation.getLongitude());
                                        Location.addProperty("device_type", 2);
                                        if (aMapLocationClient.isStarted()) {
                                            aMapLocationClient.stopLocation();
                                        }
                                        getFriendsEventList(Location);
                                    }
                                });
                                aMapLocationClient.startLocation();
                            }
                        });

                        // Switch to conversation list view
                        ImageButton conversationListButton = (ImageButton) eventListPopupView.findViewById(R.id.image_button_conversation_list);
                        conversationListButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The popup is closed before leaving so it is not still over the
                                // map on return.
                                mEventsPopupWindow.dismiss();
                                getActivity().startActivity(new Intent(getActivity(), FriendMessageListActivity.class));
                            }
                        });

                        // Switch to friend list view
                        ImageButton friendListButton = (ImageButton) eventListPopupView.findViewById(R.id.image_button_friend_list);
                        friendListButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mEventsPopupWindow.dismiss();
                                // Handle un-login user:
                                if (mCommonKits.getCurrentUser() == null) {
                                    AlertDialog.Builder unLoginAlert = new AlertDialog.Builder(getActivity());
                                    unLoginAlert.setCancelable(false);
                                    unLoginAlert.setTitle(R.string.alert_title);
                                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                                    .addToBackStack(LoginFragment.class.getSimpleName())
                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                    .commit();
                                        }
                                    });
                                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    unLoginAlert.show();
                                } else { // Logined user
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                                            .addToBackStack(FriendListFragment.class.getSimpleName())
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .commit();
                                }
                            }
                        });


                        // Create Event Fab button
                        ImageButton createEventFab = (ImageButton) eventListPopupView.findViewById(R.id.fab_create_event);
                        createEventFab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mEventsPopupWindow.dismiss();
                                // Runs the main create button's handler, including its login
                                // check.
                                mCreateEventFab.callOnClick();
                            }
                        });

                        // The adapter holds mFriendEventList itself. getFriendsEventList builds a
                        // new adapter whenever it swaps the list.
                        mEventRecyclerAdapter = new EventRecyclerAdapter(mFriendEventList);
                        mEventsRecyclerView.setAdapter(mEventRecyclerAdapter);

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        float density = getResources().getDisplayMetrics().density;

                        // Created focusable, so the popup takes touches and the back key while it
                        // is shown.
                        mEventsPopupWindow = new PopupWindow(eventListPopupView,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                true);

                        mEventsPopupWindow.setClippingEnabled(true);
                        mEventsPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_noradius_white_style));
                        // This overrides the MATCH_PARENT height passed above with the screen
                        // height less 60 dp. On a 1920 px screen at density 3.0 that is 1920 −
                        // 60·3 = 1740 px.
                        mEventsPopupWindow.setHeight(Math.round(metrics.heightPixels - 60 * density));

                        // PopupWindow.setEnterTransition exists only from API 23.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            mEventsPopupWindow.setEnterTransition(new Fade(Fade.IN));

                        // Set just before showing. The dismiss listener below resets it and the
                        // icon on any dismissal.
                        mIsEventListShown = true;
                        mEventsPopupWindow.showAsDropDown(mSwitchEventsView);

                        mEventsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                mSwitchEventsView.setImageResource(R.mipmap.ic_list_white_36dp);
                                mIsEventListShown = false;
                            }
                        });
                    }
                } else { // Event list view is shown.
                    // Dismissing the popup triggers its listener, which also clears
                    // mIsEventListShown.
                    mSwitchEventsView.setImageResource(R.mipmap.ic_list_white_36dp);
                    mEventsPopupWindow.dismiss();
                }
            }
        });

        return v;
    }

    /**
     * Dims or restores the whole activity window; 1.0 is fully opaque and 0 fully transparent.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
    }

    // Event region
    private ImageButton mCreateEventFab;
    private ImageView mSwitchEventsView;
    private PopupWindow mEventsPopupWindow;
    private RecyclerView mEventsRecyclerView;
    private EventRecyclerAdapter mEventRecyclerAdapter;
    private SwipeRefreshLayout mEventListSwipeRefreshLayout;
    private boolean mIsEventListShown;
    private ArrayList<Event> mEventList;
    private ArrayList<Event> mFriendEventList;
    private boolean mRefreshMapForEvents;

    /**********************************************************************************************
     * DrawerLayout
     **********************************************************************************************/
    private DrawerLayout mDrawerLayout;
    private TextView txt_user_name;
    private boolean mIsSettingShown;
    private ImageView mUserThumbnailImageView;

    /**
     * Sets up the settings drawer: its open state, the thumbnail picker, the menu, and the titles
     * that depend on the current user.
     */
    private void initDrawlayout(View view) {
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // mIsSettingShown lets onBackKeyPress close the drawer before the activity handles back.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mIsSettingShown = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mIsSettingShown = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        NavigationView navigationView = (NavigationView) view.findViewById(R.id.nav_view);
        // Header 0 holds the name and thumbnail views.
        txt_user_name = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txt_user_name);
        mUserThumbnailImageView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.image_user_thumbnail);
        // Any app that handles ACTION_GET_CONTENT for images can supply the pick. The result comes
        // back in onActivityResult under CODE_USE_GALLERY.
        mUserThumbnailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, CODE_USE_GALLERY);
            }
        });
        if (navigationView != null)
            setupDrawerContent(navigationView);


        if (mCommonKits.getCurrentUser() != null) {
            MenuItem menuItemfanfan = navigationView.getMenu().findItem(R.id.nav_userinfo_calnorex);
            menuItemfanfan.setTitle("泛泛号:  " + mCommonKits.getCurrentUser().getUserAccount());

            MenuItem menuItemareas = navigationView.getMenu().findItem(R.id.nav_userinfo_areas);
            // Below 1000 the radius is shown in metres (800 shows "800m"); otherwise it is divided
            // by 1000 and shown with a km suffix.
            if (mCommonKits.getCurrentUser().getCalnoRexRadius() < 1000) {
                menuItemareas.setTitle("范围:  " + mCommonKits.getCurrentUser().getCalnoRexRadius() + "m");
            } else {
                menuItemareas.setTitle("范围:  " + (mCommonKits.getCurrentUser().getCalnoRexRadius() / 1000) + "km");
            }
        }

        // Guests cannot swipe the drawer open, and img_user_setting sends them to login instead.
        if (mCommonKits.getCurrentUser() != null)
            txt_user_name.setText(mCommonKits.getCurrentUser().getNickName());
        else
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // 监听从相册选取照片结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick is handled. A missing data Intent or an unreadable image
        // throws inside the try; the exception is printed and the old thumbnail stays.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ContentResolver resolver = getActivity().getContentResolver();

            if (requestCode == CODE_USE_GALLERY && resultCode == Activity.RESULT_OK) {
                Uri originalUri = data.getData();
                if (originalUri != null) {
                    // Millisecond time keeps file names distinct between picks. The file is kept
                    // in app-private storage.
                    String tempFileName = System.currentTimeMillis() + ".png";
                    FileOutputStream fileOutputStream = getActivity().openFileOutput(tempFileName, Context.MODE_PRIVATE);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                    // JPEG quality runs from 0 to 100; 10 keeps the upload small at a visible cost
                    // in detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // Setting mTempFile also pauses loadLocalUserInfo until the upload callback
                    // deletes the file and clears the field, so the server's older thumbnail does
                    // not replace this preview.
                    mTempFile = getActivity().getFileStreamPath(tempFileName);

                    // Shows the picked image at once, before the upload finishes.
                    Glide.with(this)
                            .load(mTempFile)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .crossFade()
                            .override(256, 256)
                            .into(mUserThumbnailImageView);

                    // Needs a logged-in user, because updateUserThumbnail reads getCurrentUser
                    // without a null check. The picker sits in the drawer header, which opens only
                    // for a logged-in user.
                    updateUserThumbnail(mTempFile);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // For user thumbnail photo upload
    private File mTempFile;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private final int CODE_USE_GALLERY = 1;

    /**
     * Returning true marks the tapped item as the selected one.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuNavigation(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Adds the screen on top of the map rather than replacing it, so the map keeps its state
     * underneath.
     */
    private void renderUserSettingFragment(UserSettingFragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(MapFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Most entries replace the container's content, while nav_law and the setting screens add on
     * top. Every entry pushes a back stack entry named after MapFragment.
     */
    private void menuNavigation(MenuItem menuItem) {
        // Set item in checked state
        menuItem.setChecked(true);

        // Replace fragment
        switch (menuItem.getItemId()) {
            case R.id.nav_userinfo_calnorex://泛泛号: 我的二维码名片
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, UserQrcodeFragment.newInstance(), UserQrcodeFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_radar://雷达设置
                renderUserSettingFragment(RadarSettingFragment.newInstance());
                break;
            case R.id.nav_userinfo_areas://范围
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, UserInfoAreasFragment.newInstance(), UserInfoAreasFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_userinfo://个人信息
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, UserInfoFragment.newInstance(""), UserInfoFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_usecount_safe://账户安全
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, UserAccountSafeFragment.newInstance(), UpdateMobileFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_law://隐私条款
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentContainer, LawFragment.newInstance(), LawFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
                break;
            case R.id.nav_about://关于
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, AboutFragment.newInstance(), AboutFragment.class.getSimpleName())
                        .addToBackStack(MapFragment.class.getSimpleName())
                        .commit();
                break;
            case R.id.nav_login_out://退出登录
                // 记录下线, 清空本地用户账户信息
                if (mCommonKits.getCurrentUser() != null) {
                    // Mobile and id are read first so they are still available for the sign-out
                    // record once the local user is removed.
                    String mobile = mCommonKits.getCurrentUser().getMobile();
                    long userId = mCommonKits.getCurrentUser().getId();
                    // The device record and the conversation wipe happen only when removal reports
                    // rows deleted.
                    if (mCommonKits.removeLocalUserInfo() > 0) {
                        mCommonKits.recordDeviceInfo(getActivity(), "Sign Out", "",
                                userId, mobile, "");
                        easeCommon.DeleteAllConversation();
                    }
                    mDrawerLayout.closeDrawers();

                    // 本地退出后通知环信服务器退出登录
                    if (EMClient.getInstance().isLoggedInBefore()) {
                        // Chat logout follows the local sign-out whether or not anything was
                        // removed; its failure is ignored.
                        EMClient.getInstance().logout(true, new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                Logger.e("退出成功");
                            }

                            @Override
                            public void onProgress(int progress, String status) {

                            }

                            @Override
                            public void onError(int code, String message) {

                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**********************************************************************************************/

    public class EventRecyclerAdapter extends RecyclerView.Adapter<RecyclerEventItemViewHolder> {
        /**
         * Holds the caller's list object, not a copy.
         */
        private List<Event> mEventList;

        public EventRecyclerAdapter(List<Event> events) {
            mEventList = events;
        }

        @Override
        public RecyclerEventItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_event_item, parent, false);
            return RecyclerEventItemViewHolder.newInstance(view, MapFragment.this);
        }

        @Override
        public void onBindViewHolder(RecyclerEventItemViewHolder holder, int position) {
            holder.setBindEvent(mEventList.get(position));
            // A new click listener is set on every bind, so a recycled holder always opens the
            // event it currently shows.
            holder.setOnEventClickListener(new RecyclerEventItemViewHolder.OnEventClickListener() {
                @Override
                public void onEventClick(Event event) {
                    checkInEvent(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty instead of throwing.
            return mEventList == null ? 0 : mEventList.size();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment works only inside MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // count rises in every onPause. The permission check and init therefore run only on the
        // first start, and later starts reuse the map set up then.
        if (count == 0) {
            //Check to see if Android Marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ location is a runtime grant, so init waits for it. The map's view
                // serves as the anchor for the rationale Snackbar.
                showContacts(mSupportMapFragment.getView());
            } else {
                init();
            }
        }
        // Set by MainActivity when the account has signed in on another device.
        if (mainActivity.isNextLogin) showConflictDialog();
        // Guarded, so repeated starts keep a single receiver.
        registerConnect();
    }

    private static final int REQUEST_CONTACTS = 3;
    /**
     * All seven permissions are requested together, but showContacts checks only the first four
     * before calling init.
     */
    private static String[] PERMISSIONS_CONTACT = {android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO};

    private void init() {
        mAMap = mSupportMapFragment.getMap();
        // With this fragment as location source, the map calls activate and deactivate to run
        // mLocationClient.
        mAMap.setLocationSource(this);// 设置定位监听
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        mAMap.getUiSettings().setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
        // 自定义定位蓝点显示效果
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.no));// 设置定位蓝点的Style
        myLocationStyle.radiusFillColor(android.R.color.transparent);// 设置定位蓝点精度圆圈的填充颜色的方法。
        myLocationStyle.strokeColor(android.R.color.transparent);// 设置定位蓝点精度圆圈的边框颜色的方法。
        mAMap.setMyLocationStyle(myLocationStyle);// 将自定义的 myLocationStyle 对象添加到地图上

        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }
        });
        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Clicks on the user's own marker skip the event lookup.
                if (marker != null && marker != markeself) {
                    // A second click on a marker whose window is open closes the window and
                    // consumes the click.
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        return true;
                    }
                    String markerTag = String.valueOf(marker.getObject());
                    // A tag reads "活动!<id>" or "活动!<id>!<image url>", as set in GetNearEventList
                    // and afterEventCreated. "[!]" is a regex class matching a literal '!', so
                    // index 0 is the kind and index 1 the event id, even if the URL splits
                    // further.
                    String[] tagParts = markerTag.split("[!]");
                    String markerKind = tagParts[0];
                    String eventId = tagParts[1];
                    Event clickevent = null;
                    if (TextUtils.equals(markerKind, "活动"))
                        clickevent = GetEventById(eventId);
                    // Events without a background image open straight away. Events with one first
                    // show their image bubble and are entered from onInfoWindowClick.
                    if (TextUtils.isEmpty(clickevent.getBackgroundUrl())) {
                        checkInEvent(clickevent);
                        isShowInfo = true;
                    } else {
                        isShowInfo = false;
                    }
                }
                // Returning true consumes the click and no info window opens. Returning false lets
                // the map open the window built by getInfoWindow, which is how events with a
                // background image are shown.
                return isShowInfo;
            }
        });
        mAMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Map scrolling is off while a marker is dragged so the gesture moves the marker,
                // not the map. It is turned back on when the drag ends.
                mAMap.getUiSettings().setScrollGesturesEnabled(false);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                mAMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        });
        // Entry point for events that showed an image window. It follows the same steps as
        // checkInEvent, so a change to one usually belongs in both.
        mAMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                String markerTag = String.valueOf(marker.getObject());
                String[] tagParts = markerTag.split("[!]");
                String markerKind = tagParts[0];
                String eventId = tagParts[1];
                Event clickevent = null;
                if (TextUtils.equals(markerKind, "活动"))
                    clickevent = GetEventById(eventId);
                final Event mEvent = clickevent;

                // Guests: events without a chat room open ChatGroup, with the password checked on
                // the device. Events with a room go through a chat login under mHuanxinName.
                if (mCommonKits.getCurrentUser() == null) {
                    //无环信聊天室,未登录
                    if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                        //有密码,未登录
                        if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                            final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                            final EditText eventPwdEditText = new EditText(getActivity());
                            eventPwdEditText.setTextSize(16);
                            eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                            eventPwdEditText.setPadding(8, 0, 0, 0);

                            // The buttons get null listeners here and real ones in onShow. A
                            // listener set through the builder closes the dialog on any press;
                            // handling the Button click directly keeps the dialog open after an
                            // empty or wrong password.
                            pwdAlert.setPositiveButton(R.string.ok, null);
                            pwdAlert.setNegativeButton(R.string.cancel, null);
                            pwdAlert.setView(eventPwdEditText);
                            final AlertDialog pwdAlertDialog = pwdAlert.create();
                            pwdAlertDialog.setTitle(R.string.title_event_pwd);
                            pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The input is trimmed, then compared exactly and
                                            // case-sensitively with the event's password on the
                                            // device.
                                            String eventPwd = eventPwdEditText.getText().toString().trim();
                                            if (eventPwd.isEmpty()) {
                                                eventPwdEditText.requestFocus();
                                                eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                            } else if (!eventPwd.equals(mEvent.getPassword())) {
                                                eventPwdEditText.requestFocus();
                                                eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                            } else {
                                                Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                                                Bundle mBundle = new Bundle();
                                                mBundle.putSerializable("Event", mEvent);
                                                chatIntent.putExtras(mBundle);
                                                startActivity(chatIntent);
                                                pwdAlertDialog.dismiss();
                                            }
                                        }
                                    });

                                    Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pwdAlertDialog.dismiss();
                                        }
                                    });
                                }
                            });
                            pwdAlertDialog.show();
                        } else {//无密码
                            Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putSerializable("Event", mEvent);
                            chatIntent.putExtras(mBundle);
                            startActivity(chatIntent);
                        }
                    } else {
                        //未登录环信; a guest already in the chat service enters directly (a second login fails)
                        EMCallBack enterRoom = new EMCallBack() {
                            @Override
                            public void onSuccess() {
                                startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                        .putExtra("chatType", 3)
                                        .putExtra("userId", mEvent.getEasemob_roomid())
                                        .putExtra("nickName", mEvent.getmEventName())
                                        .putExtra("avatar", "")
                                        .putExtra("eventId", mEvent.getmId())
                                        .putExtra("userName", ""));

                            }

                            @Override
                            public void onProgress(int i, String s) {

                            }

                            @Override
                            public void onError(int i, String s) {

                            }
                        };
                        if (EMClient.getInstance().isLoggedInBefore())
                            enterRoom.onSuccess();
                        else
                            EMClient.getInstance().login(mHuanxinName, "123456", enterRoom);
                    }
                } else {//登录了
                    if (mEvent != null) {
                        // Device type 3 with a stored hasQuitEvent of false skips the server join
                        // and opens the event with no attendee id (-1). A missing key is not
                        // treated as false: it takes the server path below.
                        if (mEvent.getDevice_type() == 3 && SharedPreferencesUtils.contains(getActivity(), "hasQuitEvent") && !SharedPreferencesUtils.getBoolean(getActivity(), "hasQuitEvent"))
                            joinEvent(mEvent, -1);
                        else {
                            // The server join comes first. Only code 1 proceeds; any other code,
                            // an empty body or a failure leaves the user on the map.
                            JsonObject joinEvent = new JsonObject();
                            joinEvent.addProperty("event_id", mEvent.getmId());
                            joinEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
                            Call<AttendeeByUserAndEventResult> attendeeByUserAndEvent = mCalnoRexAPIService.JoinEventByEventId(joinEvent);
                            attendeeByUserAndEvent.enqueue(new Callback<AttendeeByUserAndEventResult>() {
                                @Override
                                public void onResponse(Call<AttendeeByUserAndEventResult> call, Response<AttendeeByUserAndEventResult> response) {
                                    if (response.body() == null) {
                                        try {
                                            response.errorBody().string();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (response.body().getCode() == 1) {
                                        // Without a chat room, joinEvent opens ChatGroup and
                                        // passes the attendee id when the server returned one.
                                        if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                                            if (response.body().getAttendee() != null)
                                                joinEvent(mEvent, response.body().getAttendee().getmAttdeeeId());
                                            else
                                                joinEvent(mEvent, -1);
                                        } else {
                                            attendee_id = response.body().getAttendee() != null ? response.body().getAttendee().getmAttdeeeId() : -1; // as the event list's path; quitting needs it
                                            // Already logged in to chat: the room opens directly,
                                            // behind the event password if the event has one.
                                            if (EMClient.getInstance().isLoggedInBefore()) {
                                                //有密码
                                                if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                                    final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                                                    final EditText eventPwdEditText = new EditText(getActivity());
                                                    eventPwdEditText.setTextSize(16);
                                                    eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                    eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                    eventPwdEditText.setPadding(8, 0, 0, 0);

                                                    // Same dialog pattern as above: the real button
                                                    // handlers are set in onShow.
                                                    pwdAlert.setPositiveButton(R.string.ok, null);
                                                    pwdAlert.setNegativeButton(R.string.cancel, null);
                                                    pwdAlert.setView(eventPwdEditText);
                                                    final AlertDialog pwdAlertDialog = pwdAlert.create();
                                                    pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                    pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface dialog) {
                                                            Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                            okBtn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                    if (eventPwd.isEmpty()) {
                                                                        eventPwdEditText.requestFocus();
                                                                        eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                    } else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                        eventPwdEditText.requestFocus();
                                                                        eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                    } else {
                                                                        startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                                                .putExtra("chatType", 3)
                                                                                .putExtra("userId", mEvent.getEasemob_roomid())
                                                                                .putExtra("nickName", mEvent.getmEventName())
                                                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                .putExtra("eventId", mEvent.getmId())
                                                                                .putExtra("attendee_id", attendee_id)
                                                                                .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                        pwdAlertDialog.dismiss();
                                                                    }
                                                                }
                                                            });

                                                            Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    pwdAlertDialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                    });
                                                    pwdAlertDialog.show();
                                                } else {//无密码
                                                    startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                            .putExtra("chatType", 3)
                                                            .putExtra("userId", mEvent.getEasemob_roomid())
                                                            .putExtra("nickName", mEvent.getmEventName())
                                                            .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                            .putExtra("eventId", mEvent.getmId())
                                                            .putExtra("attendee_id", attendee_id)
                                                            .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                }
                                            } else {
                                                //登陆环信,再做判断
                                                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {
                                                    @Override
                                                    public void onSuccess() {
                                                        if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                                            final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                                                            final EditText eventPwdEditText = new EditText(getActivity());
                                                            eventPwdEditText.setTextSize(16);
                                                            eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                            eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                            eventPwdEditText.setPadding(8, 0, 0, 0);

                                                            // Same dialog pattern, shown only after the chat
                                                            // login succeeds; a failed login does nothing.
                                                            pwdAlert.setPositiveButton(R.string.ok, null);
                                                            pwdAlert.setNegativeButton(R.string.cancel, null);
                                                            pwdAlert.setView(eventPwdEditText);
                                                            final AlertDialog pwdAlertDialog = pwdAlert.create();
                                                            pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                            pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                                @Override
                                                                public void onShow(DialogInterface dialog) {
                                                                    Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                            if (eventPwd.isEmpty()) {
                                                                                eventPwdEditText.requestFocus();
                                                                                eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                            } else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                                eventPwdEditText.requestFocus();
                                                                                eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                            } else {
                                                                                startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                                                        .putExtra("chatType", 3)
                                                                                        .putExtra("userId", mEvent.getEasemob_roomid())
                                                                                        .putExtra("nickName", mEvent.getmEventName())
                                                                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                        .putExtra("eventId", mEvent.getmId())
                                                                                        .putExtra("attendee_id", attendee_id)
                                                                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                                pwdAlertDialog.dismiss();
                                                                            }
                                                                        }
                                                                    });

                                                                    Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            pwdAlertDialog.dismiss();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                            pwdAlertDialog.show();
                                                        } else {//无密码
                                                            startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                                    .putExtra("chatType", 3)
                                                                    .putExtra("userId", mEvent.getEasemob_roomid())
                                                                    .putExtra("nickName", mEvent.getmEventName())
                                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                    .putExtra("eventId", mEvent.getmId())
                                                                    .putExtra("attendee_id", attendee_id)
                                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                        }
                                                    }

                                                    @Override
                                                    public void onProgress(int i, String s) {

                                                    }

                                                    @Override
                                                    public void onError(int i, String s) {

                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<AttendeeByUserAndEventResult> call, Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                        }
                    }
                }
            }
        });
        mAMap.setInfoWindowAdapter(this);
    }

    /**
     * Runs init directly if the four location, storage and phone-state permissions are already
     * granted; otherwise it asks for them.
     */
    public void showContacts(View v) {
        Log.i("mapfragment", "Show contacts button pressed. Checking permissions.");

        // Verify that all required contact permissions have been granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Contacts permissions have been granted. Show the contacts fragment.
            Log.i("mapfragment", "Contact permissions have already been granted. Displaying contact details.");
            // Reached only when all four checked permissions are already granted.
            init();
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            Log.i("", "Contact permissions has NOT been granted. Requesting permissions.");
            requestContactsPermissions(v);
        }
    }

    private void requestContactsPermissions(View v) {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.READ_PHONE_STATE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            Log.i("mapfragment", "Displaying contacts permission rationale to provide additional context.");
            // Indefinite, so the Snackbar stays until the user presses ok, which asks for the
            // permissions.
            Snackbar.make(v, "permission_contacts_rationale",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    PERMISSIONS_CONTACT,
                                    REQUEST_CONTACTS);
                        }
                    })
                    .show();
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_CONTACT, REQUEST_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CONTACTS) {
            // Check if the required permissions have been granted
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // init runs only if verifyPermissions accepts every result. Otherwise mAMap stays
                // null, which GetNearEventList checks before drawing.
                init();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**********************************************************************************************
     * 网络连接变化时切换界面,恢复连接后重新定位并刷新
     **********************************************************************************************/
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


            // The device is offline only when neither mobile nor Wi-Fi is connected. A null
            // NetworkInfo, for a missing radio, counts as disconnected.
            if ((gprs == null || !gprs.isConnected()) && (wifi == null || !wifi.isConnected())) {
                isNet = false;
                // Message 1 means offline and 2 means online, as read by handler.
                handler.sendEmptyMessage(1);
                // Going offline re-arms the one-shot relocate that handler runs on the next online
                // message.
                isLocation = 0;
            } else {
                isNet = true;
                handler.sendEmptyMessage(2);
            }
        }
    }

    private void registerConnect() {
        if (connectionChangeReceiver != null) // still registered from an earlier start
            return;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionChangeReceiver = new ConnectionChangeReceiver();
        getActivity().registerReceiver(connectionChangeReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after unregistering so the next onStart registers a new receiver instead of
        // returning early.
        getActivity().unregisterReceiver(connectionChangeReceiver);
        connectionChangeReceiver = null;
    }

    /**
     * Called from onStart when MainActivity flags a sign-in elsewhere. The chat logout runs first;
     * the local user is removed only after it succeeds, and the device record is written only when
     * removal reports rows.
     */
    private void showConflictDialog() {
        //退出环信
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                Logger.e("环信：退出成功");
                if (mCommonKits.getCurrentUser() != null) {
                    String mobile = mCommonKits.getCurrentUser().getMobile();
                    long userId = mCommonKits.getCurrentUser().getId();
                    if (mCommonKits.removeLocalUserInfo() > 0) {
                        mCommonKits.recordDeviceInfo(getActivity(), "Sign Out", "",
                                userId, mobile, "");
                    }
                }
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
        // Skipped while the activity is finishing, since a dialog cannot be shown on a window that
        // is being torn down.
        if (!getActivity().isFinishing()) {
            try {
                // The builder is kept until OK is pressed, so an earlier one is reused. Each call
                // still creates and shows a new dialog.
                if (conflictBuilder == null)
                    conflictBuilder = new android.app.AlertDialog.Builder(getActivity());
                conflictBuilder.setTitle("异常登录提醒");
                conflictBuilder.setMessage("同一个账号在其他设备登录");
                conflictBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mainActivity.setNextLogin(false);
                                conflictBuilder = null;
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                        .addToBackStack(LoginFragment.class.getSimpleName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .commit();
                            }
                        });

                // Not cancelable: the only way out is OK, which clears the flag and opens login.
                conflictBuilder.setCancelable(false);
                conflictBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    // 根据网络状态切换在线/离线界面
    private void changeNetView() {
        if (isNet) {
            fragment_map_conversation.setBackgroundResource(R.drawable.bg_blue_moom);
            toolbar_layout.setBackgroundColor(getResources().getColor(R.color.map_title_bg));
            map_online_fl.setVisibility(View.VISIBLE);
            heiwu_rl.setVisibility(View.GONE);
            mSwitchEventsView.setVisibility(View.VISIBLE);
            mCreateEventFab.setVisibility(View.VISIBLE);
            fragment_map_friendlist.setVisibility(View.VISIBLE);
        } else {
            // Offline mode hides everything that needs the server and shows heiwu_rl, whose button
            // opens the fixed room.
            fragment_map_conversation.setBackgroundResource(R.drawable.bg_gray_moom);
            map_online_fl.setVisibility(View.GONE);
            heiwu_rl.setVisibility(View.VISIBLE);
            mSwitchEventsView.setVisibility(View.GONE);
            mCreateEventFab.setVisibility(View.GONE);
            fragment_map_friendlist.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume rather than relying on the last broadcast.
        if (mCommonKits.isNetworkAvailableAndConnected(getActivity()))
            isNet = true;
        else
            isNet = false;
        changeNetView();

        // 更新用户头像
        loadLocalUserInfo();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counts pauses; onStart uses count == 0 to tell the first start from later ones.
        count++;
        // While paused, a logged-in user who is not signed into chat is signed in again. Groups
        // and conversations then load on a worker thread.
        if (!EMClient.getInstance().isLoggedInBefore())
            if (mCommonKits.getCurrentUser() != null)
                EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        Logger.e("环信:登录成功");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EMClient.getInstance().groupManager().loadAllGroups();
                                EMClient.getInstance().chatManager().loadAllConversations();
                                Logger.d("main", "登陆聊天服务器成功！");
                            }
                        }).start();
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        Logger.e("环信:登录失败" + message);
                    }
                });
        // Pending second-ring starts are dropped so none fires while paused.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mHandler.removeMessages(MSG_WAVE3_ANIMATION);

        // Stops and destroys the continuous location client, so no positions are reported while
        // paused.
        deactivate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Creates a client for each press that takes one high-accuracy fix and stops after its
            // first callback.
            case R.id.fragment_map_calnorex:
                //初始化定位
                final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                //设置定位参数
                AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                aMapLocationClientOption.setOnceLocation(true);
                aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                aMapLocationClient.setLocationOption(aMapLocationClientOption);
                // 设置定位监听
                aMapLocationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        // Zoom 19 here, against 17 in the other relocate paths, so this button
                        // zooms in closest.
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 19f));
                        mListener.onLocationChanged(aMapLocation);
                        JsonObject Location = new JsonObject();
                        Location.addProperty("lat", aMapLocation.getLatitude());
                        Location.addProperty("lon", aMapLocation.getLongitude());
                        Location.addProperty("device_type", 2);
                        if (aMapLocationClient.isStarted()) {
                            aMapLocationClient.stopLocation();
                        }
                        GetNearEventList(Location);
                        loadFriends(aMapLocation.getLatitude() + "", aMapLocation.getLongitude() + "");
                        getFriendsEventList(Location);
                    }
                });
                aMapLocationClient.startLocation();
                // The ripple starts at once and hides after 3000 ms whether or not a fix has
                // arrived.
                fragment_map_rl.setVisibility(View.VISIBLE);
                showWaveAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment_map_rl.setVisibility(View.GONE);
                        clearWaveAnimation();
                    }
                }, 3000);
                break;
            case R.id.fragment_map_friendlist:
                if (mCommonKits.getCurrentUser() == null) {
                    AlertDialog.Builder unLoginAlert = new AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                } else { // Logined user
                    // Opening the list clears the new-friend badge that handlerRefreshUI shows.
                    fragment_map_friends_tv.setVisibility(View.GONE);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragmentContainer, FriendListFragment.newInstance(), FriendListFragment.class.getSimpleName())
                            .addToBackStack(FriendListFragment.class.getSimpleName())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
                break;
            case R.id.fragment_map_conversation:
                // Clears the new-message badge set by handlerRefreshUI or updateUi.
                fragment_map_message_tv.setVisibility(View.GONE);
                getActivity().startActivity(new Intent(getActivity(), FriendMessageListActivity.class));
                break;
            case R.id.img_user_setting:
                // The event popup is closed first so it does not cover the drawer.
                if (mIsEventListShown) {
                    mEventsPopupWindow.dismiss();
                }
                // Open the user settings drawer
                if (mCommonKits.getCurrentUser() == null) {
                    AlertDialog.Builder unLoginAlert = new AlertDialog.Builder(getActivity());
                    unLoginAlert.setCancelable(false);
                    unLoginAlert.setTitle(R.string.alert_title);
                    unLoginAlert.setMessage(R.string.alert_msg_unlogin_view_friends);
                    unLoginAlert.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragmentContainer, LoginFragment.newInstance(), LoginFragment.class.getSimpleName())
                                    .addToBackStack(LoginFragment.class.getSimpleName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                    });
                    unLoginAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    unLoginAlert.show();
                } else {
                    // The settings drawer sits at the END edge.
                    mDrawerLayout.openDrawer(Gravity.END);
                }
                break;
            default:
                break;
        }
    }

    /**********************************************************************************************
     * 基本功能
     **********************************************************************************************/
    private OnLocationChangedListener mListener;
    /**
     * The client for continuous location, which exists only between activate and deactivate.
     */
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;

    @Override
    public void activate(OnLocationChangedListener listener) {
        // The map passes its listener here. The one-shot location callbacks elsewhere also send
        // their fixes to mListener to move the blue dot.
        mListener = listener;
        if (mLocationClient == null) {
            // The application context keeps this long-lived client from holding the activity.
            // Without a once option it keeps running until deactivate stops and destroys it.
            mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 持续定位,在deactivate()中停止并销毁
            mLocationClient.startLocation();
        }
    }

    /**
     * Called from onPause as well as by the map. A later activate creates a new client.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * 定位回调
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    // Nothing here sets isFirstLocation back to true, so this setup runs once per
                    // fragment instance. Every later fix only reports the position through
                    // updateUserStatus.
                    if (isFirstLocation) {
                        isFirstLocation = false;
                        mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                    /*----------------------------获取经纬度----------------------------*/
                        markerOptions = new MarkerOptions();
                        if (mAddressinfo == null) {
                            mAddressinfo = new AddressInfo();
                        }
                        mAddressinfo.setLat(amapLocation.getLatitude());
                        mAddressinfo.setLon(amapLocation.getLongitude());
                        LatLng mLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                        markerOptions.position(mLatLng);
                        markerOptions.title(amapLocation.getAddress());
                        // Added hidden; the blue dot from mListener marks the user.
                        // GetNearEventList's clear() removes this marker and adds a visible one
                        // when events exist.
                        markerOptions.visible(false);
                        // changeLatLng moves only the centre and keeps the current zoom.
                        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())));
                        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.location_marker));
                        markerOptions.icon(bitmapDescriptor);
                        markeself = mAMap.addMarker(markerOptions);

                        JsonObject Location = new JsonObject();
                        Location.addProperty("lat", mAddressinfo.getLat());
                        Location.addProperty("lon", mAddressinfo.getLon());
                        Location.addProperty("device_type", 2);

                        fragment_map_rl.setVisibility(View.VISIBLE);
                        showWaveAnimation();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragment_map_rl.setVisibility(View.GONE);
                                clearWaveAnimation();
                            }
                        }, 3000);
                        GetNearEventList(Location);
                        getFriendsEventList(Location);

                        // Friends load here only if no earlier reply, for example from the refresh
                        // button, has stored a list.
                        if (nearbyFriendArrayList == null) {
                            if (mAddressinfo != null)
                                loadFriends(mAddressinfo.getLat() + "", mAddressinfo.getLon() + "");
                        }
                    } else {
                        // Every fix after the first is reported to the server; nothing on the map
                        // changes.
                        updateUserStatus(amapLocation.getLatitude(), amapLocation.getLongitude());
                    }
                } else {
                    // Failed fixes are only logged. The first-fix setup waits for a successful
                    // fix.
                    Log.e("泛泛启动服务", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }

    };

    /**
     * 带有活动信息的气泡布局
     *
     * @param marker
     * @return
     */
    @Override
    public View getInfoWindow(Marker marker) {

        String markerTag = String.valueOf(marker.getObject());
        String[] tagParts = markerTag.split("[!]");
        String markerKind = tagParts[0];
        // markeself has no object, so its tag reads "null", has no second part and matches no
        // kind.
        String eventId = tagParts.length > 1 ? tagParts[1] : null;
        Event clickevent = null;
        if (TextUtils.equals(markerKind, "活动"))
            clickevent = GetEventById(eventId);
        if (clickevent == null) // no event behind the marker (my own), or the events not loaded yet: the map's own window
            return null;
        View infowindow = MapFragment.this.getActivity().getLayoutInflater().inflate(R.layout.map_infowindow_img, null);

        final ImageView imageView = (ImageView) infowindow.findViewById(R.id.badge);

        // The image loads asynchronously. The window is returned first and receives the bitmap
        // when loading completes.
        ImageLoader.getInstance().displayImage(Host.RetrieveFile + "/" + clickevent.getBackgroundUrl(),
                imageView, BaseAppliaction.getBaseApp().options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
        return infowindow;
    }

    /**
     * Returning null leaves all drawing to getInfoWindow.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    // 带参数放大缩小视图
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // The animation lasts 1000 ms; the callback may be null.
        mAMap.animateCamera(update, 1000L, callback);
    }

    /**
     * From AMap.CancelableCallback; nothing runs when a camera animation ends or is cancelled.
     */
    @Override
    public void onFinish() {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Returns true when it consumed the back press, closing the event popup first and then the
     * drawer. Otherwise the activity handles it.
     */
    @Override
    public boolean onBackKeyPress() {
        boolean result = false;
        if (mIsEventListShown) {
            mEventsPopupWindow.dismiss();
            result = true;
        } else if (mIsSettingShown) {
            mDrawerLayout.closeDrawers();
            result = true;
        }
        return result;
    }

    @Override
    public void afterEventCreated(final Event newEvent) {
        if (newEvent != null) {
            if (mEventList == null)
                mEventList = new ArrayList<>();
            newEvent.setDistance("0");
            // Added to mEventList so GetEventById finds the event when its marker is clicked. The
            // next GetNearEventList reply replaces the list and clears this marker.
            mEventList.add(newEvent);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_view, null);
            TextView textView = (TextView) view.findViewById(R.id.marker_view_tv);
            TextView textViewNet = (TextView) view.findViewById(R.id.marker_view_net_tv);
            TextView marker_view_count_tv = (TextView) view.findViewById(R.id.marker_view_count_tv);
            RelativeLayout marker_view_rl = (RelativeLayout) view.findViewById(R.id.marker_view_rl);
            marker_view_rl.setVisibility(View.GONE);
            final MarkerOptions mMarkerOptions = new MarkerOptions();
            // 随机偏移标记位置
            Random random = new Random();
            int ii = random.nextInt(3);
            // ii is 0, 1 or 2, and the marker moves south and east by up to ii/1000 of a degree on
            // each axis. With ii = 2 and nextFloat = 0.5 the shift is 0.001°, about 111 m of
            // latitude; with ii = 0 the marker sits exactly on the event.
            mMarkerOptions.position(new LatLng(newEvent.getmLocLat() - random.nextFloat() * ii / 1000, newEvent.getmLocLon() + random.nextFloat() * ii / 1000));
            mMarkerOptions.title(newEvent.getmEventName());
            if (newEvent.getDevice_type() == 3) {
                textViewNet.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                if (newEvent.getPassword() != null && newEvent.getPassword().length() >= 1)
                    textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_lock_white_18dp, null), null, null, null);
                textView.setText(newEvent.getmEventName());
            } else {
                textViewNet.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                if (newEvent.getPassword() != null && newEvent.getPassword().length() >= 1)
                    textViewNet.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_lock_white_18dp, null), null, null, null);
                textViewNet.setText(newEvent.getmEventName());
            }
            if (newEvent.getmOnLineCounts() > 0) {
                marker_view_count_tv.setVisibility(View.VISIBLE);
                // Locale.CHINA fixes the number format; 12 gives "12人参与".
                marker_view_count_tv.setText(String.format(Locale.CHINA, "%d人参与", newEvent.getmOnLineCounts()));
            } else {
                marker_view_count_tv.setVisibility(View.GONE);
                marker_view_count_tv.setText(newEvent.getmEventName());
            }
            mMarkerOptions.visible(true);
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
            mMarkerOptions.icon(bitmapDescriptor);
            // The marker is added on the UI thread. Its tag has no image part, so a click opens
            // the event directly.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Marker mMarker = mAMap.addMarker(mMarkerOptions);
                    mMarker.setDraggable(true);
                    mMarker.setObject("活动" + "!" + newEvent.getmId());
                    mMarker.hideInfoWindow();
                }
            });
        }
    }

    private void getFriendsEventList(JsonObject Location) {
        // userid is added to the caller's JsonObject, so that object keeps it afterwards. Guests
        // send 0.
        if (mCommonKits.getCurrentUser() == null)
            Location.addProperty("userid", 0);
        else
            Location.addProperty("userid", mCommonKits.getCurrentUser().getId());
        Call<GetNearEventListResult> apiGetEventList = mCalnoRexAPIService.GetFriendsEventList(Location);

        apiGetEventList.enqueue(new Callback<GetNearEventListResult>() {
            @Override
            public void onResponse(Call<GetNearEventListResult> call, Response<GetNearEventListResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mCreateEventFab,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_LONG)
                                .show();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                } else {
                    // A null list keeps the previous one, so the popup shows the last events
                    // rather than none.
                    if (response.body().getmEventList() != null) mFriendEventList = response.body().getmEventList();
                    // The popup refreshes only while it is shown: a new adapter over the new list
                    // replaces the old one, and the pull-to-refresh spinner stops.
                    if (mIsEventListShown) {
                        mEventListSwipeRefreshLayout.setRefreshing(false);

                        mEventRecyclerAdapter = new EventRecyclerAdapter(mFriendEventList);
                        mEventsRecyclerView.setAdapter(mEventRecyclerAdapter);
                        mEventRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetNearEventListResult> call, Throwable throwable) {
                Snackbar.make(mCreateEventFab,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    // 校验活动属性,加入或进入活动
    private void checkInEvent(final Event clickevent) {


        // Opens an event. Guests go through ChatGroup or a guest chat login; logged-in users go
        // through the server join first. The flow matches onInfoWindowClick.
        final Event mEvent = clickevent;
        final NearbyFriend nearbyFriend1 = null;
        final int nearbyFriendState = 0;

        if (mCommonKits.getCurrentUser() == null) {
            //无环信聊天室,未登录
            if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                //有密码,未登录
                if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                    final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                    final EditText eventPwdEditText = new EditText(getActivity());
                    eventPwdEditText.setTextSize(16);
                    eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                    eventPwdEditText.setPadding(8, 0, 0, 0);

                    // Same dialog pattern as in onInfoWindowClick: the real button handlers are
                    // set in onShow so a bad entry keeps the dialog open.
                    pwdAlert.setPositiveButton(R.string.ok, null);
                    pwdAlert.setNegativeButton(R.string.cancel, null);
                    pwdAlert.setView(eventPwdEditText);
                    final AlertDialog pwdAlertDialog = pwdAlert.create();
                    pwdAlertDialog.setTitle(R.string.title_event_pwd);
                    pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String eventPwd = eventPwdEditText.getText().toString().trim();
                                    if (eventPwd.isEmpty()) {
                                        eventPwdEditText.requestFocus();
                                        eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                    } else if (!eventPwd.equals(mEvent.getPassword())) {
                                        eventPwdEditText.requestFocus();
                                        eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                    } else {
                                        Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                                        Bundle mBundle = new Bundle();
                                        mBundle.putSerializable("Event", mEvent);
                                        chatIntent.putExtras(mBundle);
                                        startActivity(chatIntent);
                                        pwdAlertDialog.dismiss();
                                    }
                                }
                            });

                            Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pwdAlertDialog.dismiss();
                                }
                            });
                        }
                    });
                    pwdAlertDialog.show();
                } else {//无密码
                    Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("Event", mEvent);
                    chatIntent.putExtras(mBundle);

                    startActivity(chatIntent);
                }
            } else {
                //未登录环信; a guest already in the chat service enters directly (a second login fails)
                EMCallBack enterRoom = new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                .putExtra("chatType", 3)
                                .putExtra("userId", mEvent.getEasemob_roomid())
                                .putExtra("nickName", mEvent.getmEventName())
                                .putExtra("avatar", "")
                                .putExtra("eventId", mEvent.getmId())
                                .putExtra("userName", ""));
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger.e("游客登录失败:" + s);
                    }
                };
                if (EMClient.getInstance().isLoggedInBefore())
                    enterRoom.onSuccess();
                else
                    EMClient.getInstance().login(mHuanxinName, "123456", enterRoom);
            }
        } else {//登录了
            if (mEvent != null) {
                // Same device type 3 shortcut as in onInfoWindowClick.
                if (mEvent.getDevice_type() == 3 && SharedPreferencesUtils.contains(getActivity(), "hasQuitEvent") && !SharedPreferencesUtils.getBoolean(getActivity(), "hasQuitEvent"))
                    joinEvent(mEvent, -1);
                else {
                    // Only code 1 proceeds; any other code, an empty body or a failure does
                    // nothing visible.
                    JsonObject joinEvent = new JsonObject();
                    joinEvent.addProperty("event_id", mEvent.getmId());
                    joinEvent.addProperty("token", mCommonKits.getCurrentUser().getToken());
                    Call<AttendeeByUserAndEventResult> attendeeByUserAndEvent = mCalnoRexAPIService.JoinEventByEventId(joinEvent);
                    attendeeByUserAndEvent.enqueue(new Callback<AttendeeByUserAndEventResult>() {
                        @Override
                        public void onResponse(Call<AttendeeByUserAndEventResult> call, Response<AttendeeByUserAndEventResult> response) {
                            if (response.body() == null) {
                                try {
                                    response.errorBody().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (response.body().getCode() == 1) {
                                if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                                    if (response.body().getAttendee() != null)
                                        joinEvent(mEvent, response.body().getAttendee().getmAttdeeeId());
                                    else
                                        joinEvent(mEvent, -1);
                                } else {
                                    // Kept in a field so the password dialog's OK handler, which
                                    // runs later, still sees it. A later check-in overwrites it.
                                    attendee_id = response.body().getAttendee() != null ? response.body().getAttendee().getmAttdeeeId() : -1;
                                    if (EMClient.getInstance().isLoggedInBefore()) {
                                        if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                            final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                                            final EditText eventPwdEditText = new EditText(getActivity());
                                            eventPwdEditText.setTextSize(16);
                                            eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                            eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                            eventPwdEditText.setPadding(8, 0, 0, 0);

                                            pwdAlert.setPositiveButton(R.string.ok, null);
                                            pwdAlert.setNegativeButton(R.string.cancel, null);
                                            pwdAlert.setView(eventPwdEditText);
                                            final AlertDialog pwdAlertDialog = pwdAlert.create();
                                            pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                            pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialog) {
                                                    Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                    okBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            String eventPwd = eventPwdEditText.getText().toString().trim();
                                                            if (eventPwd.isEmpty()) {
                                                                eventPwdEditText.requestFocus();
                                                                eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                            } else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                eventPwdEditText.requestFocus();
                                                                eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                            } else {
                                                                startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                                        .putExtra("chatType", 3)
                                                                        .putExtra("userId", mEvent.getEasemob_roomid())
                                                                        .putExtra("nickName", mEvent.getmEventName())
                                                                        .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                        .putExtra("eventId", mEvent.getmId())
                                                                        .putExtra("attendee_id", attendee_id)
                                                                        .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                pwdAlertDialog.dismiss();
                                                            }
                                                        }
                                                    });

                                                    Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            pwdAlertDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                            pwdAlertDialog.show();
                                        } else {//无密码
                                            startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                    .putExtra("chatType", 3)
                                                    .putExtra("userId", mEvent.getEasemob_roomid())
                                                    .putExtra("nickName", mEvent.getmEventName())
                                                    .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                    .putExtra("eventId", mEvent.getmId())
                                                    .putExtra("attendee_id", attendee_id)
                                                    .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                        }
                                    } else {
                                        //登陆环信,再做判断
                                        EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {
                                            @Override
                                            public void onSuccess() {
                                                if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                                                    final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                                                    final EditText eventPwdEditText = new EditText(getActivity());
                                                    eventPwdEditText.setTextSize(16);
                                                    eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                                    eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                                                    eventPwdEditText.setPadding(8, 0, 0, 0);

                                                    pwdAlert.setPositiveButton(R.string.ok, null);
                                                    pwdAlert.setNegativeButton(R.string.cancel, null);
                                                    pwdAlert.setView(eventPwdEditText);
                                                    final AlertDialog pwdAlertDialog = pwdAlert.create();
                                                    pwdAlertDialog.setTitle(R.string.title_event_pwd);
                                                    pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface dialog) {
                                                            Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                            okBtn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    String eventPwd = eventPwdEditText.getText().toString().trim();
                                                                    if (eventPwd.isEmpty()) {
                                                                        eventPwdEditText.requestFocus();
                                                                        eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                                                    } else if (!eventPwd.equals(mEvent.getPassword())) {
                                                                        eventPwdEditText.requestFocus();
                                                                        eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                                                    } else {
                                                                        startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                                                .putExtra("chatType", 3)
                                                                                .putExtra("userId", mEvent.getEasemob_roomid())
                                                                                .putExtra("nickName", mEvent.getmEventName())
                                                                                .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                                                .putExtra("eventId", mEvent.getmId())
                                                                                .putExtra("attendee_id", attendee_id)
                                                                                .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                                        pwdAlertDialog.dismiss();
                                                                    }
                                                                }
                                                            });

                                                            Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    pwdAlertDialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                    });
                                                    pwdAlertDialog.show();
                                                } else {//无密码
                                                    startActivity(new Intent(MapFragment.this.getActivity(), ChatActivity.class)
                                                            .putExtra("chatType", 3)
                                                            .putExtra("userId", mEvent.getEasemob_roomid())
                                                            .putExtra("nickName", mEvent.getmEventName())
                                                            .putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                                                            .putExtra("eventId", mEvent.getmId())
                                                            .putExtra("attendee_id", attendee_id)
                                                            .putExtra("userName", mCommonKits.getCurrentUser().getNickName()));
                                                }
                                            }

                                            @Override
                                            public void onProgress(int i, String s) {

                                            }

                                            @Override
                                            public void onError(int i, String s) {

                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AttendeeByUserAndEventResult> call, Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            } else {
                if (mEvent == null || TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
                    /* 判断好友关系
                     * 普通好友选中进入
                     * */
                    if (nearbyFriendState != 0) {
                        if (EMClient.getInstance().isLoggedInBefore()) {
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("userId", nearbyFriend1.getUser_account());
                            intent.putExtra("nickName", nearbyFriend1.getSystem_name());
                            intent.putExtra("chatType", 1);
                            intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend1.getThumbnail_url());
                            intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                            intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                            getActivity().startActivity(intent);
                        } else {
                            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                                    intent.putExtra("userId", nearbyFriend1.getUser_account());
                                    intent.putExtra("nickName", nearbyFriend1.getSystem_name());
                                    intent.putExtra("chatType", 1);
                                    intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend1.getThumbnail_url());
                                    intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                                    intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                                    getActivity().startActivity(intent);
                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }

                                @Override
                                public void onError(int i, String s) {

                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every marker with the server's nearby events and frames the camera around the user.
     * A null body shows a server-error Snackbar; a null list leaves the map as it was.
     */
    private void GetNearEventList(JsonObject Location) {
        Call<GetNearEventListResult> apiGetEventList = mCalnoRexAPIService.GetNearEventList(Location);

        apiGetEventList.enqueue(new Callback<GetNearEventListResult>() {
            @Override
            public void onResponse(Call<GetNearEventListResult> call, Response<GetNearEventListResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mCreateEventFab,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_LONG)
                                .show();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                } else {
                    if (response.body().getmEventList() != null) {
                        // GetEventById searches mEventList, so marker tags resolve only against
                        // the latest reply.
                        mEventList = response.body().getmEventList();
                        boolean hasMoveCamera = false;
                        if (mAMap != null) {
                            // clear() also removes markeself and any marker from
                            // afterEventCreated. The self marker is added again below only when
                            // events exist.
                            mAMap.clear();// 清理原有数据
                            mAMap.invalidate();// 刷新地图
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            List<LatLng> lstLatLng = new ArrayList<LatLng>();
                            for (int m = 0; m < mEventList.size(); m++) {
                                View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_view, null);
                                TextView textView = (TextView) view.findViewById(R.id.marker_view_tv);
                                TextView textViewNet = (TextView) view.findViewById(R.id.marker_view_net_tv);
                                TextView marker_view_count_tv = (TextView) view.findViewById(R.id.marker_view_count_tv);
                                RelativeLayout marker_view_rl = (RelativeLayout) view.findViewById(R.id.marker_view_rl);
                                marker_view_rl.setVisibility(View.GONE);
                                MarkerOptions mMarkerOptions = new MarkerOptions();
                                // Same jitter as in afterEventCreated. The jittered point, not the
                                // stored one, goes into lstLatLng and the bounds, so framing uses
                                // the positions actually drawn.
                                Random r = new Random();
                                int rnum = r.nextInt(3);
                                final LatLng markerPosition = new LatLng(mEventList.get(m).getmLocLat() - r.nextFloat() * rnum / 1000,
                                        mEventList.get(m).getmLocLon() + r.nextFloat() * rnum / 1000);
                                mMarkerOptions.position(markerPosition);
                                builder.include(markerPosition);
                                lstLatLng.add(markerPosition);
                                if (mEventList.get(m).getDevice_type() == 3) {
                                    textViewNet.setVisibility(View.GONE);
                                    textView.setVisibility(View.VISIBLE);
                                    if (mEventList.get(m).getPassword() != null && mEventList.get(m).getPassword().length() >= 1)
                                        textView.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_lock_white_18dp, null), null, null, null);
                                    textView.setText(mEventList.get(m).getmEventName());
                                } else {
                                    textViewNet.setVisibility(View.VISIBLE);
                                    textView.setVisibility(View.GONE);
                                    if (mEventList.get(m).getPassword() != null && mEventList.get(m).getPassword().length() >= 1)
                                        textViewNet.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_lock_white_18dp, null), null, null, null);
                                    textViewNet.setText(mEventList.get(m).getmEventName());
                                }
                                if (mEventList.get(m).getmOnLineCounts() > 0) {
                                    marker_view_count_tv.setVisibility(View.VISIBLE);
                                    marker_view_count_tv.setText(mEventList.get(m).getmOnLineCounts() + "人参与");
                                } else {
                                    marker_view_count_tv.setVisibility(View.GONE);
                                    marker_view_count_tv.setText(mEventList.get(m).getmEventName());
                                }
                                mMarkerOptions.visible(true);
                                mMarkerOptions.title("");
                                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
                                mMarkerOptions.icon(bitmapDescriptor);
                                Marker mMarker = mAMap.addMarker(mMarkerOptions);
                                mMarker.setDraggable(true);
                                // A tag gets a third part holding the image URL when the event has
                                // a background. Click handling reads only the first two parts.
                                if (TextUtils.isEmpty(mEventList.get(m).getBackgroundUrl())) {
                                    mMarker.hideInfoWindow();
                                    mMarker.setObject("活动" + "!" + mEventList.get(m).getmId());
                                } else
                                    mMarker.setObject("活动" + "!" + mEventList.get(m).getmId() + "!" + Host.RetrieveFile + "/" + mEventList.get(m).getBackgroundUrl());
                            }

                            if (mAddressinfo != null) {
                                // The self marker and the framing need at least one event.
                                if (mEventList.size() > 0) {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    LatLng mLatLng = new LatLng(mAddressinfo.getLat(), mAddressinfo.getLon());
                                    markerOptions.position(mLatLng);
                                    markerOptions.visible(true);
                                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.location_marker));
                                    markerOptions.icon(bitmapDescriptor);
                                    markeself = mAMap.addMarker(markerOptions);
                                    markeself.setDraggable(true);

                                    LatLng _latLng = new LatLng(mAddressinfo.getLat(), mAddressinfo.getLon());
                                    // The framing radius is the farthest drawn marker's distance
                                    // from the user, at least 100 m.
                                    double distance = getMaxDistanceLL(lstLatLng, _latLng);

                                    // Padding 0 fits the box to the view edges. The box is centred
                                    // on the user with the farthest marker as its radius, so every
                                    // marker falls inside.
                                    mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getBounds(_latLng, distance), 0));

                                    hasMoveCamera = true;
                                }
                            }
                        }
                        // With no events, or before the position is known, the camera zooms in one
                        // level instead, animated over 1000 ms.
                        if (mAMap != null && !hasMoveCamera)
                            changeCamera(CameraUpdateFactory.zoomIn(), null);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetNearEventListResult> call, Throwable throwable) {
                Snackbar.make(mCreateEventFab,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    // 以中心点和半径计算可视范围
    private LatLngBounds getBounds(LatLng _latLng, double v) {
        //v单位为m，矫正纬度附近因子，地球按照半径为6378140m计算
        double vLat = 360 * v / (2 * Math.PI * 6378140);//纬度
        // Degrees of longitude per metre grow as the parallel shrinks, hence the division by
        // cos(latitude). For v = 1000 m, vLat = 360000 / (2π·6378140) ≈ 0.00898°; at latitude 30°
        // cos ≈ 0.866, so vLng ≈ 0.01037°.
        double vLng = 360 * v / (2 * Math.PI * Math.cos(Math.PI / 180 * _latLng.latitude) * 6378140);//经度
        // The box reaches v metres from the centre on every side, so it is 2v wide and 2v tall;
        // with v = 1000 m it covers about 2 km by 2 km around the user.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng northeastTemp = new LatLng(_latLng.latitude + vLat, _latLng.longitude + vLng);
        builder.include(northeastTemp);
        LatLng southwestTemp = new LatLng(_latLng.latitude - vLat, _latLng.longitude - vLng);
        builder.include(southwestTemp);
        return builder.build();
    }

    // 获取一系列坐标中到中心点最远距离坐标点
    public double getMaxDistanceLL(List<LatLng> lstLatLng, LatLng _latLng) {
        // 计算最远距离
        double maxDistance;
        LatLng maxLatlng = null;
        if (lstLatLng.size() > 0) {
            // Distances under 100 m are raised to 100, so the camera never frames less than a 100
            // m radius. Markers at 40 m and 70 m give 100; markers at 40 m and 350 m give 350.
            maxDistance = 100;
            for (int i = 0; i < lstLatLng.size(); i++) {
                double tempDistance = AMapUtils.calculateLineDistance(lstLatLng.get(i), _latLng);
                if (tempDistance >= maxDistance) {
                    maxDistance = tempDistance;
                    maxLatlng = lstLatLng.get(i);
                }
            }
        } else {
            // An empty list gives 0, which would shrink getBounds to a single point.
            // GetNearEventList calls this only when the event list, and so lstLatLng, is
            // non-empty.
            maxDistance = 0;
            maxLatlng = null;
        }
        return maxDistance;
    }

    /**
     * Stays null until a reply with a body arrives; mLocationListener uses that to decide whether
     * to load friends.
     */
    private ArrayList<NearbyFriend> nearbyFriendArrayList;

    /**
     * 加载好友
     */
    private void loadFriends(String lat, String lon) {
        // Sends lat and lon as strings. Radius and token are added only for a logged-in user.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("lat", lat);
        jsonObject.addProperty("lon", lon);
        if (mCommonKits.getCurrentUser() != null) {
            jsonObject.addProperty("radius", mCommonKits.getCurrentUser().getCalnoRexRadius());
            jsonObject.addProperty("token", mCommonKits.getCurrentUser().getToken());
        }
        Call<NearbyFriendResult> apiGetAllMyFriends = mCalnoRexAPIService.PostNearbyFriends(jsonObject);
        apiGetAllMyFriends.enqueue(new Callback<NearbyFriendResult>() {
            @Override
            public void onResponse(Call<NearbyFriendResult> call, Response<NearbyFriendResult> response) {
                if (response.body() != null) {
                    nearbyFriendArrayList = response.body().getFriends();
                    // Only a 200 reply with at least one friend rebuilds the strip. An empty list
                    // leaves the old entries in place.
                    if (response.code() == 200 && nearbyFriendArrayList != null && nearbyFriendArrayList.size() > 0) {
                        // Old entries are removed before the new ones are added, so repeated loads
                        // do not show a friend twice.
                        fragment_map_friends.removeAllViews();
                        for (final NearbyFriend nearbyFriend : nearbyFriendArrayList) {
                            final View view = getActivity().getLayoutInflater().inflate(R.layout.item_map_fragment_friends, null);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only logged-in users can start a chat
                                    if (mCommonKits.getCurrentUser() != null) {
                                        if (EMClient.getInstance().isLoggedInBefore()) {
                                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                                            intent.putExtra("userId", nearbyFriend.getUser_account());
                                            intent.putExtra("nickName", nearbyFriend.getSystem_name());
                                            intent.putExtra("chatType", 1);
                                            intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                                            intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                                            intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                                            MapFragment.this.getActivity().startActivity(intent);
                                        } else {
                                            EMClient.getInstance().login(mCommonKits.getCurrentUser().getUserAccount(), "123456", new EMCallBack() {
                                                @Override
                                                public void onSuccess() {
                                                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                                                    intent.putExtra("userId", nearbyFriend.getUser_account());
                                                    intent.putExtra("nickName", nearbyFriend.getSystem_name());
                                                    intent.putExtra("chatType", 1);
                                                    intent.putExtra("friendAvatar", Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                                                    intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                                                    intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                                                    MapFragment.this.getActivity().startActivity(intent);
                                                }

                                                @Override
                                                public void onProgress(int i, String s) {

                                                }

                                                @Override
                                                public void onError(int i, String s) {

                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            final ImageView item_friends_img = (ImageView) view.findViewById(R.id.item_friends_img);
                            TextView item_friends_tv = (TextView) view.findViewById(R.id.item_friends_tv);
                            // Distance is a whole number of metres held in a string. From 1000 up
                            // it is shown in whole km by integer division, so "850" shows as
                            // "850m" and "2500" as "2km".
                            if (Integer.parseInt(nearbyFriend.getDistance()) < 1000)
                                item_friends_tv.setText(nearbyFriend.getSystem_name() + "(" + nearbyFriend.getDistance() + "m)");
                            else
                                item_friends_tv.setText(nearbyFriend.getSystem_name() + "(" + Integer.parseInt(nearbyFriend.getDistance()) / 1000 + "km)");
                            TextView item_friends_time_tv = (TextView) view.findViewById(R.id.item_friends_time_tv);
                            // The online time is shown as minutes ago.
                            item_friends_time_tv.setText(nearbyFriend.getOnlinetime() + "分钟前");
                            ImageLoader.getInstance().displayImage(Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url(),
                                    item_friends_img, BaseAppliaction.getBaseApp().options, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String s, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                            // Rounded corners are applied to the loaded bitmap
                                            // before it is shown.
                                            item_friends_img.setImageBitmap(ImageUtil.getRoundCornerBitmap(bitmap));
                                        }

                                        @Override
                                        public void onLoadingCancelled(String s, View view) {

                                        }
                                    });
                            MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment_map_friends.addView(view);
                                }
                            });
                            // Fills the app-wide lookups keyed by account so chat screens can show
                            // this friend's avatar, name and id.
                            BaseAppliaction.userAvatarHashMap.put(nearbyFriend.getUser_account(), Host.RetrieveFile + "/" + nearbyFriend.getThumbnail_url());
                            BaseAppliaction.userNickNameHashMap.put(nearbyFriend.getUser_account(), nearbyFriend.getSystem_name());
                            HashMapUser.userIdHashMap.put(nearbyFriend.getUser_account(), nearbyFriend.getFid() + "");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NearbyFriendResult> call, Throwable throwable) {
                throwable.printStackTrace();
                ToastUtil.show(MapFragment.this.getActivity(), "网络错误，请稍后重试");
            }
        });
    }

    /**
     * Acts only on events with no chat room; events with a room are entered through ChatActivity
     * instead.
     */
    private void joinEvent(final Event mEvent, final int mAttendeeId) {
        // 仅处理无环信聊天室的活动
        if (TextUtils.isEmpty(mEvent.getEasemob_roomid())) {
            if (mEvent.getPassword() != null && mEvent.getPassword().length() >= 1) {
                final AlertDialog.Builder pwdAlert = new AlertDialog.Builder(getActivity());
                final EditText eventPwdEditText = new EditText(getActivity());
                eventPwdEditText.setTextSize(16);
                eventPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                eventPwdEditText.setTransformationMethod(new PasswordTransformationMethod());
                eventPwdEditText.setPadding(8, 0, 0, 0);

                pwdAlert.setPositiveButton(R.string.ok, null);
                pwdAlert.setNegativeButton(R.string.cancel, null);
                pwdAlert.setView(eventPwdEditText);
                final AlertDialog pwdAlertDialog = pwdAlert.create();
                pwdAlertDialog.setTitle(R.string.title_event_pwd);
                pwdAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button okBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String eventPwd = eventPwdEditText.getText().toString().trim();
                                if (eventPwd.isEmpty()) {
                                    eventPwdEditText.requestFocus();
                                    eventPwdEditText.setError(getString(R.string.error_msg_miss_required_field));
                                } else if (!eventPwd.equals(mEvent.getPassword())) {
                                    eventPwdEditText.requestFocus();
                                    eventPwdEditText.setError(getString(R.string.error_wrong_pwd));
                                } else {
                                    Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                                    Bundle mBundle = new Bundle();
                                    mBundle.putSerializable("Event", mEvent);
                                    // -1 means there is no attendee id, and the extra is then left
                                    // out.
                                    if (mAttendeeId != -1)
                                        mBundle.putInt("AttendeeId", mAttendeeId);
                                    chatIntent.putExtras(mBundle);
                                    startActivity(chatIntent);
                                    pwdAlertDialog.dismiss();
                                }
                            }
                        });

                        Button cancelBtn = pwdAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pwdAlertDialog.dismiss();
                            }
                        });
                    }
                });
                pwdAlertDialog.show();
            } else {//无密码
                Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("Event", mEvent);
                if (mAttendeeId != -1)
                    mBundle.putInt("AttendeeId", mAttendeeId);
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
            }
        }
    }

    /**
     * Returns null only while mEventList is null. An id with no match yields a new empty Event,
     * not null. With duplicate ids the last match wins because the loop does not stop early. Ids
     * are compared as strings, so "7" matches 7.
     */
    private Event GetEventById(String eventId) {
        Event event = null;
        if (mEventList != null) {
            event = new Event();
            for (Event _event : mEventList) {
                if (TextUtils.equals("" + _event.getmId(), eventId))
                    event = _event;
            }
        }
        return event;
    }

    /**
     * Same rules as GetEventById: null only when no list is loaded, an empty NearbyFriend when
     * nothing matches, and the last match wins.
     */
    private NearbyFriend GetNearbyFriend(String friendId) {
        NearbyFriend nearbyFriend = null;
        if (nearbyFriendArrayList != null && nearbyFriendArrayList.size() > 0) {
            nearbyFriend = new NearbyFriend();
            for (NearbyFriend friend : nearbyFriendArrayList) {
                if (TextUtils.equals("" + friend.getFid(), friendId))
                    nearbyFriend = friend;
            }
        }
        return nearbyFriend;
    }

    /**
     * 上传图片
     */
    private void updateUserThumbnail(File file) {
        // Needs a logged-in user. The image goes up as a multipart part together with the user's
        // token.
        Map<String, RequestBody> partMap = new HashMap<>();

        RequestBody pic = RequestBody.create(MediaType.parse("image/png"), file);
        // Used as a multipart part name, this key closes the name value and appends a filename,
        // giving name="user_thumbnail"; filename="<account>". The embedded quotes must stay
        // balanced or the header no longer parses.
        partMap.put("user_thumbnail\"; filename=\"" + mCommonKits.getCurrentUser().getUserAccount() + "\"", pic);
        Call<UpdateUserThumbnailResult> apiUpdateUserThumbnail = mCalnoRexAPIService.uploadUserThumbnail(partMap,
                mCommonKits.getCurrentUser().getToken()
        );

        apiUpdateUserThumbnail.enqueue(new Callback<UpdateUserThumbnailResult>() {
            @Override
            public void onResponse(Call<UpdateUserThumbnailResult> call, Response<UpdateUserThumbnailResult> response) {
                if (response.body() == null) {
                    try {
                        response.errorBody().string();
                        Snackbar.make(mDrawerLayout,
                                mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                                Snackbar.LENGTH_LONG)
                                .show();
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                } else if (response.body().getCode() == -1) {
                    // Code -1 counts as a server error, and nothing is stored.
                    Snackbar.make(mDrawerLayout,
                            mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                            Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    // On success the new path is saved locally and in the avatar map, and the
                    // friend strip reloads when a position is known.
                    User currentUser = mCommonKits.getCurrentUser();
                    currentUser.setThumbnailUrl(response.body().getFile().getFilePath());
                    mCommonKits.updateLocalUserInfo(currentUser);
                    BaseAppliaction.getBaseApp().userAvatarHashMap.put(currentUser.getUserAccount(), Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                    if (mAddressinfo != null)
                        loadFriends(mAddressinfo.getLat() + "", mAddressinfo.getLon() + "");
                }
                // Clean temp file
                if (mTempFile != null) {
                    // The temp file is deleted on every outcome. Clearing mTempFile lets
                    // loadLocalUserInfo load the server thumbnail again.
                    mTempFile.delete();
                    mTempFile = null;
                }
            }

            @Override
            public void onFailure(Call<UpdateUserThumbnailResult> call, Throwable throwable) {
                // Clean temp file
                if (mTempFile != null) {
                    mTempFile.delete();
                    mTempFile = null;
                }

                Snackbar.make(mDrawerLayout,
                        mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError),
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void loadLocalUserInfo() {
        // Load local user info, skipped while a new thumbnail is being uploaded
        if (mTempFile == null && mCommonKits.getCurrentUser() != null) {
            txt_user_name.setText(mCommonKits.getCurrentUser().getNickName());
            // Load user thumbnail image
            if (mCommonKits.getCurrentUser().getThumbnailUrl() != null &&
                    !mCommonKits.getCurrentUser().getThumbnailUrl().isEmpty()) {
                // With no thumbnail URL the default image is shown. The same image is the
                // placeholder while a URL loads.
                Glide.with(this)
                        .load(Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .override(256, 256)
                        .placeholder(R.mipmap.woniu)
                        .into(mUserThumbnailImageView);
            } else {
                Glide.with(this)
                        .load(R.mipmap.woniu)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .override(256, 256)
                        .into(mUserThumbnailImageView);
            }
        }
    }

    /*****************************************************
     * 加载帧动画
     *****************************************************/
    //wave
    private void initView(View view) {
        // Finds the views used by the ripple, the friend strip, offline mode and the badges.
        map_online_fl = (FrameLayout) view.findViewById(R.id.map_online_fl);

        fragment_map_rl = (RelativeLayout) view.findViewById(R.id.fragment_map_rl);
        mWave1 = (ImageView) view.findViewById(R.id.wave1);
        mWave2 = (ImageView) view.findViewById(R.id.wave2);

        // Each ring needs its own AnimationSet so the two can start at different times.
        mAnimationSet1 = initAnimationSet();
        mAnimationSet2 = initAnimationSet();

        // calnorex Button
        fragment_map_calnorex = (ImageButton) view.findViewById(R.id.fragment_map_calnorex);
        fragment_map_calnorex.setOnClickListener(this);

        //附近好友列表
        hscroll = (HorizontalScrollView) view.findViewById(R.id.hscroll);
        fragment_map_friends = (LinearLayout) view.findViewById(R.id.fragment_map_friends);

        heiwu_rl = (RelativeLayout) view.findViewById(R.id.heiwu_rl);
        fragment_map_heiwu = (Button) view.findViewById(R.id.fragment_map_heiwu);
        // The offline-mode button opens the same fixed room as the create button's long press.
        fragment_map_heiwu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatIntent = new Intent(getActivity(), ChatGroup.class);
                Bundle mBundle = new Bundle();
                Event event = new Event();
                event.setmEventName(MapFragment.this.getString(R.string.label_red_light_room));
                event.setmId(-1);
                event.setmTransferServiceUUID("E20A39F4-73F5-4BC4-A12F-17D1AD07A961");
                mBundle.putSerializable("Event", event);
                chatIntent.putExtras(mBundle);
                startActivity(chatIntent);
            }
        });

        //标题
        toolbar_layout = (LinearLayout) view.findViewById(R.id.toolbar_layout);

        // 消息状态通知
        fragment_map_message_tv = (TextView) view.findViewById(R.id.fragment_map_message_tv);
        fragment_map_friends_tv = (TextView) view.findViewById(R.id.fragment_map_friends_tv);
    }

    /**
     * One ripple ring grows fivefold about its centre while fading from 1.0 to 0.1 over 2000 ms,
     * and repeats until clearAnimation.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet as = new AnimationSet(true);

        ScaleAnimation sa = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(2000);
        sa.setRepeatCount(Animation.INFINITE);//无限重复

        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
        aa.setDuration(2000);
        aa.setRepeatCount(Animation.INFINITE);//无限重复

        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    //让动画运行的方法
    private void showWaveAnimation() {
        mWave1.startAnimation(mAnimationSet1);

        // The second ring starts OFFSET = 1000 ms after the first. With a 2000 ms cycle that keeps
        // the rings half a cycle apart, so one is large and faint while the other is small and
        // bright.
        mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, OFFSET);
    }

    /**
     * Message codes for mHandler; OFFSET is in milliseconds.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int MSG_WAVE3_ANIMATION = 3;
    private static final int OFFSET = 1000;

    // 延时启动第二层水波纹
    private Handler mHandler = new Handler() {
        // Starts the second ring when the delayed message from showWaveAnimation arrives. Other
        // codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave2.startAnimation(mAnimationSet2);
                    break;
                default:
                    break;
            }
        }
    };

    //去除动画
    private void clearWaveAnimation() {
        mWave1.clearAnimation();
        mWave2.clearAnimation();
    }

    /**********************************************************************************************/


    /**********************************************************************************************
     * 订阅事件
     **********************************************************************************************/
    private boolean isShowInfo;
    /**
     * Options for the hidden self marker built on the first fix.
     */
    private MarkerOptions markerOptions;
    /**
     * True until the first successful fix; see mLocationListener.
     */
    private boolean isFirstLocation = true;
    /**
     * The user's own marker, which marker clicks skip. It is replaced whenever GetNearEventList
     * redraws.
     */
    private Marker markeself;
    private BaseAppliaction appliaction;
    /**
     * Registered with the application in onCreate. The application posts refreshMainMessageUI and
     * refreshMainFriendUI here to show the message and friend badges.
     */
    private Handler handlerRefreshUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == BaseAppliaction.refreshMainMessageUI) {
                fragment_map_message_tv.setVisibility(View.VISIBLE);
            } else if (msg.what == BaseAppliaction.refreshMainFriendUI) {
                fragment_map_friends_tv.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 0 means the next online message relocates once. It becomes 1 after that and returns to 0
     * when the network drops.
     */
    private int isLocation = 0;
    // 网络状态变化后刷新界面,恢复联网后重新定位一次
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 means offline and 2 means online, as sent by ConnectionChangeReceiver.
            if (msg.what == 1) {
                changeNetView();
            } else if (msg.what == 2) {
                changeNetView();
                // Only the first online message after a drop relocates. Repeated connectivity
                // broadcasts just refresh the views.
                if (isLocation == 0) {
                    //初始化定位
                    final AMapLocationClient aMapLocationClient = new AMapLocationClient(getActivity());
                    //设置定位参数
                    AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
                    aMapLocationClientOption.setOnceLocation(true);
                    aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    aMapLocationClient.setLocationOption(aMapLocationClientOption);
                    aMapLocationClient.setLocationListener(new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation aMapLocation) {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 17f));
                            mListener.onLocationChanged(aMapLocation);
                            JsonObject Location = new JsonObject();
                            Location.addProperty("lat", aMapLocation.getLatitude());
                            Location.addProperty("lon", aMapLocation.getLongitude());
                            Location.addProperty("device_type", 2);
                            Log.e("MapFragment", "lat:" + aMapLocation.getLatitude() + ",lon:" + aMapLocation.getLongitude());
                            if (aMapLocationClient.isStarted()) {
                                aMapLocationClient.stopLocation();
                            }
                            GetNearEventList(Location);
                            getFriendsEventList(Location);
                            loadFriends(aMapLocation.getLatitude() + "", aMapLocation.getLongitude() + "");
                        }
                    });
                    aMapLocationClient.startLocation();
                    isLocation = 1;
                }
            }
        }
    };
}
