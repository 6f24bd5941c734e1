package com.app.devlib.base;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every adapter's holders are BaseViewHolder; subclasses supply the item count, holder creation
 * and binding.
 */
public abstract class BaseViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    // kept as given (an Activity), not the application context
    protected Context context;

    public BaseViewAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemRefreshListener {
        void onItemRefresh(BaseBean item);
    }
}
