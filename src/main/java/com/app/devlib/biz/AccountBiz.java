package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONObject;

/**
 * Account calls. On a network failure or an unreadable body, every listener gets (-1, null, null),
 * and the HTTP error code and text are dropped.
 */
public class AccountBiz {

    /**
     * 登录。成功时保存 token/expire（同 ApiRequest.refreshToken）和 MQTT 账号；失败时回传服务器的 code 和 msg。
     */
    public static void login(Context context, String username, String password, final OnHttpRequestListener listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("password", password);
            // The token and expire are saved only when code is 0; any other code stores nothing.
            ApiRequest.getInstace().postJsonCall(context, Urls.account_login, false, null, params, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int errorCode, String error) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int stateCode, String stateObj) {
                    try {
                        JSONObject jsonObject = SystemBiz.getJSONObject(stateObj);
                        int code = JsonUtils.validIntIsNull(jsonObject, "code");
                        String msg = JsonUtils.validStringIsNull(jsonObject, "msg");
                        if (code == 0) {
                            // Throws when code is 0 but there is no data object; the catch below
                            // then reports -1 rather than 0.
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            SharedPrefUtils.saveData(context, "token", JsonUtils.validStringIsNull(dataObject, "token"));
                            // expire is stored as an absolute epoch second: now 1000 s plus expire
                            // 7200 gives 8200.
                            SharedPrefUtils.saveLongData(context, "expire", System.currentTimeMillis() / 1000 + JsonUtils.validIntIsNull(dataObject, "expire"));
                            // The MQTT credentials go into MqttBiz's static fields, not into
                            // SharedPrefs like the token.
                            MqttBiz.username = JsonUtils.validStringIsNull(dataObject, "mqttUsername");
                            MqttBiz.password = JsonUtils.validStringIsNull(dataObject, "mqttPassword");
                        }
                        listener.onResult(code, msg, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A parse error takes the same path as a network failure.
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Covers errors while building the request; the listener still answers exactly once.
            listener.onResult(-1, null, null);
        }
    }

    /**
     * 退出登录
     */
    public static void logout(Context context, final OnHttpRequestListener listener) {
        // Posts an empty body; the token saved by login is not cleared here.
        BoxBiz.postCommand(context, Urls.exit_login, new JSONObject(), listener);
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(Context context, final OnHttpRequestListener<AccountBean> listener) {
        ApiRequest.getInstace().getCall(context, Urls.user_info, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int errorCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int stateCode, String stateObj) {
                try {
                    // The server's code is not read: any body with a data object is reported as 0,
                    // and a missing data object as -1.
                    JSONObject dataObj = SystemBiz.getJSONObject(stateObj).getJSONObject("data");
                    AccountBean accountBean = SystemBiz.gson.fromJson(dataObj.toString(), AccountBean.class);
                    listener.onResult(0, null, accountBean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 修改密码。data 为整个应答（code、msg、data 文本）。
     */
    public static void modifyPassword(Context context, String oldPwd, String newPwd, final OnHttpRequestListener<HttpResultBean> listener) {
        try {
            JSONObject params = new JSONObject();
            params.put("oldPassword", oldPwd);
            params.put("newPassword", newPwd);
            ApiRequest.getInstace().postJsonCall(context, Urls.update_password, params, new HttpResultListener(listener));
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onResult(-1, null, null);
        }
    }

    /**
     * 修改头像，图片以 multipart 的 "avatar" 部分上传
     */
    public static void modifyAvatar(Context context, String imagePath, final OnHttpRequestListener<HttpResultBean> listener) {
        // context is not passed on; the file path goes to upload as given.
        ApiRequest.getInstace().upload(Urls.update_user_avatar, "avatar", imagePath, new HttpResultListener(listener));
    }

    /**
     * 修改用户信息
     */
    public static void modifyUserInfo(Context context, JSONObject params, final OnHttpRequestListener<HttpResultBean> listener) {
        ApiRequest.getInstace().postJsonCall(context, Urls.update_userinfo, params, new HttpResultListener(listener));
    }

    /**
     * Answers the whole parsed body (SystemBiz.getHttpResult) with its code and msg, (-1, null, null)
     * when there is no readable body.
     */
    private static class HttpResultListener implements ApiRequest.OnResponeListener {
        private OnHttpRequestListener<HttpResultBean> listener;

        HttpResultListener(OnHttpRequestListener<HttpResultBean> listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(int errorCode, String error) {
            listener.onResult(-1, null, null);
        }

        @Override
        public void onSuccess(int stateCode, String stateObj) {
            try {
                HttpResultBean httpResultBean = SystemBiz.getHttpResult(stateObj);
                // code and msg come from the parsed body, and data is the whole bean.
                listener.onResult(httpResultBean.code, httpResultBean.msg, httpResultBean);
            } catch (Exception ex) {
                ex.printStackTrace();
                onFailure(-1, null);
            }
        }
    }
}
