/*
 * Shared constants: string keys for saved login, password, token, selected box and guide values,
 * permission arrays, and a request code for the storage permission.
 */
package com.app.devlib.util;

import android.Manifest;

public class ConstData {
    public static final String key_auto_login = "auto_login";
    public static final String key_save_pass = "save_pass";
    public static final String key_username = "username";
    public static final String key_password = "password";
    public static final String key_expire = "expire";
    public static final String key_token = "token";
    public static final String key_box = "select_box";
    public static final String key_box_license = "select_box_license";
    public static final String HAS_GUIDE = "has_guide";
    /**
     * Held as arrays because Android permission request methods take a String array.
     */
    public static final String[] PERMESSION_WRITE_EXTERNAL_STORAGE ={ Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMESSION_CAMERA ={ Manifest.permission.CAMERA};
    public static final int REQUESTCODE_WRITE_EXTERNAL_STORAGE = 87001;
}
