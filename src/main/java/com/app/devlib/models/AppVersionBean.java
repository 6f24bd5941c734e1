package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * Gson-mapped version record; number stays 0 when the key is absent.
 */
public class AppVersionBean extends BaseBean {
    public int number;
    public String msg;
    public String downloadUrl;
}
