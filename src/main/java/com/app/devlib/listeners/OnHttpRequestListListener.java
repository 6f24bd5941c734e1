package com.app.devlib.listeners;

import java.util.List;

/**
 * Callback for list results: a status code, a message and the parsed items.
 */
public interface OnHttpRequestListListener<T> {
    void onResult(int code, String msg, List<T> list);
}
