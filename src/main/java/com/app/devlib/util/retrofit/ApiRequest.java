/*
 * Sends the app's HTTP calls through one shared Retrofit service whose responses are plain
 * strings. init must run first: it stores the context and builds an OkHttp client that adds
 * client, app-version and device-uuid headers to each request, with 10-second connect and read
 * timeouts. GET and JSON POST calls with isSave set check the stored "expire" value through
 * TokenUtils and, when needed, log in first, store the new token and expiry, then send the request
 * with that saved token. Every result reaches the caller's OnResponeListener, and transport
 * failures arrive as code -1 with a null message.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiRequest {

    private Retrofit retrofit;

    private ApiService service;

    private Context context;

    /**
     * getToken prepends this prefix to the value saved under "token".
     */
    public static String HTTPREQUEST_HEADER_TOKEN = "Bearer ";

    public static int timeStampExtra;

    /**
     * Holder idiom: the single instance is created on the first getInstace call, and JVM class
     * initialisation makes that creation happen only once.
     */
    private static final class ApiRequestInstance {
        private static final ApiRequest instance = new ApiRequest();
    }

    public static ApiRequest getInstace() {
        return ApiRequestInstance.instance;
    }

    public static String username;
    public static String password;

    /**
     * Must run before any request. Until then, service is null, so requestGet and requestPost send
     * nothing and upload cannot work.
     */
    public void init(final Context context, String baseUrl) {

        this.context = context;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier());

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                // The version code is looked up in PackageManager on every request, and
                // App.androidId is sent as device-uuid.
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("x-client", "1")
                        .addHeader("app-version", String.valueOf(obtainCurrentVersionCode(context)))
                        .addHeader("device-uuid", App.androidId)
                        .build());
            }
        });

        httpClientBuilder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(
                        httpClientBuilder.build()
                )
                .build();

        service = retrofit.create(ApiService.class);
    }


    /**
     * Returns versionName, or null when context is null or the package lookup fails.
     */
    public static  String  obtainCurrentVersion(Context context){

        String currentVersion = null;

        if(context !=null){

            PackageManager pm = context.getPackageManager();

            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                        0);

                currentVersion = packageInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return currentVersion;
    }

    /**
     * Same lookup as obtainCurrentVersion but returns versionCode, falling back to 0. This is the
     * value sent in the app-version header.
     */
    public static int obtainCurrentVersionCode(Context context) {

        int result = 0;

        if(context !=null){

            PackageManager pm = context.getPackageManager();

            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                        0);

                result = packageInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * onSuccess receives the HTTP status and raw body for any response that arrives. onFailure
     * receives -1 and null for transport errors and failed token refreshes.
     */
    public interface OnResponeListener {
        void onSuccess(int requestCode, String content);

        void onFailure(int code, String errorMessage);
    }

    private String getToken(Context context){
        return  HTTPREQUEST_HEADER_TOKEN + SharedPrefUtils.obtainData(context,
                "token", null);
    }

    /**
     * Uses isSave true, so the expiry check and any refresh run. The token passed along is read
     * now, before any refresh.
     */
    public void getCall(Context context, String partUrl, OnResponeListener listener) {

        requestGetCall(context, partUrl, true, getToken(context), listener);
    }

    // Refreshes the token first when TokenUtils reports it as expired
    public void requestGetCall(Context context, String partUrl, boolean isSave,
                               String token, OnResponeListener listener) {

        if (isSave) {

            long expire = SharedPrefUtils.obtainLongData(context, "expire", 0);

            // A result of 0 triggers a login first. The retried request passes a null token so
            // that requestGet reads the freshly stored token instead of the one captured by the
            // caller.
            if(TokenUtils.checkIsExpire(expire) != 0){

                requestGet(context, partUrl, isSave, token, listener);

            } else {

                refreshToken(new OnResponeListener() {
                    @Override
                    public void onSuccess(int requestCode, String content) {
                        requestGet(context, partUrl, isSave, null, listener);
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        listener.onFailure(-1,null);
                    }
                });
            }
        } else {

            requestGet(context, partUrl, isSave, token, listener);
        }
    }

    public void postJsonCall(final Context context, String partUrl, JSONObject jsonObject, OnResponeListener listener) {

        requestPostJsonCall(context, partUrl, jsonObject,true, getToken(context), listener);
    }

    /**
     * Overload for callers that choose isSave and the token. refreshToken uses it with isSave
     * false, so the login request itself never triggers another refresh.
     */
    public void postJsonCall(final Context context, String partUrl, final boolean isSave,
                             final String token, JSONObject jsonObject, OnResponeListener
                                     listener) {

        requestPostJsonCall(context, partUrl, jsonObject, isSave, token, listener);
    }

    public void requestGet(Context context, String partUrl, boolean isSave, final String token,
                           OnResponeListener listener) {

        // Only absolute http or https URLs are sent. An empty or relative URL, or a service not
        // yet built by init, is dropped without calling the listener.
        if (service != null && !TextUtils.isEmpty(partUrl) && (partUrl.startsWith("http://") ||
                partUrl.startsWith("https://"))) {

            partUrl = getUrl(partUrl, null, isSave);

            // An empty token falls back to the saved one.
            Call<String> call = service.getCall(partUrl,
                    TextUtils.isEmpty(token) ? getToken(context) : token);

            call.enqueue(new MyCallBack(
                    partUrl, listener));
        }
    }

    /**
     * Logs in with the static credentials. On code 0, data.token is saved as "token", and
     * data.expire is taken as seconds, added to the current epoch second and saved as "expire".
     * For example, a login at 1,000,000 s with expire 7200 stores 1,007,200.
     */
    private void refreshToken(OnResponeListener listener){

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);

            postJsonCall(context, "https://app.iot-platform.example/system/passport/login", false,
                    null, jsonObject, new OnResponeListener() {
                        @Override
                        public void onSuccess(int requestCode, String content) {

                            try {
                                JSONObject response = SystemBiz.getJSONObject(content);

                                String newToken = null;
                                if (JsonUtils.validIntIsNull(response, "code") == 0) {

                                    JSONObject dataObject = response.getJSONObject("data");
                                    String token = JsonUtils.validStringIsNull(dataObject, "token");

                                    SharedPrefUtils.saveData(context, "token", token);
                                    newToken = token;

                                    SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis()/1000+JsonUtils.validIntIsNull(dataObject, "expire"));
                                } else {
                                    // Calls this anonymous listener's own onFailure, which passes
                                    // -1 to the outer listener. The return keeps onSuccess from
                                    // also running.
                                    onFailure(-1, null);
                                    return;
                                }

                                listener.onSuccess(0, newToken);
                            }catch (Exception e){
                                e.printStackTrace();

                                // Parsing errors, such as a missing data object, end in the same
                                // -1 failure.
                                onFailure(-1, null);
                            }

                        }

                        @Override
                        public void onFailure(int code, String errorMessage) {

                            listener.onFailure(-1, null);
                        }
                    });

        }catch (Exception e){
            // An error while building the login body is only printed, and the outer listener is
            // not called.
            e.printStackTrace();
        }
    }



    public void requestPostJsonCall(final Context context, String partUrl, final JSONObject
            jsonObject, final boolean isSave, String token, OnResponeListener listener) {

        if (isSave) {

            long expire = SharedPrefUtils.obtainLongData(context, "expire", 0);

            // Same expiry rule as requestGetCall: a 0 result logs in first, then the POST is sent
            // with a null token so that the newly saved token is used.
            if(TokenUtils.checkIsExpire(expire) != 0){
                requestPost(context, partUrl, jsonObject, isSave, token, listener);

            } else {

                refreshToken(new OnResponeListener() {
                    @Override
                    public void onSuccess(int requestCode, String content) {

                        requestPost(context, partUrl, jsonObject, isSave, null, listener);
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        listener.onFailure(-1 ,null);
                    }
                });
            }

        } else {

            requestPost(context, partUrl, jsonObject, isSave, token, listener);
        }
    }

    public void requestPost(Context context, String partUrl, final JSONObject jsonObject,
                            final boolean isSave, final String token, OnResponeListener listener) {

        if (service != null && !TextUtils.isEmpty(partUrl) && (partUrl.startsWith("http://") ||
                partUrl.startsWith("https://"))) {

            // toString is called on jsonObject here, so it must be non-null.
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                    jsonObject.toString());

            partUrl = getUrl(partUrl, jsonObject, isSave);

            Call<String> call = service.postJsonCall(partUrl, body,
                    TextUtils.isEmpty(token) ? getToken(context) : token);

            call.enqueue(new MyCallBack(partUrl + "****" + jsonObject.toString(), listener));
        }
    }

    /**
     * Wraps the path in a File. A missing file fails when OkHttp writes the body, and that failure
     * is reported through onFailure.
     */
    public void upload(String partUrl, String key, String file, OnResponeListener listener) {

        upload(partUrl, key, new File(file), listener);
    }

    /**
     * Sends the file as one multipart part named key, carrying the file's name, with the saved
     * token and no expiry check or refresh.
     */
    public void upload(String partUrl, String key, File file, OnResponeListener listener) { // 创建 RequestBody，用于封装构建RequestBody

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // MultipartBody.Part，这里partName是用key
        MultipartBody.Part part = MultipartBody.Part.createFormData(key, file.getName(),
                requestFile);
        service.upload(partUrl, part, getToken(context)).enqueue(new MyCallBack(
                partUrl, listener));
    }

    /**
     * Same as the keyed upload, with the part name fixed to "file".
     */
    public void upload(String partUrl, File file, OnResponeListener listener) { // 创建 RequestBody，用于封装构建RequestBody

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // MultipartBody.Part，这里partName是用file
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                requestFile);
        service.upload(partUrl, part, getToken(context)).enqueue(new MyCallBack(
                partUrl, listener));
    }

    private String getUrl(String partUrl, JSONObject jsonObject, boolean isSave){


        return partUrl;
    }

    /**
     * Adapts Retrofit callbacks to OnResponeListener. With a null listener, the call's result goes
     * unreported.
     */
    private class MyCallBack implements Callback<String> {
        String url;
        private int requestTime;

        OnResponeListener listener;

        public MyCallBack(String url, OnResponeListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<String> call, retrofit2.Response<String> response) {

            if (listener != null) {
                // Every HTTP response, 4xx and 5xx included, goes to onSuccess, so callers must
                // check requestCode; Retrofit's body() is null for non-2xx responses.
                listener.onSuccess(response.code(), response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {

            if (listener != null) {
                listener.onFailure(-1, null);
            }
        }

    }

}
