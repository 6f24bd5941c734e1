/*
 * A flat set of one area's reported properties. Most are strings, but the temperature offset and
 * wind-speed setting are ints, so they read 0 when never set.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AreaPropBean extends BaseBean {
    public String areaSwitch;
    public String mode;
    public String tempSet;
    public String temperature;
    public String humidity;
    public int tempConOffset;
    public int windSpeedSet;
    public String co2;
    public String vocLevel;
    public String tvocLevel;
    public String PM25;
}
