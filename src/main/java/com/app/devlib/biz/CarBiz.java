/*
 * Fetches and posts the car data of one edge host through ApiRequest, and reports each outcome to
 * an OnHttpRequestListener as a code, a message and a payload. A code of 0 means success, and
 * failures report -1 or the transport's own error code. getDeviceGroup splits the devices of group
 * 8 into unbound ones, kept in the shared static cars list, and bound ones, which go to the
 * listener. postTeslaInfo writes a model name, car id and token for a device, getDeviceScene reads
 * its scenes as plain maps, and postTeslaScene sends one scene command. The static bind fields and
 * the model map are only declared here, for other code to read and set.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBiz {
    /**
     * Holds the unbound cars from the latest getDeviceGroup response. It is cleared at the start
     * of each success callback, before the response is parsed.
     */
    public static ArrayList<CarBean> cars=new ArrayList<>();

    /**
     * Maps lower-case model keys with no spaces to display names, for example "model3" to "Model
     * 3". It is filled once, when the class loads.
     */
    public static HashMap<String,String> teslaModelMap=new HashMap<>();
    static {

        teslaModelMap.put("modely","Model Y");
        teslaModelMap.put("model3","Model 3");
        teslaModelMap.put("models","Model S");
        teslaModelMap.put("modelx","Model X");
    }

    /**
     * Selection state for binding a car. No method in this class reads or writes these four
     * fields.
     */
    public static String bindModelName;
    public static String bindCarId;
    public static String bindToken;
    public static String bindDeviceNo;

    /**
     * 获取设备组
     * @param context
     * @param edgeNo
     * @param listener
     */
    public static void getDeviceGroup(Context context,String edgeNo, final OnHttpRequestListener<ArrayList<CarBean>> listener){
        // The query fixes categoryId to 8, which matches the only group id the parser below keeps.
        ApiRequest.getInstace().getCall(context, "https://app.devhub.example/system/smartHome/deviceGroups?edgeNo=" + edgeNo + "&categoryId=8", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                // A transport failure reports -1 with a null message and null data, and drops the
                // given errorCode and error.
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    // The shared list is cleared before parsing so that it holds only this
                    // response's unbound cars.
                    cars.clear();
                    JSONObject jsonObject = new JSONObject(stateObj);
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    ArrayList<CarBean> boundCars = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject deviceGroup = dataArray.getJSONObject(i);
                        int groupId = JsonUtils.validIntIsNull(deviceGroup,"id");
                        // Only the group whose id is 8 is read, and every other group is skipped.
                        if (groupId == 8) {
                            JSONArray deviceArray = deviceGroup.getJSONArray("list");
                            for (int j = 0; j < deviceArray.length(); j++) {
                                JSONObject deviceObj = deviceArray.getJSONObject(j);
                                CarBean carBean=new CarBean();
                                carBean.deviceId=JsonUtils.validIntIsNull(deviceObj,"deviceId");
                                carBean.status=JsonUtils.validIntIsNull(deviceObj,"status");
                                carBean.areaId=JsonUtils.validIntIsNull(deviceObj,"areaId");
                                carBean.categoryId=JsonUtils.validIntIsNull(deviceObj,"categoryId");
                                carBean.brandId=JsonUtils.validIntIsNull(deviceObj,"brandId");

                                carBean.deviceNo=JsonUtils.validStringIsNull(deviceObj,"deviceNo");
                                carBean.name=JsonUtils.validStringIsNull(deviceObj,"name");
                                carBean.icon=JsonUtils.validStringIsNull(deviceObj,"icon");
                                carBean.edgeNo=JsonUtils.validStringIsNull(deviceObj,"edgeNo");
                                carBean.areaName=JsonUtils.validStringIsNull(deviceObj,"areaName");
                                carBean.categoryName=JsonUtils.validStringIsNull(deviceObj,"categoryName");
                                carBean.brandName=JsonUtils.validStringIsNull(deviceObj,"brandName");
                                carBean.modelName=JsonUtils.validStringIsNull(deviceObj,"modelName");
                                carBean.protocol = JsonUtils.validStringIsNull(deviceObj,"protocol");
                                // Only devices whose brandName equals this fixed brand literal are
                                // sorted; every other device is dropped.
                                if(carBean.brandName.equals("特斯拉")){
                                    // A device counts as bound only when protocol is JSON object
                                    // text with a non-empty carId. For example, {"carId":"123"}
                                    // goes to boundCars, while a null protocol or {"carId":""}
                                    // goes to cars. A protocol with no carId key makes getString
                                    // throw, and the catch then ends the whole parse.
                                    if(carBean.protocol==null||new JSONObject(carBean.protocol).getString("carId").isEmpty()){
                                        cars.add(carBean);
                                    }else{
                                        boundCars.add(carBean);
                                    }
                                }

                            }
                        }
                    }
                    // The listener receives only the bound cars; callers reach the unbound ones
                    // through the static cars field.
                    listener.onResult(0,null,boundCars);
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Parse errors take the same failure path, so the listener sees -1 with null
                    // data.
                    onFailure(-1,null);
                }
            }
        });
    }

    /**
     * 特斯拉信息
     * @param context
     * @param edgeNo
     * @param deviceNo 更新信息时，传入deviceNo
     * @param listener
     */
    public static void postTeslaInfo(Context context,String edgeNo,String deviceNo,String modelName,String carId,String token, final OnHttpRequestListener<String> listener){
        try {
            JSONObject params=new JSONObject();
            params.put("edgeNo",edgeNo);
            // deviceNo is sent only when an existing device is updated. Leaving it null leaves the
            // key out of the body instead of sending null.
            if(deviceNo!=null){
                params.put("deviceNo",deviceNo);
            }
            params.put("modelName",modelName);
            params.put("carId",carId);
            params.put("token",token);
            ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/writeProperties/teslaProtocol", params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errorCode,String error) {
                    // Failures pass on the transport's own code and message, whereas the GET
                    // methods in this class report -1.
                    listener.onResult(errorCode,error,null);
                }

                @Override
                public void onSuccess(int stateCode,String stateObj) {
                    // Success hands over the raw response body as the message argument, with null
                    // data, so callers parse it themselves.
                    listener.onResult(0,stateObj,null);
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 获取车的场景
     * @param context
     * @param deviceNo
     * @param listener
     */
    public static void getDeviceScene(Context context,String deviceNo,final OnHttpRequestListener<ArrayList<HashMap<String,Object>>> listener){
        ApiRequest.getInstace().getCall(context, "https://app.devhub.example/system/smartCar/teslaScene?deviceNo="+deviceNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode,String error) {
                listener.onResult(-1,null,null);
            }

            @Override
            public void onSuccess(int stateCode,String stateObj) {
                try {
                    JSONObject jsonObject=new JSONObject(stateObj);
                    JSONArray dataArray=jsonObject.getJSONArray("data");
                    ArrayList<HashMap<String,Object>> scenes=new ArrayList<>();

                    for(int i=0;i<dataArray.length();i++){
                        HashMap<String,Object> sceneMap=new HashMap<>();
                        JSONObject dataObj=dataArray.getJSONObject(i);
                        // Copies every key of each scene object into a map and keeps the org.json
                        // value types. Nested values stay JSONObject or JSONArray, and a JSON null
                        // stays JSONObject.NULL.
                        Iterator<String>iterator=dataObj.keys();
                        while(iterator.hasNext()){
                            String key=String.valueOf(iterator.next());
                            sceneMap.put(key,dataObj.get(key));
                        }
                        scenes.add(sceneMap);
                    }

                    // Scenes keep the order they had in the data array.
                    listener.onResult(0,null,scenes);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onFailure(-1,null);
                }
            }
        });
    }

    /**
     * 操作车的场景
     * @param context
     * @param edgeNo
     * @param deviceNo
     * @param scene
     * @param flag
     * @param params
     * @param listener
     */
    public static void postTeslaScene(Context context,String edgeNo,String deviceNo, String scene,String flag, HashMap<String,Object> params, final OnHttpRequestListener<String> listener){
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("edgeNo",edgeNo);
            jsonObject.put("deviceNo",deviceNo);
            // The scene argument is sent as subType and the flag argument as type.
            jsonObject.put("subType",scene);
            jsonObject.put("type",flag);

            JSONObject paramsObj= new JSONObject();
            // params is copied key by key into the content object, so an empty map sends an empty
            // content object.
            for (String key:params.keySet()){
                paramsObj.put(key,params.get(key));
            }
            jsonObject.put("content",paramsObj);

            ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/smartCar/teslaScene", jsonObject, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errorCode,String error) {
                    listener.onResult(errorCode,error,null);
                }

                @Override
                public void onSuccess(int stateCode,String stateObj) {
                    // A refused change answers code != 0 with its reason in msg.
                    try {
                        JSONObject result = new JSONObject(stateObj);
                        listener.onResult(JsonUtils.validIntIsNull(result, "code"), JsonUtils.validStringIsNull(result, "msg"), null);
                    } catch (Exception ex) {
                        // A body that cannot be parsed as JSON is reported through the failure
                        // path as -1.
                        onFailure(-1, null);
                    }
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
