/*
 * Hosts the three-tab main screen (home, room, me) and drives startup. initDatas shows home,
 * checks for a newer app version and loads the box list. The box list checks the selected box's
 * status, starts MQTT and fetches the system state for the home fragment. Receivers for
 * connectivity changes, box changes and MQTT reconnects resubscribe topics or refresh fragment
 * data. onActivityResult handles logout and an authorization flow: it trades a returned code for a
 * token, resolves a car and device, posts the binding and reports the outcome after a delay.
 */
package com.app.ral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.CarBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.NetTools;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.login.LoginActivity;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.CarDataBean;
import com.app.ral.room.tesla.CarDataDetailsBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.UserBean;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends CBaseActivity {
    private TextView home_tv;
    private TextView room_tv;
    private TextView me_tv;

    /**
     * Each fragment is created once per activity. changeMenu switches between these same
     * instances, and refreshFragmentData calls into them directly.
     */
    private HomeFragment homeFragment = new HomeFragment();
    private RoomFragment roomFragment = new RoomFragment();
    private MeFragment meFragment = new MeFragment();

    /**
     * Holds the offline dialog currently on screen so checkBoxStatus can close it before showing
     * another.
     */
    ConfirmDialog boxOfflineDialog;
    /**
     * Kept so onRequestPermissionsResult can start the upgrade once storage permission is granted.
     */
    private VersionUpGradeDialog upGradeDialog;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra defaults to 0, which checkBoxStatus ignores; only 2 shows the
            // offline dialog.
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);
            // After a box change the topics are subscribed again. A local reconnect broadcast then
            // makes this class's receiver refresh the fragments and the base class's receiver
            // dismiss any disconnect dialog.
            MqttBiz.subscribeTopics();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.app.devlib.util.mqtt.reconnect_action"));
        }
    };

    BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter also admits two Wi-Fi actions, but only a connectivity change refreshes
            // data, and only when a network is present.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetTools.getInstance().hasNet(getApplicationContext())) {
                    refreshFragmentData();
                }
            }
        }
    };

    /**
     * This field hides the base class field of the same name. Both receivers get the reconnect
     * action: the base one while resumed, this one from initListeners until onDestroy.
     */
    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragmentData();
        }
    };

    @Override
    public void initViews() {
        home_tv = getView(R.id.home_tv);
        room_tv = getView(R.id.room_tv);
        me_tv = getView(R.id.me_tv);
    }

    @Override
    public void initListeners() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered with the platform rather than locally, and kept until onDestroy instead of
        // following onResume/onPause.
        registerReceiver(netChangeReceiver, filter);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));
        // Tabs map to indices 0, 1 and 2 in changeMenu.
        home_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(0);
            }
        });
        room_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(1);
            }
        });
        me_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenu(2);
            }
        });
    }

    @Override
    public void initDatas() {
        // Home is the initial content; the update check and the box load report through their own
        // callbacks.
        changeContent(homeFragment, R.id.content);
        checkAppUpdate();
        refreshBoxs();
    }

    private void checkAppUpdate(){
        SystemBiz.appVersion(this, new OnHttpRequestListener<AppVersionBean>() {
            @Override
            public void onResult(int code, String msg, AppVersionBean appVersionBean) {
                if (appVersionBean != null){
                    // An upgrade is offered only when the server number is strictly greater than
                    // the installed version code. For example, 104 against an installed 103 shows
                    // the dialog, while 103 does not.
                    if (appVersionBean.number > Utils.obtainVersionCode(getApplicationContext())){
                        appUpdate(appVersionBean);
                    }
                }
            }
        });
    }

    private void appUpdate(AppVersionBean appVersionBean){
        upGradeDialog = new VersionUpGradeDialog(MainActivity.this).setUpgradeText(appVersionBean.msg)
                .setUpgradeUrl(appVersionBean.downloadUrl);
        // The dialog cannot be dismissed by back or an outside touch, so the user must act through
        // its own buttons.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs(){
        BoxBiz.getBoxs(this, new OnHttpRequestListListener<BoxBean>() {
            @Override
            public void onResult(int code, String msg, List<BoxBean> boxBeans) {
                // A failed or empty list does nothing: MQTT is not started and no system state is
                // requested.
                if (boxBeans != null && !boxBeans.isEmpty()) {
                    for (BoxBean box : boxBeans) {
                        // Only the box whose edgeNo equals the selected device number is checked.
                        // If several match, the offline dialog is rebuilt once per match.
                        if (App.selectBoxDeviceNo.equals(box.edgeNo)) checkBoxStatus(box.status);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //connect to mqtt server
                            MqttBiz.initMqtt(MainActivity.this);
                        }
                    });
                    // With autoMatch false, a missing state neither clears the stored selection
                    // nor reloads the list.
                    refreshSystemState(false);
                }
            }
        });
    }

    public void checkBoxStatus(int status){
        // Status 2 is the only value that shows the offline notice; any other value leaves an
        // existing dialog as it is.
        if (2 == status){
            // Closing the previous dialog first keeps at most one offline dialog on screen when
            // the status arrives repeatedly.
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = new ConfirmDialog(MainActivity.this);
            boxOfflineDialog.setShowBtnNo(2)
                    .setTitle(getString(R.string.device_offline_title))
                    .setContent(getString(R.string.device_offline_text))
                    .setGravity(Gravity.CENTER)
                    .setRight(getString(R.string.i_know)).show();
        }
    }

    private void refreshSystemState(boolean autoMatch){
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo, new OnHttpRequestListener<SystemStateBean>() {
            @Override
            public void onResult(int code, String msg, SystemStateBean systemStateBean) {
                if (systemStateBean != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MqttBiz.initMqtt(MainActivity.this);
                        }
                    });
                    homeFragment.refreshData(systemStateBean);
                } else if (autoMatch){
                    SharedPrefUtils.saveData(getApplicationContext(), "select_box", null);
                    refreshBoxs();
                }
            }
        });
    }

    /**
     * An index outside 0–2 switches no fragment but still sets every tab to its off color and
     * icon.
     */
    private void changeMenu(int index) {
        switch (index) {
            case 0:
                switchContent(fragment, homeFragment);
                break;
            case 1:
                switchContent(fragment, roomFragment);
                break;
            case 2:
                switchContent(fragment, meFragment);
                break;
        }
        // Every tab's color and icon are recomputed on each call, so exactly one tab looks
        // selected for indices 0–2.
        home_tv.setTextColor(index == 0 ? RalConstData.MENU_ON_COLOR : RalConstData.MENU_OFF_COLOR);
        room_tv.setTextColor(1 == index ? RalConstData.MENU_ON_COLOR : RalConstData.MENU_OFF_COLOR);
        me_tv.setTextColor(2 == index ? RalConstData.MENU_ON_COLOR : RalConstData.MENU_OFF_COLOR);
        // The icon arrays are indexed by tab position, matching index.
        Utils.setDrawable(this, 1, home_tv, index == 0 ? RalConstData.MENU_ON_ICONS[0] : RalConstData.MENU_OFF_ICONS[0]);
        Utils.setDrawable(this, 1, room_tv, 1 == index ? RalConstData.MENU_ON_ICONS[1] : RalConstData.MENU_OFF_ICONS[1]);
        Utils.setDrawable(this, 1, me_tv, 2 == index ? RalConstData.MENU_ON_ICONS[2] : RalConstData.MENU_OFF_ICONS[2]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 2003:
                App.selectBoxDeviceNo = null;
                MqttBiz.disconnect(true);
                // Finishing after starting login removes this screen, so back from login does not
                // return to a logged-out main screen.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case 10011:
                // Binding starts only when a non-empty code is returned; code_verifier and email
                // are passed along even if they are absent.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("code"))) {
                    Map<String, String> params = new HashMap<>();
                    params.put("code", data.getStringExtra("code"));
                    params.put("code_verifier", data.getStringExtra("code_verifier"));
                    params.put("email", data.getStringExtra("email"));
                    LoadingDialog loadingDialog = new LoadingDialog(this);
                    loadingDialog.setLoadingText("授权绑定设备中").show();
                    // The four requests below run in this order on one background thread. Each
                    // later request reads CarBiz fields (bindToken, bindCarId, bindModelName,
                    // bindDeviceNo) that earlier callbacks assign.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OkHttpUtils.getInstace().post("https://api.car-link.example/api/tapi_auth/via_tesla_v3/", params, null, new AbstractNetWorkCallback<UserBean>() {
                                @Override
                                public void onSuccess(UserBean obj) {
                                    // The token is stored statically on CarBiz so the following
                                    // requests can send it.
                                    CarBiz.bindToken = obj.auth_token.key;
                                }
                                @Override
                                public void onError(String err) {}
                            });
                            OkHttpUtils.getInstace().get("https://api.car-link.example/api/tapi_car/", null, CarBiz.bindToken, new AbstractNetWorkCallback<CarDataBean>() {
                                @Override
                                public void onSuccess(CarDataBean obj) {
                                    // The first car in the response is used; an empty list leaves
                                    // bindCarId unchanged.
                                    if (obj.getResponse().size() > 0) {
                                        CarBiz.bindCarId = obj.getResponse().get(0).getId() + "";
                                    }
                                }
                                @Override
                                public void onError(String err) {}
                            });

                            OkHttpUtils.getInstace().get("https://api.car-link.example/api/tapi_car/" + CarBiz.bindCarId + "/", null, CarBiz.bindToken, new AbstractNetWorkCallback<CarDataDetailsBean>() {
                                @Override
                                public void onSuccess(CarDataDetailsBean obj) {
                                    CarDataDetailsBean.ResponseBean detailsBean = obj.getResponse();
                                    // The vehicle config's car type is looked up in the model map,
                                    // and the result becomes the bound model name.
                                    String carModel = CarBiz.teslaModelMap.get(detailsBean.vehicle_config.car_type);
                                    CarBiz.bindModelName = carModel;
                                    for (CarBean car :CarBiz.cars) {
                                        // This is a substring match, so the first car whose
                                        // modelName contains the model supplies the device number.
                                        // If none match, bindDeviceNo keeps its previous value.
                                        if (car.modelName.contains(carModel)) {
                                            CarBiz.bindDeviceNo = car.deviceNo;
                                            break;
                                        }
                                    }
                                }

                                @Override
                                public void onCarSuccessString(String body) {
                                    super.onCarSuccessString(body);
                                }

                                @Override
                                public void onError(String err) {
                                }
                            });

                            // Sends the selected box together with the resolved device, model, car
                            // id and token in one binding request.
                            CarBiz.postTeslaInfo(MainActivity.this, App.selectBoxDeviceNo, CarBiz.bindDeviceNo, CarBiz.bindModelName,
                                    CarBiz.bindCarId, CarBiz.bindToken, new OnHttpRequestListener<String>() {
                                        @Override
                                        public void onResult(int code, String msg, String s) {
                                            // The result is held for 10000 ms before the loading
                                            // dialog closes and a toast appears. The task cancels
                                            // its timer, so the timer runs only once.
                                            Timer timer = new Timer();
                                            TimerTask timerTask = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    timer.cancel();
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loadingDialog.close();
                                                            // Code 0 means the request went through. msg is then
                                                            // parsed as JSON whose own code decides the outcome:
                                                            // a non-zero code shows a failure toast, and a parse
                                                            // exception falls through to the success path.
                                                            if (code == 0) {
                                                                try {
                                                                    JSONObject object = new JSONObject(msg);
                                                                    int bindCode = object.getInt("code");
                                                                    String bindMsg = object.getString("msg");
                                                                    if (bindCode != 0){
                                                                        Toast.makeText(MainActivity.this, "授权并绑定设备失败，请重试->" + bindMsg, Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                Toast.makeText(MainActivity.this, "授权并绑定设备成功", Toast.LENGTH_SHORT).show();
                                                                meFragment.runTeslaTask(false);
                                                            } else {
                                                                Toast.makeText(MainActivity.this, "授权并绑定设备失败，请重试", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            };
                                            timer.schedule(timerTask, 10000);
                                        }
                                    });
                        }
                    }).start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The room fragment is refreshed only once its isInit flag is set. Any exception from either
     * refresh is printed and swallowed.
     */
    private void refreshFragmentData(){
        try {
            homeFragment.refreshData();
            if (roomFragment.isInit){
                roomFragment.refreshData();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted result for the storage request resumes a pending upgrade; other codes or
        // a denial go to the superclass.
        if (requestCode == ConstData.REQUESTCODE_WRITE_EXTERNAL_STORAGE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (upGradeDialog != null){
                upGradeDialog.startVersionUpGrade();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Time of the last back press in ms. Starting at 0, the first press always shows the hint.
     */
    long exitTime = 0;

    //双击退出程序
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. For example, presses at t and t+1500 finish and end
        // the process, while a press at t+2500 only shows the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {// 离开程序
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown undoes what initListeners registered, stops the upgrade service and disconnects
        // MQTT before the superclass call.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
        stopService(new Intent(this, VersionUpgradeService.class));
        MqttBiz.disconnect(true);
        unregisterReceiver(netChangeReceiver);
        super.onDestroy();
    }

    @Override
    public int getContentView() {
        return R.layout.main_layout;
    }
}
