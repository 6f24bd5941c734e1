package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.List;

/**
 * A device with its property list; properties stays null when the key is absent.
 */
public class DeviceBean extends BaseBean {
    public String name;
    public String icon;
    public List<PropertyBean> properties;
}
