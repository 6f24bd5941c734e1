package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Urls;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.login.LoginActivity;
import com.app.ral.me.SettingActivity;
import com.app.ral.room.RoomDetailActivity;
import com.app.ral.room.SmartHomeDetailActivity;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.room.TeslaSecDetailActivity;
import com.app.ral.room.tesla.TeslaSceneActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Live updates through Debian's mosquitto: a plain paho client publishes what the platform would. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    /**
     * Login must open the app's MQTT client with the login's account and subscribe to the box's
     * topics. Choosing another box must move those subscriptions, and logout must disconnect the
     * client.
     */
    @Test
    public void loginConnectsWithTheLoginsAccountFollowsTheBoxAndLogoutDisconnects() throws Exception {
        MainActivity main = StandIns.loginToMain();
        // A true result from arrives means MqttBiz broadcast a probe back, so the client is both
        // connected and subscribed to that topic.
        assertTrue(arrives("EDGE001/online", 15000));
        // The client does not expose its connect options, so reflection reaches them through the
        // service's connection for this client's handle. These field and method names must match
        // the paho service and MqttBiz.
        MqttAndroidClient client = ReflectionHelpers.getStaticField(MqttBiz.class, "mqttAndroidClient");
        Object connection = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(client, "mqttService"), "getConnection",
                ClassParameter.from(String.class, ReflectionHelpers.getField(client, "clientHandle")));
        MqttConnectOptions options = ReflectionHelpers.callInstanceMethod(connection, "getConnectOptions");
        assertEquals("ral-app", options.getUserName());
        assertEquals("ral-mqtt-secret", new String(options.getPassword()));
        // Each topic is probed on its own, because being subscribed to one says nothing about the
        // others.
        for (String topic : new String[]{"online", "offline", "disconnected", "systemstate/sync", "properties/report", "properties/write/reply", "smartcar/reply"}) {
            assertTrue(topic, arrives("EDGE001/" + topic, 3000));
        }

        main.findViewById(R.id.morebox_img).performClick();
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RoomTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "老家") != null;
            }
        }, 10000);
        RoomTest.cell(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "老家").performClick();
        assertTrue(arrives("EDGE002/online", 5000));
        // Each poll waits 300 ms, so this one-second check still sends about three probes before
        // it concludes that EDGE001 is no longer followed.
        assertFalse(arrives("EDGE001/online", 1000));

        me(main).findViewById(R.id.setting_tv).performClick();
        SettingActivity setting = StandIns.follow(SettingActivity.class);
        setting.findViewById(R.id.logout_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        // Main only reacts to the logout once it gets the setting screen's result code, which is
        // passed on to it here.
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), shadowOf(setting).getResultCode(), null);
        // This waits on the client instance from before logout rather than the static field, so it
        // shows that this client was disconnected.
        assertTrue(StandIns.waitFor(not(client), 10000));
        // the next login connects a client of its own
        StandIns.login(StandIns.follow(LoginActivity.class), StandIns.USER, StandIns.PASSWORD);
        StandIns.follow(MainActivity.class);
        assertTrue(arrives("EDGE001/online", 15000));
    }

    @Test
    public void homeFollowsTheBoxsSyncReportAndDisconnect() throws Exception {
        final MainActivity main = home();
        publish("EDGE001/systemstate/sync", "{\"content\":{\"systemSwitch\":true,\"mode\":\"refrigeration\",\"fanSpeed\":\"highWind\",\"scene\":\"leaveHome\"}}");
        assertTrue(StandIns.waitFor(shows(main, R.id.windspeed_tv, "高速"), 10000));
        // Index 0 follows from mode refrigeration while systemSwitch is true. With the switch off,
        // the adapter selects no mode and returns -1.
        assertEquals(0, mode(main));
        assertEquals(R.mipmap.icon_mode_switch_on, sceneIcon(main, R.id.leave_home_mode_tv));
        assertEquals(R.mipmap.icon_mode_switch_off, sceneIcon(main, R.id.intelligent_mode_tv));
        // This sync carries no scene, so only the fan speed and mode are expected to change.
        publish("EDGE001/systemstate/sync", "{\"content\":{\"systemSwitch\":false,\"mode\":\"refrigeration\",\"fanSpeed\":\"lowWind\"}}");
        assertTrue(StandIns.waitFor(shows(main, R.id.windspeed_tv, "低速"), 10000));
        assertEquals(-1, mode(main));

        // a reading of a room is no reading of the system
        publish("EDGE001/properties/report", "{\"deviceId\":\"ROOM101\",\"properties\":{\"co2\":\"999\"}}");
        // The SYS001 report follows the ROOM101 report on the same topic from the same publisher.
        // Once its values show, the ROOM101 report has also been handled.
        publish("EDGE001/properties/report", "{\"deviceId\":\"SYS001\",\"properties\":{\"temperature\":\"21.5\",\"PM25\":\"30\"}}");
        final View grid = main.findViewById(R.id.airinfo_listview);
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RoomTest.find(grid, "21.5") != null && RoomTest.find(grid, "30") != null;
            }
        }, 10000));
        // 520 was shown before any report arrived, so it is still there only if the ROOM101
        // reading was kept off the system grid.
        assertTrue(RoomTest.find(grid, "520") != null);

        // An empty payload on disconnected is enough for main to show boxOfflineDialog.
        publish("EDGE001/disconnected", "{}");
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.boxOfflineDialog != null && main.boxOfflineDialog.isShowing();
            }
        }, 10000));
        assertTrue(RoomTest.find(main.boxOfflineDialog.getWindow().getDecorView(), main.getString(R.string.device_offline_title)) != null);
    }

    @Test
    public void roomsListFollowsOnlineOfflineRepliesAndReports() throws Exception {
        MainActivity main = RoomTest.rooms();
        assertTrue(arrives("EDGE001/online", 15000));
        // The messages alternate the power icon, so each wait can only pass after the message just
        // published has been applied.
        publish("EDGE001/offline", "{\"deviceId\":\"ROOM101\"}");
        assertTrue(StandIns.waitFor(roomPower(main, R.mipmap.icon_system_switch_off), 10000));
        publish("EDGE001/online", "{\"deviceId\":\"ROOM101\",\"onlineAt\":\"2024-05-06 08:00:00\"}");
        assertTrue(StandIns.waitFor(roomPower(main, R.mipmap.icon_system_switch_on), 10000));
        publish("EDGE001/properties/write/reply", "{\"deviceId\":\"ROOM101\",\"properties\":{\"switch\":false}}");
        assertTrue(StandIns.waitFor(roomPower(main, R.mipmap.icon_system_switch_off), 10000));
        publish("EDGE001/properties/report", "{\"deviceId\":\"ROOM101\",\"properties\":{\"switch\":true,\"temperature\":\"22.5\",\"humidity\":\"50\"}}");
        assertTrue(StandIns.waitFor(roomPower(main, R.mipmap.icon_system_switch_on), 10000));
        View tile = tile(main, "主卧");
        // The report also sets the tile's temperature and humidity, with the unit appended to each
        // value.
        assertTrue(RoomTest.find(tile, "22.5℃") != null);
        assertTrue(RoomTest.find(tile, "50%") != null);
    }

    @Test
    public void roomAndSmartHomeDetailsFollowReportsForTheirDevice() throws Exception {
        MainActivity main = RoomTest.rooms();
        tile(main, "主卧").performClick();
        final RoomDetailActivity room = StandIns.follow(RoomDetailActivity.class);
        // The platform's setpoint of 26 is waited for first, so the later 28 can only come from
        // the report.
        assertTrue(StandIns.waitFor(shows(room, R.id.degress_tv, "26"), 10000));
        assertTrue(arrives("EDGE001/online", 15000));
        // The setpoint shown comes from tempSet, and tempConOffset becomes the screen's tempStep
        // (2 gives 2f).
        publish("EDGE001/properties/report", "{\"deviceId\":\"ROOM101\",\"properties\":{\"switch\":false,\"mode\":\"refrigeration\","
                + "\"temperature\":\"23\",\"humidity\":\"55\",\"tempSet\":\"28\",\"tempConOffset\":\"2\"}}");
        assertTrue(StandIns.waitFor(shows(room, R.id.degress_tv, "28"), 10000));
        assertTrue(RoomTest.icon(room.findViewById(R.id.room_status_btn), R.mipmap.btn_room_off).call());
        assertEquals("制冷", RoomTest.text(room, R.id.roomode_tv));
        assertEquals("23℃", RoomTest.text(room, R.id.indoor_temp_tv));
        assertEquals("55%", RoomTest.text(room, R.id.indoor_humidity_tv));
        assertEquals(2f, (float) ReflectionHelpers.getField(room, "tempStep"), 0);
        // A report for ROOM102 must leave ROOM101's setpoint at 28.
        publish("EDGE001/properties/report", "{\"deviceId\":\"ROOM102\",\"properties\":{\"tempSet\":\"20\"}}");
        publish("EDGE001/properties/write/reply", "{\"deviceId\":\"ROOM101\",\"properties\":{\"switch\":true}}");
        assertTrue(StandIns.waitFor(RoomTest.icon(room.findViewById(R.id.room_status_btn), R.mipmap.btn_room_on), 10000));
        assertEquals("28", RoomTest.text(room, R.id.degress_tv));

        tile(main, "客厅灯").performClick();
        final ListView list = StandIns.follow(SmartHomeDetailActivity.class).findViewById(R.id.listView);
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The platform's brightness of 80% must show before any report, so the later
                // values can only come from MQTT.
                return RoomTest.find(list, "80%") != null;
            }
        }, 10000));
        // These values are numbers rather than strings: brightness 55 shows as "55%" and wattage
        // 3.5 shows as "3.5W".
        publish("EDGE001/properties/report", "{\"deviceId\":\"LAMP301\",\"properties\":{\"brightness\":55,\"wattage\":3.5}}");
        publish("EDGE001/properties/write/reply", "{\"deviceId\":\"LAMP301\",\"properties\":{\"switch\":false,\"color\":\"cold\"}}");
        // The wait is on the color because the reply was published last. Once it shows, the
        // earlier report has been applied too.
        assertTrue(StandIns.waitFor(RoomTest.shown(list, "颜色", "冷光"), 10000));
        assertEquals("55%", RoomTest.value(list, "亮度"));
        assertEquals("3.5W", RoomTest.value(list, "功率"));
        assertEquals("关", RoomTest.value(list, "开关"));
    }

    @Test
    public void carScreensFollowReportsAndReloadScenesOnReply() throws Exception {
        MainActivity main = StandIns.loginToMain();
        me(main).findViewById(R.id.tesla_tv).performClick();
        TeslaDetailActivity car = StandIns.follow(TeslaDetailActivity.class);
        // The platform's temperature of 24.5 must show first, so 25.5 can only come from the
        // report.
        assertTrue(StandIns.waitFor(shows(car, R.id.tempContent, "24.5 ℃"), 10000));
        assertTrue(arrives("EDGE001/online", 15000));
        publish("EDGE001/properties/report", "{\"deviceId\":\"CAR801\",\"properties\":{\"temperature\":25.5,\"carLock\":false,\"idealbatteryRange\":290.0}}");
        assertTrue(StandIns.waitFor(shows(car, R.id.tempContent, "25.5 ℃"), 10000));
        assertEquals("锁住", RoomTest.text(car, R.id.unlock_tv));
        assertEquals("290.0 KM", RoomTest.text(car, R.id.distanceContent));

        car.findViewById(R.id.root_temp_layout).performClick();
        TeslaSecDetailActivity seats = StandIns.follow(TeslaSecDetailActivity.class);
        publish("EDGE001/properties/report", "{\"deviceId\":\"CAR801\",\"properties\":{\"mainSetTemperature\":24.5,\"seatHeaterLeft\":2}}");
        assertTrue(StandIns.waitFor(shows(seats, R.id.mainTemp, "24.5 ℃"), 10000));
        assertTrue(RoomTest.icon(seats.findViewById(R.id.one_hot_icon), R.mipmap.smartcar_secdetail_hot2set).call());

        car.findViewById(R.id.set_btn).performClick();
        final View leaveHome = StandIns.follow(TeslaSceneActivity.class).findViewById(R.id.leavehome_tv);
        // The scene switch starts off. It turns on only if the screen reloads scenes from the
        // platform.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(leaveHome, "isOpened"));
        // The scene is set on the platform without the screen knowing. A smartcar/reply is the
        // only thing that makes it reload, and the finally block turns the scene off again for
        // later tests.
        leaveHome(true);
        try {
            publish("EDGE001/smartcar/reply", "{\"deviceId\":\"CAR801\"}");
            assertTrue(StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ReflectionHelpers.callInstanceMethod(leaveHome, "isOpened");
                }
            }, 10000));
        } finally {
            leaveHome(false);
        }
    }

    @Test
    public void brokerGoneShowsTheDialogAndItsReturnClosesItAndReloadsHome() throws Exception {
        MainActivity main = home();
        // stopBroker returns only once the front screen shows its disconnect dialog.
        Dialog lost = stopBroker(main);
        try {
            // The fan speed is changed over HTTP while no MQTT message can announce it. The screen
            // can then only show the new speed by reloading home after the reconnect.
            BoxBiz.changeWindSpeed(main, "EDGE001", "highWind", RoomTest.ignore());
            assertTrue(StandIns.waitFor(RoomTest.stored(Urls.system_state + "?edgeNo=EDGE001", "\"fanSpeed\":\"highWind\""), 10000));
        } finally {
            // The broker is restarted in finally so that later tests have one even when an
            // assertion above fails.
            StandIns.startBroker();
        }
        // Reconnecting takes longer than the usual ten seconds, so this wait allows twenty.
        assertTrue(StandIns.waitFor(hidden(lost), 20000));
        try {
            assertTrue(StandIns.waitFor(shows(main, R.id.windspeed_tv, "高速"), 10000));
            // the new broker knows no subscriptions: the app made them again
            assertTrue(arrives("EDGE001/systemstate/sync", 5000));
        } finally {
            // This restores the medium speed that home() expects at the start of every test using
            // it.
            BoxBiz.changeWindSpeed(main, "EDGE001", "mediWind", RoomTest.ignore());
            assertTrue(StandIns.waitFor(RoomTest.stored(Urls.system_state + "?edgeNo=EDGE001", "\"fanSpeed\":\"mediWind\""), 10000));
        }
    }

    @Test
    public void aBrokerDownAtLoginIsConnectedByTheNextInit() throws Exception {
        LoginActivity login = StandIns.startToLogin();
        // The broker stops after the login screen opens but before login, so the first connect
        // attempt fails.
        killBroker();
        final MainActivity main;
        try {
            StandIns.login(login, StandIns.USER, StandIns.PASSWORD);
            main = StandIns.follow(MainActivity.class);
            assertTrue(StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Object client = ReflectionHelpers.getStaticField(MqttBiz.class, "mqttAndroidClient");
                    // An exception on connectToken means the connect attempt has finished and
                    // failed, not that it is still pending.
                    return client != null && ReflectionHelpers.<IMqttToken>getField(client, "connectToken").getException() != null;
                }
            }, 10000));
        } finally {
            StandIns.startBroker();
        }
        // A second init must connect now that the broker is back.
        MqttBiz.initMqtt(main);
        assertTrue(arrives("EDGE001/online", 15000));
    }

    @Test
    public void onlyTheScreenInFrontShowsTheDialogAndItReloadsOnReturn() throws Exception {
        MainActivity main = RoomTest.rooms();
        tile(main, "主卧").performClick();
        // Main is paused here so that the room screen is the only screen in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        RoomDetailActivity room = StandIns.follow(RoomDetailActivity.class);
        assertTrue(StandIns.waitFor(shows(room, R.id.degress_tv, "26"), 10000));
        Dialog lost = stopBroker(room);
        try {
            // The paused main must not have built a disconnect dialog of its own.
            assertNull(ReflectionHelpers.getField(main, "disconnectDialog"));
            // The setpoint is changed over HTTP while no MQTT message can report it, so 27 can
            // only appear through the reload on return.
            BoxBiz.setTemp(room, "ROOM101", "EDGE001", "27", RoomTest.ignore());
            assertTrue(StandIns.waitFor(RoomTest.stored(101, "\"value\":\"27\""), 10000));
        } finally {
            StandIns.startBroker();
        }
        try {
            assertTrue(StandIns.waitFor(hidden(lost), 20000));
            assertTrue(StandIns.waitFor(shows(room, R.id.degress_tv, "27"), 10000));
        } finally {
            // This restores the 26 that the room tests expect at the start.
            RoomTest.setTemp(101, "26");
        }
    }

    /** Home with the box's state shown and the app subscribed. */
    static MainActivity home() throws Exception {
        MainActivity main = StandIns.loginToMain();
        // Medium speed is the state the platform starts with, and tests that change it restore it.
        assertTrue(StandIns.waitFor(shows(main, R.id.windspeed_tv, "中速"), 15000));
        assertTrue(arrives("EDGE001/online", 15000));
        return main;
    }

    /** The Me tab, once shown. */
    static MainActivity me(final MainActivity main) throws Exception {
        main.findViewById(R.id.me_tv).performClick();
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.setting_tv) != null;
            }
        }, 10000));
        return main;
    }

    static int mode(MainActivity main) {
        Object adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "homeFragment"), "modeAdapter");
        return ReflectionHelpers.callInstanceMethod(adapter, "getSelectModeIndex");
    }

    static int sceneIcon(MainActivity main, int id) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the icon on
        // the right.
        return shadowOf(((TextView) main.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** The 主卧 tile on the Rooms tab's first page shows the given power icon. */
    static Callable<Boolean> roomPower(final MainActivity main, final int icon) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return RoomTest.icon(tile(main, "主卧").findViewById(R.id.img_status), icon).call();
            }
        };
    }

    /** The tile of the given room or device on the Rooms tab's first page, once it is laid out. */
    static View tile(final MainActivity main, final String name) throws Exception {
        assertTrue(name, StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return RoomTest.find(RoomTest.page(RoomTest.pager(main), 0), name) != null;
            }
        }, 10000));
        return RoomTest.cell(RoomTest.page(RoomTest.pager(main), 0), name);
    }

    static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(RoomTest.text(activity, id));
            }
        };
    }

    static Callable<Boolean> hidden(final Dialog dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    static Callable<Boolean> not(final MqttAndroidClient client) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !client.isConnected();
            }
        };
    }

    /** Sets CAR801's 离家 scene on the platform. */
    static void leaveHome(boolean on) throws Exception {
        HashMap<String, Object> scene = new HashMap<>();
        scene.put("deviceId", "CAR801");
        scene.put("leaveHome", on);
        // The result code starts at 1, so only a success result of 0 ends the wait. A failed post
        // times out.
        final int[] code = {1};
        CarBiz.postTeslaScene(RuntimeEnvironment.getApplication(), "EDGE001", "CAR801", "control", "scene", scene, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int result, String msg, String data) {
                code[0] = result;
            }
        });
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] == 0;
            }
        }, 10000));
    }

    /** Stops the tests' own mosquitto (the one on mqtt.server's port) and waits for the MqttDisDialog of the screen in front. */
    static Dialog stopBroker(final Activity front) throws Exception {
        assertTrue("the app is connected", arrives("EDGE001/online", 15000));
        killBroker();
        assertTrue(StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ReflectionHelpers.getField(front, "disconnectDialog");
                return dialog != null && dialog.isShowing();
            }
        }, 10000));
        return ReflectionHelpers.getField(front, "disconnectDialog");
    }

    /** Stops the tests' own mosquitto (the one on mqtt.server's port). */
    static void killBroker() throws Exception {
        // The port is taken from the app's own server URI, so exactly the broker the app uses is
        // stopped.
        String port = String.valueOf(URI.create(MqttBiz.mqtt_server).getPort());
        int stopped = 0;
        for (ProcessHandle process : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new)) {
            String[] args = process.info().arguments().orElse(new String[0]);
            // Only a process launched as "mosquitto -p <port> ..." matches, so other brokers on
            // the machine are left running.
            if (process.info().command().orElse("").endsWith("mosquitto") && args.length > 1 && "-p".equals(args[0]) && port.equals(args[1])) {
                process.destroy();
                // Waiting for exit means the port is really closed before the caller goes on.
                process.onExit().get();
                stopped++;
            }
        }
        // Exactly one broker must have been stopped. With none, the later checks would prove
        // nothing.
        assertEquals("the tests' mosquitto -p " + port, 1, stopped);
    }

    /** Publishes a message no screen acts on to the topic until the app's MqttBiz passes one on, or the time is up. */
    static boolean arrives(final String topic, long millis) throws Exception {
        final List<String> topics = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                topics.add(((MQTTMsgBean) intent.getSerializableExtra("data")).topic);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter(MqttBiz.MQTT_MESSAGE_ACTION));
        try {
            // Non-retained messages reach only subscribers that already exist, so the probe is
            // sent again every 300 ms until a subscription made in the meantime receives it.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // No screen acts on the PROBE device, so probes leave what is shown unchanged.
                publish(topic, "{\"deviceId\":\"PROBE\"}");
                if (StandIns.waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return topics.contains(topic);
                    }
                }, 300)) return true;
            }
            return false;
        } finally {
            // The receiver is removed even on failure, so receivers do not pile up across calls.
            broadcasts.unregisterReceiver(receiver);
        }
    }

    static MqttClient publisher;

    static void publish(String topic, String json) throws Exception {
        // The publisher reconnects when a broker restart dropped its earlier connection.
        if (publisher == null || !publisher.isConnected()) {
            // A fresh client id each time avoids two connections with one id, since the broker
            // would drop the older of the two.
            publisher = new MqttClient(MqttBiz.mqtt_server, "platform-" + System.nanoTime(), new MemoryPersistence());
            publisher.connect();
        }
        publisher.publish(topic, new MqttMessage(json.getBytes("UTF-8")));
    }
}
