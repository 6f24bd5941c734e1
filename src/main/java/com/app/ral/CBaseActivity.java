/*
 * Base for screens that must show a notice while the MQTT link is down. Two local-broadcast
 * receivers are registered in onResume and unregistered in onPause. The disconnect receiver
 * creates and shows the dialog, and the reconnect receiver dismisses it. The shared
 * disconnectDialog field also acts as the "dialog is showing" flag.
 */
package com.app.ral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseActivity;
import com.app.ral.views.dialogs.MqttDisDialog;

public abstract class CBaseActivity extends BaseActivity {
    private MqttDisDialog disconnectDialog;

    BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The null check stops a repeated disconnect broadcast from stacking a second
                // dialog.
                if (disconnectDialog == null) {
                    disconnectDialog = new MqttDisDialog(CBaseActivity.this);
                    disconnectDialog.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (disconnectDialog != null){
                    disconnectDialog.dismiss();
                    // Resetting to null lets the next disconnect broadcast create a fresh dialog.
                    disconnectDialog = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, neither receiver is registered, so disconnect or reconnect broadcasts sent
        // during that time never reach this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.disconnect_action"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver, new IntentFilter("com.app.devlib.util.mqtt.reconnect_action"));
    }
}
