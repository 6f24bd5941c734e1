package com.app.ral.room.tesla;

import com.app.devlib.app.App;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP helper for the car-link calls.
 * <p>
 * get and post run the request on the thread that calls them (a worker thread, never the main
 * thread) and answer there: the callback has run on that same thread when the call returns, so a
 * caller can chain calls where each one reads what the previous callback wrote. A callback that
 * touches the UI goes back to the UI thread itself.
 */
public class OkHttpUtils {

    private final OkHttpClient client;

    private static final class OkHttpUtilsInstance {
        /**
         * Holder-class idiom: the client is built on the first getInstace call, and class loading
         * makes that thread-safe.
         */
        private static final OkHttpUtils instance = new OkHttpUtils();
    }

    public static OkHttpUtils getInstace() {
        return OkHttpUtilsInstance.instance;
    }

    /**
     * Both timeouts are 10 s, so a stalled call can hold its worker thread for about that long per
     * phase.
     */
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
        // HttpUrl.get throws on a malformed url; that reaches the caller, not onError.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes both keys and values.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        execute(new Request.Builder().url(urlBuilder.build()).get(), token, callback);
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
        execute(new Request.Builder().url(url).post(body.build()), token, callback);
    }

    /**
     * Runs the request and then the callback, both on the calling thread.
     */
    private <T> void execute(Request.Builder builder, String token, AbstractNetWorkCallback<T> callback) {
        if (token != null) {
            // The scheme word is "Token", not "Bearer".
            builder.header("Authorization", "Token " + token);
        }
        String body = null;
        String error = null;
        // try-with-resources closes the response on every path, which also releases the
        // connection.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (response.isSuccessful()) {
                // A success with no body passes "" on; Gson parses that to null, so it ends in
                // onError.
                body = response.body() == null ? "" : response.body().string();
            } else {
                // Non-2xx responses never reach the parser.
                error = "服务器返回 " + response.code() + " " + response.message();
            }
        } catch (IOException e) {
            error = "网络请求失败：" + e.getMessage();
        }
        // The callback runs after the response is closed. An exception thrown inside it is
        // therefore never reported as a network failure.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onCarSuccessString(body);
        }
    }
}
