/*
 * Shows one area of the selected box and lets the user control it: the area detail is loaded over
 * HTTP into `areaDetail`, then drawn as set temperature, mode, power state, indoor temperature and
 * humidity, and a temperature trend chart. User actions (slider, plus/minus buttons, power button,
 * mode popup, wind-speed bar drag) send commands through `BoxBiz`. MQTT messages arrive as local
 * broadcasts, patch fields of `areaDetail` and redraw it, and a reconnect broadcast reloads
 * everything. The `currentTemp`, `minTemp`, `maxTemp` and `tempStep` fields are shared by all
 * these paths. The flags `onTouchDegressSeekBar` and `isWaitDegressChange` stop incoming data from
 * moving the slider while the user drags it or while a temperature command is still waiting for
 * its answer.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreModePop;
import com.app.ral.views.ProgressViewNew;
import com.app.ral.views.charts.tempchart.PolylineView;

import java.io.Serializable;
import java.util.List;

/**
 * 分区详情
 */
public class RoomDetailActivity extends CBaseActivity {
    /**
     * Taken from the "deviceId" intent extra, default 0; used for the detail and trend requests
     * and saved as "last_device" after a successful load.
     */
    private int deviceId;

    private TextView title_tv;
    private ImageView room_status_btn;
    private SeekBar degree_seekbar;
    private TextView degree_text;
    private ImageView roommode_img;
    private TextView roomode_tv;
    private TextView degress_tv;
    private View windspeed_progress;
    private TextView windspeed_progress_tv;
    private ProgressViewNew degreeProgress_view;
    private TextView indoor_temp_tv;
    private TextView indoor_humidity_tv;
    private View cover_view;
    private TextView temp_year;
    private TextView temp_month;
    private TextView temp_day;

    /**
     * Null until the first detail response; the click handlers check it before use.
     */
    private AreaDetailBean areaDetail;
    /**
     * Target setpoint in degrees; slider progress is always this value minus `minTemp`.
     */
    private float currentTemp;
    /**
     * Defaults that hold until `tempSet.min` and `tempSet.max` arrive in `refreshData`.
     */
    private int minTemp = 16;
    private int maxTemp = 40;
    /**
     * `maxWidth` is the full wind bar width (screen width minus 126dp); `unitWidth` is one third
     * of it, one per speed step.
     */
    private int maxWidth, unitWidth;
    /**
     * Amount added or removed per plus/minus press; replaced by `tempSet.step` in `setAreaInfo`.
     */
    private float tempStep = 1;
    private MoreModePop moreModePop;
    private int selectModeIndex;
    /**
     * While either flag is true, `setAreaInfo` still updates `currentTemp` but leaves the slider,
     * text and step alone, so reports do not make the slider jump back.
     */
    private boolean isWaitDegressChange, onTouchDegressSeekBar;
    /**
     * Trend period: 0 day, 1 month, 2 year, matching the buttons in `changeDateText`.
     */
    private int type = 2;
    private PolylineView temp_chart;
    private View temp_chart_scrollview;
    /**
     * Last speed key sent; starts null, so the first release always sends a command.
     */
    private String windSpeed;

    @Override
    public int getContentView() {
        return R.layout.room_detail_layout;
    }

