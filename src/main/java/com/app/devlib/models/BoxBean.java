/*
 * Describes one box by its ids, name, edge number, and integer status and type codes.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class BoxBean extends BaseBean {
    public int id;
    public int houseId;
    public String name;
    public String edgeNo;
    public int status;
    public int type;
}
