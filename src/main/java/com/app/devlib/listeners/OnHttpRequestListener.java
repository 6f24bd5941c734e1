package com.app.devlib.listeners;

/**
 * Callback for single results: a status code, a message and the parsed object.
 */
public interface OnHttpRequestListener<T> {
    void onResult(int code, String msg, T data);
}
