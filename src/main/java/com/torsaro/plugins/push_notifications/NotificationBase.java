/*
 * Immutable pair of a notification's PendingIntent and sound Uri; the context parameter is not
 * kept.
 */
package com.torsaro.plugins.push_notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

final class NotificationBase {
    public final PendingIntent pendingIntent;
    public final Uri soundUri;

    NotificationBase(Context context, Uri soundUri, PendingIntent pendingIntent) {
        this.soundUri = soundUri;
        this.pendingIntent = pendingIntent;
    }
}
