/*
 * Static lookup tables for the menu tabs, the four modes, wind speeds and scenes; lists at the
 * same index describe the same entry, so labels, request values and icons stay in step.
 */
package com.app.ral.utils;

import android.graphics.Color;

import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据文件
 *
 */
public class RalConstData {
    /**
     * Off and on icon arrays are read by the same tab index, so they must keep the same length and
     * order.
     */
    public static final int[] MENU_OFF_ICONS = {R.mipmap.icon_menu_1_off, R.mipmap.icon_menu_2_off, R.mipmap.icon_menu_3_off};
    public static final int[] MENU_ON_ICONS = {R.mipmap.icon_menu_1_on, R.mipmap.icon_menu_2_on, R.mipmap.icon_menu_3_on};
    public static final int MENU_OFF_COLOR = Color.parseColor("#868F9E");
    public static final int MENU_ON_COLOR = Color.parseColor("#1C62F7");

    /**
     * 情景模式名称
     */
    public static final List<String> MODE_TITLES = new ArrayList<String>() {
        {
            add("制冷");
            add("制热");
            add("除湿");
            add("通风");
        }
    };
    /**
     * 情景模式参数值
     */
    public static final List<String> MODE_VALUES = new ArrayList<String>() {
        {
            add("refrigeration");
            add("heating");
            add("dehumidity");
            add("ventilate");
        }
    };
    /**
     * 情景模式图标
     */
    public static final int[] MODE_ICONS = {R.mipmap.icon_refrigeration_big, R.mipmap.icon_heating_big, R.mipmap.icon_dehumidification_big, R.mipmap.icon_wind_big};
    /**
     * Display labels for the three speeds, aligned by index with WIND_SPEED_VALUE.
     */
    public static final List<String> WIND_SPEED_TEXT = new ArrayList<String>() {
        {
            add("低速");
            add("中速");
            add("高速");
        }
    };
    /**
     * 场景值
     */
    public static final List<String> SCENES_VALUE = new ArrayList<String>() {
        {
            add("default");
            add("leaveHome");
        }
    };
    /**
     * 风速模式
     */
    public static final List<String> WIND_SPEED_VALUE = new ArrayList<String>() {
        {
            add("lowWind");
            add("mediWind");
            add("highWind");
        }
    };


}
