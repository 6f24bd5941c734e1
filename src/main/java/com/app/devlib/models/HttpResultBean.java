package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * The whole response envelope, parsed by SystemBiz.getHttpResult. "data" is read as a String.
 */
public class HttpResultBean extends BaseBean {
    /**
     * code stays 0 and msg and data stay null when the envelope lacks those keys.
     */
    public int code;
    public String msg;
    public String data;
}
