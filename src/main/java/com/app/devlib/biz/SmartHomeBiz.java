package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Smart-home devices (the car too): property definitions, current values and property writes.
 * Values are parsed by Gson, so JSON numbers come out as Double.
 */
public class SmartHomeBiz {

    /**
     * 获取设备的属性定义
     */
    public static void getDeviceProperties(Context context, String deviceNo, final OnHttpRequestListener<DeviceBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.device_iot_info + "?deviceNo=" + deviceNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    DeviceBean deviceBean = new DeviceBean();
                    deviceBean.name = JsonUtils.validStringIsNull(dataObj, "name");
                    deviceBean.icon = JsonUtils.validStringIsNull(dataObj, "icon");
                    // A missing properties array throws and is reported as -1.
                    deviceBean.properties = SystemBiz.gson.fromJson(dataObj.getJSONArray("properties").toString(), new TypeToken<List<PropertyBean>>() {
                    }.getType());
                    // Reports 0 whatever code the server sent.
                    listener.onResult(0, null, deviceBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取设备当前状态
     */
    public static void getDeviceStatus(Context context, String deviceNo, final OnHttpRequestListener<StatusBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.device_status + "?deviceNo=" + deviceNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    StatusBean statusBean = new StatusBean();
                    // Gson turns every JSON number into a Double and nested objects into maps:
                    // {"temp":25} gives temp as 25.0.
                    statusBean.properties = SystemBiz.gson.fromJson(dataObj.getJSONObject("properties").toString(), new TypeToken<Map<String, Object>>() {
                    }.getType());
                    listener.onResult(0, null, statusBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 设置设备属性。失败时回传服务器的 code 和 msg。
     * @param value Boolean、String、Integer 或 Double
     */
    public static void setDeviceProperty(Context context, String edgeNo, String deviceNo, String propertyId, Object value, final OnHttpRequestListener<String> listener) {
        try {
            JSONObject properties = new JSONObject();
            // A null value removes the key, so properties goes out as {}. A NaN or infinite Double
            // throws and is answered with -1.
            properties.put(propertyId, value);
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            params.put("deviceNo", deviceNo);
            params.put("properties", properties);
            // The listener gets the server's code and msg, and data is always null.
            BoxBiz.postCommand(context, Urls.device_commands, params, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onResult(-1, null, null);
        }
    }
}
