/*
 * Wraps app-level requests over ApiRequest: startup config, home theme, app version, image upload
 * and feedback. Replies are parsed with org.json and one shared Gson instance. Most methods take
 * the reply's "data" field, map it to a bean or a string, and pass it to an OnHttpRequestListener
 * with code 0. They report -1 with a null message and null data when the transport or the parse
 * fails. getAppConfig also sets MqttBiz.subscriptions. getAppTheme reports nothing back; it
 * preloads images with Glide and saves their URLs in shared preferences.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.GsonTypeAdapterFactory;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONObject;

public class SystemBiz {
    /**
     * A single Gson set up with the project's GsonTypeAdapterFactory, used for every bean
     * conversion in this class.
     */
    public static Gson gson= new GsonBuilder()
            .registerTypeAdapterFactory(new GsonTypeAdapterFactory())
            .create();

    /**
     * Throws when data is not a JSON object, and the callers' catch blocks turn that into a
     * failure.
     */
    public static JSONObject getJSONObject(String data) throws Exception{
        return new JSONObject(data);
    }

    public static void getAppConfig(Context context,OnHttpRequestListener<AppConfigBean> listener){
        ApiRequest.getInstace().requestGetCall(context, "https://app.devhub.example/system/launch/appConfig", false, null, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    JSONObject jsonObject=getJSONObject(stateObj);
                    // The data value is read as a string and then parsed by Gson into
                    // AppConfigBean.
                    String data=JsonUtils.validStringIsNull(jsonObject,"data");

                    AppConfigBean appConfigBean=gson.fromJson(data,AppConfigBean.class);
                    // Publishes the config's subscriptions into MqttBiz's static field before the
                    // listener runs, so the new list is already in place when the callback fires.
                    MqttBiz.subscriptions=appConfigBean.subscriptions;
                    listener.onResult(0,null,appConfigBean);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1,null);
                }
            }
        });
    }

    public static void getAppTheme(Context context,String edgeNo){
        ApiRequest.getInstace().getCall(context, "https://app.devhub.example/system/home/getLastTheme?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                // Failures are only printed, since this method has no listener to notify.
                System.out.println("onFailure");
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    JSONObject jsonObject = getJSONObject(stateObj).getJSONObject("data");
                    //首页logo
                    String appLogoUrl = JsonUtils.validStringIsNull(jsonObject,"appLogo");
                    //Android首页启动大图-1920*1080
                    String androidLaunch1080X1920Url = JsonUtils.validStringIsNull(jsonObject,"androidLaunch1080X1920");
                    //Android首页启动大图-2160*1080
                    String androidLaunch1080X2160Url = JsonUtils.validStringIsNull(jsonObject,"androidLaunch1080X2160");

                    // Starts background downloads so the images are already cached when they are
                    // shown; these calls do not wait for the downloads to finish.
                    Glide.with(context).downloadOnly().load(appLogoUrl).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X1920Url).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X2160Url).preload();

                    // Each URL is stored under the same key as its response field, so it can be
                    // read back later from shared preferences.
                    SharedPrefUtils.saveData(context,"appLogo",appLogoUrl);
                    SharedPrefUtils.saveData(context,"androidLaunch1080X1920",androidLaunch1080X1920Url);
                    SharedPrefUtils.saveData(context,"androidLaunch1080X2160",androidLaunch1080X2160Url);

                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1,null);
                }

            }
        });
    }

    public static void appVersion(Context context,OnHttpRequestListener<AppVersionBean> listener){
        ApiRequest.getInstace().getCall(context, "https://app.devhub.example/system/launch/appVersion", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    JSONObject jsonObject=getJSONObject(stateObj);
                    // Unlike getAppConfig, this uses getString, which throws when data is missing;
                    // the catch then reports -1.
                    String data=jsonObject.getString("data");

                    AppVersionBean appVersionBean=gson.fromJson(data,AppVersionBean.class);
                    listener.onResult(0,null,appVersionBean);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1,null);
                }
            }
        });
    }

    public static void uploadImg(Context context, File file, final OnHttpRequestListener<String> listener){
        // The file is sent as the part named image, and no Context is passed to upload.
        ApiRequest.getInstace().upload("https://app.devhub.example/system/app/upImg", "image", file, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    // Only attachId from the reply's data object reaches the listener.
                    JSONObject jsonObject=getJSONObject(stateObj).getJSONObject("data");
                    String attachId=JsonUtils.validStringIsNull(jsonObject,"attachId");
                    listener.onResult(0,null,attachId);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1,null);
                }
            }
        });
    }

    public static void commitFeedBack(Context context,JSONObject params,OnHttpRequestListener<HttpResultBean> listener){
        ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/app/feedback", params, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                // The whole body, not only its data field, is converted to HttpResultBean, so the
                // server's own result fields reach the caller with code 0.
                listener.onResult(0,null,getHttpResult(stateObj));
            }
        });
    }

    /**
     * Converts a full reply body with the shared Gson; malformed JSON throws Gson's exception back
     * to the caller.
     */
    public static HttpResultBean getHttpResult(String strData){
        return gson.fromJson(strData,HttpResultBean.class);
    }
}
