/*
 * Turns push events into Android notifications. createNotification dispatches on the event type.
 * An incoming call wakes the screen and is handed, with a translated body, the call id and the
 * socket ticket, to IncomingCallNotificationService. Missed calls, messages and requests become
 * MessagingStyle notifications on the message channel. Each instance fixes its sender and
 * recipient names, call data and language when it is built. createNotificationChannels creates
 * both channels with their sounds, and deletes and recreates them once after the channel version
 * rises. Message notifications use the hash of the sender's name as their id, so repeated events
 * from one name stack into a single conversation.
 */
package com.torsaro.plugins.push_notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class NotificationService {

    /**
     * Source of system services, preferences and resources, and the context whose application
     * context starts the call service.
     */
    private final Context context;
    /**
     * createNotification and the private builders call getValue on this, so it must be non-null
     * there; clearNotifications and createNotificationChannels never read it.
     */
    private final NotificationType notificationType;
    private final String callId;
    /**
     * Sender's name: it is shown as the message Person, used as that Person's key, and hashed into
     * the notification id, so it must be non-null for message notifications.
     */
    private final String fromFirstName;
    /**
     * Recipient's name, substituted for the first_name placeholder in every translated body.
     */
    private final String toFirstName;
    /**
     * Only forwarded into IncomingCallData; message notifications ignore it.
     */
    private final String socketTicket;
    private final Language language;


    // Channel IDs
    private static final String MSG_CHANNEL_ID = "msg_v2";
    /**
     * Public so that other classes can post on the same channel; createNotificationChannels
     * deletes and recreates this ID when the channel version rises.
     */
    public static final String CALL_CHANNEL_ID = "incoming_calls_v2";

    private static final String MSG_CHANNEL_DESCRIPTION = "Messages";
    public static final String CALL_CHANNEL_DESCRIPTION = "Incoming Calls";

    private static final String MSG_CHANNEL_NAME = "Message";
    public static final String CALL_CHANNEL_NAME = "Incoming Calls";

    // Cleanup migration flag
    private static final String CHANNEL_PREFS = "notification_channel_prefs";
    private static final String CHANNEL_VERSION_KEY = "channel_version";
    /**
     * Android fixes a channel's sound, importance and vibration once the channel exists, so
     * raising this number is how new channel settings reach devices. Each device whose stored
     * version is lower deletes both channels once and then recreates them.
     */
    private static final int CURRENT_CHANNEL_VERSION = 2;

    /**
     * Durations in milliseconds, alternating off and on: start at once, vibrate 250, pause 250,
     * vibrate 250.
     */
    public static final long[] DEFAULT_VIBRATE_PATTERN = new long[]{0, 250, 250, 250};


    public NotificationService(
            Context context,
            NotificationType type,
            String callId,
            String fromFirstName,
            String toFirstName,
            String socketTicket
    ) {
        this.context = context;
        this.notificationType = type;
        this.callId = callId;
        this.fromFirstName = fromFirstName;
        this.toFirstName = toFirstName;
        this.socketTicket = socketTicket;
        // The language is read once, so a later language change affects only instances built after
        // it.
        this.language = TranslationsManager.getLanguage(context);
    }

    /**
     * A missing stored version reads as 0, so a first run also deletes the channels (a no-op when
     * they are absent) and stores 2; later runs go straight to creation. Example: stored version 1
     * → both channels deleted, 2 saved, both recreated with the current sound and usage. Creating
     * a channel that already exists leaves its sound and importance untouched.
     */
    public void createNotificationChannels() {
        SharedPreferences prefs = context.getSharedPreferences(CHANNEL_PREFS, Context.MODE_PRIVATE);
        int saved = prefs.getInt(CHANNEL_VERSION_KEY, 0);

        if (saved < CURRENT_CHANNEL_VERSION) {
            NotificationManager nm = getNotificationManager();
            if (nm != null) {
                // Recreate the channels so their settings are applied anew
                nm.deleteNotificationChannel(CALL_CHANNEL_ID);
                nm.deleteNotificationChannel(MSG_CHANNEL_ID);
            }
            prefs.edit().putInt(CHANNEL_VERSION_KEY, CURRENT_CHANNEL_VERSION).apply();
        }

        // INCOMING_CALL selects the ring sound with ringtone usage; CMAIL selects message_in with
        // notification usage.
        createNotificationChannel(
                NotificationType.INCOMING_CALL,
                CALL_CHANNEL_ID,
                CALL_CHANNEL_NAME,
                CALL_CHANNEL_DESCRIPTION
        );
        createNotificationChannel(
                NotificationType.CMAIL,
                MSG_CHANNEL_ID,
                MSG_CHANNEL_NAME,
                MSG_CHANNEL_DESCRIPTION
        );
    }

    /**
     * Cancels only notifications posted on the two channels here, found by channel ID among the
     * app's active notifications; notifications on other channels stay. Each one is cancelled by
     * id alone, with no tag.
     */
    public void clearNotifications() {
        NotificationManagerCompat notificationManager = getNotificationManagerCompat();

        if (notificationManager == null) return;

        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            final String channelId = notification.getNotification().getChannelId();
            if (
                    Objects.equals(channelId, CALL_CHANNEL_ID)
                            || Objects.equals(channelId, MSG_CHANNEL_ID)
            ) {
                notificationManager.cancel(notification.getId());
            }
        }
    }

    /**
     * Compares the type's string value with each known type; any other value is logged and nothing
     * is posted. A null type fails at the log call.
     */
    public void createNotification() {
        Log.i("PushNotifications", this.notificationType.getValue());
        final var type = this.notificationType.getValue();

        if (Objects.equals(type, NotificationType.INCOMING_CALL.getValue())) {
            createIncomingCallNotification();
        } else if (Objects.equals(type, NotificationType.CALL_MISSED.getValue())) {
            createCallMissedNotification();
        } else if (Objects.equals(type, NotificationType.CMAIL.getValue())) {
            createCmailNotification();
        } else if (Objects.equals(type, NotificationType.CWC_REQUEST.getValue())) {
            createCwcRequestNotification();
        }
    }

    /**
     * Wakes the screen and builds the translated body, then leaves posting to
     * IncomingCallNotificationService; nothing is posted from this method.
     */
    private void createIncomingCallNotification() {
        this.wakeScreen();

        final var notificationBody = TranslationsManager.INCOMING_CALL_BODY.get(
                this.context,
                this.language,
                this.getFirstNamePlaceholderMap()
        );

        final IncomingCallData incomingCallData = new IncomingCallData.Builder()
                .callId(this.callId)
                .fromFirstName(this.fromFirstName)
                .body(notificationBody)
                .socketTicket(this.socketTicket)
                .build();

        IncomingCallNotificationService.startService(
                this.context.getApplicationContext(),
                incomingCallData
        );
    }

    /**
     * The missed-call, message and request builders share one shape: wake the screen, translate
     * with the recipient's name, then post a message notification of that type.
     */
    private void createCallMissedNotification() {
        this.wakeScreen();
        final var notificationBody = TranslationsManager.MISSED_CALL_BODY.get(
                this.context,
                this.language,
                this.getFirstNamePlaceholderMap()
        );
        // CALL_MISSED makes createMessageNotification pick a call category instead of the message
        // category.
        this.createMessageNotification(NotificationType.CALL_MISSED, notificationBody);
    }

    private void createCmailNotification() {
        this.wakeScreen();
        final var notificationBody = TranslationsManager.INCOMING_CMAIL_BODY.get(
                this.context,
                this.language,
                this.getFirstNamePlaceholderMap()
        );
        this.createMessageNotification(NotificationType.CMAIL, notificationBody);
    }

    private void createCwcRequestNotification() {
        this.wakeScreen();
        final var notificationBody = TranslationsManager.CWC_REQUEST_BODY.get(
                this.context,
                this.language,
                this.getFirstNamePlaceholderMap()
        );
        this.createMessageNotification(NotificationType.CWC_REQUEST, notificationBody);
    }

    /**
     * UUID.fromString throws IllegalArgumentException for malformed input. The hash folds the 128
     * bits into an int by XOR, so equal UUIDs give equal ints, but distinct UUIDs can collide.
     */
    public static int getHashCodeFromUUID(final String id) {
        final var uuid = UUID.fromString(id);
        return uuid.hashCode();
    }

    /**
     * Appends one message to the sender's conversation. It finds the active notification whose id
     * is the hash of the sender's name, copies its messages into a fresh style, and adds the new
     * one. It then reposts under the same id, so the old entry is replaced. Returns without
     * posting and without an error when POST_NOTIFICATIONS is not granted.
     */
    @SuppressLint("MissingPermission")
    private void createMessageNotification(final NotificationType notificationType, String body) {
        // The key ties messages to a person by name alone, so two senders with the same first name
        // share one conversation and one notification.
        final Person person = new Person.Builder()
                .setName(this.fromFirstName)
                .setImportant(true)
                .setIcon(IconCompat.createWithResource(this.context, R.drawable.avatar))
                .setKey(this.fromFirstName)
                .build();

        final long timestamp = System.currentTimeMillis();
        NotificationCompat.MessagingStyle.Message msg =
                new NotificationCompat.MessagingStyle.Message(body, timestamp, person);

        NotificationManager notificationManager = this.getNotificationManager();
        // Without a manager the search finds nothing, and the conversation restarts with only the
        // new message.
        StatusBarNotification[] activeNotifications =
                (notificationManager != null) ? notificationManager.getActiveNotifications() : new StatusBarNotification[]{};

        // Messages from the same sender are grouped into one notification
        NotificationCompat.MessagingStyle previousStyle = null;
        for (StatusBarNotification sbn : activeNotifications) {
            if (sbn.getId() == this.fromFirstName.hashCode()) {
                // Returns null when the matching notification carries no MessagingStyle; only the
                // new message is then shown.
                previousStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
                break;
            }
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("TORSARO");

        if (previousStyle != null) {
            // Earlier messages keep their order and timestamps, and the new one goes last. The
            // style keeps at most MAXIMUM_RETAINED_MESSAGES and drops the oldest.
            for (NotificationCompat.MessagingStyle.Message m : previousStyle.getMessages()) {
                style.addMessage(m);
            }
        }

        style.addMessage(msg);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_notification);
        // Also creates the message channel on every call; because the channel already exists this
        // does not change its settings. The returned sound and intent feed the builder.
        NotificationBase baseNotification =
                this.createBaseNotification(notificationType, MSG_CHANNEL_ID, MSG_CHANNEL_NAME, MSG_CHANNEL_DESCRIPTION);

        // Missed calls get CATEGORY_MISSED_CALL on API 31 and later, and CATEGORY_CALL before
        // that; every other type is a message.
        String category = Objects.equals(notificationType.getValue(), NotificationType.CALL_MISSED.getValue())
                ? getMissedCallCategory() : Notification.CATEGORY_MESSAGE;

        // Priority, like the builder sound, only decides behaviour where channels do not exist; on
        // channel-based systems the message channel's HIGH importance governs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MSG_CHANNEL_ID)
                .setStyle(style)
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle("TORSARO")
                .setContentText(body)
                // Explicit sound on the builder for devices without notification channels
                .setSound(baseNotification.soundUri)
                .setContentIntent(baseNotification.pendingIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(category)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManagerCompat notificationManagerCompat = this.getNotificationManagerCompat();

        // Checked after the builder is made, so a denied permission still costs the work above,
        // but nothing is posted.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The same sender name gives the same id, so the new post replaces the earlier one.
        // Example: two messages from one name yield one notification holding both.
        final int notificationId = this.fromFirstName.hashCode();
        notificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * Builds a HIGH-importance channel with vibration and public lock-screen content; the sound
     * and its audio usage come from the type.
     */
    private void createNotificationChannel(
            final NotificationType notificationType,
            final String channelId,
            final String channelName,
            final String channelDescription
    ) {
        final NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        Uri soundUri = this.getSoundUriByNotificationType(notificationType);

        // Incoming calls play as a ringtone; every other type plays as an ordinary notification.
        int usage = Objects.equals(notificationType.getValue(), NotificationType.INCOMING_CALL.getValue())
                ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                : AudioAttributes.USAGE_NOTIFICATION;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(usage)
                .build();

        channel.setSound(soundUri, audioAttributes);

        final NotificationManager notificationManager = this.getNotificationManager();
        if (notificationManager == null) return;
        // On an existing channel this only updates name and description, which is why
        // createNotificationChannels deletes the channels first when their version rises.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Ensures the channel exists, then bundles the type's sound URI and the app-launch intent for
     * the builder; the intent may be null.
     */
    private NotificationBase createBaseNotification(
            final NotificationType notificationType,
            final String channelId,
            final String channelName,
            final String channelDescription
    ) {
        this.createNotificationChannel(notificationType, channelId, channelName, channelDescription);
        Uri soundUri = this.getSoundUriByNotificationType(notificationType);
        PendingIntent pendingIntent = getPendingIntent();
        return new NotificationBase(this.context, soundUri, pendingIntent);
    }

    /**
     * Opens the app's launcher activity. NEW_TASK is needed to start it from outside an activity,
     * and CLEAR_TOP with SINGLE_TOP reuses a running instance. Request code 0 with UPDATE_CURRENT
     * gives every notification the same PendingIntent, updated in place. FLAG_IMMUTABLE supplies
     * the mutability flag Android 12 requires. Returns null when the package has no launch intent.
     */
    private PendingIntent getPendingIntent() {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) return null;

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static Uri getSoundUri(Context ctx, String soundName) {
        // No extension
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + soundName);
    }

    private Uri getSoundUriByNotificationType(final NotificationType notificationType) {
        // Only INCOMING_CALL rings; every other type, including a missed call, uses message_in.
        String soundName = Objects.equals(notificationType.getValue(), NotificationType.INCOMING_CALL.getValue())
                ? "ring"
                : "message_in";
        return getSoundUri(this.context, soundName);
    }


    /**
     * Acts only while the screen is off. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
     * ON_AFTER_RELEASE keeps it lit briefly after release. The 1000 ms timeout releases the lock
     * by itself, so no reference to the lock is kept.
     */
    private void wakeScreen() {
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOff = !pm.isInteractive();
        if (!isScreenOff) return;

        final int flags = PowerManager.FULL_WAKE_LOCK
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE;

        @SuppressLint("InvalidWakeLockTag")
        PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, this.context.getPackageName() + ":WAKELOCK");
        wakeLock.acquire(1000);
    }

    /**
     * TranslationItem.get replaces "%{first_name}" with the recipient's name. Example: "Hello
     * %{first_name}" with toFirstName "Sam" → "Hello Sam".
     */
    private HashMap<String, String> getFirstNamePlaceholderMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("first_name", this.toFirstName);
        return map;
    }

    private NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(this.context);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String getMissedCallCategory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Notification.CATEGORY_MISSED_CALL;
        }
        return Notification.CATEGORY_CALL;
    }
}
