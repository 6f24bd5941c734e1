package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * A value/text pair; both are kept as Strings.
 */
public class ModeEleBean extends BaseBean {
    public String text;
    public String value;
}
