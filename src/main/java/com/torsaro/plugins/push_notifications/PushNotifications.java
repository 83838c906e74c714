/*
 * Logs the given value under the Echo tag and returns it unchanged.
 */
package com.torsaro.plugins.push_notifications;

import android.util.Log;

public class PushNotifications {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
