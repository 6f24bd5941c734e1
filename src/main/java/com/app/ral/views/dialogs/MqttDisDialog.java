package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.app.ral.R;

/**
 * Shown while the MQTT connection is lost; CBaseActivity dismisses it on reconnect.
 */
public class MqttDisDialog extends Dialog {

    public MqttDisDialog(Context context) {
        // Adds no click or dismiss handling of its own. The DialogStyle theme sets its look.
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mqtt_dis_dialog);
    }
}
