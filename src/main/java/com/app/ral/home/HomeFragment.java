/*
 * Builds the home screen of a device controller: it shows a logo, weather, the latest notice, an
 * operating-mode strip, a fan-speed slider, an air-quality grid and an energy bar chart.
 * onViewCreated binds the views and registers a local broadcast receiver, which onDestroy
 * unregisters. refreshData fetches the system state for App.selectBoxDeviceNo and then
 * refreshData(SystemStateBean) sets off the weather, notice and day-range energy requests before
 * applying mode, scene and fan speed. MQTT broadcasts then update the mode, fan, scene and
 * air-quality values, but only once systemState has been set. User actions on the slider and scene
 * toggles send requests through BoxBiz.
 */
package com.app.ral.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.notice.NoticeActivity;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreBoxDialog;
import com.app.ral.views.charts.BarView;
import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */

public class HomeFragment extends BaseFragment {

    private ImageView logo_img;
    private TextView weather_tv, weather_desc_tv, local_tv, humidity_tv, pm_tv, air_tv, notice_tv, windspeed_tv,todayenerggy_tv;
    private TextView intelligent_mode_tv, leave_home_mode_tv, more_energy;
    /**
     * Stays null until refreshData(SystemStateBean) first runs. The receiver ignores every
     * broadcast while it is null, and changeScene writes the confirmed scene into it.
     */
    private SystemStateBean systemState;
    private ShapeTextview tv_day, tv_month, tv_year;
    private ModeAdapter modeAdapter;
    private AirQualityAdapter qualityAdapter;
    private RecyclerView mode_listview, airinfo_listview;
    private SeekBar windspeed_seekbar;
    private ImageView temp_img, windspeed_img;
    private View bar_scrollview, energy_monitor_layout;
    private BarView bar_view;
    /**
     * Border and text colours for the year/month/day tabs: this one for unselected tabs, the next
     * for the selected one.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");
    private LinearLayout leftDegress_line;
    /**
     * Holds at most one dialog: the morebox click handler dismisses any previous instance before
     * it creates a new one.
     */
    private MoreBoxDialog boxDialog;
    private TextView air_empty;

