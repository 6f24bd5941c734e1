/*
 * Shows a second control screen for a single car device: driver and passenger set temperatures,
 * four tire pressures, the steering wheel heater and five seat heater levels. It reads the
 * property list held in a static field of TeslaDetailActivity, and asyncRefreshView both draws
 * each property and caches the beans that the click handlers need. Clicks send writes through
 * SmartHomeBiz.setDeviceProperty, change the view at once and restore it from the cached bean when
 * the result code is nonzero. Bean values themselves change only when an MQTT broadcast reaches
 * receiver, which is registered in initDatas and unregistered in onDestroy.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * @des 特斯拉 第二屏
 *
 */
public class TeslaSecDetailActivity extends CBaseActivity {

    /**
     * Reads the static field once, when the activity is built, so this screen shares the same list
     * and PropertyBean objects as the other screen; values written by receiver are seen through
     * both. If that static field is null, initViews fails on the first loop.
     */
    private final DeviceBean deviceBean = TeslaDetailActivity.deviceBean;
    /**
     * Taken from the "deviceNo" intent extra; receiver calls deviceNo.equals, so a missing extra
     * throws there, and the catch block drops the message.
     */
    private String deviceNo;
    /**
     * Each cached bean stays null until asyncRefreshView sees a property with the matching id, so
     * every click handler returns or skips its work until then. acSwitchBean is cached even when
     * its value is null; the others are cached only with a non-null value.
     */
    private PropertyBean mainTempBean, secTempBean, wheelBean, acSwitchBean;
    private PropertyBean seatFlBean,seatFrBean,seatRlBean,seatRcBean,seatRrBean;

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        // The first pass draws every known property and fills the cached beans from the values
        // already in memory. No request is made here.
        for (PropertyBean pBean : deviceBean.properties) {
            asyncRefreshView(pBean);
        }
        //查看轮胎气压
        findViewById(R.id.tirePressure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of fl_tv alone decides whether all four pressure labels are
                // hidden or shown together.
                if(findViewById(R.id.fl_tv).getVisibility() == View.VISIBLE){
                    findViewById(R.id.fl_tv).setVisibility(View.GONE);
                    findViewById(R.id.fr_tv).setVisibility(View.GONE);
                    findViewById(R.id.bl_tv).setVisibility(View.GONE);
                    findViewById(R.id.br_tv).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.fl_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.fr_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.bl_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.br_tv).setVisibility(View.VISIBLE);
                }
            }
        });
        //主驾温度减
        findViewById(R.id.mainTemp_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early until the driver temperature property has been seen with a value.
                if (mainTempBean == null) return;
                // The value must be a Double, or the cast throws. The step is 0.5: from 22.0 the
                // label shows "21.5 ℃" and 21.5 is sent. The bean keeps 22.0 until a report
                // arrives, so two quick clicks both send 21.5.
                double temp = (Double) mainTempBean.value - 0.5;
                ((TextView) findViewById(R.id.mainTemp)).setText(temp+ " ℃");

                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo,
                        mainTempBean.id, temp, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String message, String data) {

                                // Only failures are handled. The label goes back to the bean's
                                // value, which is still the value before the click because only
                                // receiver updates beans.
                                if(code != 0){
                                    String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                    Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                                    ((TextView) findViewById(R.id.mainTemp))
                                            .setText(mainTempBean.value + " ℃");
                                }
                            }
                        });
            }
        });
        //主驾温度加
        findViewById(R.id.mainTemp_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainTempBean == null) return;
                // Same as the decrease handler but adds 0.5, so 22.0 is shown and sent as 22.5.
                double temp = (Double) mainTempBean.value + 0.5;
                ((TextView) findViewById(R.id.mainTemp)).setText(temp + " ℃");

                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo,
                        mainTempBean.id, temp, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String message, String data) {
                                // On failure the label is redrawn from the unchanged bean value.
                                if(code != 0){
                                    String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                    Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                                    ((TextView) findViewById(R.id.mainTemp))
                                            .setText(mainTempBean.value + " ℃");
                                }
                            }
                        });
            }
        });
        //右驾温度台减
        findViewById(R.id.secTemp_left_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passenger side, using secTempBean and the secTemp label. The same 0.5 step and
                // Double precondition apply.
                if (secTempBean == null) return;
                double temp = (Double) secTempBean.value - 0.5;
                ((TextView) findViewById(R.id.secTemp)).setText(temp+ " ℃");

                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo,
                        secTempBean.id, temp, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String message, String data) {
                                // Restores the passenger label from the stored value, since the
                                // bean was not changed by the click.
                                if(code != 0){
                                    String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                    Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                                    ((TextView) findViewById(R.id.secTemp))
                                            .setText(secTempBean.value + " ℃");
                                }
                            }
                        });
            }
        });
        //右驾温度加
        findViewById(R.id.secTemp_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secTempBean == null) return;
                // Adds 0.5 to the last reported passenger value, so 19.5 becomes 20.0.
                double temp = (Double) secTempBean.value + 0.5;
                ((TextView) findViewById(R.id.secTemp)).setText(temp+ " ℃");

                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo, deviceNo,
                        secTempBean.id, temp, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String message, String data) {

                                // On failure the passenger label shows the last reported value
                                // again.
                                if(code != 0){
                                    String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                    Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                                    ((TextView) findViewById(R.id.secTemp))
                                            .setText(secTempBean.value + " ℃");
                                }
                            }
                        });
            }
        });
        //方向盘加热
        findViewById(R.id.wheelHot_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a known heater state, because the new state is the negation of the cached
                // one.
                if(wheelBean == null || wheelBean.value == null) return;

                // If the AC switch is known to be off, a write turning it on is sent first. Its
                // result is not waited for, so the heater write below goes out right after it. A
                // failure there only shows a toast.
                if(acSwitchBean != null && acSwitchBean.value != null && !(Boolean)acSwitchBean.value){
                    SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo,
                            deviceNo, acSwitchBean.id, true, new OnHttpRequestListener<String>() {
                                @Override
                                public void onResult(int code, String message, String data) {

                                    if(code != 0){
                                        String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                        Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
                // The value must be a Boolean. It is the state before the click, and the request
                // below sends its negation.
                final boolean val = (boolean)wheelBean.value;
                //先改变视图，后刷新
                if(!val){
                    findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
                }
                // The dialog is closed in the callback for both success and failure, so it stays
                // up until the request reports back.
                final LoadingDialog ld = new LoadingDialog(TeslaSecDetailActivity.this);
                ld.setLoadingText("加载中").show();
                SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo,
                        deviceNo, wheelBean.id, !val, new OnHttpRequestListener<String>() {
                            @Override
                            public void onResult(int code, String message, String data) {

                                ld.close();
                                if(code != 0){
                                    String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                    Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();

                                    // Restores the icon to match the stored state, which still
                                    // holds the value before the click.
                                    if((boolean)wheelBean.value){
                                        findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
                                    }else{
                                        findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            }
        });
        //座椅加热控制
        findViewById(R.id.seat_fl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // seat_fl drives the "seatHeaterLeft" property, seat_fr "seatHeaterRight", and
                // seat_rl, seat_rc and seat_rr the rear left, center and right properties. A null
                // bean is handled inside controlSeatHot.
                controlSeatHot(seatFlBean);
            }
        });
        findViewById(R.id.seat_fr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSeatHot(seatFrBean);
            }
        });
        findViewById(R.id.seat_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSeatHot(seatRlBean);
            }
        });
        findViewById(R.id.seat_rc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSeatHot(seatRcBean);
            }
        });
        findViewById(R.id.seat_rr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlSeatHot(seatRrBean);
            }
        });
    }
    //座椅加热，只有座椅加热一个，需要每次先打开空调面板的开关，支持四档位空调
    private void controlSeatHot(PropertyBean pBean){

        // The AC switch write comes before the null check on pBean, so tapping a seat whose
        // property has not arrived can still switch the AC on.
        if(acSwitchBean != null && acSwitchBean.value != null && !(Boolean)acSwitchBean.value){
            SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo,
                    deviceNo, acSwitchBean.id, true, new OnHttpRequestListener<String>() {
                        @Override
                        public void onResult(int code, String message, String data) {

                            if(code != 0){
                                String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                                Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

        if(pBean == null || pBean.value == null) return;
        // Going through String.valueOf and BigDecimal accepts Integer, Double or numeric String
        // values. intValue truncates, so 2.7 becomes 2. A non-numeric string throws
        // NumberFormatException, which is not caught here.
        int value = new BigDecimal(String.valueOf(pBean.value)).intValue();
        //循环切换档位：0 -> 3 -> 2 -> 1 -> 0
        if(value == 0){
            value = 3;
        }else{
            value -= 1;
        }

        // Shown for the request and closed in its callback whatever the result.
        final LoadingDialog ld = new LoadingDialog(TeslaSecDetailActivity.this);
        ld.setLoadingText("加载中").show();
        SmartHomeBiz.setDeviceProperty(TeslaSecDetailActivity.this, App.selectBoxDeviceNo,
                deviceNo, pBean.id, value, new OnHttpRequestListener<String>() {
                    @Override
                    public void onResult(int code, String message, String data) {

                        ld.close();
                        // On success nothing is redrawn here. The new level appears only when a
                        // report updates the bean through receiver.
                        if(code != 0){
                            String text = code != 0 ? "更新状态失败，原因是"+message:"更新状态成功";
                            Toast.makeText(TeslaSecDetailActivity.this, text, Toast.LENGTH_SHORT).show();

                            // Redraws from the bean, whose value is still the old level, so the
                            // icon shows the last reported level.
                            asyncRefreshView(pBean);
                        }
                    }
                });
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {
        //注册接收消息广播
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
        // The reconnect action only redraws from memory; the message action carries the property
        // updates.
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));
    }

    /**
     * Runs asyncRefreshView over every property using the values already held, without fetching
     * anything. An exception in one property, such as a failed cast, is printed and skips the rest
     * of the list.
     */
    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                for (PropertyBean pBean : deviceBean.properties) {
                    asyncRefreshView(pBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A message is applied only when its topic contains App.selectBoxDeviceNo, ends with one of
     * the two property suffixes and its deviceId equals deviceNo. Example: a "/properties/report"
     * topic carrying {"seatHeaterLeft": 2} sets that bean to 2 and shows the level 2 icon.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Messages without a "data" extra are ignored. Any other object type fails the
                // cast and is caught below.
                Serializable object = intent.getSerializableExtra("data");
                if (object != null) {
                    MQTTMsgBean msgBean = (MQTTMsgBean) object;
                    if (msgBean.topic.contains(App.selectBoxDeviceNo)) {
                        if (msgBean.topic.endsWith("/properties/write/reply")
                                || msgBean.topic.endsWith("/properties/report")) {
                            if (deviceNo.equals(msgBean.deviceId) && msgBean.properties != null) {
                                // Each incoming key is matched against the property ids, and only
                                // the first bean with that id is updated. Keys with no matching
                                // property are ignored.
                                for (Map.Entry<String, Object> entry : msgBean.properties.entrySet()) {
                                    for (int i = 0; i < deviceBean.properties.size(); i++) {
                                        PropertyBean bean = deviceBean.properties.get(i);
                                        if (entry.getKey().equals(bean.id)) {
                                            // Writes into the shared bean. Click handlers read
                                            // this as the current state when they compute the next
                                            // value.
                                            bean.value = entry.getValue();
                                            asyncRefreshView(bean);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception part way through leaves entries already applied and drops the rest
                // of the message.
                e.printStackTrace();
            }
        }
    };

    /**
     * Despite the name, everything here runs at once on the caller's thread and touches views, so
     * callers must be on the UI thread. Each id check is a separate exact string comparison. An id
     * matching none of them changes nothing, and a null id throws.
     */
    private void asyncRefreshView(PropertyBean propertyBean) {
        // Cached whatever its value, since the handlers test acSwitchBean.value for null
        // themselves.
        if (propertyBean.id.equals("acSwitch")) {
            acSwitchBean = propertyBean;
        }
        // Caching the temperature beans only with a non-null value keeps the click handlers from
        // unboxing null.
        if (propertyBean.id.equals("mainSetTemperature") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.mainTemp)).setText(propertyBean.value+ " ℃");
            mainTempBean = propertyBean;
        }
        if (propertyBean.id.equals("secSetTemperature") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.secTemp)).setText(propertyBean.value+ " ℃");
            secTempBean = propertyBean;
        }
        // Tire pressures are only written as text with a " Bar" suffix. No bean is kept because
        // nothing on this screen writes them.
        if (propertyBean.id.equals("tpmsPressureFl") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.fl_tv)).setText(propertyBean.value+ " Bar");
        }
        if (propertyBean.id.equals("tpmsPressureFr") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.fr_tv)).setText(propertyBean.value+ " Bar");
        }
        if (propertyBean.id.equals("tpmsPressureRl") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.bl_tv)).setText(propertyBean.value+ " Bar");
        }
        if (propertyBean.id.equals("tpmsPressureRr") && propertyBean.value != null) {
            ((TextView) findViewById(R.id.br_tv)).setText(propertyBean.value+ " Bar");
        }
        // The bean is cached before the cast, so a non-Boolean value is stored and then throws at
        // the cast.
        if (propertyBean.id.equals("steeringWheelHeater") && propertyBean.value != null) {
            wheelBean = propertyBean;
            boolean val = (boolean)propertyBean.value;

            if(val){
                findViewById(R.id.secdetailHot_tv).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.secdetailHot_tv).setVisibility(View.GONE);
            }
        }
        // Levels 1, 2 and 3 pick their icons. Any other integer, including 0, 4 or a negative
        // value, shows the default icon. "2.9" truncates to 2 and shows the level 2 icon.
        if (propertyBean.id.equals("seatHeaterLeft") && propertyBean.value != null) {
            seatFlBean = propertyBean;
            int value = new BigDecimal(String.valueOf(propertyBean.value)).intValue();

            if(value == 1){
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            }else if(value == 2){
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            }else if(value == 3){
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            }else{
                findViewById(R.id.one_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        // Front right seat, drawn into two_hot_icon with the same level-to-icon rule.
        if (propertyBean.id.equals("seatHeaterRight") && propertyBean.value != null) {
            seatFrBean = propertyBean;
            int value = new BigDecimal(String.valueOf(propertyBean.value)).intValue();

            if(value == 1){
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            }else if(value == 2){
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            }else if(value == 3){
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            }else{
                findViewById(R.id.two_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        // Rear left seat, drawn into three_hot_icon.
        if (propertyBean.id.equals("seatHeaterRearLeft") && propertyBean.value != null) {
            seatRlBean = propertyBean;
            int value = new BigDecimal(String.valueOf(propertyBean.value)).intValue();

            if(value == 1){
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            }else if(value == 2){
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            }else if(value == 3){
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            }else{
                findViewById(R.id.three_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        // Rear center seat, drawn into four_hot_icon.
        if (propertyBean.id.equals("seatHeaterRearCenter") && propertyBean.value != null) {
            seatRcBean = propertyBean;
            int value = new BigDecimal(String.valueOf(propertyBean.value)).intValue();

            if(value == 1){
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            }else if(value == 2){
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            }else if(value == 3){
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            }else{
                findViewById(R.id.four_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
        // Rear right seat, drawn into fine_hot_icon. A level 3 value gives hot3set.
        if (propertyBean.id.equals("seatHeaterRearRight") && propertyBean.value != null) {
            seatRrBean = propertyBean;
            int value = new BigDecimal(String.valueOf(propertyBean.value)).intValue();

            if(value == 1){
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot1set);
            }else if(value == 2){
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot2set);
            }else if(value == 3){
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_hot3set);
            }else{
                findViewById(R.id.fine_hot_icon).setBackgroundResource(R.mipmap.smartcar_secdetail_defalutset);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in initDatas are removed here. Otherwise broadcasts would keep
        // reaching this activity and touching its views after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
    }

    @Override
    public int getContentView() {
        // Every view id used by findViewById in this class must exist in this layout, or the
        // lookups return null and the calls on them throw.
        return R.layout.smartcar_secdetail_layout;
    }
}
