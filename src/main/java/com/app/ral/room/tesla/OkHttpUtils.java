package com.app.ral.room.tesla;

import android.os.Handler;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP helper for the car-link calls.
 * <p>
 * get and post run the request synchronously on the calling thread, so they must be called from a
 * worker thread, never from the main thread. The callback is then delivered on the main thread
 * (callers show Toasts and start activities from it), and the calling thread waits until the
 * callback has returned, so a caller can chain calls where each one reads what the previous
 * callback wrote.
 */
public class OkHttpUtils {

    private final OkHttpClient client;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final class OkHttpUtilsInstance {
        private static final OkHttpUtils instance = new OkHttpUtils();
    }

    public static OkHttpUtils getInstace() {
        return OkHttpUtilsInstance.instance;
    }

    private OkHttpUtils() {
        // Same TLS setup as ApiRequest.
        client = new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(App.instance))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * GET url; params, if any, are added to the query string.
     */
    public <T> void get(String url, Map<String, String> params, String token, AbstractNetWorkCallback<T> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        execute(builder, token, callback);
    }

    /**
     * POST url with params form-encoded.
     */
    public <T> void post(String url, Map<String, String> params, String token, AbstractNetWorkCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // FormBody rejects null values; a missing value is left out of the form.
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(body.build());
        execute(builder, token, callback);
    }

    private <T> void execute(Request.Builder builder, String token, final AbstractNetWorkCallback<T> callback) {
        if (token != null) {
            builder.header("Authorization", "Token " + token);
        }
        String body = null;
        String error = null;
        Call call = client.newCall(builder.build());
        try (Response response = call.execute()) {
            if (response.isSuccessful()) {
                body = response.body() == null ? "" : response.body().string();
            } else {
                error = "服务器返回 " + response.code() + " " + response.message();
            }
        } catch (IOException e) {
            error = "网络请求失败：" + e.getMessage();
        }
        deliver(body, error, callback);
    }

    /**
     * Runs the callback on the main thread and waits until it has returned.
     */
    private <T> void deliver(final String body, final String error, final AbstractNetWorkCallback<T> callback) {
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An exception thrown by a callback is logged so that it neither kills the main
                // thread nor leaves the waiting caller blocked.
                try {
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onCarSuccessString(body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
