package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.Map;

/**
 * Numbers in properties come back as Double, e.g. 26 as 26.0.
 */
public class StatusBean extends BaseBean {
    /**
     * Current values keyed by property id.
     */
    public Map<String, Object> properties;
}
