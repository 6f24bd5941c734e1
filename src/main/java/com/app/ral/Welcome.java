/*
 * Splash screen that loads a stored launch image URL or the bundled image, initializes the API
 * client and fetches the app config. With a config, it tries auto-login from stored credentials; a
 * failure at any step leads to the login screen. The handler's countdown and a tap on the skip
 * label also call goHome(false). isRedirect lets only the first call to goHome open a screen.
 */
package com.app.ral;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.login.LoginActivity;
import com.app.ral.utils.AppData;
import com.bumptech.glide.Glide;

public class Welcome extends CBaseActivity {
    private TextView pass_tv;
    /**
     * Seconds left on the countdown label, decremented once per handled tick.
     */
    private int time = 3;
    /**
     * Set by the first goHome, so later calls from the countdown, a tap or a network callback open
     * nothing.
     */
    private boolean isRedirect;
    private ImageView img_welcome;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Each tick shows the remaining seconds and reschedules itself one second later.
                // Starting from 3, the label reads 3, 2, 1, and the fourth tick goes home.
                if (time > 0) {
                    pass_tv.setText(time + "秒后跳转");
                    time--;
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    goHome(false);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void initViews() {
        App.getScreenSize(this);
        pass_tv = findViewById(R.id.pass_tv);
        img_welcome = findViewById(R.id.img_welcome);
    }

    @Override
    public void initListeners() {
        pass_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome(false);
            }
        });
    }

    @Override
    public void initDatas() {
        // If no launch URL is stored, the bundled image is shown; a URL that fails to load also
        // falls back to that image.
        String url = SharedPrefUtils.obtainData(getApplicationContext(), "androidLaunch1080X1920", null);
        if (!TextUtils.isEmpty(url)){
            Glide.with(this).load(url).error(R.mipmap.img_welcome).into(img_welcome);
        }else {
            Glide.with(this).load(R.mipmap.img_welcome).into(img_welcome);
        }
        // The API client is initialized before getAppConfig is issued.
        ApiRequest.getInstace().init(this, "https://app.iot-platform.example/");
        SystemBiz.getAppConfig(this, new OnHttpRequestListener<AppConfigBean>() {
            @Override
            public void onResult(int code, String msg, AppConfigBean appConfigBean) {
                // A null config goes straight to login; otherwise the config is stored in AppData
                // and auto-login decides the target.
                if (appConfigBean != null){
                    AppData.appConf = appConfigBean.appConf;
                    checkAutoLogin();
                } else {
                    goHome(true);
                }
            }
        });
    }

    private void checkAutoLogin(){
        // Auto-login needs the flag plus both a stored username and password; if any is missing,
        // login opens.
        if (SharedPrefUtils.obtainBooleanData(this, "auto_login", false)){
            String username = SharedPrefUtils.obtainData(this, "username", null);
            String password = SharedPrefUtils.obtainData(this, "password", null);
            if (!TextUtils.isEmpty(username)
                    && !TextUtils.isEmpty(password)) {
                // The credentials are also placed on ApiRequest's static fields before the login
                // call.
                ApiRequest.username = username;
                ApiRequest.password = password;
                AccountBiz.login(this, username, password, new OnHttpRequestListener() {
                    @Override
                    public void onResult(int code, String msg, Object o) {
                        // A non-zero code means login failed and opens the login screen; 0 opens
                        // the main screen.
                        goHome(code != 0);
                    }
                });
            } else {
                goHome(true);
            }
        } else {
            goHome(true);
        }
    }

    private void goHome(boolean toLogin){
        // Removing pending ticks stops the countdown from firing again after a redirect.
        handler.removeMessages(0);
        if (!isRedirect) {
            isRedirect = true;
            Intent newIntent = new Intent(Welcome.this, toLogin ? LoginActivity.class : MainActivity.class);
            openActivity(newIntent, true);
        }
    }

    private void initAppConfig(){
    }

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

}
