package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class CarBean extends BaseBean {
    /**
     * The int ids and status read 0 when their keys are absent from the JSON.
     */
    public int deviceId;
    public int status;
    public int areaId;
    public int categoryId;
    public int brandId;
    public String deviceNo;
    public String name;
    public String icon;
    public String edgeNo;
    public String areaName;
    public String categoryName;
    public String brandName;
    public String modelName;
    /**
     * JSON text holding "carId" and "token".
     */
    public String protocol;
}
