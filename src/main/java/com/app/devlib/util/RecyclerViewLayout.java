package com.app.devlib.util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Each call replaces any layout manager already set. Lists run top-to-bottom or left-to-right and
 * are never reversed.
 */
public class RecyclerViewLayout {

    /**
     * spanCount must be at least 1, or GridLayoutManager throws IllegalArgumentException.
     */
    public static void setRecyclerViewGrid(Context context, RecyclerView recyclerView, int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    public static void setRecyclerViewVertical(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    }

    public static void setRecyclerViewHorizontal(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    }
}
