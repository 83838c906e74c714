/*
 * Foreground service that shows one incoming-call notification and keeps it until the call ends.
 * startService passes an IncomingCallData as the "settings" extra. onStartCommand clears any
 * previous call, ensures the call channel, posts the notification through startForeground, and
 * starts a CallSocket watch. Several paths lead to stopSelf: the server's call-end event, a
 * two-minute timer, the system's short-service timeout, and a missing notification permission. The
 * activity's stopService call also ends the service. Each path reaches onDestroy, whose endCall
 * cancels the timer, closes the socket and removes the notification. The settings field is the
 * state these steps share.
 */
package com.torsaro.plugins.push_notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class IncomingCallNotificationService extends Service {
    /**
     * The three actions keep the notification's intents apart; IncomingCallNotificationActivity
     * branches only on DECLINE_ACTION.
     */
    public static final String ACCEPT_ACTION = "INCOMING_CALL_ACCEPT";
    public static final String DECLINE_ACTION = "INCOMING_CALL_DECLINE";
    public static final String CONTENT_ACTION = "INCOMING_CALL_CONTENT";

    private static final String TAG = "NotificationIncomingCallService";
    /**
     * 120000 ms, so an unanswered call rings for at most two minutes before the service stops
     * itself.
     */
    private static final long INCOMING_CALL_TIMEOUT_MS = 120000;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service (the
     * main thread), and the timeout runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable timeoutRunnable = () -> this.stopSelf();
    private CallSocket callSocket;
    /**
     * The call now on screen, or null when none; endCall derives the notification id from it, so
     * it must still hold the old call when endCall runs.
     */
    private IncomingCallData settings;

    /**
     * startForegroundService expects the service to call startForeground shortly;
     * createNotification does so unless the permission check fails.
     */
    public static void startService(Context context, IncomingCallData settings) {
        Log.d(TAG, "startService");

        Intent serviceIntent = new Intent(context, IncomingCallNotificationService.class);
        serviceIntent.putExtra("settings", settings);
        context.startForegroundService(serviceIntent);
    }

    /**
     * Stops the service if it is running, which leads to onDestroy and endCall.
     */
    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, IncomingCallNotificationService.class);
        context.stopService(serviceIntent);
    }

    /**
     * The order matters. endCall runs before settings is replaced, so the previous call's timer,
     * socket and notification, found by the old callId, are cleared. Run after the assignment, it
     * would cancel the new call instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        endCall();

        settings = (IncomingCallData) intent.getSerializableExtra("settings");
        // With no settings or no notification permission the service stops at once.
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        if (settings == null || !createNotification()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Created once and reused; watch itself closes any earlier connection.
        if (callSocket == null) {
            callSocket = new CallSocket(getApplicationContext());
        }
        // stopSelf is passed as the end callback and is invoked from the socket's event thread.
        callSocket.watch(
            settings.getCallId(),
            settings.getSocketTicket(),
            this::stopSelf
        );

        // Stop ringing if the call is not answered in time.
        handler.postDelayed(timeoutRunnable, INCOMING_CALL_TIMEOUT_MS);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * Called by the system when a short-service foreground service runs past its allowed time;
     * stopping here ends the service as the system requires.
     */
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        stopSelf();
    }

    /**
     * endCall cancels the notification by id, and stopForeground(true) also detaches and removes
     * the foreground notification.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        endCall();
        stopForeground(true);
    }

    /**
     * Idempotent: settings is set to null after the first run, so later calls only repeat the
     * harmless timer and socket cleanup.
     */
    private void endCall() {
        handler.removeCallbacks(timeoutRunnable);
        if (callSocket != null) callSocket.stop();
        if (settings != null) {
            // Uses the same getHashCodeFromUUID(callId) as createNotification, so the id cancelled
            // is the one that was posted.
            int notificationId = NotificationService.getHashCodeFromUUID(settings.getCallId());
            NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
            settings = null;
        }
    }

    /**
     * Returns false only when POST_NOTIFICATIONS is not granted, and then before startForeground
     * is called; otherwise the service becomes foreground and it returns true.
     */
    private boolean createNotification() {
        Context context = getApplicationContext();

        Intent acceptIntent = new Intent(
            context,
            IncomingCallNotificationActivity.class
        );
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK clears
        // that activity's task first.
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        acceptIntent.setAction(ACCEPT_ACTION);

        Intent declineIntent = new Intent(
            context,
            IncomingCallNotificationActivity.class
        );
        declineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        declineIntent.setAction(DECLINE_ACTION);

        Intent contentIntent = new Intent(
            context,
            IncomingCallNotificationActivity.class
        );
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent.setAction(CONTENT_ACTION);

        // Distinct request codes 0, 1 and 2 keep the three PendingIntents separate. FLAG_IMMUTABLE
        // stops the intents from being changed by their receivers.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
            IncomingCallNotificationService.this,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent acceptPendingIntent = PendingIntent.getActivity(
            IncomingCallNotificationService.this,
            1,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent declinePendingIntent = PendingIntent.getActivity(
            IncomingCallNotificationService.this,
            2,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri soundUri = NotificationService.getSoundUri(context, "ring");

        // Sound, vibration and priority set here take effect only before Android O; from O on, the
        // channel's settings apply. Missing name or body fields show as empty text.
        Notification.Builder builder = new Notification.Builder(context, NotificationService.CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.push_call)
            .setColor(ContextCompat.getColor(context, R.color.notification_color))
            .setContentTitle(settings.getFromFirstName())
            .setContentText(settings.getBody())
            .setSound(soundUri)
            .setContentIntent(contentPendingIntent)
            .setVibrate(NotificationService.DEFAULT_VIBRATE_PATTERN)
            .setWhen(System.currentTimeMillis())
            .setTicker("Incoming Calls")
            .setAutoCancel(true)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX);

        // The accept and decline PendingIntents are used only inside CallStyle. Below Android S
        // the notification offers only the content tap. FOREGROUND_SERVICE_IMMEDIATE shows it
        // without the usual deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Icon avatarIcon = Icon.createWithResource(context, R.drawable.avatar);
            Person caller = new Person.Builder()
                .setName(settings.getFromFirstName())
                .setIcon(avatarIcon)
                .setImportant(true).build();
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                caller,
                declinePendingIntent,
                acceptPendingIntent
            ));
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        int notificationId = NotificationService.getHashCodeFromUUID(settings.getCallId());
        // From Android 14 a foreground type is required. The short-service type has a bounded run
        // time, which is why onTimeout is overridden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(notificationId, builder.build());
        }

        return true;
    }

    /**
     * Runs on every start. Once a channel exists, later creation calls change only its name and
     * description, so the sound and vibration take effect only when the channel is first created.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = getChannel();
        Uri soundUri = NotificationService.getSoundUri(getApplicationContext(), "ring");
        channel.setSound(
            soundUri,
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
        );

        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * IMPORTANCE_HIGH lets the call show as a heads-up notification. Public lockscreen visibility
     * shows the channel's notifications in full on the lock screen.
     */
    private static NotificationChannel getChannel() {
        NotificationChannel channel = new NotificationChannel(NotificationService.CALL_CHANNEL_ID,
            NotificationService.CALL_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(NotificationService.CALL_CHANNEL_DESCRIPTION);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.setVibrationPattern(NotificationService.DEFAULT_VIBRATE_PATTERN);

        return channel;
    }

    /**
     * May return null, so both callers check before use.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
