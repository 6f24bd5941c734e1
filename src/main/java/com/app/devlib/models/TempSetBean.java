package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * Every field is a String; parse min, max and step before comparing them, since "9" sorts after
 * "10".
 */
public class TempSetBean extends BaseBean {
    public String unit;
    public String min;
    public String max;
    public String value;
    public String step;
}
