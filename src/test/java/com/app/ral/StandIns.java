package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.login.LoginActivity;

import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Callable;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Brings up what the app talks to (the platform stand-in, Debian's mosquitto) and does the host's part (binds MqttService). */
public class StandIns {

    /**
     * The previous test's service, destroyed by the next up().
     */
    private static ServiceController<MqttService> mqttService;

    public static void up() throws Exception {
        // the app's logout step, then the end of an earlier test's process: its client and MqttService go down
        // (once a connect it started has ended: a connecting client can't be disconnected)
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.getStaticField(MqttBiz.class, "mqttAndroidClient") == null
                        || ReflectionHelpers.<Boolean>getStaticField(MqttBiz.class, "isConnected");
            }
        }, 3000);
        MqttBiz.disconnect(true);
        // The old service goes before a new one is built and bound below.
        if (mqttService != null) mqttService.destroy();
        // and its screens' local receivers go with it (the singleton outlives a Robolectric test)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        startBroker();
        stubs.PlatformServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // each test is a device of its own (Robolectric gives no ANDROID_ID), so the app's MQTT client id is its own
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        App.androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent intent = new Intent(app, MqttService.class);
        // Robolectric runs no real services, so this one is built by hand and its binder
        // registered: a bindService to MqttService receives it.
        mqttService = Robolectric.buildService(MqttService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.get().onBind(intent));
    }

    static void startBroker() throws Exception {
        URI broker = URI.create(MqttBiz.mqtt_server);
        // A broker left running by an earlier test is reused.
        if (listening(broker)) return;
        // -d sends mosquitto to the background, so waitFor returns at once; the loop then polls
        // the port for up to 100 × 50 ms = 5 s, and up() goes on either way.
        new ProcessBuilder("mosquitto", "-p", String.valueOf(broker.getPort()), "-d").inheritIO().start().waitFor();
        for (int i = 0; i < 100 && !listening(broker); i++) Thread.sleep(50);
    }

    private static boolean listening(URI broker) {
        // A completed connect means something listens on the port; any failure counts as not
        // listening.
        try (Socket socket = new Socket(broker.getHost(), broker.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (work posted from network and MQTT threads) until the condition holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The looper idles before every check, and the condition is checked at least once even
        // when millis is 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts, checks its class and starts it as the system would. */
    public static <T extends Activity> T follow(Class<T> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each start is followed
                // once.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        }, 15000);
        assertNotNull("no activity started", next[0]);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is ready for use.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The app's start as a new user: the splash, then the login screen. */
    public static LoginActivity startToLogin() throws Exception {
        up();
        Robolectric.buildActivity(Welcome.class).setup();
        return follow(LoginActivity.class);
    }

    /** Types the user name and password and taps login. */
    public static void login(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.phone_edittext)).setText(phone);
        ((EditText) login.findViewById(R.id.pwd_edittext)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The seeded user logged in: MainActivity on its Home tab. */
    public static MainActivity loginToMain() throws Exception {
        login(startToLogin(), USER, PASSWORD);
        return follow(MainActivity.class);
    }

    public static final String USER = "13800000000";
    public static final String PASSWORD = "ral123456";
}
