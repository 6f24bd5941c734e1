package com.app.devlib.biz;

import android.content.Context;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The box (edge) and its rooms. The static maps hold the same bean instances the screens show, so
 * MQTT pushes can update them in place.
 */
public class BoxBiz {
    /**
     * Air quality entries of the last system state, keyed by AirQualityBean.key.
     */
    public static Map<String, AirQualityBean> airQualityMap = new HashMap<>();

    /**
     * Leaf devices/rooms of the last area group list, keyed by deviceNo.
     */
    public static Map<String, AreaGroupBean> allAreaMap = new HashMap<>();

    /**
     * 获取盒子列表
     */
    public static void getBoxs(Context context, final OnHttpRequestListListener<BoxBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.box_list, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    // A missing or non-array data field throws and is reported as -1.
                    JSONArray dataArray = SystemBiz.getJSONObject(stateObj).getJSONArray("data");
                    List<BoxBean> boxs = SystemBiz.gson.fromJson(dataArray.toString(), new TypeToken<List<BoxBean>>() {
                    }.getType());
                    // The remembered box wins when it is still in the list, otherwise the first one.
                    String selectBox = SharedPrefUtils.obtainData(context, ConstData.key_box, null);
                    BoxBean selectBean = null;
                    for (BoxBean box : boxs) {
                        // Boxes without an edgeNo can never match the remembered one.
                        if (box.edgeNo != null && box.edgeNo.equals(selectBox)) {
                            selectBean = box;
                            break;
                        }
                    }
                    // An empty list selects nothing; App.selectBoxDeviceNo and the saved key keep
                    // their previous values.
                    if (selectBean == null && !boxs.isEmpty()) {
                        selectBean = boxs.get(0);
                    }
                    // Set before the listener runs: callers go straight on to getSystemState and MQTT.
                    if (selectBean != null) {
                        App.selectBoxDeviceNo = selectBean.edgeNo;
                        SharedPrefUtils.saveData(context, ConstData.key_box, selectBean.edgeNo);
                    }
                    // Reports 0 whatever code the server sent.
                    listener.onResult(0, null, boxs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取系统状态
     */
    public static void getSystemState(Context context, String edgeNo, final OnHttpRequestListener<SystemStateBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.system_state + "?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    SystemStateBean systemStateBean = SystemBiz.gson.fromJson(dataObj.toString(), SystemStateBean.class);
                    // The map shares the list's instances, so pushes written into the map show in the list.
                    airQualityMap.clear();
                    if (systemStateBean.airQualitys != null) {
                        for (AirQualityBean airQualityBean : systemStateBean.airQualitys) {
                            // When two entries share a key, the later one replaces the earlier.
                            airQualityMap.put(airQualityBean.key, airQualityBean);
                        }
                    }
                    listener.onResult(0, null, systemStateBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取区域分组：每个分组按区域名称归类设备
     */
    public static void getAreaGroupList(Context context, String edgeNo, final OnHttpRequestListListener<AreaGroupBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.area_group_list + "?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    // Each element is {id, name, list}; a missing list throws and the whole call
                    // reports -1.
                    JSONArray dataArray = SystemBiz.getJSONObject(stateObj).getJSONArray("data");
                    List<AreaGroupBean> groups = new ArrayList<>();
                    // Built fresh on each call, so beans from an earlier fetch are never reused.
                    Map<String, AreaGroupBean> areas = new HashMap<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject groupObj = dataArray.getJSONObject(i);
                        List<AreaGroupBean> list = SystemBiz.gson.fromJson(groupObj.getJSONArray("list").toString(), new TypeToken<List<AreaGroupBean>>() {
                        }.getType());
                        AreaGroupBean group = new AreaGroupBean(JsonUtils.validIntIsNull(groupObj, "id"),
                                JsonUtils.validStringIsNull(groupObj, "name"), list);
                        // Area name -> its devices, in the server's order. No area name goes under "".
                        group.areaMap = new LinkedHashMap<>();
                        for (AreaGroupBean parsed : list) {
                            // A device in several groups is one bean on every page: the one allAreaMap holds for pushes.
                            AreaGroupBean area = areas.containsKey(parsed.deviceNo) ? areas.get(parsed.deviceNo) : parsed;
                            // Uses the kept bean's areaName, so a repeated device is filed under
                            // the area name of its first occurrence.
                            String areaName = TextUtils.isEmpty(area.areaName) ? "" : area.areaName;
                            List<AreaGroupBean> areaList = group.areaMap.get(areaName);
                            if (areaList == null) {
                                areaList = new ArrayList<>();
                                group.areaMap.put(areaName, areaList);
                            }
                            areaList.add(area);
                            // Re-putting an existing key stores the same instance, so nothing
                            // changes.
                            areas.put(area.deviceNo, area);
                        }
                        groups.add(group);
                    }
                    // Replaced only after every group parsed, so a failure leaves the previous
                    // allAreaMap in place.
                    allAreaMap.clear();
                    allAreaMap.putAll(areas);
                    listener.onResult(0, null, groups);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 获取房间详情
     */
    public static void getAreaDetail(Context context, int deviceId, final OnHttpRequestListener<AreaDetailBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.room_info + "?deviceId=" + deviceId, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    // "mode" is the current mode value; it is resolved to the matching element below.
                    String modeValue = JsonUtils.validStringIsNull(dataObj, "mode");
                    // mode is set below to a ModeEleBean. The raw string is removed first so Gson
                    // does not try to read it into that field.
                    dataObj.remove("mode");
                    AreaDetailBean areaDetailBean = SystemBiz.gson.fromJson(dataObj.toString(), AreaDetailBean.class);
                    if (areaDetailBean.modeEleList != null) {
                        for (ModeEleBean modeEleBean : areaDetailBean.modeEleList) {
                            // A repeated value keeps the last element.
                            areaDetailBean.modeEleMap.put(modeEleBean.value, modeEleBean);
                        }
                    }
                    // Null when the body had no mode or no element has that value.
                    areaDetailBean.mode = areaDetailBean.modeEleMap.get(modeValue);
                    listener.onResult(0, null, areaDetailBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 房间温度趋势
     * @param type 0 日，1 月，2 年
     */
    public static void getTempTrend(Context context, int deviceId, int type, final OnHttpRequestListListener<TempTendBean> listener) {
        // type goes into the query unchanged: 0 for day, 1 for month, 2 for year.
        getTendList(context, Urls.area_temp_logs + "?deviceId=" + deviceId + "&type=" + type, listener);
    }

    /**
     * 用电记录
     * @param rangeType 0 日，1 月，2 年
     */
    public static void getTodayElecLogs(Context context, String edgeNo, int rangeType, final OnHttpRequestListListener<TempTendBean> listener) {
        getTendList(context, Urls.elec_history + "?edgeNo=" + edgeNo + "&type=" + rangeType, listener);
    }

    /**
     * Shared parser for both trend calls: data must be an array, otherwise -1.
     */
    private static void getTendList(Context context, String url, final OnHttpRequestListListener<TempTendBean> listener) {
        ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONArray dataArray = SystemBiz.getJSONObject(stateObj).getJSONArray("data");
                    List<TempTendBean> list = SystemBiz.gson.fromJson(dataArray.toString(), new TypeToken<List<TempTendBean>>() {
                    }.getType());
                    listener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 盒子所在城市的天气
     */
    public static void getWeather(Context context, final OnHttpRequestListener<WeatherBean> listener) {
        // The box comes from App.selectBoxDeviceNo, not a parameter, so getBoxs must have selected
        // one first.
        ApiRequest.getInstace().getCall(context, Urls.home_weather + "?edgeNo=" + App.selectBoxDeviceNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    WeatherBean weatherBean = SystemBiz.gson.fromJson(dataObj.toString(), WeatherBean.class);
                    listener.onResult(0, null, weatherBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 消息列表
     * @param type 0 系统消息，1 通知
     */
    public static void getNoticeList(Context context, int type, final OnHttpRequestListListener<NoticeBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.notice_list + "?type=" + type, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONArray dataArray = SystemBiz.getJSONObject(stateObj).getJSONArray("data");
                    List<NoticeBean> list = SystemBiz.gson.fromJson(dataArray.toString(), new TypeToken<List<NoticeBean>>() {
                    }.getType());
                    listener.onResult(0, null, list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 切换系统风速
     */
    public static void changeWindSpeed(Context context, String edgeNo, String speed, final OnHttpRequestListener listener) {
        // deviceNo is null, so the body carries only edgeNo and fanSpeed.
        postCommand(context, Urls.change_wind_speed, edgeNo, null, "fanSpeed", speed, listener);
    }

    /**
     * 切换场景：default 智能，leaveHome 离家
     */
    public static void changeScene(Context context, String edgeNo, String scene, final OnHttpRequestListener listener) {
        postCommand(context, Urls.change_scene, edgeNo, null, "scene", scene, listener);
    }

    /**
     * 切换系统模式
     * @param on false 表示关闭系统
     */
    public static void changeMode(Context context, String edgeNo, String mode, boolean on, final OnHttpRequestListener listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            params.put("mode", mode);
            // systemSwitch is sent as a JSON boolean, not as "1" or "0".
            params.put("systemSwitch", on);
            postCommand(context, Urls.change_mode, params, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onResult(-1, null, null);
        }
    }

    /**
     * 房间/设备开关。data 为开关状态：成功时是新状态，失败时是原状态。
     * @param value "1"/"0" 或房间的 switchTrueValue/switchFalseValue
     */
    public static void setPower(Context context, String deviceNo, String edgeNo, String value, final OnHttpRequestListener<Boolean> listener) {
        // Only "1" and "true" count as on. Any other value, including a switchTrueValue other than
        // these two, counts as off.
        final boolean on = "1".equals(value) || "true".equals(value);
        try {
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            params.put("deviceNo", deviceNo);
            params.put("value", value);
            ApiRequest.getInstace().postJsonCall(context, Urls.set_power, params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errorCode, String error) {
                    // On failure, data is the opposite of the requested state, meaning the state
                    // before the call.
                    listener.onResult(-1, null, !on);
                }

                @Override
                public void onSuccess(int stateCode, String stateObj) {
                    try {
                        JSONObject jsonObject = SystemBiz.getJSONObject(stateObj);
                        int code = JsonUtils.validIntIsNull(jsonObject, "code");
                        // With code 0, data is the requested state; with any other code, it is the
                        // old state, along with the server's msg.
                        listener.onResult(code, JsonUtils.validStringIsNull(jsonObject, "msg"), code == 0 ? on : !on);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onResult(-1, null, !on);
        }
    }

    /**
     * 设置房间温度
     */
    public static void setTemp(Context context, String deviceNo, String edgeNo, String temp, final OnHttpRequestListener<String> listener) {
        // data is always null here despite the String type.
        postCommand(context, Urls.set_temp, edgeNo, deviceNo, "temp", temp, listener);
    }

    /**
     * 设置房间模式
     */
    public static void setMode(Context context, String deviceNo, String edgeNo, String mode, final OnHttpRequestListener listener) {
        postCommand(context, Urls.set_mode, edgeNo, deviceNo, "mode", mode, listener);
    }

    /**
     * 设置房间风速
     */
    public static void setWindSpeed(Context context, String deviceNo, String edgeNo, String speed, final OnHttpRequestListener listener) {
        postCommand(context, Urls.set_windspeed, edgeNo, deviceNo, "windSpeed", speed, listener);
    }

    /**
     * Posts {edgeNo, deviceNo (when given), key: value} as a command.
     */
    private static void postCommand(Context context, String url, String edgeNo, String deviceNo, String key, Object value, OnHttpRequestListener listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("edgeNo", edgeNo);
            // org.json drops a key whose value is null, so commands without a device send no
            // deviceNo.
            params.put("deviceNo", deviceNo);
            params.put(key, value);
            postCommand(context, url, params, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onResult(-1, null, null);
        }
    }

    /**
     * Posts a command and answers the server's code and msg, (-1, null, null) when there is no
     * readable answer.
     */
    static void postCommand(Context context, String url, JSONObject params, final OnHttpRequestListener listener) {
        // Package-private so AccountBiz and SmartHomeBiz send their posts through it too.
        ApiRequest.getInstace().postJsonCall(context, url, params, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    JSONObject jsonObject = SystemBiz.getJSONObject(stateObj);
                    // data is always null; callers only get the server's code and msg.
                    listener.onResult(JsonUtils.validIntIsNull(jsonObject, "code"), JsonUtils.validStringIsNull(jsonObject, "msg"), null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }
}
