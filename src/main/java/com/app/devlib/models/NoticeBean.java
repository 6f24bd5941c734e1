package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * createTime is kept as the server's text; nothing here parses it.
 */
public class NoticeBean extends BaseBean {
    public String content;
    public String createTime;
}
