/*
 * Drives MainActivity under Robolectric through the account features the way a user would:
 * clicking views, typing into fields, and reading back screens, dialogs, toasts and the current
 * user kept by Common. Each test begins with start. Accounts are made beforehand by seedUser,
 * through the app's own Retrofit API and the chat client. The captcha sent to a number is read
 * straight from ApiServer. Steps that wait on a server or chat reply loop through idleUntil until
 * a condition holds. The later groups check validation errors, and what happens when a screen is
 * left before its reply comes back.
 */
package calnorex.abeasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.fragment.RegisterStepOneFragment;
import calnorex.abeasy.fragment.RegisterStepThreeFragment;
import calnorex.abeasy.fragment.RegisterStepTwoFragment;
import calnorex.abeasy.fragment.ResetPasswordFragment;
import calnorex.abeasy.fragment.UpdateMobileFragment;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account features through the app's screens, and the rules they rest on. */
public class AccountJobsTest extends AppTestCase {
    /**
     * Most tests register and log in with this number; tests that need a second, taken or unknown
     * number write it out.
     */
    private static final String MOBILE = "13800138000";
    private static final String PASSWORD = "secret1";

    /**
     * Kept so a test can pause and resume the activity; start replaces it, along with mMain and
     * mCommon.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * Built on the current activity and used to read the logged-in user, which is null when nobody
     * is logged in.
     */
    private Common mCommon;

    @Test
    public void loggedInOnlyFeaturesAskToLogIn() {
        // No user is logged in here, so each of the two buttons answers with an alert instead of
        // opening its screen.
        start();
        click(mMain.findViewById(R.id.fab_create_event));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMain.getString(R.string.alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals(mMain.getString(R.string.alert_msg_unlogin_create_event), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the alert; the map stays on top.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertTrue(top() instanceof MapFragment);

        // The settings button gets its own message, and accepting it opens the login screen.
        click(mMain.findViewById(R.id.img_user_setting));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMain.getString(R.string.alert_msg_unlogin_view_friends), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(top() instanceof LoginFragment);
        // Drawn over the map, the screen hides it and takes the taps that fall on it.
        assertTrue(top().getView().isClickable());
        assertEquals(PixelFormat.OPAQUE, top().getView().getBackground().getOpacity());
    }

    @Test
    public void logInWithMobileAndPassword() throws Exception {
        start();
        String account = seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);

        // Login must set the user in Common, log the chat client into the same account, and show
        // the nickname that seedUser saved.
        assertTrue(top() instanceof MapFragment);
        assertEquals(account, mCommon.getCurrentUser().getUserAccount());
        assertEquals(account, EMClient.getInstance().getCurrentUser());
        assertEquals("小明", ((TextView) mMain.findViewById(R.id.txt_user_name)).getText().toString());
    }

    @Test
    public void registerInThreeSteps() {
        start();
        openLogin();
        click(view(R.id.text_view_register));
        assertTrue(top() instanceof RegisterStepOneFragment);
        // Step one takes the mobile and both passwords; next asks the server about the mobile,
        // hence the wait for step two.
        type(R.id.edit_text_mobile, MOBILE);
        type(R.id.edit_text_password, PASSWORD);
        type(R.id.edit_text_confirm_password, PASSWORD);
        click(view(R.id.button_next));
        idleUntil(() -> top() instanceof RegisterStepTwoFragment);

        click(view(R.id.button_captcha));
        // ApiServer keeps the code it sent per number, so the test types exactly what the SMS
        // would carry.
        idleUntil(() -> ApiServer.getCaptcha(MOBILE) != null);
        type(R.id.edit_text_captcha, ApiServer.getCaptcha(MOBILE));
        click(view(R.id.button_sign_up));
        idleUntil(() -> top() instanceof RegisterStepThreeFragment);
        User user = mCommon.getCurrentUser();
        assertEquals(MOBILE, user.getMobile());
        // Signing up also makes a chat account; a login from a fresh device with the password
        // seedUser uses proves it exists.
        assertTrue(chatLogIn(EMClient.newDevice(), user.getUserAccount()));

        assertEquals(user.getUserAccount(), ((TextView) view(R.id.text_view_calnorex_account)).getText().toString());
        click(view(R.id.button_update));
        // Step three requires a nickname and refuses a radius of 101.
        assertError(R.id.edit_text_nick_name, R.string.error_msg_miss_required_field);
        type(R.id.edit_text_nick_name, "小红");
        type(R.id.edit_text_calnorex_radius, "101");
        click(view(R.id.button_update));
        assertError(R.id.edit_text_calnorex_radius, R.string.error_msg_calnorex_radius_desc);
        type(R.id.edit_text_calnorex_radius, "3");
        ((Switch) view(R.id.switch_discoverable_stranger)).setChecked(false);
        ((Spinner) view(R.id.spinner_gender)).setSelection(1);
        ((Spinner) view(R.id.spinner_age)).setSelection(15);
        click(view(R.id.linear_address));
        // Picks the region from the list opened by the address row; the chosen name is shown back
        // on step three.
        clickText(top().getView(), "新加坡");
        assertEquals("新加坡", ((TextView) view(R.id.txt_region)).getText().toString());
        click(view(R.id.button_update));
        idleUntil(() -> top() instanceof MapFragment);

        user = mCommon.getCurrentUser();
        assertEquals("小红", user.getNickName());
        // The radius typed as 3 is saved as 3000, and the unchecked switch as 0.
        assertEquals(3000, user.getCalnoRexRadius());
        assertEquals(0, user.getDiscoverableForStranger());
        assertEquals(1, user.getGender());
        // Age spinner position 15 saves an age of 25, and gender position 1 saves 1.
        assertEquals(25, user.getAge());
        assertEquals("新加坡", user.getRegion());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openLogin();
        click(view(R.id.text_view_forget_password));
        assertTrue(top() instanceof ResetPasswordFragment);
        type(R.id.edit_text_mobile, MOBILE);
        type(R.id.edit_text_password, "newpass");
        type(R.id.edit_text_confirm_password, "newpass");
        click(view(R.id.button_captcha));
        idleUntil(() -> ApiServer.getCaptcha(MOBILE) != null);
        type(R.id.edit_text_captcha, ApiServer.getCaptcha(MOBILE));
        click(view(R.id.button_reset_password));
        idleUntil(() -> top() instanceof LoginFragment);
        // A successful reset shows a toast and returns to the login screen, where the new password
        // then logs in.
        assertEquals(mMain.getString(R.string.alert_msg_pwd_reset_successfully), ShadowToast.getTextOfLatestToast());

        type(R.id.edit_text_login_entity, MOBILE);
        type(R.id.edit_text_password, "newpass");
        click(view(R.id.button_login));
        idleUntil(() -> mCommon.getCurrentUser() != null);
        assertEquals(MOBILE, mCommon.getCurrentUser().getMobile());
    }

    @Test
    public void changeTheBoundMobile() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);
        openUpdateMobile();
        // The current number is shown masked: 13800138000 becomes 138****8000, with its middle
        // four digits hidden.
        assertEquals("138****8000", ((TextView) view(R.id.edit_text_merchant_mobile)).getText().toString());

