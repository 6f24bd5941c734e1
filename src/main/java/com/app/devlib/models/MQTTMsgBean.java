/*
 * An MQTT message with its topic, device id, online time, a map of property values and
 * system-state fields. content nests another message of the same type. The constants give the
 * topic endings for online, offline, disconnect, property report, write reply, car scene and state
 * sync messages.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

public class MQTTMsgBean extends BaseBean {
    public MQTTMsgBean content;
    public static final String TOPIC_SUFFIX_ONLINE = "/online";
    public static final String TOPIC_SUFFIX_OFFLINE = "/offline";
    public static final String TOPIC_SUFFIX_DISCONNECTED = "/disconnected";
    public static final String TOPIC_SUFFIX_PROPERTIES_REPORT = "/properties/report";
    public static final String TOPIC_SUFFIX_PROPERTIES_WRITE_REPLY = "/properties/write/reply";
    public static final String TOPIC_SUFFIX_CARSCENE = "/smartcar/reply";
    public static final String TOPIC_SUFFIX_SYSTEMSTATE_SYNC = "/systemstate/sync";
    public String onlineAt;
    public String topic;
    public String deviceId;
    /**
     * LinkedTreeMap is the map type Gson builds for JSON objects, so the values arrive untyped as
     * Object.
     */
    public LinkedTreeMap<String, Object> properties;

    public boolean systemSwitch;
    public String mode;
    public String fanSpeed;
    public String scene;
}
