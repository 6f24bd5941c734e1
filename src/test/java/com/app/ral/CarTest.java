package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.app.ral.RoomTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.room.TeslaSecDetailActivity;
import com.app.ral.room.tesla.TeslaAuthActivity;
import com.app.ral.room.tesla.TeslaSceneActivity;
import com.github.iielse.switchbutton.SwitchView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The linked car: linking it from the Me tab, its detail and controls, the climate screen, the scenes. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

    /**
     * Bound to CAR801 by default; tests that unbind it rebind it in their finally blocks.
     */
    static final String MODEL3 = "1234567890123";
    static final String TOKEN = "tk-car-0001";
    /**
     * The values restore() writes back to CAR801. Tests assert against them: 22.0 and 22.5 ℃, the
     * closed AC, and the right seat heater at 1.
     */
    static final String SEED = "{acSwitch:false,flashLights:false,whistle:false,carwindowSet:close,defrost:0,zombieMode:false,"
            + "carLock:true,frSetTrunk:front,chargePortDoor:false,steeringWheelHeater:false,mainSetTemperature:22.0,secSetTemperature:22.5,"
            + "seatHeaterLeft:0,seatHeaterRight:1,seatHeaterRearLeft:0,seatHeaterRearCenter:0,seatHeaterRearRight:0}";

    @Test
    public void boxWithoutABoundCarLinksOneThroughTheCarLinkSignIn() throws Exception {
        MainActivity main = AccountTest.openMe(StandIns.loginToMain());
        // Unbinding CAR801 leaves the box with no bound car, so the entry starts the sign-in. The
        // finally block rebinds CAR801 and unbinds CAR802, which the sign-in bound.
        link("CAR801", "");
        try {
            main.findViewById(R.id.tesla_tv).performClick();
            TeslaAuthActivity auth = StandIns.follow(TeslaAuthActivity.class);
            WebView web = auth.findViewById(R.id.web_register);
            assertEquals("https://api.vendor.example/oauth2/v3/authorize", shadowOf(web).getLastLoadedUrl());
            // the user types the email on the page and signs in; the page goes to the callback URL
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"owner@example.com\"");
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    request("https://auth.tesla.com/void/callback?identity=owner%40example.com&code=code-8d2e6a41"));
            assertTrue(auth.isFinishing());
            Intent result = shadowOf(auth).getResultIntent();
            assertEquals("cv-3f9a1c7e5b", result.getStringExtra("code_verifier"));
            assertEquals("owner@example.com", result.getStringExtra("email"));

            // Hands the sign-in result back to the main screen as a started-for-result activity
            // would.
            shadowOf(main).receiveResult(auth.getIntent(), Activity.RESULT_OK, result);
            waitToast("授权并绑定设备成功");
            // the car list's first car is a Model Y: the box's unbound Model Y is bound to it and opens
            assertCar(StandIns.follow(TeslaDetailActivity.class), "CAR802", "1234567890124");
            // from now on the car entry opens that bound car, the second of the group
            main.findViewById(R.id.tesla_tv).performClick();
            assertCar(StandIns.follow(TeslaDetailActivity.class), "CAR802", "1234567890124");
        } finally {
            link("CAR801", MODEL3);
            link("CAR802", "");
        }
    }

    @Test
    public void refusedSignInCodeToastsTheFailureAfterTheWait() throws Exception {
        MainActivity main = AccountTest.openMe(StandIns.loginToMain());
        // a fresh app: no token from an earlier link
        CarBiz.bindToken = null;
        Intent result = new Intent().putExtra("code", "code-0000").putExtra("code_verifier", "cv-3f9a1c7e5b");
        shadowOf(main).callOnActivityResult(10011, Activity.RESULT_OK, result);
        waitToast("授权并绑定设备失败，请重试->车辆信息不完整");
        // After the failure the loading dialog is gone and no screen was started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineBoxToastsInsteadOfOpeningTheCar() throws Exception {
        MainActivity main = AccountTest.openMe(StandIns.loginToMain());
        // Every other test expects EDGE001, so the finally block always puts it back.
        App.selectBoxDeviceNo = "EDGE002";
        try {
            main.findViewById(R.id.tesla_tv).performClick();
            waitToast("主机未关联或离线，请检查主机以及网络状态");
        } finally {
            App.selectBoxDeviceNo = "EDGE001";
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void carDetailShowsTheCarAndSendsEachControl() throws Exception {
        TeslaDetailActivity car = openCar(StandIns.loginToMain());
        assertCar(car, "CAR801", MODEL3);
        assertEquals("我的特斯拉", text(car, R.id.title_tv));
        Spinner spinner = car.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("我的 Model 3", spinner.getSelectedItem());
        // the ideal range (under 999) is shown
        assertEquals("305.0 KM", text(car, R.id.distanceContent));
        assertEquals("24.5 ℃", text(car, R.id.tempContent));
        assertEquals("解锁", text(car, R.id.unlock_tv));
        assertEquals(R.mipmap.tesla_ac_status_close, top(car, R.id.ac_tv));
        assertEquals(R.mipmap.tesla_backbox_status_close, top(car, R.id.back_sparebox_tv));
        final ImageView picture = car.findViewById(R.id.icon);
        // The picture loads asynchronously; it is allowed up to 10 s.
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        }, 10000));
        // Each control changes CAR801's stored state. restore() puts the seed back so later tests
        // see the same values.
        try {
            send(car, R.id.ac_tv, null, "\"acSwitch\":true");
            send(car, R.id.flashinglight_tv, null, "\"flashLights\":true");
            send(car, R.id.whistle_tv, null, "\"whistle\":true");
            send(car, R.id.carwindow_tv, null, "\"carwindowSet\":\"vent\"");
            send(car, R.id.defrost_tv, null, "\"defrost\":2");
            send(car, R.id.bioch_tv, null, "\"zombieMode\":true");
            send(car, R.id.unlock_tv, "是否确认远程解锁车辆", "\"carLock\":false");
            send(car, R.id.back_sparebox_tv, "是否确认远程打开后备箱", "\"frSetTrunk\":\"rear\"");
            send(car, R.id.front_sparebox_tv, "是否确认远程打开前备箱", "\"frSetTrunk\":\"front\"");
            // The charge port switch lives in the dialog opened from the range row.
            car.findViewById(R.id.distance_layout).performClick();
            Dialog charge = ShadowDialog.getLatestDialog();
            assertFalse(((SwitchView) charge.findViewById(R.id.charge_tv)).isOpened());
            charge.findViewById(R.id.charge_tv).performClick();
            assertTrue(StandIns.waitFor(stored("\"chargePortDoor\":true"), 10000));
        } finally {
            restore();
        }
    }

    @Test
    public void refusedControlToastsThePlatformsReason() throws Exception {
        TeslaDetailActivity car = openCar(StandIns.loginToMain());
        App.selectBoxDeviceNo = "EDGE002";
        try {
            car.findViewById(R.id.ac_tv).performClick();
            waitToast("更新状态失败，原因是设备不存在");
        } finally {
            App.selectBoxDeviceNo = "EDGE001";
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherBoundCarInTheSpinnerReloadsItsStateAndScenes() throws Exception {
        MainActivity main = StandIns.loginToMain();
        link("CAR802", "1234567890124");
        try {
            TeslaDetailActivity car = openCar(main);
            ((Spinner) car.findViewById(R.id.spinner)).setSelection(0);
            settle(car);
            assertEquals("家人的特斯拉", text(car, R.id.title_tv));
            assertEquals("21.0 ℃", text(car, R.id.tempContent));
            assertTrue(scene("goHome", false).call());
            assertEquals("CAR802", TeslaDetailActivity.deviceNo);
            // an ideal range of 999 or more is not known: the battery range is shown
            assertEquals("410.0 KM", text(car, R.id.distanceContent));
            assertEquals(R.mipmap.tesla_backbox_status_open, top(car, R.id.back_sparebox_tv));
            assertEquals("锁住", text(car, R.id.unlock_tv));
            // an open rear trunk asks to close, an open front trunk asks nothing, an unlocked car asks to lock
            confirm(car, R.id.back_sparebox_tv, "是否确认远程关闭后备箱");
            Dialog last = ShadowDialog.getLatestDialog();
            car.findViewById(R.id.front_sparebox_tv).performClick();
            // The same latest dialog means the front trunk tap opened nothing.
            assertEquals(last, ShadowDialog.getLatestDialog());
            confirm(car, R.id.unlock_tv, "是否确认远程锁住车辆");
        } finally {
            link("CAR802", "");
        }
    }

    @Test
    public void aBoundCarMissingFromTheCarListOpensAndItsControlsWaitForItsValues() throws Exception {
        MainActivity main = StandIns.loginToMain();
        link("CAR801", "");
        link("CAR802", "1234567890999");
        try {
            TeslaDetailActivity car = openCar(main);
            assertEquals("CAR802", TeslaDetailActivity.deviceNo);
            // with no properties in (before they load, or when they failed), a control does nothing
            DeviceBean loaded = TeslaDetailActivity.deviceBean;
            // Nulled only for this one click, then put back so the following steps see loaded
            // values.
            TeslaDetailActivity.deviceBean = null;
            Dialog last = ShadowDialog.getLatestDialog();
            car.findViewById(R.id.ac_tv).performClick();
            TeslaDetailActivity.deviceBean = loaded;
            // nor does the window with no reported value; the unlock question has the plain title
            car.findViewById(R.id.carwindow_tv).performClick();
            assertEquals(last, ShadowDialog.getLatestDialog());
            car.findViewById(R.id.unlock_tv).performClick();
            last = ShadowDialog.getLatestDialog();
            assertNotNull(RoomTest.find(last.getWindow().getDecorView(), "提示"));
            // nor the climate screen's temperatures and heaters before their values are reported
            car.findViewById(R.id.root_temp_layout).performClick();
            TeslaSecDetailActivity climate = StandIns.follow(TeslaSecDetailActivity.class);
            for (int id : new int[]{R.id.mainTemp_left_tv, R.id.mainTemp_right_tv, R.id.secTemp_left_tv, R.id.secTemp_right_tv, R.id.wheelHot_tv, R.id.seat_fl}) {
                climate.findViewById(id).performClick();
            }
            assertEquals(last, ShadowDialog.getLatestDialog());
            // the seat press still switches the air conditioning on first
            assertTrue(StandIns.waitFor(RoomTest.stored(Urls.device_status + "?deviceNo=CAR802", "\"acSwitch\":true"), 10000));
        } finally {
            // The seat press above switched CAR802's AC on. restore() only resets CAR801, so it is
            // switched off here.
            post(Urls.device_commands, "{edgeNo:EDGE001,deviceNo:CAR802,properties:{acSwitch:false}}");
            link("CAR801", MODEL3);
            link("CAR802", "");
        }
    }

    @Test
    public void climateScreenShowsTiresAndSendsTemperaturesAndHeaters() throws Exception {
        TeslaDetailActivity car = openCar(StandIns.loginToMain());
        car.findViewById(R.id.root_temp_layout).performClick();
        TeslaSecDetailActivity climate = StandIns.follow(TeslaSecDetailActivity.class);
        try {
            assertEquals("22.0 ℃", text(climate, R.id.mainTemp));
            assertEquals("22.5 ℃", text(climate, R.id.secTemp));
            assertEquals("2.9 Bar", text(climate, R.id.fl_tv));
            assertEquals("2.8 Bar", text(climate, R.id.br_tv));
            // Each tap flips all four tire labels; the second tap brings back the first state.
            int shown = climate.findViewById(R.id.fl_tv).getVisibility();
            climate.findViewById(R.id.tirePressure).performClick();
            for (int id : new int[]{R.id.fl_tv, R.id.fr_tv, R.id.bl_tv, R.id.br_tv}) {
                assertNotEquals(shown, climate.findViewById(id).getVisibility());
            }
            climate.findViewById(R.id.tirePressure).performClick();
            assertEquals(shown, climate.findViewById(R.id.br_tv).getVisibility());

            // Temperatures step by 0.5: 22.0 → 21.5 and 22.5 → 23.0. The stored JSON carries 23
            // rather than 23.0.
            climate.findViewById(R.id.mainTemp_left_tv).performClick();
            assertEquals("21.5 ℃", text(climate, R.id.mainTemp));
            assertTrue(StandIns.waitFor(stored("\"mainSetTemperature\":21.5"), 10000));
            climate.findViewById(R.id.secTemp_right_tv).performClick();
            assertEquals("23.0 ℃", text(climate, R.id.secTemp));
            assertTrue(StandIns.waitFor(stored("\"secSetTemperature\":23"), 10000));
            climate.findViewById(R.id.wheelHot_tv).performClick();
            assertEquals(View.VISIBLE, climate.findViewById(R.id.secdetailHot_tv).getVisibility());
            assertTrue(StandIns.waitFor(stored("\"steeringWheelHeater\":true"), 10000));
            // the air conditioning goes on first
            assertTrue(StandIns.waitFor(stored("\"acSwitch\":true"), 10000));
            climate.findViewById(R.id.seat_fl).performClick();
            assertTrue(StandIns.waitFor(stored("\"seatHeaterLeft\":3"), 10000));
        } finally {
            restore();
        }
    }

    @Test
    public void seatHeatersStepDownFromThreeAndRefusedChangesShowTheOldState() throws Exception {
        MainActivity main = StandIns.loginToMain();
        // Seeds the levels at 1, 2 and 3, with the rear centre and rear right at 0. One tap per
        // seat steps each down, and 0 wraps to 3: 1→0, 2→1, 3→2, 0→3, 0→3. Levels 1–3 show the
        // hot1–hot3 icons and 0 the default one.
        post(Urls.device_commands, "{edgeNo:EDGE001,deviceNo:CAR801,properties:{seatHeaterLeft:1,seatHeaterRight:2,seatHeaterRearLeft:3}}");
        try {
            openCar(main).findViewById(R.id.root_temp_layout).performClick();
            TeslaSecDetailActivity climate = StandIns.follow(TeslaSecDetailActivity.class);
            int[] icons = {R.mipmap.smartcar_secdetail_hot1set, R.mipmap.smartcar_secdetail_hot2set, R.mipmap.smartcar_secdetail_hot3set,
                    R.mipmap.smartcar_secdetail_defalutset, R.mipmap.smartcar_secdetail_defalutset};
            int[] heaters = {R.id.one_hot_icon, R.id.two_hot_icon, R.id.three_hot_icon, R.id.four_hot_icon, R.id.fine_hot_icon};
            int[] seats = {R.id.seat_fl, R.id.seat_fr, R.id.seat_rl, R.id.seat_rc, R.id.seat_rr};
            for (int i = 0; i < seats.length; i++) {
                assertEquals(icons[i], shadowOf(climate.findViewById(heaters[i]).getBackground()).getCreatedFromResId());
                climate.findViewById(seats[i]).performClick();
            }
            assertTrue(StandIns.waitFor(stored("\"seatHeaterLeft\":0,\"seatHeaterRight\":1,\"seatHeaterRearLeft\":2,"
                    + "\"seatHeaterRearCenter\":3,\"seatHeaterRearRight\":3"), 10000));

            App.selectBoxDeviceNo = "EDGE002";
            try {
                // The new value shows at once. After the refusal the screen goes back to the old
                // 22.0.
                climate.findViewById(R.id.mainTemp_right_tv).performClick();
                assertEquals("22.5 ℃", text(climate, R.id.mainTemp));
                waitToast("更新状态失败，原因是设备不存在");
                AccountTest.waitText(climate, R.id.mainTemp, "22.0 ℃");
                climate.findViewById(R.id.wheelHot_tv).performClick();
                assertEquals(View.VISIBLE, climate.findViewById(R.id.secdetailHot_tv).getVisibility());
                assertTrue(StandIns.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return climate.findViewById(R.id.secdetailHot_tv).getVisibility() == View.GONE;
                    }
                }, 10000));
            } finally {
                App.selectBoxDeviceNo = "EDGE001";
            }
        } finally {
            restore();
        }
    }

    @Test
    public void sceneSwitchesShowTheStoredScenesAndAnAcceptedToggleReloadsTheCarsScenes() throws Exception {
        TeslaDetailActivity car = openCar(StandIns.loginToMain());
        car.findViewById(R.id.set_btn).performClick();
        TeslaSceneActivity scenes = StandIns.follow(TeslaSceneActivity.class);
        SwitchView goHome = scenes.findViewById(R.id.gohome_tv);
        SwitchView leaveHome = scenes.findViewById(R.id.leavehome_tv);
        assertTrue(goHome.isOpened());
        assertFalse(leaveHome.isOpened());
        leaveHome.performClick();
        assertTrue(leaveHome.isOpened());
        // the car screen hears updateScene and reads the scenes again
        assertTrue(StandIns.waitFor(scene("leaveHome", true), 10000));
        leaveHome.performClick();
        assertTrue(StandIns.waitFor(scene("leaveHome", false), 10000));

        App.selectBoxDeviceNo = "EDGE002";
        try {
            goHome.performClick();
            waitToast("更新状态失败，原因是车辆不存在");
        } finally {
            App.selectBoxDeviceNo = "EDGE001";
        }
    }

    /** The Me tab's car entry and the car screen it opens, once loaded. */
    static TeslaDetailActivity openCar(MainActivity main) throws Exception {
        // Clearing the static bean makes settle wait for this screen's own load, not one left by
        // an earlier test.
        TeslaDetailActivity.deviceBean = null;
        AccountTest.openMe(main).findViewById(R.id.tesla_tv).performClick();
        return settle(StandIns.follow(TeslaDetailActivity.class));
    }

    /**
     * Waits for the car screen's loads to end: a selection in the spinner (its first one too) loads
     * the car again, and until then the old state shows.
     */
    static TeslaDetailActivity settle(TeslaDetailActivity car) throws Exception {
        final Spinner spinner = car.findViewById(R.id.spinner);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen is not settled while the listener is unset, layout is pending, or
                // calls are in flight. Idling can start new calls, so the count is checked again
                // after it.
                if (spinner.getOnItemSelectedListener() == null || spinner.isLayoutRequested() || calls() > 0) return false;
                shadowOf(Looper.getMainLooper()).idle();
                DeviceBean bean = TeslaDetailActivity.deviceBean;
                return calls() == 0 && bean != null && bean.properties.get(0).value != null && TeslaDetailActivity.teslaScene != null;
            }
        }, 10000);
        return car;
    }

    /** The platform calls under way. */
    static int calls() {
        // Reads the private field "retrofit" by reflection, so a rename there breaks every wait on
        // calls(). The cast assumes the call factory is an OkHttpClient.
        Retrofit retrofit = ReflectionHelpers.getField(ApiRequest.getInstace(), "retrofit");
        Dispatcher dispatcher = ((OkHttpClient) retrofit.callFactory()).dispatcher();
        // Queued calls count too, so a call about to start still blocks settling.
        return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
    }

    static void assertCar(TeslaDetailActivity car, String deviceNo, String carId) {
        assertEquals(deviceNo, car.getIntent().getStringExtra("deviceNo"));
        assertEquals(carId, car.getIntent().getStringExtra("carId"));
        assertEquals(TOKEN, car.getIntent().getStringExtra("token"));
    }

    /** Taps a control (and confirms its question), which sends its property while a loading dialog shows. */
    static void send(TeslaDetailActivity car, int id, String question, String json) throws Exception {
        if (question != null) {
            confirm(car, id, question).findViewById(R.id.right_tv).performClick();
        } else {
            car.findViewById(id).performClick();
        }
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(RoomTest.find(loading.getWindow().getDecorView(), "加载中"));
        assertTrue(json, StandIns.waitFor(stored(json), 10000));
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading.isShowing();
            }
        }, 10000));
    }

    /** Taps a control and checks its confirmation: the question, the car's name as title. */
    static Dialog confirm(TeslaDetailActivity car, int id, String question) {
        car.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(question, RoomTest.find(dialog.getWindow().getDecorView(), question));
        // The dialog's title is the car name currently selected in the spinner.
        assertNotNull(RoomTest.find(dialog.getWindow().getDecorView(), ((Spinner) car.findViewById(R.id.spinner)).getSelectedItem().toString()));
        return dialog;
    }

    static int top(Activity screen, int id) {
        // Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom).
        return shadowOf(((TextView) screen.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /** The scene has this status as the car screen last read it. */
    static Callable<Boolean> scene(final String type, final boolean on) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> map : TeslaDetailActivity.teslaScene) {
                    // The first entry with the type decides, and a missing type gives false. A
                    // null status throws here.
                    if (type.equals(map.get("sceneType"))) return map.get("status").equals(on);
                }
                return false;
            }
        };
    }

    static Callable<Boolean> stored(String json) {
        return RoomTest.stored(Urls.device_status + "?deviceNo=CAR801", json);
    }

    /** Binds the car to the car id (an empty one unbinds it). */
    static void link(String deviceNo, String carId) throws Exception {
        // The car id is quoted so that a digit string stays a string in the JSON. An empty id also
        // sends an empty token, which unbinds.
        post(Urls.tesla_protocol, "{edgeNo:EDGE001,deviceNo:" + deviceNo + ",carId:'" + carId + "',token:'" + (carId.isEmpty() ? "" : TOKEN) + "'}");
    }

    /** Puts the car's seeded values back. */
    static void restore() throws Exception {
        post(Urls.device_commands, "{edgeNo:EDGE001,deviceNo:CAR801,properties:" + SEED + "}");
    }

    /** Posts JSON to the platform as the app does and waits for its acceptance. */
    static void post(String url, String json) throws Exception {
        // The one-element array lets the listener hand back the answer; null means no answer yet.
        final String[] answer = {null};
        ApiRequest.getInstace().postJsonCall(RuntimeEnvironment.getApplication(), url, new JSONObject(json), new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                // An empty string does not parse as JSON, so a failed post ends the test at the
                // parse below.
                answer[0] = "";
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                answer[0] = String.valueOf(stateObj);
            }
        });
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        }, 10000);
        // The platform's answer is the assertion message, and only code 0 passes.
        assertTrue(answer[0], new JSONObject(answer[0]).getInt("code") == 0);
    }

    static void waitToast(final String text) throws Exception {
        // Toasts can come after slow platform calls, so the wait is 25 s. The assert that follows
        // reports the last toast seen.
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 25000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    static WebResourceRequest request(final String url) {
        // The callback arrives as a main-frame GET redirect without a user gesture.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }
}
