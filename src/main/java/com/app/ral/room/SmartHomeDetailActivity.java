/*
 * Shows one device's properties as a list. initListeners fetches the device's property
 * definitions, and only on success requests its current status. asyncInitView then copies the
 * status values into the matching PropertyBean objects and binds the adapter. After that, MQTT
 * broadcasts for this device change single property values and redraw just their visible row,
 * while a reconnect broadcast refetches the status. Status is requested only after deviceBean is
 * set, because both the merge and the live updates read deviceBean.properties.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeAdapter;

import java.io.Serializable;
import java.util.Map;

/**
 * 智慧家庭详情页面
 * <p>
 */
public class SmartHomeDetailActivity extends CBaseActivity {
    private ListView listView;
    /**
     * Taken from the "deviceNo" intent extra; used for both requests and to keep only MQTT
     * messages whose deviceId matches.
     */
    private String deviceNo;
    /**
     * Null until the properties request succeeds; asyncInitView returns early while it is null.
     */
    private DeviceBean deviceBean;

    @Override
    public void initViews() {
        deviceNo = getIntent().getStringExtra("deviceNo");
        listView = findViewById(R.id.listView);
        View footer = View.inflate(this, R.layout.listview_footer, null);
        listView.addFooterView(footer);
    }

    @Override
    public void initListeners() {
        //获取设备的所有属性
        SmartHomeBiz.getDeviceProperties(this,deviceNo, new OnHttpRequestListener<DeviceBean>() {
            @Override
            public void onResult(int code, String msg, DeviceBean deviceBean) {
                if (code == 0) {
                    // Stored before the status request starts, so asyncInitView has the
                    // definitions to merge into.
                    SmartHomeDetailActivity.this.deviceBean = deviceBean;
                    ((TextView)findViewById(R.id.title_tv)).setText(deviceBean.name);
                    getDeviceStatus();
                } else {
                    // Failures are only logged; the list stays empty and no status request is
                    // made.
                    Log.e("property", "get device->"+deviceNo+" properties failured");
                }
            }
        });
    }

    private void getDeviceStatus(){
        //获取设备状态
        SmartHomeBiz.getDeviceStatus(this, deviceNo, new OnHttpRequestListener<StatusBean>() {
            @Override
            public void onResult(int code, String msg, StatusBean data) {
                        if (code == 0) {
                            asyncInitView(data);
                        } else {
                            Log.e("status", "get device->"+deviceNo+" status failured");
                        }
            }
        });

    }

    //同步界面
    private void asyncInitView(StatusBean statusBean) {
        if(deviceBean == null) return;
        //设备性能 和 设备状态数据合并
        for (PropertyBean p : deviceBean.properties) {
            // Status values are keyed by property id. For example, a status of {"switch": true}
            // updates only the property whose id is "switch", and properties absent from the
            // status keep their value.
            Object vObj = statusBean.properties.get(p.id);
            if (vObj != null) {
                p.value =  vObj;
            }
        }
        // A new adapter is bound on each status load, including loads after an MQTT reconnect,
        // replacing the previous one.
        SmartHomeAdapter smartHomeAdapter = new SmartHomeAdapter(this, R.id.text, deviceBean.properties);
        smartHomeAdapter.setImageUrl(deviceBean.icon);
        smartHomeAdapter.setDeviceNo(deviceNo);
        listView.setAdapter(smartHomeAdapter);
        // The list's height is set to the summed height of all its rows.
        fixListViewHeight(listView);
    }


    @Override
    public void initDatas() {
        //开启mqtt消息广播
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
        //开启mqtt重连广播
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Serializable data = intent.getSerializableExtra("data");
                if(data!=null){
                    MQTTMsgBean msgBean = (MQTTMsgBean)data;
                    // Accepts only write replies and active reports under the selected box; online
                    // and offline topics are not handled on this screen.
                    if(msgBean.topic.contains(App.selectBoxDeviceNo) && (msgBean.topic.endsWith("/properties/write/reply") || msgBean.topic.endsWith("/properties/report"))){ //主动上报和回复
                        if(deviceNo.equals(msgBean.deviceId)){
                            if(msgBean.properties == null)return;
                            for (Map.Entry<String, Object> me : msgBean.properties.entrySet()) {
                                // Finds the property by linear search on its id and stops at the
                                // first match; keys that match no property are ignored.
                                for (int i = 0; i < deviceBean.properties.size(); i++) {
                                    PropertyBean p = deviceBean.properties.get(i);
                                    if (me.getKey().equals(p.id)) {
                                        //刷新数据到ListView
                                        p.value =  me.getValue();
                                        // The redraw targets list position i+1 for property index
                                        // i.
                                        notifyDataSetChanged(listView,i+1);
                                        break;
                                    }
                                }

                            }
                        }

                    }
                }
            }catch (Exception e){
                // A message that arrives before deviceBean is loaded throws inside the loop and is
                // caught and printed here.
                e.printStackTrace();
            }
        }
    };

    //mqtt重连成功通知更新设备状态
    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // A reconnect reloads the status, which runs asyncInitView again and rebinds the
                // whole list.
                getDeviceStatus();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
    }

    /**
     * Redraws only the row at position, and only if it is on screen, by rebinding its existing view
     * instead of refreshing the whole list.
     */
    public void notifyDataSetChanged(ListView listView, int position) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            // Children are indexed from the first visible row. For example, with rows 3 to 8 on
            // screen, position 5 is child 2. getView refills that existing view; its return value
            // is not attached to the list.
            View view = listView.getChildAt(position - firstVisiblePosition);
            listView.getAdapter().getView(position, view, listView);
        }
    }

    private void fixListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Passing 0 for both specs measures the row unconstrained, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight = totalHeight + listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows; for example, 3 rows of 100px with a 2px
        // divider give 300 + 2×2 = 304px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    @Override
    public int getContentView() {
        return R.layout.smarthome_detail_layout;
    }
}
