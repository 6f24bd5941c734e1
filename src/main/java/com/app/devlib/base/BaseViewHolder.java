package com.app.devlib.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    protected Context context;

    /**
     * The adapter argument is not kept; only the context and itemView are stored.
     */
    public BaseViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
        super(itemView);
        this.context = context;
    }

    /**
     * Binds the item at position; bean may be null.
     */
    public void refreshUi(int position, BaseBean bean) {
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(View parent, int id) {
        // Searches under the given parent, which need not be itemView; unchecked cast as in the
        // other getView helpers.
        return (T) parent.findViewById(id);
    }
}
