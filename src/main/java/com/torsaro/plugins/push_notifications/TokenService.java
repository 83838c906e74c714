/*
 * Fetches the current FCM token and compares it with the token the backend last acknowledged,
 * reporting both through a callback. updateTokenOnBackend passes that result to HttpService
 * together with the stored device id. tokenUpdatedOnBackend records the new token once the backend
 * has it. The callback runs from the Firebase task's completion listener, which uses the main
 * thread by default.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

public class TokenService {

    /**
     * Three outcomes: fetch failed → (null, null); same as stored → (token, null); different →
     * (token, stored), where stored is "" if no token has been saved.
     */
    public static void getToken(final Context context, final Callback<TokenData> callback) {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onComplete(new TokenData(null, null));
                    return;
                }

                final String newToken = task.getResult();
                final String oldToken = StorageService.getBackendToken(context);
                if (!Objects.equals(newToken, oldToken)) {
                    callback.onComplete(new TokenData(newToken, oldToken));
                } else {
                    callback.onComplete(new TokenData(newToken, null));
                }

                Log.i("token", newToken);
            });
    }

    public static void updateTokenOnBackend(final Context context) {
        // Read before the asynchronous fetch, so a device id stored during the fetch is not used.
        final String deviceId = StorageService.getDeviceId(context);

        TokenService.getToken(context, (tokenData) -> {

            // A failed fetch skips the upload.
            if (tokenData.token() == null) {
                return;
            }

            // HttpService stores the token once the upload has completed.
            HttpService.updateToken(
                context,
                deviceId,
                tokenData.oldToken(),
                tokenData.token()
            );
         });
    }
    /**
     * After this, getToken reports the same token with no old one.
     */
    public static void tokenUpdatedOnBackend(final Context context, final String newToken) {
        StorageService.updateBackendToken(context, newToken);
    }
}
