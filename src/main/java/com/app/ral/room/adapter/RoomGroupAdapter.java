/*
 * Shows room entries grouped by area: each outer row holds one area title above a two-column grid,
 * and RoomItemAdapter draws that area's entries in the grid. The constructor copies the map's keys
 * into areaNames once, and that array sets the number and order of rows. At bind time each row's
 * holder reads its title from areaNames and its entry list from areaMap by that same key. Row
 * order is the map's keySet order, apart from the single swap the constructor may make.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomGroupAdapter extends BaseViewAdapter {

    /**
     * Read by the holders at every bind, but areaNames is built only in the constructor, so keys
     * added to this map later get no row.
     */
    public Map<String, List<AreaGroupBean>> areaMap;
    public String[] areaNames;


    public RoomGroupAdapter(Context context, Map<String, List<AreaGroupBean>> areaMap) {
        super(context);
        this.areaMap = areaMap;
        if (areaMap != null) {
            Set<String> areas = areaMap.keySet();
            // The array is sized to the key count, so toArray fills it in place.
            String[] areaNames = this.areaNames = new String[areas.size()];
            areas.toArray(areaNames);

            // Move the frequently used rooms group to the front
            if (areaNames.length > 0 && areaNames[areaNames.length - 1].equals("常用房间")) {
                // Swaps only when this group is last, e.g. [A, B, 常用房间] becomes [常用房间, B, A]; if
                // the group sits in the middle, the order is left unchanged.
                areaNames[areaNames.length - 1] = areaNames[0];
                areaNames[0] = "常用房间";
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the item's layout params and
        // leaves attaching to the RecyclerView.
        return new RoomGroupViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.room_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed, because the holder finds its data through areaNames[position].
        holder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        // Zero rows when the constructor got a null map.
        return this.areaNames == null ? 0 : areaNames.length;
    }

    class RoomGroupViewHolder extends BaseViewHolder {
        private TextView roomtitle_tv;
        private RecyclerView room_item_listview;
        private RoomItemAdapter itemAdapter;

        public RoomGroupViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            roomtitle_tv = getView(itemView, R.id.roomtitle_tv);
            room_item_listview = getView(itemView, R.id.room_item_listview);
            // Turns off nested scrolling on the inner grid, so it does not take part in nested
            // scrolling inside the outer list.
            room_item_listview.setNestedScrollingEnabled(false);
            RecyclerViewLayout.setRecyclerViewGrid(context, room_item_listview, 2);
            // Each holder keeps one inner adapter and only swaps its list on rebind.
            itemAdapter = new RoomItemAdapter(context);
            room_item_listview.setAdapter(itemAdapter);
            // Added once in the constructor, because adding a decoration on every bind would stack
            // the offsets.
            room_item_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    // Even span indexes are the left column and get half the 15 value on their
                    // right; odd ones get it on their left. The two halves meet to form one full
                    // gap, and the outer edges stay at 0.
                    if (layoutParams.getSpanIndex() % 2 == 0) {
                        outRect.left = 0;
                        outRect.right = Utils.dip2px(context, 15) / 2;
                    } else {
                        outRect.right = 0;
                        outRect.left = Utils.dip2px(context, 15) / 2;
                    }
                }
            });
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            String areaName = areaNames[position];
            // A null or empty key is shown under the fallback title, but the lookup below still
            // uses the raw key.
            roomtitle_tv.setText(TextUtils.isEmpty(areaName) ? "未分组" : areaName);
            // A missing key gives null, and RoomItemAdapter then reports zero items.
            itemAdapter.setList(areaMap.get(areaNames[position]));
        }
    }
}
