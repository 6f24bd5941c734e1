package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Application subclass; the statics below are process-wide and are read by the biz classes without
 * going through an instance.
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so it is null before the application object is created.
     */
    public static App instance;

    // sent as the device-uuid header and used in the MQTT client id
    public static String androidId;

    // number (edgeNo) of the box currently selected
    public static String selectBoxDeviceNo;

    // screen width in px, filled by getScreenSize
    public static int width;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // OkHttp refuses a null header value
        if (androidId == null) {
            androidId = "";
        }
    }

    public static void getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stays 0 until some activity calls getScreenSize.
        width = dm.widthPixels;
    }
}
