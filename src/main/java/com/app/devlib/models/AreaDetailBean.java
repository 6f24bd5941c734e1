/*
 * Holds one area's device state: its readings, switch values, temperature settings, current mode
 * and the mode list. It also keeps a map of modes by key and a helper that formats a temperature
 * according to the unit in tempSet.
 */
package com.app.devlib.models;

import android.text.TextUtils;

import com.app.devlib.base.BaseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDetailBean extends BaseBean {
    public String deviceNo;
    public int deviceId;
    public String tempConOffset;
    public String humidity;
    public String temperature;
    public String name;
    public String switchValue;
    public String switchTrueValue;
    public String switchFalseValue;
    public TempSetBean tempSet;
    public ModeEleBean mode;
    public List<ModeEleBean> modeEleList;
    /**
     * Created empty so callers can add entries without a null check; nothing in this class fills
     * it from modeEleList.
     */
    public Map<String, ModeEleBean> modeEleMap = new HashMap<>();
    public String getTempByUnit(float temp){
        // The unit variable is reused for the result. It stays "" when tempSet or its unit is
        // missing. For 23.7f, unit "int" truncates to "23", and any other unit gives "23.7".
        String unit = "";
        if (tempSet != null && !TextUtils.isEmpty(tempSet.unit)){
            unit = tempSet.unit;
            switch (unit){
                case "int":
                    unit = String.valueOf((int)temp);
                    break;
                default:
                    unit = String.valueOf(temp);
                    break;
            }

        }
        return unit;
    }
}