    @Override
    public int getContentView() {
        return R.layout.home_layout;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listens on the local broadcast action that carries MQTT messages. This registration must
        // stay paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("com.app.devlib.util.mqtt.message_action"));

        //logo
        logo_img = getView(R.id.logo_img);
        // An empty or missing stored logo URL falls back to the bundled icon. A remote URL also
        // uses that icon on load error and is decoded at 236 x 78 dp.
        String appLogoUrl = SharedPrefUtils.obtainData(getActivity(), "appLogo", null);
        if (TextUtils.isEmpty(appLogoUrl)) {
            Glide.with(getActivity()).load(R.mipmap.icon_logo).into(logo_img);
        } else {
            Glide.with(getActivity()).load(appLogoUrl).error(R.mipmap.icon_logo)
                    .override(Utils.dip2px(getActivity(), 236f), Utils.dip2px(getActivity(), 78f)).into(logo_img);
        }

        //天气
        weather_tv = getView(R.id.weather_tv);
        weather_desc_tv = getView(R.id.weather_desc_tv);
        temp_img = getView(R.id.temp_img);
        local_tv = getView(R.id.local_tv);
        humidity_tv = getView(R.id.humidity_tv);
        pm_tv = getView(R.id.pm_tv);
        air_tv = getView(R.id.air_tv);

        //通知
        notice_tv = getView(R.id.notice_tv);

        //模式
        mode_listview = getView(R.id.mode_listview);
        airinfo_listview = getView(R.id.airinfo_listview);
        // Fixed heights in dp for the air-quality box and the mode strip.
        getView(R.id.airinfo_layout).getLayoutParams().height = Utils.dip2px(getActivity(), 155f);
        air_empty = getView(R.id.air_empty);
        mode_listview.getLayoutParams().height = Utils.dip2px(getActivity(), 90f);
        RecyclerViewLayout.setRecyclerViewHorizontal(getActivity(), mode_listview);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);
        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a 15 dp gap to the right of every mode item except the last. The last index
                // is taken from RalConstData.MODE_TITLES, not from the adapter, so the two must
                // have the same size.
                outRect.right = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition() == RalConstData.MODE_TITLES.size() - 1 ? 0 : Utils.dip2px(getActivity(), 15f);
            }
        });
        //风扇速度
        windspeed_tv = getView(R.id.windspeed_tv);
        windspeed_img = getView(R.id.windspeed_img);
        windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(0));
        // Starts a 3-second-per-turn spin, the same duration that progress 0 gives through (3 -
        // progress) * 1000.
        windspeed_img.startAnimation(initAnim(3));
        windspeed_seekbar = getView(R.id.windspeed_seekbar);
        windspeed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a request; resetWindSpeed calls setProgress from code, so
                // fromUser is false there and the server state is not sent back. Progress indexes
                // both WIND_SPEED_TEXT and WIND_SPEED_VALUE. Example: progress 2 gives (3 - 2) *
                // 1000 = 1000 ms per turn, a faster spin than progress 0 (3000 ms). The request
                // result is ignored.
                if (fromUser) {
                    windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                    // Relies on the animation started on windspeed_img above still being attached.
                    windspeed_img.getAnimation().setDuration((3 - progress) * 1000);
                    BoxBiz.changeWindSpeed(getActivity(), App.selectBoxDeviceNo, RalConstData.WIND_SPEED_VALUE.get(progress), new OnHttpRequestListener() {
                        @Override
                        public void onResult(int result, String desc, Object object) {

                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //环境信息
        airinfo_listview.setNestedScrollingEnabled(false);
        // Air-quality cards are laid out in three columns.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), airinfo_listview, 3);
        airinfo_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int currIndex = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                // Every item before the last two gets 5 dp above and 20 dp below; the last two get
                // none. Example: with 6 items, indices 0 to 3 are spaced and 4 and 5 are not.
                outRect.top = currIndex < parent.getAdapter().getItemCount() - 2 ? Utils.dip2px(getActivity(), 5f) : 0;
                outRect.bottom = currIndex < parent.getAdapter().getItemCount() - 2 ? Utils.dip2px(getActivity(), 20) : 0;
            }
        });
        qualityAdapter = new AirQualityAdapter(getActivity());
        airinfo_listview.setAdapter(qualityAdapter);

        intelligent_mode_tv = getView(R.id.intelligent_mode_tv);
        leave_home_mode_tv = getView(R.id.leave_home_mode_tv);
        intelligent_mode_tv.setOnClickListener(this);
        leave_home_mode_tv.setOnClickListener(this);

        energy_monitor_layout = getView(R.id.energy_monitor_layout);
        more_energy = getView(R.id.more_energy);
        todayenerggy_tv = getView(R.id.todayenerggy_tv);
        bar_scrollview = getView(R.id.bar_scrollview);
        bar_view = getView(R.id.bar_view);
        tv_year = getView(R.id.tv_year);
        tv_month = getView(R.id.tv_month);
        tv_day = getView(R.id.tv_day);
        more_energy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the chart and the today label together and swaps the arrow: up while
                // hidden, down while shown.
                if (bar_scrollview.isShown()) {
                    bar_scrollview.setVisibility(View.GONE);
                    todayenerggy_tv.setVisibility(View.GONE);
                    Utils.setDrawable(getActivity(), 2, more_energy, R.mipmap.icon_arrow_up);
                } else {
                    bar_scrollview.setVisibility(View.VISIBLE);
                    todayenerggy_tv.setVisibility(View.VISIBLE);
                    Utils.setDrawable(getActivity(), 2, more_energy, R.mipmap.icon_arrow_down);
                }
            }
        });
        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);

        getView(R.id.msg_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), NoticeActivity.class));
            }
        });

        //更多设备
        getView(R.id.morebox_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the old dialog first so that only one is on screen.
                if (null != boxDialog) {
                    boxDialog.dismiss();
                    boxDialog = null;
                }
                boxDialog = new MoreBoxDialog(getActivity());
                boxDialog.show();
            }
        });

        // Runs once at view creation, using whatever size Utils.getSize reports for bar_view at
        // that moment.
        setLeftDegressLine();
    }

    /**
     * Builds an endless linear full turn around the view centre, taking totalTime seconds per
     * turn, with a 10 ms start offset.
     */
    private RotateAnimation initAnim(int totalTime) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(totalTime * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setStartOffset(10);
        return rotateAnimation;
    }

    /**
     * 设置左侧刻度线
     */
    private void setLeftDegressLine() {
        leftDegress_line = getView(R.id.leftDegress_line);
        // Divides the size from Utils.getSize(bar_view, 1) into fifths and sets that as the top
        // margin of every label except the first, so the labels step evenly down the chart.
        int barHeight = Utils.getSize(bar_view, 1);
        int topMargin = barHeight / 5;
        for (int i = 1; i < leftDegress_line.getChildCount(); i++) {
            View view = leftDegress_line.getChildAt(i);
            ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = topMargin;
        }
    }

    /**
     * A null result leaves the previous weather text and icon in place.
     */
    public void refreshWeather() {
        BoxBiz.getWeather(getActivity(), new OnHttpRequestListener<WeatherBean>() {
            @Override
            public void onResult(int result, String desc, WeatherBean object) {
                if (null != object) {
                    weather_tv.setText(object.temp + "°");
                    weather_desc_tv.setText(object.condition);
                    Glide.with(getActivity()).load(object.icon).into(temp_img);
                    local_tv.setText(object.province + "·" + object.city);
                    humidity_tv.setText(object.humidity + "%");
                    pm_tv.setText(object.pm25 + "μg/m³");
                    air_tv.setText(object.aqiLevel);

                }
            }
        });
    }

    public void refreshElecLogs(int rangeType) {
        // rangeType comes from changeEnergyMonitorDate (0 year, 1 month, 2 day) and is sent as 2 -
        // rangeType, so day goes out as 0 and year as 2.
        BoxBiz.getTodayElecLogs(getActivity(), App.selectBoxDeviceNo, 2 - rangeType, new OnHttpRequestListListener<TempTendBean>() {
            @Override
            public void onResult(int result, String desc, List<TempTendBean> list) {
                if (null != list && !list.isEmpty()) {
                    energy_monitor_layout.setVisibility(View.VISIBLE);
                    List<String> bottomTextList = new ArrayList<>();
                    List<Float> dataList = new ArrayList<>();
                    float maxValue = 0;
                    for (TempTendBean tempTendBean : list) {
                        bottomTextList.add(tempTendBean.time);
                        // Bars are drawn in hundredths, while maxValue is kept in raw units for
                        // the scale rounding below.
                        dataList.add(tempTendBean.value * 100);
                        if (tempTendBean.value > maxValue) {
                            maxValue = tempTendBean.value;
                        }
                    }
                    // Rounds the raw maximum up to the top of the scale, in hundredths. Examples:
                    // 3.0 gives 300; 3.2 gives mod 20 and so 350; 3.7 gives 400; 3.5 gives mod 50
                    // and so 400. A maximum of 0 gives 0.
                    int maxLeftLineValue = 0;
                    int integerPart = (int) maxValue;
                    if (maxValue - integerPart == 0) {//整数
                        maxLeftLineValue = integerPart * 100;
                    } else {
                        int mod = (int) ((maxValue - integerPart) * 100); //余数
                        if (mod < 50) {//最高刻度是 50 的倍数
                            maxLeftLineValue = integerPart * 100 + 50;
                        } else {//最高刻度只能是100的倍数
                            maxLeftLineValue = integerPart * 100 + 100;
                        }
                    }
                    bar_view.setBottomTextList(bottomTextList);
                    bar_view.setDataList(dataList, maxLeftLineValue);
                    setDegressLineData(maxLeftLineValue);
                    // The scroll to Utils.getSize(bar_view, 0) is posted so that it runs after the
                    // chart has taken its new data.
                    bar_scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            bar_scrollview.scrollTo(Utils.getSize(bar_view, 0), 0);
                        }
                    });
                } else {
                    // A null or empty list hides the whole energy section instead of drawing an
                    // empty chart.
                    energy_monitor_layout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setDegressLineData(int maxLeftLineValue) {
        // Label i shows (5 - i) * step / 100. Example: a maximum of 350 gives a step of 70, so the
        // labels read 3.5, 2.8, 2.1, 1.4, 0.7, 0.0 from the top. Integer division drops any
        // remainder when the maximum is not a multiple of 5.
        int step = maxLeftLineValue / 5;
        for (int i = 0; i < leftDegress_line.getChildCount(); i++) {
            TextView textView = (TextView) leftDegress_line.getChildAt(i);
            textView.setText(String.valueOf((5 - i) * step / 100f));
        }
    }

    private void refreshNotice() {
        // Only the first returned notice is shown. Marking the view selected lets a
        // marquee-ellipsized TextView scroll.
        BoxBiz.getNoticeList(getActivity(), 1, new OnHttpRequestListListener<NoticeBean>() {
            @Override
            public void onResult(int result, String desc, List<NoticeBean> list) {
                if (null != list && !list.isEmpty()) {
                    notice_tv.setText(list.get(0).content);
                    notice_tv.setSelected(true);
                }
            }
        });
    }

    /**
     * Fetches fresh state for the selected device; a null result leaves the screen unchanged.
     */
    public void refreshData() {
        BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, new OnHttpRequestListener<SystemStateBean>() {
            @Override
            public void onResult(int result, String desc, SystemStateBean object) {
                if (null != object) {
                    refreshData(object);
                }
            }
        });
    }

    /**
     * Sets off the theme, weather, notice and energy requests, resetting the tabs to day. It then
     * stores the state so the receiver starts acting, and applies the air quality, mode, scene and
     * fan speed.
     */
    public void refreshData(SystemStateBean object) {
        SystemBiz.getAppTheme(getActivity(), App.selectBoxDeviceNo);
        refreshWeather();
        refreshNotice();
        changeEnergyMonitorDate(2);
        systemState = object;
        qualityAdapter.setList(object.airQualitys);
        // Shows the empty label when the air-quality list is null or has no items.
        air_empty.setVisibility((null != object.airQualitys && object.airQualitys.size() != 0) ? View.GONE : View.VISIBLE);
        if (object.systemSwitch) {
            // indexOf gives -1 for a mode not in MODE_VALUES. A system that is switched off also
            // selects -1, so no mode is highlighted.
            modeAdapter.setSelectModeIndex(RalConstData.MODE_VALUES.indexOf(object.mode));
            scrollModeListview();
        } else {
            modeAdapter.setSelectModeIndex(-1);
        }
        resetScene(object.scene);
        resetWindSpeed(object.fanSpeed);
    }

    /**
     * Posted so that the scroll happens after the adapter has applied the new selection.
     */
    private void scrollModeListview() {
        mode_listview.post(new Runnable() {
            @Override
            public void run() {
                mode_listview.getLayoutManager().scrollToPosition(modeAdapter.getSelectModeIndex());
            }
        });
    }


    private void resetScene(String scene) {
        // Only "default" switches on the intelligent toggle and only "leaveHome" switches on the
        // leave-home toggle; any other value shows both off.
        Utils.setDrawable(getActivity(), 2, intelligent_mode_tv, "default".equals(scene) ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        Utils.setDrawable(getActivity(), 2, leave_home_mode_tv, "leaveHome".equals(scene) ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
    }

    private void resetWindSpeed(String fanSpeed) {
        // Maps the s-prefixed speeds onto their plain values before the lookup.
        if ("sLowWind".equals(fanSpeed)) {
            fanSpeed = "lowWind";
        } else if ("sHighWind".equals(fanSpeed)) {
            fanSpeed = "highWind";
        }
        int index = RalConstData.WIND_SPEED_VALUE.indexOf(fanSpeed);
        // Any speed outside the first three entries of WIND_SPEED_VALUE, or not found, leaves the
        // slider, text and spin unchanged.
        if (index >= 0 && index < 3) {
            windspeed_seekbar.setProgress(index);
            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(index));
            windspeed_img.getAnimation().setDuration((3 - index) * 1000);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The scene views send the scene strings that resetScene checks; the tabs pass 0, 1 and 2
        // to changeEnergyMonitorDate.
        switch (view.getId()) {
            case R.id.intelligent_mode_tv:
                changeScene("default");
                break;
            case R.id.leave_home_mode_tv:
                changeScene("leaveHome");
                break;
            case R.id.tv_year:
                changeEnergyMonitorDate(0);
                break;
            case R.id.tv_month:
                changeEnergyMonitorDate(1);
                break;
            case R.id.tv_day:
                changeEnergyMonitorDate(2);
                break;
        }
    }

    private void changeEnergyMonitorDate(int date) {
        // Gives each tab the selected colour when its index equals date and the default colour
        // otherwise, then reloads the energy logs for that range.
        tv_year.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), date == 0 ? dateSelColor : dateDefColor);
        tv_year.setTextColor(date == 0 ? dateSelColor : dateDefColor);
        tv_month.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), 1 == date ? dateSelColor : dateDefColor);
        tv_month.setTextColor(1 == date ? dateSelColor : dateDefColor);
        tv_day.setBgStyle(0, 0, Utils.dip2px(getActivity(), 1), 2 == date ? dateSelColor : dateDefColor);
        tv_day.setTextColor(2 == date ? dateSelColor : dateDefColor);
        refreshElecLogs(date);
    }

    private void changeScene(String scene) {
        BoxBiz.changeScene(getActivity(), App.selectBoxDeviceNo, scene, new OnHttpRequestListener() {
            @Override
            public void onResult(int result, String desc, Object object) {
                // systemState is only changed after the server reports result 0 (and only once the
                // first state is in). A failed change leaves the toggle icons as they were.
                if (result == 0) {
                    if (systemState != null) systemState.scene = scene;
                    resetScene(scene);
                }
            }
        });
    }

    /**
     * Handles MQTT messages passed on as a Serializable "data" extra.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Drops messages until the first system state has arrived.
                if (null == systemState) {
                    return;
                }
                Serializable serializable = intent.getSerializableExtra("data");
                if (null != serializable) {
                    MQTTMsgBean messageToBean = (MQTTMsgBean) serializable;
                    System.out.println("--------------" + messageToBean.topic);
                    // Acts only on topics that contain the selected device number, then chooses
                    // the handling by topic suffix.
                    if (messageToBean.topic.contains(App.selectBoxDeviceNo)) {
                        if (messageToBean.topic.endsWith("/systemstate/sync")) {
                            if (null != messageToBean.content) {
                                // A mode is highlighted only when it is non-empty and the system
                                // is on; otherwise the selection is cleared. An empty fanSpeed or
                                // scene leaves that control as it was.
                                if (!TextUtils.isEmpty(messageToBean.content.mode) && messageToBean.content.systemSwitch) {
                                    modeAdapter.setSelectModeIndex(RalConstData.MODE_VALUES.indexOf(messageToBean.content.mode));
                                    scrollModeListview();
                                } else {
                                    modeAdapter.setSelectModeIndex(-1);
                                }
                                if (!TextUtils.isEmpty(messageToBean.content.fanSpeed)) {
                                    resetWindSpeed(messageToBean.content.fanSpeed);
                                }
                                if (!TextUtils.isEmpty(messageToBean.content.scene)) {
                                    resetScene(messageToBean.content.scene);
                                }
                            }
                        } else if (messageToBean.topic.endsWith("/disconnected")) {
                            ((MainActivity) getActivity()).checkBoxStatus(2);
                        } else if (messageToBean.topic.endsWith("/properties/report")) {
                            // Applies a property report only when its deviceId equals the current
                            // state's deviceNo. A missing property becomes "", which
                            // updateAirQuality skips, and the grid is then redrawn once.
                            if (systemState.deviceNo.equals(messageToBean.deviceId) && null != messageToBean.properties) {
                                updateAirQuality("temperature", String.valueOf(null == messageToBean.properties.get("temperature") ? "" : messageToBean.properties.get("temperature")));
                                updateAirQuality("humidity", String.valueOf(null == messageToBean.properties.get("humidity") ? "" : messageToBean.properties.get("humidity")));
                                updateAirQuality("PM25", String.valueOf(null == messageToBean.properties.get("PM25") ? "" : messageToBean.properties.get("PM25")));
                                updateAirQuality("co2", String.valueOf(null == messageToBean.properties.get("co2") ? "" : messageToBean.properties.get("co2")));
                                updateAirQuality("vocLevel", String.valueOf(null == messageToBean.properties.get("vocLevel") ? "" : messageToBean.properties.get("vocLevel")));
                                updateAirQuality("tvocLevel", String.valueOf(null == messageToBean.properties.get("tvocLevel") ? "" : messageToBean.properties.get("tvocLevel")));
                                qualityAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a cast failure on the extra, is printed and the message
                // is dropped.
                e.printStackTrace();
            }
        }

        // Writes the value into the shared BoxBiz.airQualityMap entry for the key. Empty values
        // and keys not in the map are ignored.
        private void updateAirQuality(String key, String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            AirQualityBean airQualityBean = BoxBiz.airQualityMap.get(key);
            if (null != airQualityBean) {
                airQualityBean.value = value;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any failure while unregistering is printed rather than thrown out of onDestroy.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
