package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

/**
 * Shows a fixed set of modes as tappable cards and tracks which one is active, where -1 means
 * none. The mode titles, icons and values come from parallel RalConstData collections indexed by
 * row position. Tapping a card switches the mode directly when none is active. When a mode is
 * already active, a confirmation dialog is shown first. The selection only changes after
 * BoxBiz.changeMode reports code 0, and every card is then redrawn.
 */
public class ModeAdapter extends BaseViewAdapter {

    /**
     * Index of the active mode, or -1 when none is active; it is changed by setSelectModeIndex or
     * after a successful server call.
     */
    private int selectModeIndex = -1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(this.context, this, View.inflate(this.context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed because each row is drawn from its position alone.
        holder.refreshUi(position, null);
    }

    public void setSelectModeIndex(int selectIndex) {
        this.selectModeIndex = selectIndex;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return this.selectModeIndex;
    }

    @Override
    public int getItemCount() {
        // MODE_ICONS and MODE_VALUES are read with the same index, so they need at least as many
        // entries as MODE_TITLES.
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {
        View list_item;
        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        ImageView modeswitch_img;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            modetitle_tv = getView(itemView, R.id.modetitle_tv);
            modeimg = getView(itemView, R.id.modeimg);
            modeswitch_img = getView(itemView, R.id.modeswitch_img);
            // Every card gets a fixed width of 120dp, whatever the layout file says.
            list_item.getLayoutParams().width = Utils.dip2px(context, 120.0F);
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            modetitle_tv.setTextColor(selectModeIndex == position?Color.WHITE:Color.parseColor("#242C38"));
            Utils.setDrawable(ModeAdapter.this.context, 2, modetitle_tv, selectModeIndex == position ? R.drawable.mode_on : R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex == position ? R.drawable.bg_rect_bluegradient_10 : R.drawable.bg_rect_white_10);
            modeswitch_img.setBackgroundResource( selectModeIndex == position ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
            // The listener is set again on each bind so that the captured position matches the row
            // now shown in this recycled view.
            list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectModeIndex == -1) {
                        changeSwitch(position);
                    } else {
                        changeSwitchConfirm(position);
                    }
                }
            });
        }

        private void changeSwitchConfirm(int position) {
            // Tapping the active card asks whether to turn it off. Tapping another card asks
            // whether to switch to the named mode. Only the right button goes ahead, and the left
            // one just closes the dialog.
            new ConfirmDialog(ModeAdapter.this.context).setContent(selectModeIndex == position ? "确认关闭系统吗？" : "是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式").setClickListener(new ConfirmDialog.OnClickListener() {
                @Override
                public void onLeftClick() {
                }

                @Override
                public void onRightClick() {
                    changeSwitch(position);
                }
            }).show();
        }

        /**
         * The on/off flag is true when a different mode is tapped and false when the active one is
         * tapped. For example, with mode 1 active, tapping 1 sends false and success sets the
         * index to -1, while tapping 2 sends true and success sets it to 2.
         */
        private void changeSwitch(int position) {
            BoxBiz.changeMode(ModeAdapter.this.context, App.selectBoxDeviceNo
                    , RalConstData.MODE_VALUES.get(position), selectModeIndex != position, new OnHttpRequestListener() {
                        @Override
                        public void onResult(int code, String msg, Object obj) {
                            // Any nonzero code leaves the selection unchanged.
                            if (code != 0) return;
                            if (selectModeIndex == position) {
                                selectModeIndex = -1;
                            } else {
                                selectModeIndex = position;
                            }
                            notifyDataSetChanged();
                        }
                    });
        }
    }
}
