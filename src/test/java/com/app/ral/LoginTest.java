package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.login.CheckCodeActivity;
import com.app.ral.login.ForgetPwdActivity;
import com.app.ral.login.LoginActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void seededUserReachesTheHomeTabWithTheOnlineBoxState() throws Exception {
        // The wait's outcome is not checked itself; the assertions below fail if the weather never
        // arrived.
        final MainActivity main = StandIns.loginToMain();
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "多云".equals(((TextView) main.findViewById(R.id.weather_desc_tv)).getText().toString());
            }
        }, 15000);
        assertEquals("EDGE001", App.selectBoxDeviceNo);
        assertEquals("多云", ((TextView) main.findViewById(R.id.weather_desc_tv)).getText().toString());
        assertEquals(1, ((SeekBar) main.findViewById(R.id.windspeed_seekbar)).getProgress());
        assertEquals("中速", ((TextView) main.findViewById(R.id.windspeed_tv)).getText().toString());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for this toast (answers of the platform arrive through the main looper). */
    static void waitToast(final String text) throws Exception {
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(toast());
            }
        }, 15000);
        // waitFor's result is ignored, so this assertion reports a toast that never came.
        assertEquals(text, toast());
    }

    static int icon(LoginActivity login, int id) {
        // Compound drawable 0 is the start icon, which shows the checkbox state.
        return shadowOf(((TextView) login.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Ticks remember-password and auto-login and logs the seeded user in. */
    static MainActivity loginRemembered() throws Exception {
        LoginActivity login = StandIns.startToLogin();
        // One click each ticks the boxes, which start unticked.
        login.findViewById(R.id.save_pwd_tv).performClick();
        login.findViewById(R.id.auto_login_tv).performClick();
        assertEquals(R.mipmap.icon_checked, icon(login, R.id.save_pwd_tv));
        assertEquals(R.mipmap.icon_checked, icon(login, R.id.auto_login_tv));
        StandIns.login(login, StandIns.USER, StandIns.PASSWORD);
        return StandIns.follow(MainActivity.class);
    }

    @Test
    public void rightPasswordOpensMainAndStoresTokenExpiryAndTheTickedChoices() throws Exception {
        loginRemembered();
        assertTrue(SharedPrefUtils.obtainData(app(), "token", "").startsWith("tk-"));
        // The expiry is stored in epoch seconds and must lie more than an hour ahead.
        assertTrue(SharedPrefUtils.obtainLongData(app(), "expire", 0) > System.currentTimeMillis() / 1000 + 3600);
        assertTrue(SharedPrefUtils.obtainBooleanData(app(), "auto_login", false));
        assertTrue(SharedPrefUtils.obtainBooleanData(app(), "save_pass", false));
        assertEquals(StandIns.USER, SharedPrefUtils.obtainData(app(), "username", null));
        assertEquals(StandIns.PASSWORD, SharedPrefUtils.obtainData(app(), "password", null));
    }

    @Test
    public void loginChecksPhoneAndPasswordLengthShowsThePlatformsMessageAndShowsThePassword() throws Exception {
        LoginActivity login = StandIns.startToLogin();
        assertEquals(R.mipmap.icon_uncheck, icon(login, R.id.auto_login_tv));
        StandIns.login(login, "", StandIns.PASSWORD);
        assertEquals(login.getString(R.string.login_phone_hint), toast());
        // A five-character password is refused before any request, while "wrong-pass" passes the
        // length check and reaches the platform.
        StandIns.login(login, StandIns.USER, "12345");
        assertEquals(login.getString(R.string.unvalid_pwd), toast());
        StandIns.login(login, StandIns.USER, "wrong-pass");
        waitToast("用户名或密码错误");
        // A refused login starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        EditText pwd = login.findViewById(R.id.pwd_edittext);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.btn_showpwd).performClick();
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.btn_showpwd).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void savedAutoLoginLogsInAtTheNextStartWithTheSavedNameAndPassword() throws Exception {
        loginRemembered();
        SharedPrefUtils.saveData(app(), "token", null);
        ApiRequest.username = null;
        Robolectric.buildActivity(Welcome.class).setup();
        StandIns.follow(MainActivity.class);
        assertEquals(StandIns.USER, ApiRequest.username);
        assertNotNull(SharedPrefUtils.obtainData(app(), "token", null));
    }

    @Test
    public void aCallAfterTheStoredExpiryLogsInAgainAndIsMadeWithTheNewToken() throws Exception {
        MainActivity main = StandIns.loginToMain();
        String old = SharedPrefUtils.obtainData(app(), "token", null);
        // An expiry one second in the past makes the next call log in again first.
        SharedPrefUtils.saveLongData(app(), "expire", System.currentTimeMillis() / 1000 - 1);
        AccountTest.openMe(main);
        assertNotEquals(old, SharedPrefUtils.obtainData(app(), "token", null));
        assertTrue(SharedPrefUtils.obtainLongData(app(), "expire", 0) > System.currentTimeMillis() / 1000 + 3600);
    }

    @Test
    public void aRequestThatReachesNoServerIsAFailure() throws Exception {
        StandIns.up();
        final int[] failures = {0};
        // Nothing listens on port 1 of the loopback address, so the request must end in onFailure,
        // not onSuccess.
        ApiRequest.getInstace().requestGet(app(), "https://127.0.0.1:1/", false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(int code, String content) {
            }

            @Override
            public void onFailure(int code, String message) {
                failures[0]++;
            }
        });
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly one failure callback.
                return failures[0] == 1;
            }
        }, 10000));
    }

    @Test
    public void forgottenPasswordCountsDownBothScreensCheckThePairAndCommitClosesBoth() throws Exception {
        StandIns.startToLogin().findViewById(R.id.forgetpwd_tv).performClick();
        CheckCodeActivity check = StandIns.follow(CheckCodeActivity.class);
        TextView getCode = check.findViewById(R.id.checkcode_tv);
        getCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown starts at 60 seconds and disables the button until it ends.
        assertEquals(check.getString(R.string.reget_checkcode, 60), getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        // Advancing the paused looper's clock by 61 seconds runs the whole countdown without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(check.getString(R.string.get_checkcode), getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // Both a ten-digit number here and an eleven-digit one on the next screen are refused as
        // phones.
        enter(check, "1380000000", "123456");
        assertEquals(check.getString(R.string.unvalid_phone), toast());
        enter(check, StandIns.USER, "");
        assertEquals(check.getString(R.string.check_code_hint), toast());
        enter(check, StandIns.USER, "123456");
        // The intent is kept so the result can be handed back to the check screen later.
        Intent next = shadowOf(check).getNextStartedActivityForResult().intent;
        ForgetPwdActivity forget = StandIns.follow(ForgetPwdActivity.class);
        enter(forget, "23800000000", "123456");
        assertEquals(check.getString(R.string.unvalid_phone), toast());
        enter(forget, StandIns.USER, "");
        assertEquals(check.getString(R.string.check_code_hint), toast());
        assertFalse(forget.isFinishing());
        forget.findViewById(R.id.commit_btn).performClick();
        assertTrue(forget.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
        // The shadow does not pass results back on its own. Delivering RESULT_OK is what closes
        // the check screen.
        shadowOf(check).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(check.isFinishing());
    }

    /** Types the phone and the code and presses the keyboard's done key in the code field. */
    static void enter(Activity screen, String phone, String code) {
        ((EditText) screen.findViewById(R.id.phone_edittext)).setText(phone);
        EditText codeField = screen.findViewById(R.id.checkcode_edittext);
        codeField.setText(code);
        // The done key submits the form, just as the keyboard would.
        codeField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
