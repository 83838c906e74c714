/*
 * Stand-in for the Firebase Cloud Messaging client (firebase-messaging), whose tokens come from
 * Google Play services and Google's servers, which can't be had here. Only the members the app
 * calls. The token is a random value issued once on this device and kept in the app's
 * preferences; Task is the real one from play-services-tasks.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String TOKEN_KEY = "token";
    private static final String AUTO_INIT_KEY = "auto_init";

    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * FCM finds the application by itself; so does this stand-in, through the running process.
     */
    public static FirebaseMessaging getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new FirebaseMessaging((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    public void setAutoInitEnabled(boolean enabled) {
        preferences.edit().putBoolean(AUTO_INIT_KEY, enabled).apply();
    }

    public Task<String> getToken() {
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return Tasks.forResult(token);
    }
}