    @Override
    public void initViews() {
        deviceId = getIntent().getIntExtra("deviceId", 0);
        title_tv = getView(R.id.title_tv);
        room_status_btn = getView(R.id.room_status_btn);
        degree_seekbar = getView(R.id.degree_seekbar);
        degree_text = getView(R.id.degree_text);
        roommode_img = getView(R.id.roommode_img);
        roomode_tv = getView(R.id.roomode_tv);
        degress_tv = getView(R.id.degress_tv);
        // `currentTemp` is still 0 here, so "0.0" is trimmed and "0" shows until data loads.
        this.degress_tv.setText(getDegressValue(String.valueOf(this.currentTemp)));
        windspeed_progress = getView(R.id.windspeed_progress);
        temp_chart = getView(R.id.temp_chart);
        temp_chart_scrollview = getView(R.id.temp_chart_scrollview);
        View temp_trend_left_view = getView(R.id.temp_trend_left_view);
        // Both the chart and its left axis view get the same 300dp height so they line up.
        temp_trend_left_view.getLayoutParams().height = temp_chart.getLayoutParams().height = Utils.dip2px(this, 300);
        this.maxWidth = App.width - Utils.dip2px(this, 126);
        windspeed_progress_tv = getView(R.id.windspeed_progress_tv);
        ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
        ViewGroup.LayoutParams windspeed_progress_tv_layoutParams = windspeed_progress_tv.getLayoutParams();
        // Example: a 900px `maxWidth` gives a 300px `unitWidth`; the bar and its label start one
        // unit wide.
        this.unitWidth = this.maxWidth / 3;
        windspeed_progress_tv_layoutParams.width = unitWidth;
        layoutParams.width = unitWidth;
        degreeProgress_view = getView(R.id.degreeProgress_view);
        indoor_temp_tv = getView(R.id.indoor_temp_tv);
        indoor_humidity_tv = getView(R.id.indoor_humidity_tv);
        cover_view = getView(R.id.cover_view);
        temp_year = getView(R.id.temp_year);
        temp_month = getView(R.id.temp_month);
        temp_day = getView(R.id.temp_day);
    }

