/*
 * Shows one connected car's state and sends remote commands for it. On setup it loads the device
 * group entries, then a background request fetches the account's car list with the intent's token,
 * pairs cars with group entries by the carId in each entry's protocol JSON, and fills a selector
 * of car names; choosing a name switches the current deviceNo. Property metadata is loaded for
 * that deviceNo, then status values are merged into it and each tile is redrawn; MQTT broadcasts
 * and reconnects keep the values current afterwards. Tile taps find the matching property by id
 * and write a new value, often after a confirm dialog.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.CarDataBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.TeslaSceneActivity;
import com.app.ral.utils.MessageWrap;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.TeslaChargeDialog;
import com.squareup.picasso.Picasso;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Every load, write and MQTT filter is keyed by the static deviceNo at the moment it runs, so
 * changing it through the selector sends all later work to the newly chosen car.
 */
public class TeslaDetailActivity extends CBaseActivity {


    /**
     * Starts as the intent extra and is replaced on each selector change; static and public, so it
     * is shared across instances of this class.
     */
    public static String deviceNo;
    /**
     * Used only to pick the selector's initial position and the title from the car list.
     */
    private String carId;
    /**
     * Passed only as the token argument of the car list request.
     */
    private String token;

    /**
     * Null until the first successful property load; onClick refuses most taps while it is null,
     * and the status merge and MQTT updates write into its property list in place.
     */
    public static DeviceBean deviceBean;
    /**
     * Static and public, so it outlives this instance; holds whatever the last successful scene
     * request returned, and a failed request keeps the previous list.
     */
    public static ArrayList<HashMap<String, Object>> teslaScene;
    /**
     * One entry per device group member, in group order; filled by the group callback before the
     * car list thread starts, then read on the UI thread.
     */
    private final ArrayList<TeslaCarData> tbeans = new ArrayList<>();
    /** Fetches the car list; started once the group entries it is paired with are in tbeans. */
    private Thread carListThread;

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        carId = getIntent().getStringExtra("carId");
        token = getIntent().getStringExtra("token");

        findViewById(R.id.ac_tv).setOnClickListener(this);
        findViewById(R.id.front_sparebox_tv).setOnClickListener(this);
        findViewById(R.id.back_sparebox_tv).setOnClickListener(this);
        findViewById(R.id.flashinglight_tv).setOnClickListener(this);
        findViewById(R.id.whistle_tv).setOnClickListener(this);
        findViewById(R.id.carwindow_tv).setOnClickListener(this);
        findViewById(R.id.unlock_tv).setOnClickListener(this);
        findViewById(R.id.root_temp_layout).setOnClickListener(this);
        findViewById(R.id.distance_layout).setOnClickListener(this);
        findViewById(R.id.defrost_tv).setOnClickListener(this);
        findViewById(R.id.bioch_tv).setOnClickListener(this);
        findViewById(R.id.set_btn).setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        // Keyed by the selected box number, not by deviceNo. Its callback is the only place the
        // car list thread is started, so the car list is never fetched before tbeans holds the
        // group entries.
        CarBiz.getDeviceGroup(this, App.selectBoxDeviceNo, new OnHttpRequestListener<ArrayList<CarBean>>() {

            @Override
            public void onResult(int code, String message, ArrayList<CarBean> result) {
                // This only fills reallinksBean. teslaBean stays null until the car list request
                // pairs the entry with a car through the carId in its protocol. A failed request
                // (null) pairs nothing.
                if (result != null) for (CarBean carBean : result) {
                    TeslaDetailActivity.TeslaCarData data = new TeslaDetailActivity.TeslaCarData();
                    data.reallinksBean = carBean;
                    tbeans.add(data);
                }
                // The thread is assigned further down in this method, so this relies on the
                // callback arriving after initListeners has finished; a Thread can also be started
                // only once.
                carListThread.start();
            }
        });


