package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * Gson-mapped account fields; a JSON key that is absent leaves its field null.
 */
public class AccountBean extends BaseBean {
    public String avatar;
    public String userNickname;
    public String userName;
    public String address;
    public String mobile;
    public String uuid;
}