        type(R.id.edit_text_merchant_mobile, "13900139000");
        click(view(R.id.button_generate_captcha));
        idleUntil(() -> ApiServer.getCaptcha("13900139000") != null);
        type(R.id.edit_text_captcha, ApiServer.getCaptcha("13900139000"));
        click(view(R.id.button_submit));
        idleUntil(() -> "13900139000".equals(mCommon.getCurrentUser().getMobile()));
        assertEquals("13900139000", mCommon.getCurrentUser().getMobile());
        // After the change the screen closes, and the server reports the new number as registered
        // with code 1.
        assertFalse(top() instanceof UpdateMobileFragment);
        assertEquals(1, (int) api().IsMobileExisting("13900139000").execute().body().getCode());
    }

    @Test
    public void forcedOutWhenTheAccountLogsInElsewhereThenLogInAgain() throws Exception {
        start();
        String account = seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);

        // A second device logging into the same chat account makes the app start an activity
        // flagged with conflict.
        EMClient otherPhone = EMClient.newDevice();
        assertTrue(chatLogIn(otherPhone, account));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("conflict", false));
        // Starting MainActivity again with that intent is what logs the user out and shows the
        // alert.
        start(intent);
        idleUntil(() -> mCommon.getCurrentUser() == null);
        assertNull(mCommon.getCurrentUser());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("同一个账号在其他设备登录", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(top() instanceof LoginFragment);

        type(R.id.edit_text_login_entity, account);
        type(R.id.edit_text_password, PASSWORD);
        click(view(R.id.button_login));
        idleUntil(() -> account.equals(EMClient.getInstance().getCurrentUser()));
        assertEquals(account, mCommon.getCurrentUser().getUserAccount());
        // Logging in again on this device ends the other device's chat session.
        assertNull(otherPhone.getCurrentUser());
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);
        click(mMain.findViewById(R.id.img_user_setting));
        // Tapping the drawer row with that text logs out of both the app and the chat client.
        clickText(mMain.findViewById(R.id.nav_view), "退出登录");

        assertNull(mCommon.getCurrentUser());
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void theDeviceLogReachesTheServer() {
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The server in this process prints what it logs to System.out, and the test captures that
        // stream while the app starts.
        System.setOut(new PrintStream(serverLog, true));
        try {
            start();
            // The device id reads as -1 until the server's reply is saved, so a positive id means
            // the request was answered.
            idleUntil(() -> SharedPreferencesUtils.getInt(mMain, "deviceid") > 0);
        } finally {
            // Restored in finally, so a failing start does not leave later output going into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(SharedPreferencesUtils.getInt(mMain, "deviceid") > 0);
        assertTrue(serverLog.toString().contains("\"action\":\"Open App Welcome 1.0\""));
    }

    // ------------------------------------------------------------ rules and error paths

    @Test
    public void loginRefusesIncompleteEntriesAndAWrongPassword() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openLogin();
        // Each click shows one error at a time, in order: missing account, malformed account
        // (seven digits here), then missing password.
        click(view(R.id.button_login));
        assertError(R.id.edit_text_login_entity, R.string.error_msg_miss_required_field);
        type(R.id.edit_text_login_entity, "1234567");
        click(view(R.id.button_login));
        assertError(R.id.edit_text_login_entity, R.string.error_msg_invalid_login_entity);
        type(R.id.edit_text_login_entity, MOBILE);
        click(view(R.id.button_login));
        assertError(R.id.edit_text_password, R.string.error_msg_miss_required_field);

        type(R.id.edit_text_password, "wrong");
        click(view(R.id.button_login));
        // The login button is enabled again once the reply is handled, which is when the error
        // text can be checked.
        idleUntil(() -> view(R.id.button_login).isEnabled());
        assertTrue(shows("账号或密码错误"));
        assertNull(mCommon.getCurrentUser());
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void registerRefusesBadEntriesATakenMobileAndAWrongCode() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openLogin();
        click(view(R.id.text_view_register));
        type(R.id.edit_text_mobile, "12345678901");
        type(R.id.edit_text_password, PASSWORD);
        type(R.id.edit_text_confirm_password, "other");
        // The mobile is checked before the passwords: first the bad number is flagged, then the
        // mismatch.
        click(view(R.id.button_next));
        assertError(R.id.edit_text_mobile, R.string.error_msg_invalid_mobile);
        type(R.id.edit_text_mobile, MOBILE);
        click(view(R.id.button_next));
        assertError(R.id.edit_text_password, R.string.error_msg_different_password);
        type(R.id.edit_text_confirm_password, PASSWORD);
        click(view(R.id.button_next));
        // A well-formed but already registered number is refused after the server check, leaving
        // step one on top.
        idleUntil(() -> shows(mMain.getString(R.string.alert_msg_mobile_not_available)));
        assertTrue(top() instanceof RegisterStepOneFragment);

        type(R.id.edit_text_mobile, "13700137000");
        click(view(R.id.button_next));
        idleUntil(() -> top() instanceof RegisterStepTwoFragment);
        click(view(R.id.button_sign_up));
        assertError(R.id.edit_text_captcha, R.string.error_msg_miss_required_field);
        click(view(R.id.button_captcha));
        idleUntil(() -> ApiServer.getCaptcha("13700137000") != null);
        // Types a code certain to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(R.id.edit_text_captcha, ApiServer.getCaptcha("13700137000").equals("000000") ? "111111" : "000000");
        click(view(R.id.button_sign_up));
        idleUntil(() -> shows("验证码错误或已过期"));
        assertTrue(top() instanceof RegisterStepTwoFragment);
        assertNull(mCommon.getCurrentUser());
    }

    @Test
    public void resetPasswordRefusesAnUnknownMobileAndAWrongCode() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openLogin();
        click(view(R.id.text_view_forget_password));
        type(R.id.edit_text_mobile, "13700137000");
        type(R.id.edit_text_password, "newpass");
        type(R.id.edit_text_confirm_password, "newpass");
        click(view(R.id.button_captcha));
        // An unknown number is refused before any code is sent, so ApiServer holds none for it.
        idleUntil(() -> shows(mMain.getString(R.string.alert_msg_mobile_is_not_existing)));
        assertNull(ApiServer.getCaptcha("13700137000"));

        type(R.id.edit_text_mobile, MOBILE);
        click(view(R.id.button_reset_password));
        assertError(R.id.edit_text_captcha, R.string.error_msg_miss_required_field);
        // No code was ever sent to MOBILE in this test, so 000000 cannot match.
        type(R.id.edit_text_captcha, "000000");
        click(view(R.id.button_reset_password));
        idleUntil(() -> shows("验证码错误或已过期"));
        assertTrue(top() instanceof ResetPasswordFragment);
    }

    @Test
    public void updateMobileRefusesTheSameOrATakenMobileAndACodeSentToAnotherNumber() throws Exception {
        start();
        seedUser("13700137000", PASSWORD, "小刚");
        seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);
        openUpdateMobile();
        type(R.id.edit_text_merchant_mobile, MOBILE);
        // The current number is refused on the field itself. A number held by another account is
        // refused by the server and gets no code.
        click(view(R.id.button_generate_captcha));
        assertError(R.id.edit_text_merchant_mobile, R.string.alert_same_mobile);
        type(R.id.edit_text_merchant_mobile, "13700137000");
        click(view(R.id.button_generate_captcha));
        idleUntil(() -> shows(mMain.getString(R.string.alert_msg_mobile_not_available)));
        assertNull(ApiServer.getCaptcha("13700137000"));

        // A code sent to the current number does not confirm the new one.
        api().GenerateCaptcha(MOBILE).execute();
        type(R.id.edit_text_merchant_mobile, "13900139000");
        // A five-digit code is refused on the captcha field.
        type(R.id.edit_text_captcha, "12345");
        click(view(R.id.button_submit));
        assertError(R.id.edit_text_captcha, R.string.alert_invalid_captcha);
        // The server refuses it and the stored mobile is unchanged.
        type(R.id.edit_text_captcha, ApiServer.getCaptcha(MOBILE));
        click(view(R.id.button_submit));
        idleUntil(() -> shows("验证码错误或已过期"));
        assertEquals(MOBILE, mCommon.getCurrentUser().getMobile());
    }

    // ------------------------------------------------------------ leaving a screen before its reply

    @Test
    public void leavingTheLoginBeforeItsReplyLogsNobodyIn() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openLogin();
        type(R.id.edit_text_login_entity, MOBILE);
        type(R.id.edit_text_password, PASSWORD);
        // performClick without idling, so the request is still unanswered when back is pressed;
        // waitForReplies then lets the late reply arrive.
        view(R.id.button_login).performClick();
        mMain.onBackPressed();
        waitForReplies();
        assertTrue(top() instanceof MapFragment);
        // The late reply must not log anyone in.
        assertNull(mCommon.getCurrentUser());
    }

    @Test
    public void leavingRegistrationBeforeTheMobileIsChecked() {
        start();
        openLogin();
        click(view(R.id.text_view_register));
        type(R.id.edit_text_mobile, MOBILE);
        type(R.id.edit_text_password, PASSWORD);
        type(R.id.edit_text_confirm_password, PASSWORD);
        view(R.id.button_next).performClick();
        mMain.onBackPressed();
        waitForReplies();
        // Back returns to login once the late mobile check has come in.
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void anAccountMadeAfterLeavingStepTwoIsKeptWithItsChatAccount() throws Exception {
        start();
        toStepTwo();
        // Taps sign up without idling, then runs the looper by hand.
        view(R.id.button_sign_up).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        // One task at a time, until the code is accepted and the account asked for.
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // The looper is empty while replies come in from other threads, so it sleeps
                // briefly instead of spinning; the five-second limit stops a hung reply.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        mMain.onBackPressed();
        waitForReplies();
        // Back from step two lands on step one, yet the account made by the late reply is kept and
        // its chat login works.
        assertTrue(top() instanceof RegisterStepOneFragment);
        User user = mCommon.getCurrentUser();
        assertEquals(MOBILE, user.getMobile());
        assertTrue(chatLogIn(EMClient.newDevice(), user.getUserAccount()));
    }

    @Test
    public void detailsSavedAfterLeavingStepThreeAreKept() {
        start();
        toStepTwo();
        click(view(R.id.button_sign_up));
        idleUntil(() -> top() instanceof RegisterStepThreeFragment);
        type(R.id.edit_text_nick_name, "小红");
        type(R.id.edit_text_calnorex_radius, "3");
        // Back is pressed before the update's reply, which still saves the nickname, and the map
        // is left on top.
        view(R.id.button_update).performClick();
        mMain.onBackPressed();
        waitForReplies();
        assertTrue(top() instanceof MapFragment);
        assertEquals("小红", mCommon.getCurrentUser().getNickName());
    }

    @Test
    public void leavingResetPasswordBeforeItsReply() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openResetPassword();
        type(R.id.edit_text_captcha, ApiServer.getCaptcha(MOBILE));
        // The code filled in by openResetPassword is submitted and the screen is left at once;
        // back leads to login.
        view(R.id.button_reset_password).performClick();
        mMain.onBackPressed();
        waitForReplies();
        assertTrue(top() instanceof LoginFragment);
    }

    /** Away to read the SMS, then back: the count has gone on and gives the button back. */
    @Test
    public void theCaptchaCountdownGoesOnWhileTheAppIsAway() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        openResetPassword();
        Button captcha = (Button) view(R.id.button_captcha);
        // The button stays disabled from the moment the code is sent.
        assertFalse(captcha.isEnabled());
        // Pause and resume model leaving and returning. Sixty-one seconds of looper time then run
        // the countdown to its end, giving the button back with its label.
        mController.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(captcha.isEnabled());
        assertEquals(mMain.getString(R.string.button_label_captcha), captcha.getText().toString());
    }

    @Test
    public void leavingUpdateMobileDuringTheCountdown() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);
        openUpdateMobile();
        type(R.id.edit_text_merchant_mobile, "13900139000");
        click(view(R.id.button_generate_captcha));
        idleUntil(() -> ApiServer.getCaptcha("13900139000") != null);
        waitForReplies();
        mMain.onBackPressed();
        // The countdown keeps running after the screen has been left; the looper runs it to the
        // end and the screen must stay closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(top() instanceof UpdateMobileFragment);
    }

    @Test
    public void aSecondSubmitBeforeTheFirstReplyLeavesNoProgressBarUp() throws Exception {
        start();
        seedUser(MOBILE, PASSWORD, "小明");
        logIn(MOBILE, PASSWORD);
        openUpdateMobile();
        type(R.id.edit_text_merchant_mobile, "13900139000");
        click(view(R.id.button_generate_captcha));
        idleUntil(() -> ApiServer.getCaptcha("13900139000") != null);
        type(R.id.edit_text_captcha, ApiServer.getCaptcha("13900139000"));
        View submit = view(R.id.button_submit);
        // Two taps come before any reply, and each may show a progress dialog; every dialog shown
        // must be closed once both replies are in.
        submit.performClick();
        submit.performClick();
        idleUntil(() -> "13900139000".equals(mCommon.getCurrentUser().getMobile()));
        waitForReplies();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    // ------------------------------------------------------------ helpers

    private void start() {
        start(null);
    }

    /**
     * setup runs the activity through create, start, resume and visible, and idling then runs what
     * those posted. A null intent gives the default launch.
     */
    private void start(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent);
        mMain = mController.setup().get();
        mCommon = new Common(mMain);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private CalnoRexAPIService api() {
        // Built on the app's own Retrofit, so requests reach the same server the app talks to.
        return mMain.getRetrofit().create(CalnoRexAPIService.class);
    }

    /** A user registered and named on another phone, with the chat account registration gives; returns the account. */
    private String seedUser(String mobile, String password, String nickName) throws Exception {
        JsonObject register = new JsonObject();
        // The user field carries the credentials as a JSON string, not as a nested object.
        register.addProperty("user", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + password + "\"}");
        User user = api().Register(register).execute().body().getUser();
        JsonObject details = new JsonObject();
        details.addProperty("token", user.getToken());
        // systemName sets the nickname that later shows in the drawer.
        details.addProperty("systemName", nickName);
        api().CompleteUserInfoDetails(details).execute();
        // The chat account gets the password chatLogIn uses, so any device can log into it.
        EMClient.getInstance().createAccount(user.getUserAccount(), "123456");
        return user.getUserAccount();
    }

    /**
     * Goes through the not-logged-in alert, so it works only while nobody is logged in.
     */
    private void openLogin() {
        click(mMain.findViewById(R.id.img_user_setting));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void logIn(String entity, String password) {
        openLogin();
        type(R.id.edit_text_login_entity, entity);
        type(R.id.edit_text_password, password);
        click(view(R.id.button_login));
        // Waits for both the chat login and the return to the map, so the test continues on a
        // settled screen.
        idleUntil(() -> EMClient.getInstance().isLoggedInBefore() && top() instanceof MapFragment);
    }

    /** Registration filled in up to the code sent to MOBILE. */
    private void toStepTwo() {
        openLogin();
        click(view(R.id.text_view_register));
        type(R.id.edit_text_mobile, MOBILE);
        type(R.id.edit_text_password, PASSWORD);
        type(R.id.edit_text_confirm_password, PASSWORD);
        click(view(R.id.button_next));
        idleUntil(() -> top() instanceof RegisterStepTwoFragment);
        click(view(R.id.button_captcha));
        idleUntil(() -> ApiServer.getCaptcha(MOBILE) != null);
        type(R.id.edit_text_captcha, ApiServer.getCaptcha(MOBILE));
    }

    /** The reset screen filled in for MOBILE, with the code sent and its reply in. */
    private void openResetPassword() {
        openLogin();
        click(view(R.id.text_view_forget_password));
        type(R.id.edit_text_mobile, MOBILE);
        type(R.id.edit_text_password, "newpass");
        type(R.id.edit_text_confirm_password, "newpass");
        click(view(R.id.button_captcha));
        idleUntil(() -> ApiServer.getCaptcha(MOBILE) != null);
        waitForReplies();
    }

    /** Runs the main looper for two seconds, while the replies to requests already sent come in. */
    private static void waitForReplies() {
        // Wall-clock time, so the wait lasts two real seconds however fast the looper empties.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Opens the drawer, taps its row with that text, then taps the mobile entry of the screen it
     * opens.
     */
    private void openUpdateMobile() {
        click(mMain.findViewById(R.id.img_user_setting));
        clickText(mMain.findViewById(R.id.nav_view), "账户安全");
        click(view(R.id.safe_password_mobile));
        assertTrue(top() instanceof UpdateMobileFragment);
    }

    /** Logs the account into the chat service on the device, as its owner's phone does. */
    private static boolean chatLogIn(EMClient device, String account) {
        // Stays -1 until a callback runs; success sets 0 and an error sets its code, and only 0
        // counts as success.
        AtomicInteger result = new AtomicInteger(-1);
        device.login(account, "123456", new EMCallBack() {
            @Override
            public void onSuccess() {
                result.set(0);
            }

            @Override
            public void onError(int code, String error) {
                result.set(code);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        idleUntil(() -> result.get() >= 0);
        return result.get() == 0;
    }

    /**
     * Looked up afresh on each call, so it follows every screen change.
     */
    private android.support.v4.app.Fragment top() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The view of the screen on top (fragments are stacked in one container, and share ids). */
    private View view(int id) {
        return top().getView().findViewById(id);
    }

    /**
     * Only setText is called; no key events or focus changes are sent.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void assertError(int id, int message) {
        // String.valueOf turns a missing error into "null", so the assertion fails with a message
        // instead of a NullPointerException.
        assertEquals(mMain.getString(message), String.valueOf(((EditText) view(id)).getError()));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran; the idle then runs what the
        // click posted.
        assertTrue(view.performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the row showing the text. */
    private static void clickText(View root, String text) {
        View found = find(root, text);
        // The matching text view may not be clickable, so the code climbs to its nearest clickable
        // ancestor, such as a list or menu row.
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        click(found);
    }

    private boolean shows(String text) {
        // Searches the activity's whole window and requires the view to be shown, not just
        // present.
        View found = find(mMain.getWindow().getDecorView(), text);
        return found != null && found.isShown();
    }

    /**
     * Searches depth-first in child order; the first view whose whole text equals the given text
     * wins, and null means none matched.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
