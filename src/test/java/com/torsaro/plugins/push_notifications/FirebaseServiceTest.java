/*
 * Drives the FCM service directly while the activity is stopped, and checks what reaches the user
 * and the backend. Setup stores the translations, German as the language and a device id through
 * the plugin, then stops the activity so that pushes are handled as background pushes. The tests
 * cover token uploads to a mock API, message notifications grouped by sender, the ringing call
 * service with its timeout, the call watcher ending a ring, and the taps on the call screen.
 */
package com.torsaro.plugins.push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.torsaro.app.AppTestBase;
import com.torsaro.app.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Tokens and pushes as FCM hands them to the app, while the app is in the background.
 */
public class FirebaseServiceTest extends AppTestBase {
    private static final String PLUGIN = "PushNotifications";
    /**
     * The ringing notification's id is derived from this value through getHashCodeFromUUID, and
     * the watcher's end event must repeat it exactly.
     */
    private static final String CALL_ID = "6f1c2a34-8d2b-4c4e-9a51-3b6f0e2d7c11";
    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUpAndLeaveTheApp() throws Exception {
        // Settings are stored through the bridge, as the web layer would send them, while the
        // activity is still running.
        call(PLUGIN, "updateTranslations", PushNotificationsPluginTest.TRANSLATIONS);
        call(PLUGIN, "updateLanguage", "{\"language\":\"de\"}");
        call(PLUGIN, "updateDeviceId", "{\"deviceId\":\"device-1\"}");
        // Pausing and stopping the activity clears the plugin's foreground flag, so the pushes
        // that follow are handled as background pushes.
        controller.pause().stop();
        app = activity.getApplication();
        // Notification permission is granted here; one test denies it to show that nothing is
        // posted without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    /**
     * Builds a data-only RemoteMessage carrying a push's payload fields and hands it to a newly
     * set-up service instance; a null type puts a null value into the map.
     */
    private void push(String type, String fromFirstName) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("call_id", CALL_ID);
        data.put("from_first_name", fromFirstName);
        data.put("to_first_name", "Ann");
        data.put("socket_ticket", "ticket-1");
        Robolectric.setupService(FirebaseService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aNewTokenIsSentToTheApiAndThenStoredAsTheBackends() throws Exception {
        try (MockWebServer api = new MockWebServer()) {
            api.enqueue(new MockResponse());
            // The current FCM token, used as the new token for every upload below.
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            call(PLUGIN, "updateApiUrl", "{\"url\":\"" + api.url("/") + "\"}");
            // A different stored backend token makes the upload carry it as old_token.
            StorageService.updateBackendToken(app, "token-before");
            Robolectric.setupService(FirebaseService.class).onNewToken(token);
            idle();

            // takeRequest returns null after ten seconds if nothing arrived, and the next line
            // then fails.
            RecordedRequest request = api.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("PUT /devices/update_token HTTP/1.1", request.getRequestLine());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("device-1", body.getString("device_id"));
            assertEquals("token-before", body.getString("old_token"));
            assertEquals(token, body.getString("new_token"));
            // The stored backend token changes on another thread once the upload succeeds, so the
            // test polls for it before asserting.
            await(() -> token.equals(StorageService.getBackendToken(app)));
            assertEquals(token, StorageService.getBackendToken(app));

            // Every exception escaping a background thread is collected here, so a crash from the
            // failed upload shows up as a non-empty list instead of going unnoticed.
            List<Throwable> escaped = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
            // The server socket is bound and then closed as the block ends, which leaves a
            // loopback port with nothing listening, so the next upload fails to connect.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                call(PLUGIN, "updateApiUrl", "{\"url\":\"http://127.0.0.1:" + closed.getLocalPort() + "/\"}");
            }
            try {
                StorageService.updateBackendToken(app, "fcm-old-42");
                Robolectric.setupService(FirebaseService.class).onNewToken(token);
                idle();
                // Waits until either a crash was collected or the plugin logged under its tag,
                // whichever signals the failed upload first.
                await(() -> !escaped.isEmpty() || !ShadowLog.getLogsForTag("PushNotifications").isEmpty());
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            // Comparing the list's string form makes a failure print the escaped exceptions
            // themselves.
            assertEquals("[]", escaped.toString());
            assertTrue(ShadowLog.getLogsForTag("PushNotifications").get(0).msg.startsWith("HttpService updateToken error"));
            assertEquals("a failed upload keeps the previous token", "fcm-old-42", StorageService.getBackendToken(app));

            // With the API URL cleared, onNewToken must send nothing; one second without a request
            // is taken as proof.
            StorageService.updateApiUrl(app, null);
            Robolectric.setupService(FirebaseService.class).onNewToken(token);
            idle();
            assertNull("no API URL, nothing sent", api.takeRequest(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void messagePushesGiveOneConversationPerSenderWithTheTranslatedBodies() {
        // Two pushes from Bob and one from Eve: notifications are keyed by the hash of the
        // sender's first name, so Bob's two merge into one conversation and two notifications are
        // active.
        push("cmail", "Bob");
        push("call_missed", "Bob");
        push("cwc_request", "Eve");

        assertEquals(2, notificationManager.getActiveNotifications().length);
        Notification bob = notification("Bob".hashCode());
        assertEquals("msg_v2", bob.getChannelId());
        // After the missed call the conversation's category is missed call, even though it began
        // with a cmail.
        assertEquals(Notification.CATEGORY_MISSED_CALL, bob.category);
        NotificationCompat.MessagingStyle conversation =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(bob);
        assertEquals(2, conversation.getMessages().size());
        // Bodies come from the German translations, with %{first_name} filled from to_first_name,
        // Ann, and not from the sender's name.
        assertEquals("Cmail für Ann", conversation.getMessages().get(0).getText().toString());
        assertEquals("Verpasst, Ann", conversation.getMessages().get(1).getText().toString());
        assertEquals("Bob", conversation.getMessages().get(1).getPerson().getName().toString());

        Notification eve = notification("Eve".hashCode());
        assertEquals(Notification.CATEGORY_MESSAGE, eve.category);
        assertEquals("Anfrage für Ann", eve.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsBuiltInTheForegroundWithoutPermissionOrForAnUnknownType() {
        // Each push here must build nothing: an unknown type, a missing type, a cmail without
        // permission, and then a cmail and a call after controller.start has brought the app back
        // to the foreground.
        push("unknown", "Bob");
        push(null, "Bob");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("cmail", "Bob");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.start();
        push("cmail", "Bob");
        push("incoming_call", "Bob");

        assertEquals(0, notificationManager.getActiveNotifications().length);
        // No started service means that the incoming call in the foreground did not start the
        // ringing service either.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anIncomingCallRingsInTheForegroundForTwoMinutes() {
        push("incoming_call", "Bob");
        ServiceController<IncomingCallNotificationService> ringing = startRinging();

        Notification call = shadowOf(ringing.get()).getLastForegroundNotification();
        // Unlike message notifications, the call's id comes from the call id rather than from the
        // sender's name.
        assertEquals(NotificationService.getHashCodeFromUUID(CALL_ID), shadowOf(ringing.get()).getLastForegroundNotificationId());
        assertEquals("incoming_calls_v2", call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Bob", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anruf für Ann", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(IncomingCallNotificationService.ACCEPT_ACTION, savedIntent(call, Notification.EXTRA_ANSWER_INTENT).getAction());
        assertEquals(IncomingCallNotificationService.DECLINE_ACTION, savedIntent(call, Notification.EXTRA_DECLINE_INTENT).getAction());

        // Idling one second short of two minutes leaves the service running; the final second
        // reaches the timeout and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).minusSeconds(1));
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        // Destroying the stopped service leaves no notification active.
        ringing.destroy();
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void theCallWatchersEndOfThisCallStopsTheRinging() throws Exception {
        try (CallWatcherServer watcher = new CallWatcherServer()) {
            // The socket URL is stored before the push, so the ringing service connects to this
            // server.
            call(PLUGIN, "updateSocketUrl", "{\"url\":\"" + watcher.url() + "\"}");
            push("incoming_call", "Bob");
            ServiceController<IncomingCallNotificationService> ringing = startRinging();
            IncomingCallNotificationService service = ringing.get();

            // The auth sent on connect carries the push's socket_ticket, the call id and the
            // stored device id.
            JSONObject auth = watcher.awaitConnectionAuth();
            assertEquals("ticket-1", auth.getString("ticket"));
            assertEquals(CALL_ID, auth.getString("callId"));
            assertEquals("device-1", auth.getString("deviceId"));

            // An end event for another call must be ignored; half a second is allowed for a
            // wrongful stop to happen before the check.
            watcher.endCall("0b7e1c52-0000-4000-8000-000000000000");
            Thread.sleep(500);
            assertFalse(shadowOf(service).isStoppedBySelf());
            watcher.endCall(CALL_ID);
            await(() -> shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isStoppedBySelf());
            ringing.destroy();
        }
    }

    @Test
    public void theCallScreenOpensTheAppOnAcceptAndTapAndOnlyStopsRingingOnDecline() {
        push("incoming_call", "Bob");
        Notification call = shadowOf(startRinging().get()).getLastForegroundNotification();
        // The three taps are accept, the notification body and decline, and each is delivered to
        // the call activity.
        Intent[] taps = {savedIntent(call, Notification.EXTRA_ANSWER_INTENT),
                shadowOf(call.contentIntent).getSavedIntent(), savedIntent(call, Notification.EXTRA_DECLINE_INTENT)};

        for (Intent tap : taps) {
            // For every tap the call activity finishes during create and stops the ringing
            // service; only accept and the body tap open MainActivity.
            assertTrue(Robolectric.buildActivity(IncomingCallNotificationActivity.class, tap).create().get().isFinishing());
            assertEquals(IncomingCallNotificationService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (tap.getAction().equals(IncomingCallNotificationService.DECLINE_ACTION)) {
                assertNull(opened);
            } else {
                assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            }
        }
    }

    /** Waits up to ten seconds for what another thread does. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; on timeout it returns silently, so callers
        // assert the condition again afterwards.
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(50);
        }
    }

    private ServiceController<IncomingCallNotificationService> startRinging() {
        // The service start is only recorded by the shadow, so the service is built by hand from
        // the recorded intent, then created and started with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallNotificationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(IncomingCallNotificationService.class, started).create().startCommand(0, 1);
    }

    private Notification notification(int id) {
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            if (posted.getId() == id) return posted.getNotification();
        }
        return null;
    }

    private static Intent savedIntent(Notification notification, String extra) {
        // The saved intent is what the PendingIntent would deliver when tapped.
        return shadowOf((PendingIntent) notification.extras.getParcelable(extra)).getSavedIntent();
    }
}
