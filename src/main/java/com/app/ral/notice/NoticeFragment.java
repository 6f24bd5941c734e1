package com.app.ral.notice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of NoticeActivity: the notices of its type (0 系统消息, 1 通知), newest as the server
 * sends them.
 */
public class NoticeFragment extends BaseFragment {

    /**
     * The tab index stored here is also the notice type sent to the server.
     */
    private static final String KEY_POSITION = "position";

    private RecyclerView notice_listview;
    private TextView empty_tv;
    private NoticeAdapter adapter;

    /**
     * Used when the pager restores the fragment; the position comes back from the arguments.
     */
    public NoticeFragment() {
    }

    /**
     * The position goes into the arguments, not a field, so it is still there when the pager
     * recreates the fragment through the empty constructor.
     */
    public NoticeFragment(int position) {
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        setArguments(args);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notice_listview = getView(R.id.notice_listview);
        empty_tv = getView(R.id.empty_tv);
        RecyclerViewLayout.setRecyclerViewVertical(getActivity(), notice_listview);
        adapter = new NoticeAdapter(getActivity());
        notice_listview.setAdapter(adapter);
        // Loads once each time the view is created, so coming back after the view was destroyed
        // fetches again.
        refreshData();
    }

    private void refreshData() {
        // With no arguments the tab falls back to type 0.
        int position = getArguments() == null ? 0 : getArguments().getInt(KEY_POSITION);
        BoxBiz.getNoticeList(getActivity(), position, new OnHttpRequestListListener<NoticeBean>() {
            @Override
            public void onResult(int code, String msg, List<NoticeBean> list) {
                // The result code is not checked; a null list becomes empty in setList, so the
                // empty text shows.
                adapter.setList(list);
                empty_tv.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public int getContentView() {
        return R.layout.notice_fragment;
    }

    /**
     * 通知列表适配器
     */
    class NoticeAdapter extends BaseViewAdapter {

        private List<NoticeBean> list = new ArrayList<>();

        public NoticeAdapter(Context context) {
            super(context);
        }

        public void setList(List<NoticeBean> list) {
            this.list = list == null ? new ArrayList<NoticeBean>() : list;
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new NoticeViewHolder(context, this, LayoutInflater.from(context).inflate(R.layout.notice_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // The holder reads the notice from the list itself.
            holder.refreshUi(position, null);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class NoticeViewHolder extends BaseViewHolder {

            TextView content_tv;
            TextView time_tv;

            public NoticeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
                super(context, adapter, itemView);
                content_tv = getView(itemView, R.id.content_tv);
                time_tv = getView(itemView, R.id.time_tv);
            }

            @Override
            public void refreshUi(int position, BaseBean bean) {
                super.refreshUi(position, bean);
                // Reads the notice from the list by position, since onBindViewHolder passes null
                // as the bean.
                NoticeBean notice = list.get(position);
                content_tv.setText(notice.content);
                time_tv.setText(notice.createTime);
            }
        }
    }
}
