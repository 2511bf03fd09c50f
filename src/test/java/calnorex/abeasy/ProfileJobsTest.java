/*
 * Drives MainActivity under Robolectric as a logged-in user and checks what the drawer's screens
 * save. logIn registers a fresh account and stores it locally before a test builds the activity,
 * so the app starts logged in. Tests call start, open a drawer item, fill views of the current top
 * fragment through view, click, and then wait with idleUntil on the stored user before asserting.
 * tap and shows search the whole window by text prefix, so they reach drawer items, dialogs and
 * pickers as well as fragments.
 */
package calnorex.abeasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.LawFragment;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.fragment.RegisterStepOneFragment;
import calnorex.abeasy.fragment.RegisterStepThreeFragment;
import calnorex.abeasy.fragment.RegisterStepTwoFragment;
import calnorex.abeasy.fragment.ResetPasswordFragment;
import calnorex.abeasy.fragment.UpdateMobileFragment;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.utils.Common;
import calnorex.server.ApiServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's profile and settings screens against the server stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTestCase {

    /**
     * Reads and writes the locally stored user; tests check saves through getCurrentUser rather
     * than through the views.
     */
    private Common mCommon;
    /**
     * The user as the registration response returned it; some tests edit it and store it again
     * before start.
     */
    private User mUser;
    /**
     * Set by start; helpers that read the screen need start to have run first.
     */
    private MainActivity mMain;

    /** Registers through the app's Retrofit service and stores the user as LoginFragment does. */
    @Before
    public void logIn() throws IOException {
        // Called synchronously with execute, so the account exists before any test body runs.
        CalnoRexAPIService api = new Retrofit.Builder().baseUrl(Host.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create()).build().create(CalnoRexAPIService.class);
        User user = new User();
        user.setMobile("13800138000");
        user.setPassword("secret1");
        // Radius is in metres; tests expect 5000 to show as 5 on the range screen.
        user.setCalnoRexRadius(5000);
        JsonObject body = new JsonObject();
        // The user goes into the body as a JSON string under the key user, not as a nested object.
        body.addProperty("user", new Gson().toJson(user));
        mUser = api.Register(body).execute().body().getUser();
        mCommon = new Common(RuntimeEnvironment.getApplication());
        // Stored here so MainActivity, built later in start, finds a logged-in user.
        mCommon.storeLoggedInUserInfo(mUser);
    }

    private static void idle() {
        // Runs the main-looper tasks already due, such as fragment transactions posted by clicks;
        // it does not wait for other threads, which is why saves are followed by idleUntil.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup drives create, start, postCreate, resume and visible; idle then runs what those
        // steps posted.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Opens the drawer from the toolbar and taps the item whose title starts with the given text. */
    private void drawer(String item) {
        // Items match by prefix, so 范围 or the account line finds its row.
        mMain.findViewById(R.id.img_user_setting).performClick();
        tap(item);
    }

    /** Taps the shown text (or its nearest clickable parent), as a finger would. */
    private void tap(String text) {
        View view = find(mMain.getWindow().getDecorView(), text);
        assertNotNull("not on screen: " + text, view);
        // A matching TextView may have no listener of its own; the loop climbs to the nearest
        // ancestor that has one and clicks that.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private boolean shows(String text) {
        return find(mMain.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // Matches by prefix and only on shown views, so text inside hidden or GONE views never
        // matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first, so the view drawn on top wins when two shown
            // views carry the same text, e.g. a picker list over the screen that opened it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Fragment top() {
        // The fragment now in fragmentContainer; screen changes are asserted by its type.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private <T extends View> T view(int id) {
        // Looks up ids inside the top fragment's view only, so the same id in the drawer or an
        // older fragment is not picked; the fragment must have a view.
        return top().getView().findViewById(id);
    }

    @Test
    public void personalInfoIsSaved() {
        start();
        drawer("个人信息");
        // The account label shows exactly what registration returned.
        assertEquals(mUser.getUserAccount(), ((TextView) view(R.id.user_account)).getText().toString());
        ((EditText) view(R.id.user_nick_name)).setText("小明");
        ((Spinner) view(R.id.spinner_gender)).setSelection(1);
        ((Spinner) view(R.id.spinner_age)).setSelection(15);
        view(R.id.update_userinfo_user_confirm).performClick();
        // Waits on the stored copy, which changes only once the save completes, not on the field.
        idleUntil(() -> "小明".equals(mCommon.getCurrentUser().getNickName()));

        User saved = mCommon.getCurrentUser();
        assertEquals("小明", saved.getNickName());
        // Gender is saved as the spinner position itself: position 1 gives 1.
        assertEquals(1, saved.getGender());
        // Position 15 of the age spinner is expected to save as age 25, an offset of 10.
        assertEquals(25, saved.getAge());
        // Saving profile details must leave the discovery radius as registered.
        assertEquals(5000, saved.getCalnoRexRadius());
        // Reopening the drawer checks that the header reads the saved nickname, not the one shown
        // at start.
        mMain.findViewById(R.id.img_user_setting).performClick();
        assertTrue(shows("小明"));   // the drawer header
    }

    @Test
    public void regionIsPickedCountryStateCityAndSaved() {
        start();
        drawer("个人信息");
        ((EditText) view(R.id.user_nick_name)).setText("小明");
        // Opens the region picker; the three taps narrow country, then state, then city.
        view(R.id.linear_address).performClick();
        idle();
        tap("中国");
        tap("广东");
        tap("深圳");
        // The field shows state and city only, while the stored region keeps the country too: 广东
        // 深圳 on screen, 中国 广东 深圳 saved.
        assertEquals("广东 深圳", ((TextView) view(R.id.txt_region)).getText().toString());
        view(R.id.update_userinfo_user_confirm).performClick();
        idleUntil(() -> "中国 广东 深圳".equals(mCommon.getCurrentUser().getRegion()));
        assertEquals("中国 广东 深圳", mCommon.getCurrentUser().getRegion());

        // Back in, the picker shows the chosen country on its banner; a country without states is chosen at once.
        drawer("个人信息");
        assertEquals("广东 深圳", ((TextView) view(R.id.txt_region)).getText().toString());
        view(R.id.linear_address).performClick();
        idle();
        assertTrue(shows("已选区域"));
        tap("新加坡");
        // With no states to pick, the field shows only the country name.
        assertEquals("新加坡", ((TextView) view(R.id.txt_region)).getText().toString());
    }

    @Test
    public void regionIsPickedDuringRegistration() {
        // Without a stored user the settings button raises a dialog instead of the drawer; its
        // positive button leads to login.
        mCommon.removeLocalUserInfo();
        start();
        mMain.findViewById(R.id.img_user_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        view(R.id.text_view_register).performClick();
        idle();
        ((EditText) view(R.id.edit_text_mobile)).setText("13900139000");
        ((EditText) view(R.id.edit_text_password)).setText("secret1");
        ((EditText) view(R.id.edit_text_confirm_password)).setText("secret1");
        view(R.id.button_next).performClick();
        idleUntil(() -> top() instanceof RegisterStepTwoFragment);
        view(R.id.button_captcha).performClick();
        // The code is read back from ApiServer once issued for this mobile and typed in as a user
        // would.
        idleUntil(() -> ApiServer.getCaptcha("13900139000") != null);
        ((EditText) view(R.id.edit_text_captcha)).setText(ApiServer.getCaptcha("13900139000"));
        view(R.id.button_sign_up).performClick();
        idleUntil(() -> top() instanceof RegisterStepThreeFragment);

        ((EditText) view(R.id.edit_text_nick_name)).setText("小红");
        ((EditText) view(R.id.edit_text_calnorex_radius)).setText("5");
        view(R.id.linear_address).performClick();
        idle();
        tap("中国");
        tap("广东");
        tap("深圳");
        view(R.id.button_update).performClick();
        // Finishing step three lands on the map.
        idleUntil(() -> top() instanceof MapFragment);
        // Saved in full, as user info saves it, so the picker can reopen it later.
        assertEquals("中国 广东 深圳", mCommon.getCurrentUser().getRegion());
    }

    @Test
    public void discoveryRangeIsSaved() {
        start();
        drawer("范围");
        EditText radius = view(R.id.userinfo_calnorex_et);
        // The stored 5000 m shows as 5 in kilometres; typing 8 saves 8000.
        assertEquals("5", radius.getText().toString());
        radius.setText("8");
        view(R.id.update_userinfo_areas_confirm).performClick();
        idleUntil(() -> mCommon.getCurrentUser().getCalnoRexRadius() == 8000);
        assertEquals(8000, mCommon.getCurrentUser().getCalnoRexRadius());
        // Saving the range keeps the stranger switch on when it was on.
        assertEquals(1, mCommon.getCurrentUser().getDiscoverableForStranger());
    }

    @Test
    public void discoveryRangeIsCheckedOnlyWhileDiscoverable() {
        start();
        drawer("范围");
        EditText radius = view(R.id.userinfo_calnorex_et);
        View confirm = view(R.id.update_userinfo_areas_confirm);
        radius.setText("");
        confirm.performClick();
        // An empty field fails as missing and 101 fails the range check, so neither click saves.
        assertEquals(mMain.getString(R.string.error_msg_miss_required_field), radius.getError().toString());
        radius.setText("101");
        confirm.performClick();
        assertEquals(mMain.getString(R.string.error_msg_calnorex_radius_desc), radius.getError().toString());

        ((Switch) view(R.id.switch_discoverable_stranger)).setChecked(false);
        // Turning discovery off hides the radius field, and the click then saves although the
        // field still holds 101.
        assertEquals(View.GONE, radius.getVisibility());
        confirm.performClick();
        idleUntil(() -> mCommon.getCurrentUser().getDiscoverableForStranger() == 0);
        assertEquals(0, mCommon.getCurrentUser().getDiscoverableForStranger());
        // The radius stays 5000: the rejected 101 is not saved while discovery is off.
        assertEquals(5000, mCommon.getCurrentUser().getCalnoRexRadius());
    }

    @Test
    public void aRangeUnderAKilometreIsSavedUnchanged() {
        // Stored before start so the screen opens with a 500 m radius and discovery off.
        mUser.setCalnoRexRadius(500);
        mUser.setDiscoverableForStranger(0);
        mCommon.updateLocalUserInfo(mUser);
        start();
        drawer("范围");
        // Below a kilometre the field shows metres as they are, 500 rather than 0.5.
        assertEquals("500", ((EditText) view(R.id.userinfo_calnorex_et)).getText().toString());
        view(R.id.update_userinfo_areas_confirm).performClick();
        idleUntil(() -> top() instanceof MapFragment);
        // Saving unchanged keeps 500, not 500 times 1000.
        assertEquals(500, mCommon.getCurrentUser().getCalnoRexRadius());
    }

    @Test
    public void aRangeSavedAfterLeavingTheScreenIsKept() {
        start();
        drawer("范围");
        ((EditText) view(R.id.userinfo_calnorex_et)).setText("8");
        view(R.id.update_userinfo_areas_confirm).performClick();
        // Leaving before the save completes must not drop its result, and back still lands on the
        // map.
        mMain.onBackPressed();
        idleUntil(() -> mCommon.getCurrentUser().getCalnoRexRadius() == 8000);
        assertEquals(8000, mCommon.getCurrentUser().getCalnoRexRadius());
        assertTrue(top() instanceof MapFragment);
    }

    @Test
    public void radarSettingsAreSavedAfterConfirming() {
        start();
        drawer("雷达设置");
        // The spinner opens on the stored 5000 m.
        assertEquals("5000m", ((Spinner) view(R.id.spinner_distance)).getSelectedItem().toString());
        ((Switch) view(R.id.switch_compat)).setChecked(false);
        ((Spinner) view(R.id.spinner_distance)).setSelection(4);
        view(R.id.btn_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mMain.getString(R.string.alert_msg_save_radar_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 4 of the distance spinner is expected to save 20000 m, and the switch turned
        // off saves discoverable 0.
        idleUntil(() -> mCommon.getCurrentUser().getCalnoRexRadius() == 20000);

        assertEquals(20000, mCommon.getCurrentUser().getCalnoRexRadius());
        assertEquals(0, mCommon.getCurrentUser().getDiscoverableForStranger());
        assertTrue(top() instanceof MapFragment);
    }

    @Test
    public void qrCardCarriesMyAccount() throws Exception {
        start();
        drawer("泛泛号:  " + mUser.getUserAccount());
        assertEquals(mUser.getUserAccount(), ((TextView) view(R.id.user_qrcode_calnorex)).getText().toString());

        // The class runs in NATIVE graphics mode so this bitmap holds real pixels to decode.
        Bitmap code = ((BitmapDrawable) ((ImageView) view(R.id.user_qrcode_img_content)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing reads the ARGB pixels through a luminance source and hybrid binarizer; decode
        // throws NotFoundException when no code is found, failing the test.
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals(mUser.getUserAccount(), read);
    }

    @Test
    public void accountAndSecurityMenuOpensMobileAndPasswordScreens() {
        start();
        drawer("账户安全");
        assertTrue(shows("账号设置与安全"));
        view(R.id.safe_password_mobile).performClick();
        idle();
        assertTrue(top() instanceof UpdateMobileFragment);
        // Back returns to the menu so the second item can be tapped.
        mMain.onBackPressed();
        idle();
        view(R.id.safe_password).performClick();
        idle();
        assertTrue(top() instanceof ResetPasswordFragment);
    }

    @Test
    public void termsOpenFromDrawerLoginAndRegistration() {
        start();
        drawer("隐私条款");
        assertTrue(top() instanceof LawFragment);
        assertTrue(shows("服务条款") && shows("隐私政策"));
        mMain.onBackPressed();
        idle();

        // Logged out, the drawer button leads to the login screen and on to registration.
        tap("退出登录");
        // Once logged out, the settings button shows the login prompt instead of the drawer.
        mMain.findViewById(R.id.img_user_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top() instanceof LoginFragment);
        view(R.id.txt_law).performClick();
        idle();
        assertTrue(top() instanceof LawFragment);
        // Back returns to login, from where registration step one offers its own terms link.
        mMain.onBackPressed();
        idle();
        view(R.id.text_view_register).performClick();
        idle();
        assertTrue(top() instanceof RegisterStepOneFragment);
        view(R.id.txt_law).performClick();
        idle();
        assertTrue(top() instanceof LawFragment);
    }

    /** Taps the drawer's avatar and answers the gallery with a picture (Robolectric's MediaStore hands a bitmap). */
    private void pickAvatar() {
        // The click must start a pick for result with ACTION_GET_CONTENT; receiveResult then hands
        // back the URI as if the gallery had answered.
        mMain.findViewById(R.id.image_user_thumbnail).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void avatarIsUploadedAndServedBack() throws IOException {
        start();
        mMain.findViewById(R.id.img_user_setting).performClick();
        ImageView header = mMain.findViewById(R.id.image_user_thumbnail);
        // The header first gets a placeholder; keeping that drawable lets the later wait tell a
        // new image apart by identity.
        idleUntil(() -> header.getDrawable() != null);
        Drawable placeholder = header.getDrawable();
        assertNotNull(placeholder);
        pickAvatar();
        // Two waits: first for the stored thumbnail name from the upload, then for the header to
        // show a different drawable.
        idleUntil(() -> !mCommon.getCurrentUser().getThumbnailUrl().isEmpty());
        idleUntil(() -> header.getDrawable() != null && header.getDrawable() != placeholder);
        assertTrue(header.getDrawable() != null && header.getDrawable() != placeholder);

        // The served URL is RetrieveFile, a slash, then the stored thumbnail name; the app caches
        // the same string per account.
        String url = Host.RetrieveFile + "/" + mCommon.getCurrentUser().getThumbnailUrl();
        assertEquals(url, BaseAppliaction.userAvatarHashMap.get(mUser.getUserAccount()));
        // try-with-resources closes the response and its body after the checks.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("image/jpeg", response.header("Content-Type"));
            // The body must decode as an image, not just carry a JPEG header.
            assertNotNull(BitmapFactory.decodeStream(response.body().byteStream()));
        }
    }

    @Test
    public void aboutShowsTheAppName() {
        start();
        drawer("关于");
        // Both the page title and the app name must be on screen.
        assertTrue(shows("关于"));
        assertTrue(shows(mMain.getString(R.string.app_name)));
    }

    @Test
    public void savesRefusedByTheServerShowTheServerError() {
        // A token the server refuses makes the saves below fail.
        mUser.setToken("stale");
        mCommon.updateLocalUserInfo(mUser);
        start();
        String serverError = mMain.getString(R.string.alert_server_error);
        drawer("个人信息");
        EditText name = view(R.id.user_nick_name);
        View confirm = view(R.id.update_userinfo_user_confirm);
        // Two spaces count as missing and fail the required check.
        name.setText("  ");
        confirm.performClick();
        assertEquals(mMain.getString(R.string.error_msg_miss_required_field), name.getError().toString());
        name.setText("小明");
        confirm.performClick();
        // The button is disabled while the save runs and enabled again once the error shows, so
        // the user can retry.
        assertFalse(confirm.isEnabled());
        idleUntil(() -> shows(serverError));
        assertTrue(shows(serverError));
        assertTrue(confirm.isEnabled());

        // Leaving the screen and letting the Snackbar go keeps the next shows(serverError) from
        // matching the old message.
        mMain.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the Snackbar goes
        drawer("雷达设置");
        ((Spinner) view(R.id.spinner_distance)).setSelection(4);
        view(R.id.btn_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shows(serverError));
        assertTrue(shows(serverError));
        // The radar screen also re-enables its save button after the error.
        assertTrue(view(R.id.btn_save).isEnabled());

        mMain.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The avatar upload is refused the same way.
        pickAvatar();
        idleUntil(() -> shows(serverError));
        assertTrue(shows(serverError));

        // None of the three refused saves reach the stored user: nickname, radius and thumbnail
        // keep their registered values.
        User kept = mCommon.getCurrentUser();
        assertEquals("", kept.getNickName());
        assertEquals(5000, kept.getCalnoRexRadius());
        assertEquals("", kept.getThumbnailUrl());
    }
}
