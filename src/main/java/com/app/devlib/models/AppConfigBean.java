package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.io.Serializable;
import java.util.List;

public class AppConfigBean extends BaseBean {
    /**
     * MQTT topic patterns; "+" stands for the selected box's edgeNo.
     */
    public List<String> subscriptions;
    public AppConf appConf;

    /**
     * Serializable, so an AppConf can be carried in an Intent or Bundle extra.
     */
    public static class AppConf implements Serializable {
        public String aboutUsUrl;
        public String appIntroUrl;
        public String helpUrl;
    }
}
