/*
 * One air-quality reading, with its key, display name, value and unit all held as strings.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AirQualityBean extends BaseBean {
    public String key;
    public String name;
    public String value;
    public String unit;
}
