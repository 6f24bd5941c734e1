/*
 * Popup menu listing the modes in a vertical list, with the current mode highlighted. The
 * constructor inflates the layout, sizes the window from the number of modes and attaches the
 * inner adapter, whose view holders read the outer list and selected mode. A tap on a different
 * mode reports it to the optional listener and closes the popup; tapping the selected one does
 * nothing.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;

import java.util.List;

public class MoreModePop extends PopupWindow {

    private Context context;
    private List<ModeEleBean> modeEleList;
    private ModeEleBean selectMode;

    private RecyclerView room_listview;

    /**
     * modeEleList must not be null, since its size sets the window height below.
     */
    public MoreModePop(Context context, List<ModeEleBean> modeEleList,ModeEleBean selectMode) {
        this.context = context;
        this.modeEleList = modeEleList;
        this.selectMode = selectMode;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);
        room_listview = view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);

        // Focusable and outside-touchable, so a touch outside the window dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(Utils.dip2px(context, 130));
        // Each row takes 51 dp plus 15 dp of padding overall, e.g. four modes give 4 * 51 + 15 =
        // 219 dp.
        setHeight(Utils.dip2px(context, modeEleList.size() * 51 + 15));
        room_listview.setAdapter(new MoreModeAdapter(context));

    }

    private MoreModePop.OnModeSelectListener modeSelectListener;

    public interface OnModeSelectListener {
        void onModeSelect(ModeEleBean modeEle);
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public MoreModePop setModeSelectListener(MoreModePop.OnModeSelectListener modeSelectListener) {
        this.modeSelectListener = modeSelectListener;
        return this;
    }

    /**
     * 模式列表适配器
     */
    class MoreModeAdapter extends BaseViewAdapter {
        public MoreModeAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new MoreModeViewHolder(context, this, View.inflate(context, R.layout.more_mode_item, null));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.refreshUi(position, modeEleList.get(position));
        }

        @Override
        public int getItemCount() {
            return modeEleList == null ? 0 : modeEleList.size();
        }
    }

    class MoreModeViewHolder extends BaseViewHolder {

        View mode_item;
        ImageView mode_img;
        TextView mode_tv;

        public MoreModeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);

            mode_item = getView(itemView, R.id.mode_item);
            mode_img = getView(itemView, R.id.mode_img);
            mode_tv=getView(itemView,R.id.mode_tv);

            // Row height is forced to 36 dp whatever the item layout specifies.
            mode_item.getLayoutParams().height = Utils.dip2px(context, 36);
        }

        @Override
        public void refreshUi(int position, final BaseBean bean) {
            super.refreshUi(position, bean);
            final ModeEleBean modeEle = (ModeEleBean) bean;
            // Selection is by reference equality, so selectMode must be the same object as an
            // element of the list to be highlighted.
            mode_item.setBackgroundResource(selectMode==modeEle?R.drawable.bg_moremode_item_sel:R.drawable.bg_moremode_item_unsel);
            // The icon is found from the position of the mode's text in MODE_TITLES; text absent
            // from that list gives -1 and an array index exception.
            mode_img.setBackgroundResource(RalConstData.MODE_ICONS[RalConstData.MODE_TITLES.indexOf(modeEle.text)]);
            mode_tv.setText(modeEle.text);
            mode_tv.setTextColor(selectMode==modeEle?Color.WHITE:Color.parseColor("#242C38"));

            mode_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected mode sends nothing and leaves the popup open;
                    // with no listener set, a different mode still dismisses the popup.
                    if(modeEle!=selectMode){
                        if(modeSelectListener!=null){
                            modeSelectListener.onModeSelect(modeEle);
                        }
                        dismiss();
                    }
                }
            });
        }
    }

}
