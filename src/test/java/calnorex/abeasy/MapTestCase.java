package calnorex.abeasy;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Map;

import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.model.Event;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.utils.Common;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.robolectric.Shadows.shadowOf;

/** The map screen at a simulated position, with users and events seeded through the server's API. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapTestCase extends AppTestCase {
    /**
     * The map position for every test; users and events are seeded relative to it.
     */
    static final double LAT = 39.9;
    static final double LON = 116.4;
    /**
     * startMap grants these before launch, so its callers never answer a permission request.
     */
    static final String[] MAP_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    protected final Application mApp = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> mController;
    protected MainActivity mMain;

    /**
     * Builds a new client on each call; tests seed and query the app's server through its own API.
     */
    protected static CalnoRexAPIService api() {
        return new Retrofit.Builder().baseUrl(Host.BaseUrl).addConverterFactory(GsonConverterFactory.create())
                .build().create(CalnoRexAPIService.class);
    }

    /** A registered user with a nickname and a chat account, online at the given position. */
    protected static User user(String mobile, String name, double lat, double lon) throws Exception {
        JsonObject given = new JsonObject();
        given.addProperty("mobile", mobile);
        given.addProperty("password", "pw1234");
        JsonObject body = new JsonObject();
        body.add("user", given);
        // The token returned here authorises every later call made for this user.
        User user = api().Register(body).execute().body().getUser();
        JsonObject info = new JsonObject();
        info.addProperty("systemName", name);
        info.addProperty("token", user.getToken());
        api().CompleteUserInfoDetails(info).execute();
        JsonObject status = new JsonObject();
        status.addProperty("lat", lat);
        status.addProperty("lon", lon);
        status.addProperty("token", user.getToken());
        api().UpdateUserStatus(status).execute();
        // Sets locally the name that was just sent to the server.
        user.setNickName(name);
        // This password matches the one the second phone logs in with in the badge test.
        EMClient.getInstance().createAccount(user.getUserAccount(), "123456");
        return user;
    }

    /** Logs the user in on this phone, as the login screen leaves it. */
    protected void loggedIn(User user) {
        // Must run before startMap, as every caller does.
        new Common(mApp).storeLoggedInUserInfo(user);
    }

    /**
     * An event of the owner's near the map position: type 2 gets a chat room, type 3 none (and stands apart). Both
     * stand far enough from the map position that the app's random marker offset (up to 0.002 degrees) never puts
     * them under the user's own marker, which is drawn on top and would take the tap.
     */
    protected static Event event(User owner, String name, int type, String password) throws Exception {
        JsonObject event = new JsonObject();
        event.addProperty("event_name", name);
        event.addProperty("device_type", type);
        // 0.004 degrees is about 440 m, twice the largest random marker offset; type 2 goes north,
        // type 3 south.
        event.addProperty("loc_lat", type == 2 ? LAT + 0.004 : LAT - 0.004);
        event.addProperty("loc_lon", LON + 0.001);
        event.addProperty("event_password", password);
        JsonObject body = new JsonObject();
        body.add("event", event);
        body.addProperty("token", owner.getToken());
        return api().CreateEvent(body).execute().body().getmEvent().getEvent();
    }

    protected static Event event(User owner, Map<String, RequestBody> parts) throws Exception {
        // The owner's token goes as its own argument, apart from the parts.
        return api().CreateEvent(parts, owner.getToken()).execute().body().getmEvent().getEvent();
    }

    /** Starts the app with the map permissions granted. */
    protected MapFragment startMap() {
        // Permissions are granted before setup, because setup runs the activity all the way
        // through onResume.
        shadowOf(mApp).grantPermissions(MAP_PERMISSIONS);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        idle();
        return map();
    }

    protected MapFragment map() {
        return (MapFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected AMap aMap() {
        // The map fragment is looked up by its class's simple name as its tag.
        return ((SupportMapFragment) map().getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName())).getMap();
    }

    /** A GPS fix at the position, as the phone reports it. */
    protected void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both timestamps come from the current clocks, so each fix is newer than the one before
        // it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected Marker marker(Event event) {
        for (Marker marker : aMap().getMapScreenMarkers()) {
            // Event markers carry an object string that starts with "活动!" followed by the event
            // id.
            if (String.valueOf(marker.getObject()).startsWith("活动!" + event.getmId())) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the map just above the point (markers stand on their position), as a finger does. */
    protected void tapMap(Point point) {
        // The map's own view is the first child of the map fragment's view.
        View mapView = ((ViewGroup) map().getChildFragmentManager()
                .findFragmentByTag(SupportMapFragment.class.getSimpleName()).getView()).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // One second of looper time lets the tap's handling finish before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void tap(Marker marker) {
        Point point = aMap().getProjection().toScreenLocation(marker.getPosition());
        // Moving 5 px up hits the marker's body, which stands above its position.
        point.y -= 5;
        tapMap(point);
    }

    /**
     * Consumes one started intent; returns null when none is left.
     */
    protected Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Waits for the screen the app starts next. */
    protected Intent started() {
        // A one-element array lets the lambda keep the intent it took.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** Lets the server's answers to what the screen asked arrive (a short while on the loopback). */
    protected static void settle() {
        // Lets 400 ms of wall time pass while the main looper keeps running.
        long end = System.currentTimeMillis() + 400;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
