package com.app.ral.room.tesla;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of OkHttpUtils, always used as an anonymous subclass such as
 * new AbstractNetWorkCallback&lt;UserBean&gt;(){...}; T is read from that subclass's generic
 * superclass and the response body is parsed into it with Gson.
 */
public abstract class AbstractNetWorkCallback<T> {

    /**
     * One Gson instance is shared by all callbacks.
     */
    private static final Gson gson = new Gson();

    public abstract void onSuccess(T obj);

    public abstract void onError(String err);

    /**
     * Receives the raw response body, parses it into T and hands it to onSuccess. A body that
     * cannot be parsed goes to onError instead.
     */
    public void onCarSuccessString(String body) {
        T obj;
        try {
            obj = gson.fromJson(body, getDataType());
        } catch (Exception e) {
            e.printStackTrace();
            onError("返回数据解析失败");
            return;
        }
        // An empty body parses to null.
        if (obj == null) {
            onError("返回数据为空");
            return;
        }
        onSuccess(obj);
    }

    private Type getDataType() {
        // Needs a direct subclass with a concrete type argument. Otherwise this throws, and since
        // it runs inside the try in onCarSuccessString, the failure is reported through onError.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
