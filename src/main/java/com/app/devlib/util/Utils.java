package com.app.devlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * type 1 = height, 0 = width. A view not laid out yet is measured first.
     */
    public static int getSize(View view, int type) {
        if (view.isLaidOut()) {
            return type == 1 ? view.getHeight() : view.getWidth();
        }
        // a fixed size from the layout params is used as is, anything else is left unspecified
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative, so they measure unspecified; a width of 200
        // measures exactly 200.
        view.measure(measureSpec(lp == null ? 0 : lp.width), measureSpec(lp == null ? 0 : lp.height));
        return type == 1 ? view.getMeasuredHeight() : view.getMeasuredWidth();
    }

    private static int measureSpec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * position: 0 left, 1 top, 2 right, 3 bottom.
     */
    public static void setDrawable(Context context, int position, TextView textView, int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set
            // here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // Any position outside 0..3 clears all four drawables.
        textView.setCompoundDrawables(position == 0 ? drawable : null, position == 1 ? drawable : null,
                position == 2 ? drawable : null, position == 3 ? drawable : null);
    }

    public static int obtainVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the int field; 0 is returned when the lookup fails.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String obtainVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when all permissions are granted; otherwise requests the missing ones with requestCode.
     */
    public static boolean checkPermession(Activity activity, String[] permissions, int requestCode) {
        // An empty permissions array returns true without making a request.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // the Activity's own request: ActivityCompat's goes through FragmentActivity's check, which refuses codes above 16 bits (87001)
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        // false only means a request was started; the outcome arrives in
        // onRequestPermissionsResult with requestCode.
        return false;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still provides a window token.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for a mainland China mobile number: 11 digits starting with 13-19.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        // matches() must cover the whole string, so spaces or a "+86" prefix fail.
        return phoneNumber != null && phoneNumber.matches("1[3-9]\\d{9}");
    }

    public static long getFileSizes(File file) {
        long size = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles is null for an unreadable directory, which then counts as 0.
            if (files != null) {
                for (File f : files) {
                    size += getFileSizes(f);
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    public static String formetFileSize(long size) {
        // DecimalFormat follows the default locale, so the separator may be a comma. E.g. 1536
        // gives "1.50KB" and 1023 gives "1023B".
        DecimalFormat df = new DecimalFormat("0.00");
        if (size <= 0) {
            return "0B";
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Deletes everything under path; the path itself too when deleteThisPath is true.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Children go first because File.delete fails on a non-empty directory.
                    deleteFolderFile(f.getAbsolutePath(), true);
                }
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }
}
