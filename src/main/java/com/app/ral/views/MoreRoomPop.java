package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;

/**
 * Popup listing the room groups by name; a tap reports the row index (the pager page) through
 * OnItemSelectListener and closes the popup.
 */
public class MoreRoomPop extends PopupWindow {

    private List<AreaGroupBean> groupList;

    private RecyclerView room_listview;

    public MoreRoomPop(Context context, List<AreaGroupBean> groupList) {
        // groupList must not be null here, since the height below is computed from its size.
        this.groupList = groupList;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);
        room_listview = view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);

        // Focusable and outside-touchable together with a background let a tap outside or Back
        // close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 130dp. Height is 51dp per group plus 15, so 3 groups give 168dp.
        setWidth(Utils.dip2px(context, 130));
        // Same sizing as MoreModePop: 51dp per row plus 15dp.
        setHeight(Utils.dip2px(context, groupList.size() * 51 + 15));
        room_listview.setAdapter(new MoreRoomAdapter(context));
    }

    private MoreRoomPop.OnItemSelectListener itemSelectListener;

    public interface OnItemSelectListener {
        void onItemSelcet(int position);
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public MoreRoomPop setItemSelectListener(MoreRoomPop.OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
        return this;
    }

    /**
     * 房间分组列表适配器
     */
    class MoreRoomAdapter extends BaseViewAdapter {
        public MoreRoomAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new MoreRoomViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.more_room_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // The bean is the group itself; refreshUi casts it back to AreaGroupBean.
            holder.refreshUi(position, groupList.get(position));
        }

        @Override
        public int getItemCount() {
            return groupList == null ? 0 : groupList.size();
        }
    }

    class MoreRoomViewHolder extends BaseViewHolder {

        TextView room_tv;

        public MoreRoomViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            room_tv = getView(itemView, R.id.room_tv);
        }

        @Override
        public void refreshUi(final int position, BaseBean bean) {
            super.refreshUi(position, bean);
            AreaGroupBean group = (AreaGroupBean) bean;
            room_tv.setText(group.name);
            // The captured position is the index reported. groupList is only assigned in the
            // constructor.
            room_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelcet(position);
                    }
                    // Every tap closes the popup, whether or not a listener is set.
                    dismiss();
                }
            });
        }
    }
}
