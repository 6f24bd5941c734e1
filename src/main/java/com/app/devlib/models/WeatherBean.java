package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * Every field, numbers included, is held as a String.
 */
public class WeatherBean extends BaseBean {
    public String temp;
    public String condition;
    public String icon;
    public String province;
    public String city;
    public String humidity;
    public String pm25;
    public String aqiLevel;
}
