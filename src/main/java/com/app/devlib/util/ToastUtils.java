package com.app.devlib.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Call these from a thread with a Looper, normally the main thread; Toast.makeText throws
 * otherwise.
 */
public class ToastUtils {

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastCenter(Context context, String text) {
        showShort(context, text, Gravity.CENTER);
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * From Android 11, for apps targeting API 30 or above, setGravity has no effect on text
     * toasts.
     */
    public static void showShort(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
