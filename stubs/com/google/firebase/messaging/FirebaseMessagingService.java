/*
 * Stand-in for firebase-messaging's FirebaseMessagingService (see FirebaseMessaging): the service
 * that FCM calls with a new token or a push. Here a test calls it, as FCM would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
