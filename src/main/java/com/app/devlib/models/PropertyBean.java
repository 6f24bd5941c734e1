package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.Map;

/**
 * Inside value and dataType, JSON numbers come back as Double, e.g. 5 as 5.0.
 */
public class PropertyBean extends BaseBean {
    public String id;
    public String name;
    /**
     * Gson's default mapping: Boolean, String or Double.
     */
    public Object value;
    /**
     * "rw" (writable) or "r".
     */
    public String accessMode;
    /**
     * "type" (bool, enum, int, double, text); for enum an "elements" list of {"value","text"};
     * optional "unit", "min", "max", "step".
     */
    public Map<String, Object> dataType;
}
