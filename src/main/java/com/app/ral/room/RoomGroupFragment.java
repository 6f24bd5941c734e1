/*
 * Shows one area group's devices in a vertical list built from areaMap, which RoomFragment's pager
 * adapter assigns before this fragment's view exists. The list is redrawn in full whenever the
 * update_areagroup local broadcast arrives; the receiver is registered in onViewCreated and
 * removed in onDestroy.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.room.adapter.RoomGroupAdapter;

import java.util.List;
import java.util.Map;

/**
 * 分组页面
 *
 */
public class RoomGroupFragment extends BaseFragment {
    private RecyclerView room_listview;
    private RoomGroupAdapter adapter;
    /**
     * Must be assigned before onViewCreated runs; a null or empty map shows the empty text instead
     * of the list.
     */
    public Map<String,List<AreaGroupBean>> areaMap;
    private TextView empty_tv;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        room_listview = getView(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(getActivity(),room_listview);
        adapter = new RoomGroupAdapter(getActivity(),areaMap);
        room_listview.setAdapter(adapter);
        empty_tv = getView(R.id.empty_tv);
        // RoomFragment sends this broadcast after an MQTT update when the device bean has no item
        // listener, so each page registered here redraws.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,new IntentFilter(getActivity().getPackageName()+".update_areagroup"));
        empty_tv.setVisibility(areaMap==null || areaMap.isEmpty()?View.VISIBLE:View.GONE);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter!=null){
                // The adapter holds the same areaMap whose beans the MQTT handler changed in
                // place, so notifying it is enough to show the new values.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public int getContentView() {
        return R.layout.room_group_layout;
    }
}
