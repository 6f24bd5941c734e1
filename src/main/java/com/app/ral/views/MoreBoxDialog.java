/*
 * Bottom pop-up dialog that fetches the box list over HTTP and shows it in a two-column grid.
 * onCreate sizes the panel from the screen width, builds the grid and adapter, then starts the
 * request, whose callback hands the list to the adapter.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.BoxBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;
import com.app.ral.adapter.MoreBoxAdapter;

import java.util.List;

public class MoreBoxDialog extends UpPopBottomDialog {

    public final static String CHANGE_BOX_ACTION = "com.app.ral.CHANGE_BOX_ACTION";

    private RecyclerView box_listview;

    private MoreBoxAdapter adapter;

    Context context;

    public MoreBoxDialog(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_box_layout);
        View main = findViewById(R.id.dialog_main);
        main.getLayoutParams().width = App.width;
        // Height keeps a 375:500 width-to-height ratio, e.g. a width of 750 px gives 750 * 500 /
        // 375 = 1000 px.
        main.getLayoutParams().height = App.width * 500 / 375;

        box_listview = findViewById(R.id.box_listview);

        RecyclerViewLayout.setRecyclerViewGrid(getContext(), box_listview, 2);

        adapter = new MoreBoxAdapter(context);
        box_listview.setAdapter(adapter);
        box_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The cast holds only while the grid layout manager set above is in use.
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                int spanPosition = lp.getSpanIndex();
                // An even span index is the left column and an odd one the right; each gets half
                // of a 15 dp gap on its inner side, so the columns sit 15 dp apart with no outer
                // margin.
                if (spanPosition%2==0){
                    outRect.left=0;
                    outRect.right=Utils.dip2px(getContext(),15)/2;
                }else{
                    outRect.right=0;
                    outRect.left=Utils.dip2px(getContext(),15)/2;
                }
            }
        });


        // Runs after the adapter is attached, because the callback writes into it.
        refreshBox();

    }


    private void refreshBox() {
        BoxBiz.getBoxs(context, new OnHttpRequestListListener<BoxBean>() {
            @Override
            public void onResult(int code, String message, List<BoxBean> list) {
                // Code and message are ignored; whatever list arrives replaces the adapter's
                // contents.
                adapter.setList(list);
            }
        });
    }
}
