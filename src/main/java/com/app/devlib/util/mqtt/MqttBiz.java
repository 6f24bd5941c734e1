/*
 * Keeps one process-wide MQTT client in static fields and turns broker traffic into local
 * broadcasts. initMqtt creates the client once and connects it when both username and password are
 * set. subscribeTopic, unSubscribeTopic and publishMessage all use that static client, so initMqtt
 * must have run first. On each completed connect or reconnect, the callback drops and re-adds
 * every topic in subscriptions, with each '+' replaced by the selected box device number. Arriving
 * messages are parsed into MQTTMsgBean and broadcast as MQTT_MESSAGE_ACTION, and disconnect(true)
 * resets the shared state so the next initMqtt builds a fresh client.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttBiz {
    // The broker's address is a setting (system property "mqtt.server"); the default is the given one.
    public static final String mqtt_server = System.getProperty("mqtt.server", "tcp://203.0.113.10:1883");

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered with the
     * same local manager in this app get them. Message broadcasts carry the parsed bean under the
     * extra "data".
     */
    public final static String MQTT_MESSAGE_ACTION = "com.app.devlib.util.mqtt.message_action";
    public final static String MQTT_RECONNECT_ACTION = "com.app.devlib.util.mqtt.reconnect_action";
    public final static String MQTT_DISCONNECT_ACTION = "com.app.devlib.util.mqtt.disconnect_action";

    /**
     * Shared by every static method here. It stays null until initMqtt runs with credentials, and
     * disconnect(true) sets it back to null.
     */
    static MqttAndroidClient mqttAndroidClient;
    public static String username;
    public static String password;

    /**
     * Set only by the async connect listener and cleared by disconnect(true). It is still false
     * while a connect is in flight.
     */
    static boolean isConnected;

    static List callBacks = new ArrayList();

    /**
     * Topic templates: a '+' in each is replaced with App.selectBoxDeviceNo before subscribing or
     * unsubscribing. For example, "box/+/status" with device "A1" becomes "box/A1/status".
     */
    public static  List<String> subscriptions;


    public static void initMqtt(Context context){

        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password)){

            if(mqttAndroidClient==null) {

                // The client id is "mqttandroid_" plus App.androidId, so it stays the same for one
                // device across restarts. With clean session off below, the broker can keep this
                // client's session between connects.
                mqttAndroidClient = new MqttAndroidClient(context, mqtt_server, "mqttandroid_" + App.androidId);
                // The callback is set only when the client is created, so broadcasts always use
                // the context from that first call.
                mqttAndroidClient.setCallback(new MyMqttCallback(context));
            }
            // a client whose connect failed connects again on the next call
            if(!isConnected) {

                MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                mqttConnectOptions.setServerURIs(new String[]{mqtt_server});
                mqttConnectOptions.setUserName(username);
                mqttConnectOptions.setPassword(password.toCharArray());
                // With automatic reconnect, the client reconnects by itself after a loss, and each
                // such reconnect reaches connectComplete with reconnect set to true.
                mqttConnectOptions.setAutomaticReconnect(true);
                mqttConnectOptions.setCleanSession(false);

                try {
                    mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            System.out.println("*********mqtt_connected");
                            isConnected = true;

                            // Buffering is set only after a successful connect. During later
                            // offline periods, up to 100 publishes are held in memory without
                            // persistence, and with oldest-deletion off, further publishes fail
                            // instead of pushing out old ones.
                            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                            disconnectedBufferOptions.setBufferEnabled(true);
                            disconnectedBufferOptions.setBufferSize(100);
                            disconnectedBufferOptions.setPersistBuffer(false);
                            disconnectedBufferOptions.setDeleteOldestMessages(false);
                            mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            System.out.println("*********mqtt_connect failure");
                            isConnected = false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Subscribes each template at QoS 0 after substituting the device number. Results reach only
     * the log.
     */
    public static void subscribeTopics(){

        if(subscriptions!=null&&!subscriptions.isEmpty()) {
            for (String topic:MqttBiz.subscriptions) {
                topic = topic.replace("+", App.selectBoxDeviceNo);
                subscribeTopic(topic);
            }
        }
    }

    /**
     * A fire-and-forget subscribe at QoS 0. mqttAndroidClient must already exist, since only
     * MqttException is caught here.
     */
    public static void subscribeTopic(String topic){

        try {
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    System.out.println("subscribeTopic_onSuccess:" + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    System.out.println("subscribeTopic_onFailure:" + topic);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * A topic is skipped when its template or the device number is empty, so nothing is
     * unsubscribed before a device is selected.
     */
    public static void unSubscribeTopics(){

        if(subscriptions!=null&&!subscriptions.isEmpty()) {

            for (String topic:MqttBiz.subscriptions) {

                if(!TextUtils.isEmpty(topic)&&!TextUtils.isEmpty(App.selectBoxDeviceNo)){
                    topic = topic.replace("+", App.selectBoxDeviceNo);
                    unSubscribeTopic(topic);
                }
            }
        }
    }

    public static void unSubscribeTopic(String topic){

        try {
            mqttAndroidClient.unsubscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload is message.getBytes() in the platform default charset, and the message keeps
     * MqttMessage's default QoS and retain flag. Publish failures are printed, not passed back to
     * the caller.
     */
    public static void publishMessage(String topic,String message) {

        try {
            MqttMessage msg = new MqttMessage();
            msg.setPayload(message.getBytes());
            mqttAndroidClient.publish(topic, msg);
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Unsubscribes and disconnects the current client. The client object and isConnected are left
     * as they are unless clear is true; with clear, the callback list is emptied and the client
     * dropped, so initMqtt builds and connects a new one.
     */
    public static void disconnect(boolean clear){

        if (mqttAndroidClient != null) {
            try {
                unSubscribeTopics();
                mqttAndroidClient.disconnect();
                mqttAndroidClient.unregisterResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(true==clear) {
            callBacks.clear();
            isConnected = false;
            mqttAndroidClient = null;
        }
    }


    /**
     * Receives the client's events and forwards them as local broadcasts through the stored
     * context.
     */
    static class MyMqttCallback implements MqttCallback, MqttCallbackExtended{

        Context context;
        public MyMqttCallback(Context context){
            this.context  = context;
        }

        @Override
        public void connectionLost(Throwable cause) {
            System.out.println("*********mqtt_connectionLost");

            Intent intent = new Intent(MQTT_DISCONNECT_ACTION);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            System.out.println("*********mqtt_deliveryComplete");
        }



        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            System.out.println("*********mqtt_connectComplete:" + reconnect);
            // Runs on the first connect too, so topics are subscribed here rather than in
            // initMqtt's success listener. Both the unsubscribe and the subscribe use the device
            // number current at this moment.
            unSubscribeTopics();
            subscribeTopics();

            // Only automatic reconnects are broadcast; the first connect sends no intent.
            if (reconnect) {
                Intent intent = new Intent(MQTT_RECONNECT_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        @Override
        public void messageArrived(final String topic, MqttMessage message) {

            try {
                String messageString = message.toString();
                System.out.println("messageArrived" + "" + "*****" + topic + ":" + messageString);

                // The payload is parsed twice. Gson fills the bean, and a JSONObject gives the raw
                // "properties" object so that its "switch" value can be copied into the bean's
                // properties as "areaSwitch".
                MQTTMsgBean beanFromMqtt = SystemBiz.gson.fromJson(messageString, MQTTMsgBean.class);

                beanFromMqtt.topic = topic;

                JSONObject jsonObject = SystemBiz.getJSONObject(messageString);
                JSONObject propertiesJsonObject = jsonObject.optJSONObject("properties");

                // No areaSwitch is added when the bean has no properties. A payload that fails to
                // parse throws, is printed below, and sends no broadcast.
                if(beanFromMqtt.properties!=null) {
                    beanFromMqtt.properties.put("areaSwitch",JsonUtils.validStringIsNull(propertiesJsonObject, "switch"));
                }

                // The bean travels as an intent extra, so MQTTMsgBean must be one of the types
                // that putExtra accepts, such as Serializable or Parcelable.
                Intent intent = new Intent(MQTT_MESSAGE_ACTION).putExtra("data",beanFromMqtt);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
