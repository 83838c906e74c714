package com.torsaro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.torsaro.plugins.push_notifications.PushNotificationsPlugin;
import com.torsaro.plugins.utils.CapacitorUtilsPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(PushNotificationsPlugin.class);
        registerPlugin(CapacitorUtilsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
