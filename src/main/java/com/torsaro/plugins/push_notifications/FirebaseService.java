/*
 * Receives Firebase messages for the push plugin. A new token triggers a backend token update
 * through TokenService. A data message is handled only while the app is in the background. Its
 * "type" value is matched against NotificationType, and its call fields go to NotificationService,
 * which builds the notification. Unmatched types are just logged.
 */
package com.torsaro.plugins.push_notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token argument is not passed on; updateTokenOnBackend receives only this service as
        // context.
        TokenService.updateTokenOnBackend(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {

            super.onMessageReceived(message);
            Log.d("PushNotifications", "onMessageReceived type: " + message.getData().get("type"));

            // Static flag shared with PushNotificationsPlugin; while it is true the message is
            // dropped here and no notification is built.
            if (PushNotificationsPlugin.isAppInForeground) {
                Log.d("PushNotifications", "app in foreground. return.");
                return;
            }

            Map<String, String> data = message.getData();
            String typeValue = data.get("type");

            String callId = data.get("call_id");
            String fromFirstName = data.get("from_first_name");
            String toFirstName = data.get("to_first_name");
            String socketTicket = data.get("socket_ticket");

            // Only callId is normalised to an empty string; the name fields and the socket ticket
            // may still be null when passed on.
            if (callId == null) {
                callId = "";
            }

            boolean isFoundNotificationType = false;
            NotificationType callNotificationType = null;

            // Linear search by getValue() with Objects.equals, so a message without "type" (null)
            // matches only an enum value whose value is also null.
            for (NotificationType type : NotificationType.values()) {
                if (Objects.equals(type.getValue(), typeValue)) {
                    callNotificationType = type;
                    isFoundNotificationType = true;
                    break;
                }
            }

            if (isFoundNotificationType) {

                NotificationService notificationService = new NotificationService(
                        this,
                        callNotificationType,
                        callId,
                        fromFirstName,
                        toFirstName,
                        socketTicket
                );
                notificationService.createNotification();

            } else {
                Log.i("PushNotifications", "onMessageReceived finished");
            }
        } catch(NullPointerException error){
            Log.e("PushNotifications", "Error: " + error.getMessage());
        }
    }


}
