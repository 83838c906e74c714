/*
 * Starts the activity through the shared base class and checks what startup leaves behind: both
 * local plugins registered on the bridge, and two high-importance notification channels whose
 * sounds point at raw resources. It prints each finding, so the run's output reads as a startup
 * log.
 */
package com.torsaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;

/**
 * The app's start; README's start command runs it and prints what a person would see.
 */
public class MainActivityTest extends AppTestBase {
    @Test
    public void startsWithBothPluginsAndTheirChannels() {
        Bridge bridge = activity.getBridge();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        System.out.println("Started " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");

        for (String pluginId : new String[]{"PushNotifications", "CapacitorUtils"}) {
            System.out.println("Plugin loaded: " + bridge.getPlugin(pluginId).getInstance().getClass().getName());
        }
        // Each pair is a channel id and the raw resource name that its sound URI must end in; the
        // rest of the URI is built from the package name.
        String[][] channels = {{"incoming_calls_v2", "ring"}, {"msg_v2", "message_in"}};
        for (String[] channel : channels) {
            NotificationChannel created = notificationManager.getNotificationChannel(channel[0]);
            System.out.println("Notification channel: " + created.getId() + " '" + created.getName()
                    + "', importance " + created.getImportance() + ", sound " + created.getSound());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, created.getImportance());
            assertEquals("android.resource://com.torsaro.app/raw/" + channel[1], created.getSound().toString());
        }
        // getIdentifier returns 0 for a missing resource, so this proves that the ring sound named
        // by the channel is packaged in the app.
        assertTrue(activity.getResources().getIdentifier("ring", "raw", activity.getPackageName()) != 0);
    }
}
