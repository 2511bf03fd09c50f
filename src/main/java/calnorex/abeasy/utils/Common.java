/*
 * Gathers helpers used across the app: device-info reporting to the server, input checks, network
 * state, alert text, phone masking, bitmap encoding and local database access. The constructor
 * builds its own SqliteDatabaseHelper and its own Retrofit-based CalnoRexAPIService, so each
 * instance holds separate ones. recordDeviceInfo builds its request with prepareDeviceInfo, which
 * reads telephony, connectivity, Wi-Fi and package data through the stored context, sends it
 * asynchronously and saves the returned device id in SharedPreferences. The user and event-message
 * methods pass straight through to the database helper.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.SimpleResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Common {

    private Context mContext;
    private SqliteDatabaseHelper mSqliteDatabaseHelper;
    private CalnoRexAPIService mCalnoRexAPIService;

    public Common(Context context) {
        this.mContext = context;
        this.mSqliteDatabaseHelper = new SqliteDatabaseHelper(context);
        // A new OkHttp client and Retrofit instance are built for every Common, not shared between
        // them.
        this.mCalnoRexAPIService = getRetrofit().create(CalnoRexAPIService.class);
    }

    /**
     * Returns an object with two string properties, device and action, each holding
     * Gson-serialized JSON text rather than nested objects; any exception thrown while reading
     * services or package data yields null.
     */
    public JsonObject prepareDeviceInfo(String action, String feature, long userid, String mobile, String push_clientid) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            //imei
            JsonObject device = new JsonObject();
            // Both imei and uuid carry the telephony device id, or an empty string when it is null
            // or empty.
            device.addProperty("imei", telephonyManager.getDeviceId() != null && !telephonyManager.getDeviceId().isEmpty() ? telephonyManager.getDeviceId() : "");
            // The imsi field carries Settings.Secure.ANDROID_ID.
            device.addProperty("imsi", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            device.addProperty("model", android.os.Build.MODEL);
            device.addProperty("vendor", android.os.Build.MANUFACTURER);
            device.addProperty("uuid", telephonyManager.getDeviceId() != null && !telephonyManager.getDeviceId().isEmpty() ? telephonyManager.getDeviceId() : "");
            device.addProperty("mac_addr", getMacAddress(mContext));
            device.addProperty("push_clientid", push_clientid);
            device.addProperty("device_os_language", Locale.getDefault().getLanguage());
            device.addProperty("device_os_version", android.os.Build.VERSION.RELEASE);
            device.addProperty("device_os_name", "Android");
            device.addProperty("device_os_vendor", "Google");
            //version info
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            device.addProperty("app_version", packageInfo.versionName);

            device.addProperty("user_id", userid);
            device.addProperty("app_type", 0);
            device.addProperty("mobile", mobile);
            // device_address comes from SharedPreferences under the key deviceaddress.
            device.addProperty("device_address", SharedPreferencesUtils.getString(mContext, "deviceaddress"));
            String[] network = new String[]{"Unknow", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPA+"};
            //action
            JsonObject deviceAction = new JsonObject();
            // The action text is action, feature and versionName joined by single spaces.
            deviceAction.addProperty("action", action + " " + feature + " " + packageInfo.versionName);
            // Without an active network the network property is left out; Wi-Fi reports its type
            // name alone, other networks the type and subtype, such as "MOBILE: LTE".
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    deviceAction.addProperty("network", networkInfo.getTypeName());
                } else
                    deviceAction.addProperty("network", networkInfo.getTypeName() + ": " + networkInfo.getSubtypeName());
            }

            JsonObject object = new JsonObject();
            // Each inner object is turned into a JSON string here, so the server receives it as
            // escaped text.
            object.addProperty("device", new Gson().toJson(device));
            object.addProperty("action", new Gson().toJson(deviceAction));
            return object;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Looks for the interface named wlan0 and formats its hardware address; otherwise asks
     * WifiManager.
     */
    private String getMacAddress(Context context) {
        String macAddr = null;
        try {
            String wifiInterfaceName = "wlan0";
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface iF = en.nextElement();
                if (iF.getName().equalsIgnoreCase(wifiInterfaceName)) {
                    byte[] addr = iF.getHardwareAddress();
                    if (addr == null || addr.length == 0) {
                        // This return skips the WifiManager fallback below, so a wlan0 interface
                        // without an address gives null.
                        return null; // No mac address.
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // Each byte becomes two uppercase hex digits and a colon; six bytes give
                        // 18 characters, 17 after the trailing colon is deleted.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddr = buf.toString();
                    break;
                }
            }
        } catch (SocketException ignored) {
        }

        // fall back to the address reported by WifiManager
        if (TextUtils.isEmpty(macAddr)) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            macAddr = wifiInfo.getMacAddress();
        }
        return macAddr;
    }

    public boolean isMobileNO(String mobiles) {
        // matches needs the whole string to fit: a 1, then one of 3, 5, 7 or 8, then nine digits,
        // eleven digits in all.
        String telRegex = "[1][3578]\\d{9}";
        return !(mobiles == null || mobiles.equals("")) && mobiles.matches(telRegex);
    }

    public boolean isCaptcha(String captcha) {
        // Only the length is checked: any six characters pass, digits or not.
        return !(captcha == null) && captcha.length() == 6;
    }

    public boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = true;
        // No active network counts as unavailable; otherwise the answer is whether that network is
        // connected.
        if (con.getActiveNetworkInfo() != null) {
            ret = con.getActiveNetworkInfo().isConnected();
        } else {
            ret = false;
        }
        return ret;
    }

    public String getAlertMessageBaseType(Enums.AlertType alertType) {
        String message = "";
        // Both current AlertType constants have their own text; default covers any constant not
        // listed.
        switch (alertType) {
            case AppInternalError:
                message = mContext.getString(R.string.alert_app_internal_error);
                break;
            case RemoteServerError:
                message = mContext.getString(R.string.alert_server_error);
                break;
            default:
                message = mContext.getString(R.string.alert_unknown_situation);
        }
        return message;
    }

    public String markMobile(String mobile) {
        // For an 11-digit number the first three and last four digits remain with four stars
        // between, 11 characters in all; input shorter than 7 characters throws
        // StringIndexOutOfBoundsException.
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public String Bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 40 keeps the string small, and Base64.DEFAULT wraps the output with line
        // breaks.
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }


    public void recordDeviceInfo(final Context context, String action, String feature, long userid, String mobile, String push_clientid) {
        JsonObject param = prepareDeviceInfo(action, feature, userid, mobile, push_clientid);
        // The call is queued asynchronously, so this method returns before the server answers.
        Call<SimpleResult> apiDevice = mCalnoRexAPIService.Device(param);
        apiDevice.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                // Only a response with a body updates the stored device id; error responses and
                // failures are ignored.
                if ((response != null) && (response.body() != null)) {
                    SharedPreferencesUtils.putInt(context, "deviceid", response.body().getDeviceId());
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });

    }

    private Retrofit getRetrofit() {
        // The interceptor passes each request through unchanged.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request());
                    }
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    /**
     * prepare current logged in user from local db
     */
    public User getCurrentUser() {
        // This and the methods below delegate to SqliteDatabaseHelper and return its results
        // unchanged.
        return this.mSqliteDatabaseHelper.getUser();
    }

    public long storeLoggedInUserInfo(User user) {
        return mSqliteDatabaseHelper.insertUser(user);
    }

    public int removeLocalUserInfo() {
        return this.mSqliteDatabaseHelper.deleteUser();
    }

    public int updateLocalUserInfo(User user) {
        return this.mSqliteDatabaseHelper.updateUser(user);
    }

    public long InsertEventMessage(EventMessage eventMessage) {
        return this.mSqliteDatabaseHelper.insertEventMessage(eventMessage);
    }

    public List<EventMessage> GetEventMessageList(long eventId, int pageIndex) {
        return this.mSqliteDatabaseHelper.getAllEventMessages(eventId, pageIndex);
    }

    public boolean IsExistsEventMessage(String timeStamp) {
        return this.mSqliteDatabaseHelper.IsExistsEventMessage(timeStamp);
    }

    public boolean IsExistsEventMessageByCreatedTime(long eventId, String time) {
        return this.mSqliteDatabaseHelper.IsExistsEventMessageByCreatedTime(eventId, time);
    }

    public boolean IsExistsEventMessageSystem(long id, String messageContent) {
        return this.mSqliteDatabaseHelper.IsExistsEventMessageSystem(id, messageContent);
    }

    public int DeleteEventById(long eventId) {
        return this.mSqliteDatabaseHelper.DeleteEventById(eventId);
    }
}
