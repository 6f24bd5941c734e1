/*
 * One bean type serves as a group and as its members. list holds child beans of the same type, and
 * areaMap groups beans under string keys. The constructors set only id and name, and optionally
 * the child list, so every other field keeps its default of 0, null or false.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;

import java.util.List;
import java.util.Map;

public class AreaGroupBean extends BaseBean {
    public int id;
    public int areaId;
    public int deviceId;
    public int categoryId;
    public String name;
    public String areaName;
    public String categoryName;
    public String deviceNo;
    public String brandName;
    public String icon;
    public String humidity;
    public String temperature;
    public List<AreaGroupBean> list;
    public Map<String, List<AreaGroupBean>> areaMap;
    /**
     * Lets the item carry the adapter's refresh callback along with its data.
     */
    public BaseViewAdapter.OnItemRefreshListener itemRefreshListener;
    public AreaGroupBean(){}

    public AreaGroupBean(int id, String name, List<AreaGroupBean> list){
        this.id = id;
        this.name = name;
        this.list = list;
    }

    public boolean power;
    public String edgeNo;

    public AreaGroupBean(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
