package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.views.MoreBoxDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The box icon's dialog: another box becomes the selected one for home, MQTT and rooms. */
@RunWith(RobolectricTestRunner.class)
public class BoxSwitchTest {

    @Test
    public void tappedBoxBecomesSelectedForHomeMqttAndRooms() throws Exception {
        final MainActivity main = HomeTest.loaded(StandIns.loginToMain(), "多云");
        // Opening the rooms tab first loads the first box's rooms. The switch can then be seen
        // replacing ROOM101 with ROOM201.
        main.findViewById(R.id.room_tv).performClick();
        HomeTest.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BoxBiz.allAreaMap.containsKey("ROOM101");
            }
        });
        main.findViewById(R.id.home_tv).performClick();
        main.findViewById(R.id.morebox_img).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MoreBoxDialog && dialog.isShowing());
        final RecyclerView boxes = dialog.findViewById(R.id.box_listview);
        // The list binds after the dialog shows; the second row may not have a holder yet.
        HomeTest.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return boxes.findViewHolderForAdapterPosition(1) != null;
            }
        });
        assertEquals("我的家在线", item(boxes, 0));
        assertEquals("老家离线", item(boxes, 1));

        // Row 1 is the offline box. Its number must land in both App.selectBoxDeviceNo and the
        // "select_box" preference.
        boxes.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("EDGE002", App.selectBoxDeviceNo);
        assertEquals("EDGE002", SharedPrefUtils.obtainData(main, "select_box", null));
        // The switch reloads everything: the offline box's dialog, only the new box's rooms, and
        // its weather.
        HomeTest.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeTest.offlineDialogShown(main) && BoxBiz.allAreaMap.containsKey("ROOM201")
                        && !BoxBiz.allAreaMap.containsKey("ROOM101") && "小雨".equals(HomeTest.text(main, R.id.weather_desc_tv));
            }
        });
        // a state push on the new box's topic reaches the home tab
        MqttClient platform = new MqttClient(MqttBiz.mqtt_server, "platform-test", new MemoryPersistence());
        platform.connect();
        try {
            Callable<Boolean> pushed = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "高速".equals(HomeTest.text(main, R.id.windspeed_tv));
                }
            };
            // Publishes again every 500 ms, up to 20 times, because the app may not have
            // subscribed to the new box's topic yet. A QoS 0 message that is not retained is lost
            // if it arrives before the subscription.
            for (int i = 0; i < 20 && !pushed.call(); i++) {
                platform.publish("EDGE002/systemstate/sync", ("{\"content\": {\"systemSwitch\": true, \"mode\": \"ventilate\", "
                        + "\"fanSpeed\": \"highWind\"}}").getBytes(StandardCharsets.UTF_8), 0, false);
                StandIns.waitFor(pushed, 500);
            }
        } finally {
            // Runs even when the loop throws, so the test client never stays connected.
            platform.disconnect();
            platform.close();
        }
        assertEquals("高速", HomeTest.text(main, R.id.windspeed_tv));
    }

    /**
     * Name followed by status, e.g. "老家" + "离线".
     */
    private static String item(RecyclerView boxes, int position) {
        RecyclerView.ViewHolder holder = boxes.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.box_name_tv)).getText().toString()
                + ((TextView) holder.itemView.findViewById(R.id.box_status_tv)).getText();
    }
}
