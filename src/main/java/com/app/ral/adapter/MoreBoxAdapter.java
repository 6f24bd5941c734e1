package com.app.ral.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.R;
import com.app.ral.views.MoreBoxDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxes of the account in MoreBoxDialog's grid. The selected box (App.selectBoxDeviceNo) is
 * highlighted; tapping another box makes it the selected one and broadcasts CHANGE_BOX_ACTION
 * with its status, so MainActivity and RoomFragment reload for it.
 */
public class MoreBoxAdapter extends BaseViewAdapter {

    private List<BoxBean> list = new ArrayList<>();

    public MoreBoxAdapter(Context context) {
        super(context);
    }

    public void setList(List<BoxBean> list) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        this.list = list == null ? new ArrayList<BoxBean>() : list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MoreBoxViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.more_box_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MoreBoxViewHolder extends BaseViewHolder {

        View box_item;
        TextView box_name_tv;
        TextView box_status_tv;

        public MoreBoxViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            box_item = getView(itemView, R.id.box_item);
            box_name_tv = getView(itemView, R.id.box_name_tv);
            box_status_tv = getView(itemView, R.id.box_status_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean bean) {
            super.refreshUi(position, bean);
            final BoxBean box = (BoxBean) bean;
            // A box without edgeNo is never highlighted, and tapping it does nothing.
            boolean selected = box.edgeNo != null && box.edgeNo.equals(App.selectBoxDeviceNo);
            // Only status 2 counts as offline; every other value, unknown ones included, shows as
            // online.
            boolean offline = 2 == box.status;
            box_item.setBackgroundColor(Color.parseColor(selected ? "#0079FF" : "#F2F3F5"));
            box_name_tv.setText(box.name);
            box_name_tv.setTextColor(selected ? Color.WHITE : Color.parseColor("#242C38"));
            box_status_tv.setText(offline ? "离线" : "在线");
            // Selected rows use white text whatever the status; the grey and green status colours
            // apply only to unselected rows.
            box_status_tv.setTextColor(selected ? Color.WHITE : Color.parseColor(offline ? "#999999" : "#1AAD19"));

            box_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the box that is already selected does nothing.
                    if (box.edgeNo == null || box.edgeNo.equals(App.selectBoxDeviceNo)) return;
                    // The old box's topics are dropped while its number is still set; the
                    // receiver of CHANGE_BOX_ACTION subscribes the new box's topics.
                    MqttBiz.unSubscribeTopics();
                    // The field is set before the broadcast goes out, so anything reading it on
                    // receipt sees the new box.
                    App.selectBoxDeviceNo = box.edgeNo;
                    // Persisted as well, so the choice is kept after the app restarts.
                    SharedPrefUtils.saveData(context, ConstData.key_box, box.edgeNo);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MoreBoxDialog.CHANGE_BOX_ACTION).putExtra("status", box.status));
                    // Rebinds every row, so the old box loses its highlight and the new one gains
                    // it.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