    @Override
    public void initListeners() {
        this.temp_year.setOnClickListener(this);
        this.temp_month.setOnClickListener(this);
        this.temp_day.setOnClickListener(this);
        degree_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers the last `onProgressChanged` flag, so only a drag by the user sends a
            // command; progress set from code reports false.
            boolean fromUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = false;
                if (this.fromUser) {
                    // Progress is an offset from `minTemp`: with `minTemp` 16 and progress 9 the
                    // setpoint becomes 25.
                    currentTemp = seekBar.getProgress() + minTemp;
                    setTemp();
                    // Passes true so the slider, which already shows the value, is not set again.
                    refreshDegressProgress(true);
                }
            }
        });
        windspeed_progress.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen X is used so the drag distance does not shift as the view
                        // resizes.
                        startX = event.getRawX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The bar width changes only when the finger is released, not during the
                        // move.
                        break;
                    case MotionEvent.ACTION_UP:
                        float x = event.getRawX() - startX;
                        ViewGroup.LayoutParams params = windspeed_progress.getLayoutParams();
                        int finalWidth = windspeed_progress.getLayoutParams().width + (int) x;
                        // snap the bar width to the nearest whole speed step
                        if (finalWidth < unitWidth) {
                            finalWidth = unitWidth;
                        } else if (finalWidth > maxWidth) {
                            finalWidth = maxWidth;
                        } else {
                            // Rounds to the nearest unit. Example: `unitWidth` 300, width 300
                            // dragged by 350 gives 650, so i=2 and j=50, which is not over 150, so
                            // the width becomes 600 (medium). A drag of 480 gives 780, j=180, so
                            // the width becomes 900 (high).
                            int i = finalWidth / unitWidth, j = finalWidth % unitWidth;
                            finalWidth = i * unitWidth + (j > unitWidth / 2 ? unitWidth : 0);
                        }
                        params.width = finalWidth;
                        windspeed_progress.setLayoutParams(params);
                        windspeed_progress_tv.setText(finalWidth <= unitWidth ? "低速" : (finalWidth >= unitWidth * 3 ? "高速" : "中速"));
                        String speed = finalWidth <= unitWidth ? "lowWind" : (finalWidth >= unitWidth * 3 ? "highWind" : "mediWind");
                        // Sends a command only when the snapped step differs from the one last
                        // sent.
                        if (!speed.equals(windSpeed)) {
                            windSpeed = speed;
                            setWindSpeed();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }

        });
    }

    @Override
    public void initDatas() {
        refreshData();
        // Listens for MQTT message and reconnect broadcasts; `onDestroy` unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.reconnectReceiver);
    }

    /**
     * After the MQTT link reconnects, a fresh HTTP load covers any reports that were missed.
     */
    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Serializable data = intent.getSerializableExtra("data");
                if (data != null) {
                    MQTTMsgBean msg = (MQTTMsgBean) data;
                    // Ignores the message unless its topic names the selected box, is a write
                    // reply or a property report, and its device matches this area.
                    if (!msg.topic.contains(App.selectBoxDeviceNo) || (!msg.topic.endsWith("/properties/write/reply")
                            && !msg.topic.endsWith("/properties/report")) || !msg.deviceId.equals(areaDetail.deviceNo))
                        return;
                    if (msg.properties == null)
                        return;
                    // Each property is applied only when present; a missing key becomes "" and is
                    // skipped. An "areaSwitch" of "true" maps to the device's own on value,
                    // anything else to its off value.
                    if (!TextUtils.isEmpty(String.valueOf(msg.properties.get("areaSwitch") == null ? "" : msg.properties.get("areaSwitch")))) {
                        areaDetail.switchValue = "true".equals(String.valueOf(msg.properties.get("areaSwitch")))
                                ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                        resetRoomStatus();
                    }
                    if (!TextUtils.isEmpty(String.valueOf(msg.properties.get("mode") == null ? "" : msg.properties.get("mode"))))
                        areaDetail.mode = areaDetail.modeEleMap.get(String.valueOf(msg.properties.get("mode")));
                    if (!TextUtils.isEmpty(String.valueOf(msg.properties.get("temperature") == null ? "" : msg.properties.get("temperature"))))
                        areaDetail.temperature = String.valueOf(msg.properties.get("temperature"));
                    if (!TextUtils.isEmpty(String.valueOf(msg.properties.get("humidity") == null ? "" : msg.properties.get("humidity"))))
                        areaDetail.humidity = String.valueOf(msg.properties.get("humidity"));
                    if (!TextUtils.isEmpty(String.valueOf(msg.properties.get("tempSet") == null ? "" : msg.properties.get("tempSet"))))
                        areaDetail.tempSet.value = String.valueOf(msg.properties.get("tempSet"));
                    // A missing "tempConOffset" counts as 0, and only a positive value replaces
                    // the step; text that is not an integer throws, and the catch below drops the
                    // whole message.
                    if (Integer.parseInt(String.valueOf(msg.properties.get("tempConOffset") == null ? "0" : msg.properties.get("tempConOffset"))) > 0)
                        areaDetail.tempSet.step = String.valueOf(msg.properties.get("tempConOffset"));
                    // Redraws from the patched `areaDetail`; `setAreaInfo` also takes
                    // `currentTemp` from `tempSet.value`.
                    setAreaInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void refreshData() {
        BoxBiz.getAreaDetail(this, deviceId, new OnHttpRequestListener<AreaDetailBean>() {
            @Override
            public void onResult(int state, String message, AreaDetailBean o) {
                // Replaced on every response, even a null one; `state` is not checked.
                areaDetail = o;
                if (areaDetail != null) {
                    title_tv.setText(areaDetail.name);
                    SharedPrefUtils.saveIntData(getApplicationContext(), "last_device", deviceId);
                    if (areaDetail.tempSet != null) {
                        // Slider range is max minus min, for example 16..30 gives 14 steps;
                        // `currentTemp` reset here is overwritten right away by `setAreaInfo` from
                        // `tempSet.value`.
                        minTemp = Integer.parseInt(areaDetail.tempSet.min);
                        maxTemp = Integer.parseInt(areaDetail.tempSet.max);
                        degreeProgress_view.setMaxCount(maxTemp - minTemp);
                        currentTemp = minTemp;
                        degree_seekbar.setMax(maxTemp - minTemp);
                    }
                    setAreaInfo();
                    indoor_temp_tv.setText(o.temperature + "\u2103");
                    indoor_humidity_tv.setText(o.humidity + "%");
                }
            }
        });
        // Selects the day period and asks for the trend at once, without waiting for the detail
        // response.
        changeDateText(0);
    }

    private void setAreaInfo() {
        if (this.areaDetail != null) {
            if (this.areaDetail.tempSet != null) {
                this.currentTemp = Float.parseFloat(this.areaDetail.tempSet.value);
                if (!onTouchDegressSeekBar && !isWaitDegressChange) {
                    refreshDegressProgress(false);
                    this.degress_tv.setText(getDegressValue(this.areaDetail.tempSet.value));
                    // The step is refreshed only together with the slider, so it follows the same
                    // touch/wait guard.
                    this.tempStep = Float.parseFloat(this.areaDetail.tempSet.step);
                }
            }
            resetRoomMode();
            resetRoomStatus();
            indoor_temp_tv.setText(this.areaDetail.temperature + "\u2103");
            indoor_humidity_tv.setText(this.areaDetail.humidity + "%");
        }
    }

    private void resetRoomStatus() {
        // Shows off only when `switchValue` matches neither the device's on value nor the literal
        // "true".
        room_status_btn.setBackgroundResource(!areaDetail.switchValue.equals(areaDetail.switchTrueValue)
                && !areaDetail.switchValue.equals("true") ? R.mipmap.btn_room_off : R.mipmap.btn_room_on);
    }

    private void resetRoomMode() {
        if (areaDetail.mode != null) {
            this.roomode_tv.setText(areaDetail.mode.text);
            // The icon is chosen by the position of the mode text in `MODE_TITLES`, so the two
            // arrays must stay in the same order.
            this.roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[RalConstData.MODE_TITLES.indexOf(areaDetail.mode.text)]);
        }
    }

    private void refreshTempTrend() {
        // each answer is drawn as the period it was asked for
        final int requested = this.type;
        BoxBiz.getTempTrend(this, deviceId, requested, new OnHttpRequestListListener<TempTendBean>() {
            @Override
            public void onResult(int state, String message, List<TempTendBean> object) {
                // A null or empty answer leaves the previous chart drawn.
                if (object != null && !object.isEmpty()) {
                    temp_chart.refreshData(requested, object);
                    // Posted so the scroll runs after the chart has been laid out with the new
                    // data, scrolling horizontally to the offset `Utils.getSize` returns for the
                    // chart.
                    temp_chart_scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            temp_chart_scrollview.scrollTo(Utils.getSize(temp_chart, 0), 0);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_add:
                if (this.areaDetail != null) {
                    // Clamps to the range: with max 30, current 29.5 and step 1, the result is 30,
                    // not 30.5.
                    if (this.currentTemp + this.tempStep > this.maxTemp)
                        this.currentTemp = this.maxTemp;
                    else
                        this.currentTemp += this.tempStep;
                    setTemp();
                    refreshDegressProgress(false);
                }
                break;
            case R.id.btn_reduce:
                if (this.areaDetail != null) {
                    if (this.currentTemp - this.tempStep < this.minTemp)
                        this.currentTemp = this.minTemp;
                    else
                        this.currentTemp -= this.tempStep;
                    setTemp();
                    refreshDegressProgress(false);
                }
                break;
            case R.id.room_status_btn:
                // Sends the opposite of the current value; the icon changes only from the
                // response, true meaning on.
                if (this.areaDetail != null)
                    BoxBiz.setPower(this, this.areaDetail.deviceNo, App.selectBoxDeviceNo,
                            this.areaDetail.switchValue.equals(this.areaDetail.switchTrueValue) ? this.areaDetail.switchFalseValue : this.areaDetail.switchTrueValue,
                            new OnHttpRequestListener<Boolean>() {
                                @Override
                                public void onResult(int state, String message, Boolean ret) {
                                    areaDetail.switchValue = ret ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
                                    resetRoomStatus();
                                }
                            });
                break;
            case R.id.roommode_layout:
                // The popup opens only when modes exist; `cover_view` dims the screen behind it
                // until dismissal.
                if (this.areaDetail != null && this.areaDetail.modeEleList != null && !this.areaDetail.modeEleList.isEmpty()) {
                    cover_view.setVisibility(View.VISIBLE);
                    moreModePop = new MoreModePop(this, this.areaDetail.modeEleList, this.areaDetail.mode)
                            .setModeSelectListener(new MoreModePop.OnModeSelectListener() {
                                @Override
                                public void onModeSelect(ModeEleBean modeEle) {
                                    // The chosen mode is shown right away, without waiting for the
                                    // command's answer.
                                    areaDetail.mode = modeEle;
                                    setMode();
                                    resetRoomMode();
                                }
                            });
                    moreModePop.showAsDropDown(v, Utils.dip2px(this, 60), 0);
                    moreModePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            cover_view.setVisibility(View.GONE);
                        }
                    });
                }
                break;
            case R.id.temp_year:
                changeDateText(2);
                break;
            case R.id.temp_month:
                changeDateText(1);
                break;
            case R.id.temp_day:
                changeDateText(0);
                break;
        }
    }

    /**
     * The parameter is stored in the field before `refreshTempTrend` reads it; the selected
     * period's label turns blue and the others dark.
     */
    private void changeDateText(int type) {
        this.type = type;
        refreshTempTrend();
        this.temp_year.setTextColor(Color.parseColor(2 == type ? "#0079FF" : "#242C38"));
        this.temp_month.setTextColor(Color.parseColor(1 == type ? "#0079FF" : "#242C38"));
        this.temp_day.setTextColor(Color.parseColor(0 == type ? "#0079FF" : "#242C38"));
    }

    /**
     * When not driven by the slider, the setpoint is pushed into it; the int cast truncates, so
     * 25.5 with min 16 gives progress 9.
     */
    private void refreshDegressProgress(boolean fromUser) {
        if (!fromUser)
            degree_seekbar.setProgress((int) currentTemp - minTemp);
        // Text shows `getTempByUnit` of the setpoint, while the ring view follows the slider's
        // integer progress.
        degress_tv.setText(getDegressValue(areaDetail.getTempByUnit(currentTemp)));
        degreeProgress_view.setCurrentCount(degree_seekbar.getProgress());
        refreshDegreeTextPosition();
    }

    private void refreshDegreeTextPosition() {
        degree_text.setText(this.degress_tv.getText() + "\u2103");
        degree_text.post(new Runnable() {
            @Override
            public void run() {
                // Pixels per step times progress, minus half the label width, centres the label
                // over the thumb. Example: width 700, max 14, progress 9, gives left + 450 - w/2.
                // Posted so widths are measured after the new text is laid out.
                float p = (degree_seekbar.getRight() - degree_seekbar.getLeft()) * 1.0f / degree_seekbar.getMax();
                float w = degree_text.getRight() - degree_text.getLeft();
                degree_text.setX(degree_seekbar.getLeft() + p * degree_seekbar.getProgress() - w / 2);
            }
        });
    }

    private String getDegressValue(String src) {
        // "25.0" becomes "25"; "25.5" is left as is.
        return src.endsWith(".0") ? src.replace(".0", "") : src;
    }

    private void setTemp() {
        // Set before the request and cleared on any response, so reports are kept from moving the
        // slider only while the command is pending.
        this.isWaitDegressChange = true;
        BoxBiz.setTemp(this, areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.getTempByUnit(currentTemp), new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int state, String message, String object) {
                isWaitDegressChange = false;
            }
        });
    }

    private void setMode() {
        // The answer is ignored; the shown mode was already changed by the caller.
        BoxBiz.setMode(this, areaDetail.deviceNo, App.selectBoxDeviceNo, areaDetail.mode.value, new OnHttpRequestListener() {
            @Override
            public void onResult(int state, String message, Object object) {

            }
        });
    }

    private void setWindSpeed() {
        // Sends the speed key chosen by the drag handler: "lowWind", "mediWind" or "highWind".
        BoxBiz.setWindSpeed(this, areaDetail.deviceNo, App.selectBoxDeviceNo, windSpeed, new OnHttpRequestListener() {
            @Override
            public void onResult(int state, String message, Object object) {

            }
        });
    }

}
