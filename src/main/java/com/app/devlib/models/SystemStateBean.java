/*
 * The whole system's state: power switch, mode, fan speed and scene as strings, plus a list of
 * air-quality readings. The constants give the string values for two scenes, five fan speeds from
 * super-high to super-low, and four modes.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class SystemStateBean extends BaseBean {
    public boolean systemSwitch;
    public String mode;
    public String fanSpeed;
    public String deviceNo;
    public String scene;
    /**
     * Initialised so the list is non-null on a freshly constructed instance.
     */
    public List<AirQualityBean> airQualitys = new ArrayList<>();
    public int status;

    public static final String SCENES_DEFAULT="default";
    public static final String SCENES_LEAVEHOME="leaveHome";
    public static final String FANSPEED_S_HIGHWIND="sHighWind";
    public static final String FANSPEED_HIGHWIND="highWind";
    public static final String FANSPEED_MEDIWIND="mediWind";
    public static final String FANSPEED_LOWWIND="lowWind";
    public static final String FANSPEED_S_LOWWIND="sLowWind";
    public static final String MODE_VENTILATE="ventilate";
    public static final String MODE_REFRIGERATION="refrigeration";
    public static final String MODE_HEATING="heating";
    public static final String MODE_DEHUMIDITY="dehumidity";
}
