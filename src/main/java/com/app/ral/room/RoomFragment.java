/*
 * Shows the area groups of the selected box as swipeable tabbed pages, one RoomGroupFragment per
 * group. refreshData fetches the group list through BoxBiz, rebuilds the pager adapter and tabs,
 * then registers the MQTT receiver. That receiver updates the matching AreaGroupBean in the shared
 * BoxBiz.allAreaMap. It then either calls that bean's item listener or sends the update_areagroup
 * broadcast that each group page listens to. A box-change broadcast drops the MQTT receiver and
 * reloads, and isComplate keeps requests from overlapping.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.MoreRoomPop;

import java.io.Serializable;
import java.util.List;

/**
 * 住房首页
 *
 */
public class RoomFragment extends BaseFragment {
    private MoreRoomPop moreRoomPop;
    /**
     * Group list from the last request; the adapter and the popup both index into it, so popup
     * position N and pager page N are the same group.
     */
    private List<AreaGroupBean> mlist;
    private XTabLayout tabs;
    private View morerom_btn;
    private ViewPager viewpager;
    private FragmentAdapter fragmentAdapter;
    /**
     * True while no request is in flight: refreshData sets it false and the result callback sets
     * it back, so calls made in between return without sending another request.
     */
    private boolean isComplate = true;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = getView(R.id.tabs);
        morerom_btn = getView(R.id.morerom_btn);
        viewpager = getView(R.id.viewpager);
        morerom_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no groups loaded there is nothing to list in the popup, so the tap is
                // ignored.
                if(mlist==null || mlist.isEmpty()) return;
                moreRoomPop = new MoreRoomPop(getActivity(),mlist).setItemSelectListener(new MoreRoomPop.OnItemSelectListener() {
                    @Override
                    public void onItemSelcet(int position) {
                        viewpager.setCurrentItem(position,true);
                    }
                });
                // Drops the popup below the button, shifted 120dp right and 7dp down, converted to
                // pixels for the current screen density.
                moreRoomPop.showAsDropDown(v, Utils.dip2px(getActivity(), 120), Utils.dip2px(getActivity(), 7));
            }
        });
        // The first load happens as soon as the views exist; the result callback touches viewpager
        // and tabs, so they must be found first.
        refreshData();

        //注册框架切换智能盒子广播
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeBoxReceiver,new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    //切换盒子，重新获取盒子设备
    BroadcastReceiver changeBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The MQTT receiver is removed first so updates for the old box are not applied while
            // the new list loads; refreshData's callback registers it again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            refreshData();
        }
    };


    public void refreshData(){
        if(!isComplate) return;
        isComplate = false;
        // The box number is read from App.selectBoxDeviceNo at call time, so a reload after a box
        // change asks for the new box's groups.
        BoxBiz.getAreaGroupList(getActivity(), App.selectBoxDeviceNo, new OnHttpRequestListListener<AreaGroupBean>() {
            @Override
            public void onResult(int errorno, String errormsg, List<AreaGroupBean> list) {
                // A screen left before the answer has no pages to build.
                if (!isAdded()) return;
                mlist = list;
                // A fresh adapter is built on every result, so the pager recreates its pages from
                // the new mlist.
                fragmentAdapter = new FragmentAdapter(getChildFragmentManager());
                viewpager.setAdapter(fragmentAdapter);
                // Tab titles come from FragmentAdapter.getPageTitle, which reads each group's
                // name.
                tabs.setupWithViewPager(viewpager);
                isComplate = true;
                //开启mqtt消息广播
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.app.devlib.util.mqtt.message_action"));
            }
        });
    }

    class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }
        @NonNull
        @Override
        public Fragment getItem(int position) {
            RoomGroupFragment f = new RoomGroupFragment();
            // The group's map is assigned before the fragment is attached, because
            // RoomGroupFragment reads areaMap in onViewCreated to build its list.
            f.areaMap = mlist.get(position).areaMap;
            return f;
        }
        @Override
        public int getCount() {
            // A null list, before the first result, yields an empty pager instead of an exception.
            return mlist == null ? 0 : mlist.size();
        }
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mlist.get(position).name;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes the pager treat every existing page as removed when
            // the data changes, so no page keeps an old group's map.
            return POSITION_NONE;
        }
    }

    //mqtt消息，更新区域分组设备状态

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            // Messages arriving after the fragment is detached or while its activity is finishing
            // are dropped, since the steps below need getActivity().
            if(getActivity()==null || getActivity().isFinishing()) return;
            Serializable data = i.getSerializableExtra("data");
            if(data!=null){
                MQTTMsgBean mqttMsgBean = (MQTTMsgBean)data;
                // Only topics that contain the selected box number are handled; for example, with
                // box X selected, a topic ending in X/online passes and one for another box is
                // ignored.
                if(TextUtils.isEmpty(mqttMsgBean.topic) || !mqttMsgBean.topic.contains(App.selectBoxDeviceNo)) return;

                // Devices are looked up by deviceId in the shared BoxBiz.allAreaMap; ids not in
                // the map are ignored.
                AreaGroupBean box_device_bean = BoxBiz.allAreaMap.get(mqttMsgBean.deviceId);
                if(box_device_bean != null){
                    try{
                        // The topic's suffix decides the update: online and offline set power
                        // directly, while write replies and reports read values from the
                        // properties map.
                        if (mqttMsgBean.topic.endsWith("/online")) { //上线
                            box_device_bean.power = true;
                        } else if (mqttMsgBean.topic.endsWith("/offline")) { //离线
                            box_device_bean.power = false;
                        } else if (mqttMsgBean.topic.endsWith("/properties/write/reply") ){//更改状态应答
                            if(mqttMsgBean.properties.get("switch") != null){
                                box_device_bean.power = (boolean) mqttMsgBean.properties.get("switch");
                            }
                        } else if (mqttMsgBean.topic.endsWith("/properties/report")) { //主动上报
                            // Each reported value is applied only when present, because a null
                            // maps to an empty string and is skipped. A non-boolean switch or a
                            // null properties map throws, and the catch below only prints it, so
                            // the refresh step still runs.
                            if(!TextUtils.isEmpty(String.valueOf(mqttMsgBean.properties.get("switch") == null ? "" : mqttMsgBean.properties.get("switch")))){
                                box_device_bean.power = (boolean)mqttMsgBean.properties.get("switch");
                            }
                            if(!TextUtils.isEmpty(String.valueOf(mqttMsgBean.properties.get("temperature") == null ? "" : mqttMsgBean.properties.get("temperature")))){
                                box_device_bean.temperature = String.valueOf(mqttMsgBean.properties.get("temperature"));
                            }
                            if(!TextUtils.isEmpty(String.valueOf(mqttMsgBean.properties.get("humidity") == null ? "" : mqttMsgBean.properties.get("humidity")))){
                                box_device_bean.humidity = String.valueOf(mqttMsgBean.properties.get("humidity"));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // A row that registered an item listener is redrawn on its own; otherwise the
                    // broadcast makes every registered group page redraw its whole list.
                    if(box_device_bean.itemRefreshListener!=null){
                        box_device_bean.itemRefreshListener.onItemRefresh(box_device_bean);
                    }else{
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(getActivity().getPackageName()+".update_areagroup"));
                    }
                }
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, it refetches only if no groups were loaded.
        if(hidden==false){
            if(mlist==null || mlist.isEmpty())
                refreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are removed on destroy; any exception from the unregister calls is
        // printed rather than thrown.
        try{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeBoxReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.room_layout;
    }
}
