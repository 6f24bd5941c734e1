package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * One trend point: time is kept as text, value as a float.
 */
public class TempTendBean extends BaseBean {
    public String time;
    public float value;
}
