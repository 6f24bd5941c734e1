/*
 * Binds a list of AreaGroupBean entries to grid cells, drawing each one either as a room
 * (temperature, humidity, power switch) or, when categoryId is 5, as a smart-home device (device
 * number and brand, no switch). setList replaces the list and redraws. onBindViewHolder passes
 * each position's entry to the holder, and refreshUi fills the views and installs the click
 * handlers. A tap on the switch icon runs through changeSwitchConfirm, where switching off needs
 * confirmation first, and then changeSwitch sends the request through BoxBiz and redraws when it
 * answers. A tap on the cell opens a detail screen picked by the same categoryId test, so the
 * context must be a BaseActivity.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AreaGroupBean;
import com.app.ral.R;
import com.app.ral.room.RoomDetailActivity;
import com.app.ral.room.SmartHomeDetailActivity;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.bumptech.glide.Glide;

import java.util.List;

public class RoomItemAdapter extends BaseViewAdapter {

    /**
     * Null until setList is called; getItemCount then returns 0, so onBindViewHolder never indexes
     * a null list.
     */
    private List<AreaGroupBean> list;

    public RoomItemAdapter(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's list reference and redraws every cell, since any entry may have changed.
     */
    public void setList(List<AreaGroupBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomItemViewHolder(context, this, View.inflate(context, R.layout.room_item_layout, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The list element is what refreshUi later casts to AreaGroupBean.
        holder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Also answers onItemRefresh, which redraws this holder with a single supplied item.
     */
    class RoomItemViewHolder extends BaseViewHolder implements BaseViewAdapter.OnItemRefreshListener {
        private View list_item;
        private ImageView room_icon, img_status;
        private TextView room_title_tv, room_temp_tv, room_tempunit_tv, room_humidity_tv, room_humidityunit_tv;
        private View room_status_on, room_status_off;

        public RoomItemViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            room_icon = getView(itemView, R.id.room_icon);
            img_status = getView(itemView, R.id.img_status);
            room_title_tv = getView(itemView, R.id.room_title_tv);
            room_temp_tv = getView(itemView, R.id.room_temp_tv);
            room_tempunit_tv = getView(itemView, R.id.room_tempunit_tv);
            room_humidity_tv = getView(itemView, R.id.room_humidity_tv);
            room_humidityunit_tv = getView(itemView, R.id.room_humidityunit_tv);
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            // The cast holds because onBindViewHolder passes only elements of list.
            AreaGroupBean area = (AreaGroupBean) baseBean;
            room_title_tv.setText(area.name);

            // Null or empty humidity hides both humidity views; otherwise e.g. "45" shows as
            // "45%".
            if (TextUtils.isEmpty(area.humidity)) {
                room_humidity_tv.setVisibility(View.GONE);
                room_humidityunit_tv.setVisibility(View.GONE);
            } else {
                room_humidity_tv.setText(area.humidity + "%");
                room_humidity_tv.setVisibility(View.VISIBLE);
                room_humidityunit_tv.setVisibility(View.VISIBLE);
            }
            // The icon is chosen before the category check below decides whether it is visible at
            // all.
            img_status.setImageResource(area.power ? R.mipmap.icon_system_switch_on : R.mipmap.icon_system_switch_off);
            // Entries without an icon URL fall back to the app logo, so a recycled cell does not
            // keep the previous entry's image.
            if (TextUtils.isEmpty(area.icon)) {
                Glide.with(RoomItemAdapter.this.context)
                        .load(R.drawable.applogo)
                        .into(room_icon)
                ;
            } else {
                //房间图片
                Glide.with(RoomItemAdapter.this.context)
                        .load(area.icon)
                        .into(room_icon)
                ;
            }

            // Both branches set text, size and switch visibility, because holders are recycled. A
            // cell last used for a device (sizes 12/14) and rebound to a room would otherwise keep
            // the device sizes and labels.
            if (area.categoryId == 5) {
                img_status.setVisibility(View.GONE);
                //智能家居物联
                room_tempunit_tv.setTextSize(12);
                room_tempunit_tv.setText("设备标识：" + area.deviceNo);
                room_temp_tv.setText("品牌：" + area.brandName);
                room_temp_tv.setTextSize(14);
            } else {
                img_status.setVisibility(View.VISIBLE);
                //房间
                room_temp_tv.setText(area.temperature + "℃");
                room_temp_tv.setTextSize(20);
                room_tempunit_tv.setTextSize(14);
                room_tempunit_tv.setText("温度");
            }

            // Listeners are replaced on every bind, so each handler captures the entry currently
            // shown rather than one from an earlier binding.
            img_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the opposite of the stored state: a switch that is on sends false,
                    // which goes through the confirm dialog.
                    changeSwitchConfirm(area, !area.power);
                }
            });
            list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Device entries open their screen with deviceNo, and room entries open theirs
                    // with deviceId.
                    if (area.categoryId == 5) {
                        ((BaseActivity) RoomItemAdapter.this.context).openActivity(new Intent(RoomItemAdapter.this.context, SmartHomeDetailActivity.class).putExtra("deviceNo", area.deviceNo));
                    } else {
                        ((BaseActivity) RoomItemAdapter.this.context).openActivity(new Intent(RoomItemAdapter.this.context, RoomDetailActivity.class).putExtra("deviceId", area.deviceId));
                    }
                }
            });
        }

        private void changeSwitchConfirm(AreaGroupBean area, boolean isOpen) {
            // Switching on is sent at once. Switching off waits for the dialog's right button, and
            // the left button does nothing, so the stored state stays as it is.
            if (isOpen) {
                changeSwitch(area, isOpen);
            } else {
                new ConfirmDialog(RoomItemAdapter.this.context)
                        .setContent("确认关闭该设备吗？")
                        .setClickListener(new ConfirmDialog.OnClickListener() {
                            @Override
                            public void onLeftClick() {
                            }

                            @Override
                            public void onRightClick() {
                                changeSwitch(area, isOpen);
                            }
                        })
                        .show();
            }
        }

        private void changeSwitch(AreaGroupBean area, boolean isOpen) {
            // The requested state goes out as "1" for on and "0" for off, together with the
            // entry's deviceNo and the selected box from App.selectBoxDeviceNo.
            BoxBiz.setPower(RoomItemAdapter.this.context, area.deviceNo, App.selectBoxDeviceNo, isOpen ? "1" : "0", new OnHttpRequestListener<Boolean>() {
                @Override
                public void onResult(int code, String errorInfo, Boolean result) {
                    // area.power changes only when code is 0. The list is redrawn in every case, so
                    // a failed call puts the switch icon back to its stored state.
                    if (code == 0) {
                        area.power = isOpen;
                    }
                    RoomItemAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onItemRefresh(BaseBean item) {
            // Position 0 is only handed to the base refreshUi; the data comes from item alone.
            refreshUi(0, item);
        }
    }
}
