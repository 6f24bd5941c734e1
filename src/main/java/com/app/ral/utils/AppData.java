package com.app.ral.utils;

import com.app.devlib.models.AppConfigBean;

/**
 * App-wide data loaded at start. appConf is set by Welcome once the app config has loaded and is
 * null until then.
 */
public class AppData {
    /**
     * A static field, so it is empty again after the process restarts; readers must handle null.
     */
    public static AppConfigBean.AppConf appConf;
}