        // Runs the car list request off the UI thread; results are posted back with runOnUiThread
        // because they touch views and tbeans.
        carListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Errors are ignored, so on failure no selector is built and every group entry
                // stays unpaired.
                OkHttpUtils.getInstace().get("https://api.carservice.example/api/tapi_car/", null, token, new AbstractNetWorkCallback<CarDataBean>() {

                    @Override
                    public void onError(String msg) {

                    }

                    @Override
                    public void onSuccess(final CarDataBean data) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stays 0 when no car matches carId, so the first car is
                                // preselected.
                                int nowIndex = 0;
                                ArrayList<String> items = new ArrayList<>();

                                // The label lets a successful pairing skip the remaining group
                                // entries and move on to the next car, so each car pairs with at
                                // most the first matching entry.
                                nextCar:
                                for (int i = 0; i < data.getResponse().size(); i++) {
                                    CarDataBean.ResponseBean responseBean = data.getResponse().get(i);

                                    long id = responseBean.getId();
                                    String carName = responseBean.getDisplay_name();
                                    // Names are added before pairing, so the selector lists every
                                    // car even when no group entry matches it; positions follow
                                    // the response order.
                                    items.add(carName);

                                    // Example: carId "42" and a car with id 42 at index 3 set the
                                    // title to that car's name and preselect position 3.
                                    if (carId.equals(String.valueOf(id))) {
                                        ((TextView) findViewById(R.id.title_tv)).setText(carName);
                                        nowIndex = i;
                                    }
                                    try {
                                        for (TeslaCarData teslaCarData : tbeans) {
                                            // A protocol that fails to parse or lacks carId jumps
                                            // to the catch below, which abandons pairing for this
                                            // car only; the outer loop goes on with the next car.
                                            JSONObject protocol = new JSONObject(teslaCarData.reallinksBean.protocol);

                                            // Ids are compared as strings, so the protocol's carId
                                            // must be exactly the decimal form of the response id.
                                            if (protocol.getString("carId").equals(String.valueOf(id))) {
                                                teslaCarData.teslaBean = responseBean;
                                                continue nextCar;
                                            }
                                        }


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Built only after every car has been scanned, so pairing is
                                // complete when the selector appears.
                                initSpinner(items.toArray(new String[0]), nowIndex);
                            }
                        });
                    }
                });
                // This runs once the request has been answered, whether or not it succeeded.
                // Properties are loaded for the deviceNo taken from the intent, whether or not the
                // car list arrives.
                refreshData();
            }
        });

        getTeslaSceneInfo();
    }


    /**
     * Fills the selector with car names and turns a selection into a switch of the current car;
     * position indexes spinnerItems, which follow the car list order, not tbeans.
     */
    private void initSpinner(final String[] spinnerItems, int nowIndex) {
        Spinner sp = findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(App.instance, android.R.layout.simple_spinner_item, spinnerItems);


        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp.setAdapter(spinnerAdapter);
        sp.setSelection(nowIndex);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {

                // The first entry whose paired car has the chosen display name wins, so duplicate
                // names always select the earlier group entry; unpaired entries are skipped.
                for (TeslaCarData data : tbeans) {
                    CarDataBean.ResponseBean bean = data.teslaBean;
                    CarBean carBean = data.reallinksBean;
                    String name = spinnerItems[position];
                    // teslaBean stays null for any entry that no response car was paired with.
                    if (bean != null && bean.getDisplay_name().equals(name)) {
                        // Switches the current car; every later request, write and MQTT filter
                        // uses this value.
                        deviceNo = carBean.deviceNo;

                        // Reloads properties, which in turn reload status, and scenes for the new
                        // car; the title is then replaced by the loaded device name.
                        refreshData();
                        getTeslaSceneInfo();
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }
        });

    }

    /**
     * Listens for the MQTT message and reconnect broadcasts sent within this app; both receivers
     * are unregistered in onDestroy.
     */
    @Override
    public void initDatas() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));

    }


    @Override
    public int getContentView() {
        return R.layout.smartcar_detail_layout;
    }

    /**
     * Each tile finds its property in deviceBean by id, derives the new value from the current one
     * and hands it to controlDeviceProperty. The tile's look changes only when a new value comes
     * back through status or MQTT, not when the write is sent.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Default dialog title, replaced by the display name of the car paired with the current
        // deviceNo when there is one.
        String title = "提示";
        // the controls act on the loaded properties: none before they are in
        if (deviceBean == null && id != R.id.root_temp_layout && id != R.id.set_btn) return;
        switch (id) {
            case R.id.ac_tv:
                //空调
                PropertyBean prop_ac = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("acSwitch")) {
                        prop_ac = mapData;
                        break;
                    }
                }

                if (prop_ac == null || prop_ac.value == null) return;
                // A value counts as on when it reads "true" or "1"; example: "true" sends false,
                // "0" sends true.
                boolean ac_status = Boolean.parseBoolean(String.valueOf(prop_ac.value)) || String.valueOf(prop_ac.value).equals("1");
                controlDeviceProperty(prop_ac, ac_status ? false : true);
                break;
            case R.id.front_sparebox_tv:
                //前备箱
                PropertyBean prop_front = null;

                // Title lookup: the group entry whose deviceNo is current supplies its paired
                // car's name; without a pairing the default title stays.
                for (TeslaCarData data : tbeans) {
                    CarDataBean.ResponseBean bean = data.teslaBean;
                    CarBean carBean = data.reallinksBean;
                    if (deviceNo.equals(carBean.deviceNo)) {
                        if (bean != null) title = bean.getDisplay_name();

                        break;
                    }
                }
                PropertyBean prop_front_sub = null;

                // No break here, because both the trunk state and the shared trunk command
                // property must be found in the same pass.
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("frSetTrunk")) {
                        prop_front_sub = mapData;
                    }

                    if (mapData.id.equals("frontTrunk")) {
                        prop_front = mapData;
                    }
                }
                if (prop_front == null || prop_front_sub == null || prop_front.value == null) return;
                boolean front_status = (boolean) prop_front.value;
                // The front trunk is only opened from here: when it already reads open, the tap
                // does nothing.
                if (front_status) {
                    return;
                }
                final PropertyBean finalProp_front_sub = prop_front_sub;

                new ConfirmDialog(this).setContent("是否确认远程打开前备箱").setTitle(title).setClickListener(
                        new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                // dataType holds an "elements" list of maps with "value" and
                                // "text"; the element whose text is the front trunk label supplies
                                // the value sent, and with no match nothing is sent.
                                for (Map<String, Object> mapData : (ArrayList<Map<String, Object>>) finalProp_front_sub.dataType.get("elements")) {
                                    String value = (String) mapData.get("value");

                                    String text = (String) mapData.get("text");

                                    if (text.equals("前备箱")) {
                                        controlDeviceProperty(finalProp_front_sub, value);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onLeftClick() {

                            }
                        }).show();
                break;
            case R.id.back_sparebox_tv:
                //后备箱
                PropertyBean prop_back = null;
                for (TeslaCarData data : tbeans) {
                    CarDataBean.ResponseBean bean = data.teslaBean;
                    CarBean carBean = data.reallinksBean;
                    if (deviceNo.equals(carBean.deviceNo)) {
                        if (bean != null) title = bean.getDisplay_name();
                        break;
                    }
                }
                PropertyBean prop_back_sub = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("frSetTrunk")) {
                        prop_back_sub = mapData;
                    }
                    if (mapData.id.equals("rearTrunk")) {
                        prop_back = mapData;
                    }
                }
                if (prop_back == null || prop_back_sub == null || prop_back.value == null) return;
                // Unlike the front trunk, the rear trunk accepts taps in both states; only the
                // prompt changes, and confirming sends the same rear trunk element value either
                // way.
                boolean back_status = (boolean) prop_back.value;

                String backPrompt = (back_status ? "是否确认远程关闭后备箱" : "是否确认远程打开后备箱");
                final PropertyBean finalProp_back_sub = prop_back_sub;
                new ConfirmDialog(this).setContent(backPrompt).setTitle(title).setClickListener(
                        new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onRightClick() {
                                for (Map<String, Object> mapData : (ArrayList<Map<String, Object>>) finalProp_back_sub.dataType.get("elements")) {
                                    String value = (String) mapData.get("value");

                                    String text = (String) mapData.get("text");

                                    if (text.equals("后备箱")) {
                                        controlDeviceProperty(finalProp_back_sub, value);
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onLeftClick() {

                            }
                        }).show();

                break;
            case R.id.flashinglight_tv:
                PropertyBean prop_flashlights = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("flashLights")) {
                        prop_flashlights = mapData;
                        break;
                    }
                }
                // Always sends true; controlDeviceProperty returns early on a missing property, so
                // no null check is needed here.
                controlDeviceProperty(prop_flashlights, true);
                break;
            case R.id.whistle_tv:
                //鸣笛
                PropertyBean prop_whistle = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("whistle")) {
                        prop_whistle = mapData;
                        break;
                    }
                }
                // Same one-shot write of true as the flash tile.
                controlDeviceProperty(prop_whistle, true);
                break;
            case R.id.carwindow_tv:
                //车窗
                PropertyBean prop_right = null;
                PropertyBean prop_windowSet = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("rightFrontWindow")) {
                        prop_right = mapData;
                    }
                    if (mapData.id.equals("carwindowSet")) {
                        prop_windowSet = mapData;
                    }
                }

                // Only the right front window reading decides the command; example: 12.5 sends
                // "close", while 0 or a negative reading sends "vent".
                if (prop_right != null && prop_windowSet != null && prop_right.value != null) {
                    double value = Double.parseDouble(String.valueOf(prop_right.value));
                    if (value > 0) {
                        controlDeviceProperty(prop_windowSet, "close");
                    } else {
                        controlDeviceProperty(prop_windowSet, "vent");
                    }
                } else {
                    return;
                }

                break;
            case R.id.unlock_tv:
                //解锁
                PropertyBean prop_unlock = null;

                for (TeslaCarData data : tbeans) {
                    CarDataBean.ResponseBean bean = data.teslaBean;
                    CarBean carBean = data.reallinksBean;
                    if (deviceNo.equals(carBean.deviceNo)) {
                        if (bean != null) title = bean.getDisplay_name();
                        break;
                    }
                }
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("carLock")) {
                        prop_unlock = mapData;
                        break;
                    }
                }
                if (prop_unlock == null) return;
                // Same on-test as the AC tile; both the prompt and the value sent come from it,
                // and confirming sends its negation. A null value reads as off, so confirming then
                // sends true.
                boolean unlock_status = Boolean.parseBoolean(String.valueOf(prop_unlock.value)) || String.valueOf(prop_unlock.value).equals("1");
                String lockPrompt = unlock_status ? "是否确认远程解锁车辆" : "是否确认远程锁住车辆";
                final PropertyBean finalProp_unlock = prop_unlock;
                new ConfirmDialog(this).setTitle(title).setContent(lockPrompt).setClickListener(new ConfirmDialog.OnClickListener() {

                    @Override
                    public void onRightClick() {
                        controlDeviceProperty(finalProp_unlock, !unlock_status);
                    }

                    @Override
                    public void onLeftClick() {

                    }

                }).show();
                break;
            case R.id.distance_layout:
                //充电口
                PropertyBean chargePortDoor = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("chargePortDoor")) {
                        chargePortDoor = mapData;
                        break;
                    }
                }
                if (chargePortDoor == null || chargePortDoor.value == null) return;
                boolean chargePortDoorStatus = Boolean.parseBoolean(String.valueOf(chargePortDoor.value)) || String.valueOf(chargePortDoor.value).equals("1");

                final PropertyBean finalChargePortDoor = chargePortDoor;

                // The dialog starts from the current port state and returns the chosen one; any
                // exception while sending is caught and shown as a toast.
                new TeslaChargeDialog(this).setTitle("设置").setStatus(chargePortDoorStatus).setClickListener(new TeslaChargeDialog.OnClickListener() {
                    @Override
                    public void onRightClick(boolean status) {
                        try {
                            controlDeviceProperty(finalChargePortDoor, status);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TeslaDetailActivity.this, "输入参数不符合要求，请仔细检查", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLeftClick() {

                    }
                }).show();
                break;
            // Allowed before properties load, because it needs only deviceNo.
            case R.id.root_temp_layout:
                Intent secDetailIntent = new Intent(this, TeslaSecDetailActivity.class);

                secDetailIntent.putExtra("deviceNo", deviceNo);

                openActivity(secDetailIntent);
                break;
            case R.id.defrost_tv:
                //除霜
                PropertyBean prop_defrost = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("defrost")) {
                        prop_defrost = mapData;
                        break;
                    }
                }
                if (prop_defrost == null || prop_defrost.value == null) return;
                // Toggles between two levels: a current value of 0 or below sends 2, anything
                // above sends 0; example: "1.5" truncates to 1 and sends 0.
                int finalStatus = new BigDecimal(String.valueOf(prop_defrost.value)).intValue() <= 0 ? 2 : 0;
                controlDeviceProperty(prop_defrost, finalStatus);

                break;
            case R.id.bioch_tv:
                //僵尸模式
                PropertyBean prop_bioch = null;
                for (PropertyBean mapData : deviceBean.properties) {
                    if (mapData.id.equals("zombieMode")) {
                        prop_bioch = mapData;
                        break;
                    }
                }
                if (prop_bioch == null || prop_bioch.value == null) return;
                // Same on-test and boolean toggle as the AC tile.
                boolean biochStatus = Boolean.parseBoolean(String.valueOf(prop_bioch.value)) || String.valueOf(prop_bioch.value).equals("1");
                controlDeviceProperty(prop_bioch, biochStatus ? false : true);
                break;
            case R.id.set_btn:
                //设置
                Intent sceneIntent = new Intent(this, TeslaSceneActivity.class);
                sceneIntent.putExtra("deviceNo", deviceNo);
                openActivity(sceneIntent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for EventBus messages, delivered on the main thread; paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);//解除广播监听
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads the scene list when the "updateScene" message is posted; other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageWrap event) {
        if (event.message.equals("updateScene")) {
            getTeslaSceneInfo();
        }
    }

    /**
     * Writes one property of the current car through the selected box; a null property is a no-op.
     * The loading dialog is closed in the callback whatever the code, and only a non-zero code
     * shows a toast with the server message. The new state is not applied here: it arrives through
     * the MQTT write reply or report, which the message receiver applies.
     */
    private void controlDeviceProperty(final PropertyBean prop, final Object value) {
        if (prop == null) return;
        final LoadingDialog ld = new LoadingDialog(this);
        ld.setLoadingText("加载中").show();
        SmartHomeBiz.setDeviceProperty(this, App.selectBoxDeviceNo, deviceNo, prop.id, value, new OnHttpRequestListener<String>() {

            @Override
            public void onResult(int code, String msg, String result) {
                ld.close();
                if (code != 0) {
                    String msgResult = code == 0 ? "更新状态成功" : "更新状态失败，原因是" + msg;
                    Toast.makeText(TeslaDetailActivity.this, msgResult, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * On an MQTT reconnect broadcast, reloads the full status for the current car; exceptions are
     * printed and dropped.
     */
    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getDeviceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Property reply and report topics update the current car's properties only; scene reply
     * topics reload the scene list for whichever car is current, whatever device sent them.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Serializable obj = intent.getSerializableExtra("data");
                if (obj == null) return;
                MQTTMsgBean mqttMsgBean = (MQTTMsgBean) obj;
                // contains, not equals: the box number only has to appear somewhere in the topic.
                if (mqttMsgBean.topic.contains(App.selectBoxDeviceNo)) {
                    if (mqttMsgBean.topic.endsWith("/properties/write/reply") || mqttMsgBean.topic.endsWith("/properties/report")) {
                        if (deviceNo.equals(mqttMsgBean.deviceId)) {
                            if (mqttMsgBean.properties == null) return;
                            // Each reported key updates at most one property, the first with that
                            // id, and redraws it; keys with no matching property are ignored. If
                            // deviceBean is still null, the resulting exception is caught and the
                            // message is dropped.
                            for (Map.Entry<String, Object> entry : mqttMsgBean.properties.entrySet()) {
                                for (int i = 0; i < deviceBean.properties.size(); i++) {
                                    PropertyBean mapData = deviceBean.properties.get(i);

                                    if (entry.getKey().equals(mapData.id)) {
                                        mapData.value = entry.getValue();
                                        asyncRefreshView(mapData);
                                        break;
                                    }

                                }
                            }
                        }
                    }
                    //mqtt消息收到 更新智能情景
                    if (mqttMsgBean.topic.endsWith("/smartcar/reply")) {
                        getTeslaSceneInfo();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Loads property metadata for the current car, then on the UI thread stores it, sets title and
     * icon, and only then loads status, because the status merge returns early while deviceBean is
     * null. A failed load keeps the previous deviceBean and only logs.
     */
    private void refreshData() {

        SmartHomeBiz.getDeviceProperties(this, deviceNo, new OnHttpRequestListener<DeviceBean>() {

            @Override
            public void onResult(final int code, String msg, final DeviceBean result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (code == 0) {
                            deviceBean = result;
                            ((TextView) findViewById(R.id.title_tv)).setText(deviceBean.name);
                            ImageView icon = findViewById(R.id.icon);
                            Picasso.with(TeslaDetailActivity.this).load(deviceBean.icon).into(icon);
                            //获取运行状态
                            getDeviceStatus();
                        } else {
                            Log.e("property", "get device->" + deviceNo + " properties failured");
                        }
                    }
                });
            }
        });

    }

    /**
     * Called on start, on each selector change, on the update event and on scene reply messages;
     * each call uses deviceNo as it is at call time.
     */
    private void getTeslaSceneInfo() {
        CarBiz.getDeviceScene(this, deviceNo, new OnHttpRequestListener<ArrayList<HashMap<String, Object>>>() {

            @Override
            public void onResult(int code, String msg, ArrayList<HashMap<String, Object>> result) {
                if (code == 0) {
                    teslaScene = result;
                }
            }
        });
    }


    /**
     * Merges the latest status into deviceBean: a value present in the status replaces the stored
     * one, and an absent one keeps the old value. Every property is then redrawn and the range
     * text recomputed. Returns early while properties are not loaded.
     */
    private void getDeviceStatus() {
        SmartHomeBiz.getDeviceStatus(this, deviceNo, new OnHttpRequestListener<StatusBean>() {

            @Override
            public void onResult(int code, String msg, StatusBean result) {
                if (code == 0) {
                    if (deviceBean == null) {
                        return;
                    }
                    Double range = null;
                    Double idealRange = null;
                    for (PropertyBean mapData : deviceBean.properties) {
                        Object value = result.properties.get(mapData.id);
                        if (value != null) {
                            mapData.value = value;
                        }
                        // Called for every property, so tiles redraw even when their value did not
                        // change.
                        asyncRefreshView(mapData);


                        if (mapData.id.equals("batteryRange") && mapData.value != null) {
                            // Cast directly to Double, so the status must deliver both range
                            // values as floating-point numbers.
                            range = (Double) mapData.value;
                        }

                        if (mapData.id.equals("idealbatteryRange") && mapData.value != null) {
                            idealRange = (Double) mapData.value;
                        }

                    }
                    final TextView distanceContent = findViewById(R.id.distanceContent);


                    // Same rule as in asyncRefreshView: with both values, idealRange of 999 or
                    // more shows range, otherwise idealRange; with one, that one; with neither,
                    // the text is left as is. Example: range 320.0 and ideal 999.0 show "320.0
                    // KM"; ideal 350.0 shows "350.0 KM".
                    if (range == null) {
                        if (idealRange != null) {
                            distanceContent.setText(idealRange + " KM");
                        }
                    } else if (idealRange != null) {
                        if (idealRange >= 999) {
                            distanceContent.setText(range + " KM");
                        } else {
                            distanceContent.setText(idealRange + " KM");
                        }
                    } else {
                        distanceContent.setText(range + " KM");
                    }


                } else {
                    Log.e("status", "get device->" + deviceNo + " status failured");
                }
            }
        });
    }

    /**
     * Redraws the tile tied to the given property id; ids with no tile are ignored. Boolean tiles
     * cast the value straight to boolean and the window tile to double, so values must arrive in
     * those types.
     */
    private void asyncRefreshView(PropertyBean bean) {
        if (bean.id.equals("acSwitch") && bean.value != null) {
            //空调
            TextView ac_tv = findViewById(R.id.ac_tv);
            boolean ac_status = (boolean) bean.value;
            ac_tv.setCompoundDrawablesWithIntrinsicBounds(null, ac_status ? getResources().getDrawable(R.mipmap.tesla_ac_status_open) : getResources().getDrawable(R.mipmap.tesla_ac_status_close), null, null);
        }

        if (bean.id.equals("rightFrontWindow") && bean.value != null) {
            TextView carwindow_tv = findViewById(R.id.carwindow_tv);
            double value = (double) bean.value;
            carwindow_tv.setCompoundDrawablesWithIntrinsicBounds(null, value > 0 ? getResources().getDrawable(R.mipmap.tesla_carwindow_status_open) : getResources().getDrawable(R.mipmap.tesla_carwindow_status_close), null, null);
        }
        if (bean.id.equals("frontTrunk") && bean.value != null) {
            //前备箱
            TextView front_sparebox_tv = findViewById(R.id.front_sparebox_tv);
            boolean front_status = (boolean) bean.value;
            front_sparebox_tv.setCompoundDrawablesWithIntrinsicBounds(null, front_status ? getResources().getDrawable(R.mipmap.tesla_frontbox_status_open) : getResources().getDrawable(R.mipmap.tesla_frontbox_status_close), null, null);
        }
        if (bean.id.equals("rearTrunk") && bean.value != null) {
            //后备箱
            TextView back_sparebox_tv = findViewById(R.id.back_sparebox_tv);
            boolean back_status = (boolean) bean.value;
            back_sparebox_tv.setCompoundDrawablesWithIntrinsicBounds(null, back_status ? getResources().getDrawable(R.mipmap.tesla_backbox_status_open) : getResources().getDrawable(R.mipmap.tesla_backbox_status_close), null, null);

        }
        if (bean.id.equals("carLock") && bean.value != null) {
            //解锁
            TextView unlock_tv = findViewById(R.id.unlock_tv);
            boolean unlock_status = (boolean) bean.value;
            unlock_tv.setText(unlock_status ? "解锁" : "锁住");
        }
        if (bean.id.equals("temperature") && bean.value != null) {
            //温度
            final TextView tempContent = findViewById(R.id.tempContent);
            tempContent.setText(bean.value + " ℃");
        }

        // Any range update rereads both range properties from deviceBean, because the text depends
        // on the pair, not only on the property that changed.
        if (bean.id.equals("batteryRange") || bean.id.equals("idealbatteryRange") && bean.value != null) {
            Double range = null;
            Double idealRange = null;
            for (PropertyBean mapData : deviceBean.properties) {

                if (mapData.id.equals("batteryRange") && mapData.value != null) {
                    range = (Double) mapData.value;
                }

                if (mapData.id.equals("idealbatteryRange") && mapData.value != null) {
                    idealRange = (Double) mapData.value;
                }

            }
            final TextView distanceContent = findViewById(R.id.distanceContent);


            if (range == null) {
                if (idealRange != null) {
                    distanceContent.setText(idealRange + " KM");
                }
            } else if (idealRange != null) {
                if (idealRange >= 999) {
                    distanceContent.setText(range + " KM");
                } else {
                    distanceContent.setText(idealRange + " KM");
                }
            } else {
                distanceContent.setText(range + " KM");
            }
        }


        if (bean.id.equals("zombieMode") && bean.value != null) {
            //僵尸模式
            TextView bioch_tv = findViewById(R.id.bioch_tv);
            boolean bioch_status = (boolean) bean.value;
            bioch_tv.setCompoundDrawablesWithIntrinsicBounds(null, bioch_status ? getResources().getDrawable(R.mipmap.tesla_bioch_open) : getResources().getDrawable(R.mipmap.tesla_bioch_close), null, null);

        }
        if (bean.id.equals("defrost") && bean.value != null) {
            //除霜
            TextView defrost_tv = findViewById(R.id.defrost_tv);
            // Read numerically through BigDecimal, so "2", 2 and 2.0 all show the open icon, while
            // 0 or below shows the closed one.
            int status = new BigDecimal(String.valueOf(bean.value)).intValue();
            defrost_tv.setCompoundDrawablesWithIntrinsicBounds(null, status > 0 ? getResources().getDrawable(R.mipmap.tesla_defrost_open) : getResources().getDrawable(R.mipmap.tesla_defrost_close), null, null);

        }

    }


    /**
     * Pairs a device group entry with the car list entry whose id equals the carId in its
     * protocol; the car half stays null when no car matched.
     */
    public static class TeslaCarData {
        public CarBean reallinksBean;
        public CarDataBean.ResponseBean teslaBean;
    }
}
