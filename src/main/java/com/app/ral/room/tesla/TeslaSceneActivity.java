package com.app.ral.room.tesla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.MQTTMsgBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.utils.MessageWrap;
import com.github.iielse.switchbutton.SwitchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the goHome and leaveHome switches, sends each toggle to the server, and refreshes both
 * from the server when MQTT reports a smartcar reply or a reconnect.
 */
public class TeslaSceneActivity extends CBaseActivity {

    private SwitchView gohomeSwitch;
    private SwitchView leavehomeSwitch;

    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getTeslaSceneInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only messages for the selected box whose topic ends in /smartcar/reply trigger a
                // refresh; other topics and a missing payload are ignored.
                Serializable ser = intent.getSerializableExtra("data");
                if (ser != null) {
                    MQTTMsgBean msgBean = (MQTTMsgBean) ser;
                    if (msgBean.topic.contains(App.selectBoxDeviceNo) &&
                            msgBean.topic.endsWith("/smartcar/reply")) {
                        getTeslaSceneInfo();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void initViews() {
        gohomeSwitch = findViewById(R.id.gohome_tv);
        leavehomeSwitch = findViewById(R.id.leavehome_tv);
        // Starts from the scene list already cached on TeslaDetailActivity; a missing status shows
        // as off, and unknown scene types are ignored.
        for (HashMap<String, Object> map : TeslaDetailActivity.teslaScene) {
            String sceneType = (String) map.get("sceneType");
            Boolean status = (Boolean) map.get("status");
            if ("goHome".equals(sceneType)) {
                gohomeSwitch.setOpened(status != null ? status : false);
            } else if ("leaveHome".equals(sceneType)) {
                leavehomeSwitch.setOpened(status != null ? status : false);
            }
        }
        gohomeSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                // The switch is moved right away, before the server answers; on failure only a
                // toast is shown and the switch stays where it was moved, until the next refresh
                // from the server.
                view.toggleSwitch(true);
                // Each request carries only the one scene that changed, keyed by its scene name,
                // along with the car's deviceId.
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("deviceId", TeslaDetailActivity.deviceNo);
                infoMap.put("goHome", true);
                postTeslaScene(infoMap);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                view.toggleSwitch(false);
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("deviceId", TeslaDetailActivity.deviceNo);
                infoMap.put("goHome", false);
                postTeslaScene(infoMap);
            }
        });
        leavehomeSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                view.toggleSwitch(true);
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("deviceId", TeslaDetailActivity.deviceNo);
                infoMap.put("leaveHome", true);
                postTeslaScene(infoMap);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                view.toggleSwitch(false);
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("deviceId", TeslaDetailActivity.deviceNo);
                infoMap.put("leaveHome", false);
                postTeslaScene(infoMap);
            }
        });
    }

    private void postTeslaScene(HashMap<String, Object> infoMap) {
        CarBiz.postTeslaScene(this, App.selectBoxDeviceNo, TeslaDetailActivity.deviceNo, "control", "scene", infoMap, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int code, String msg, String data) {
                String info = "";
                if (code == 0) {
                    info = "更新状态成功";
                } else {
                    info = "更新状态失败，原因是" + msg;
                }
                if (code == 0) {
                    // On success other screens are told through EventBus to reload their scene
                    // state; this screen's switches already match what was sent.
                    EventBus.getDefault().post(MessageWrap.getInstance("updateScene"));
                } else {
                    Toast.makeText(TeslaSceneActivity.this, info, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void initDatas() {
        // Registered here and removed in onDestroy, so replies arriving after the screen is gone
        // do not touch its switches.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
        // 添加断开重连的观察
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 移除接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // 移除接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
    }

    private void getTeslaSceneInfo() {
        CarBiz.getDeviceScene(this, TeslaDetailActivity.deviceNo, new OnHttpRequestListener<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onResult(int code, String msg, ArrayList<HashMap<String, Object>> scenes) {
                if (code == 0) {
                    // Replaces the shared cached list so other screens reading teslaScene see the
                    // latest state; on failure the old list and switch states are kept.
                    TeslaDetailActivity.teslaScene = scenes;
                    for (HashMap<String, Object> map : TeslaDetailActivity.teslaScene) {
                        String sceneType = (String) map.get("sceneType");
                        Boolean status = (Boolean) map.get("status");
                        if ("goHome".equals(sceneType)) {
                            gohomeSwitch.setOpened(status != null ? status : false);
                        } else if ("leaveHome".equals(sceneType)) {
                            leavehomeSwitch.setOpened(status != null ? status : false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getContentView() {
        return R.layout.smartcar_scene_layout;
    }

    @Override
    public void initListeners() {
    }
}
