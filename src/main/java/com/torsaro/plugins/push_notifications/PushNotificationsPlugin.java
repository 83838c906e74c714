/*
 * Bridges the web layer to the native push code through Capacitor. Loading the plugin creates the
 * notification channels. The plugin methods fetch the FCM token, mark a token as stored on the
 * backend, and persist translations, language, API and socket URLs and the device id. They also
 * clear this plugin's notifications and request POST_NOTIFICATIONS. The URL and device-id setters
 * reject null or empty strings; the other setters store whatever they receive. Start and stop
 * hooks keep a static foreground flag for other code to read.
 */
package com.torsaro.plugins.push_notifications;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

@CapacitorPlugin(
        name = "PushNotifications",
        permissions = {
                @Permission(
                        strings = { Manifest.permission.POST_NOTIFICATIONS },
                        alias = "receive"
                )
        }
)
public class PushNotificationsPlugin extends Plugin {

    // Must equal the alias in the @Permission annotation; it is also the key of the permission
    // result object.
    public static final String PUSH_NOTIFICATIONS = "receive";
    private PushNotifications implementation = new PushNotifications();
    // Static, so it reflects the activity state across plugin instances; it stays false until the
    // first start.
    public static boolean isAppInForeground = false;

    @Override
    public void load() {
        // createNotificationChannels reads only the context, so the type and the empty strings
        // here have no effect.
        final var notificationService = new NotificationService(
            this.getContext(),
            NotificationType.INCOMING_CALL,
            "",
            "",
            "",
            ""
        );
        notificationService.createNotificationChannels();
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        isAppInForeground = true;
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        isAppInForeground = false;
    }


    @PluginMethod()
    public void getToken(final PluginCall call) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Auto-init is a persisted FCM setting, so turning it on here keeps token generation
        // enabled on later launches as well.
        firebaseMessaging.setAutoInitEnabled(true);

        final JSObject result = new JSObject();
        // Maps the TokenService outcomes to the result. Both fields null (the fetch failed) →
        // success false. Token present → success true with the token, plus oldToken when it
        // differs; a device with no stored token reports oldToken "". Example: stored "A", fetched
        // "B" → {success: true, token: "B", oldToken: "A"}.
        TokenService.getToken(this.getContext(), tokenData -> {
            if (tokenData.token() == null && tokenData.oldToken() == null) {
                result.put("success", false);
                call.resolve(result);
                return;
            }

            if (tokenData.token() != null) {
                result.put("success", true);
                result.put("token", tokenData.token());
                if (
                        tokenData.oldToken() != null
                        && !Objects.equals(tokenData.token(), tokenData.oldToken())
                ) {
                    result.put("oldToken", tokenData.oldToken());
                }
                call.resolve(result);
                return;
            }

            // A null token with a non-null old token also counts as failure.
            result.put("success", false);
            call.resolve(result);
        });
    }

    @PluginMethod()
    public void tokenUpdatedOnBackend(final PluginCall call) {
        // Called after the backend accepts the token; storing it makes later getToken calls report
        // no oldToken for that token.
        final String token = call.getString("token");
        TokenService.tokenUpdatedOnBackend(this.getContext(), token);
        call.resolve();
    }

    @PluginMethod()
    public void updateTranslations(final PluginCall call) {
        // Each of the four keys must hold an object mapping language codes to strings, because
        // assignFields reads from it directly; a code missing from the object stores null for that
        // language.
        final var incomingCallBody = call.getObject("incomingCallBody");
        TranslationsManager.INCOMING_CALL_BODY.assignFields(incomingCallBody);

        final var missedCallBody = call.getObject("missedCallBody");
        TranslationsManager.MISSED_CALL_BODY.assignFields(missedCallBody);

        final var incomingCmailBody = call.getObject("incomingCmailBody");
        TranslationsManager.INCOMING_CMAIL_BODY.assignFields(incomingCmailBody);

        final var cwcRequestBody = call.getObject("cwcRequestBody");
        TranslationsManager.CWC_REQUEST_BODY.assignFields(cwcRequestBody);

        // Persisting lets TranslationItem.get reload the strings from preferences when its
        // in-memory map is empty, for example in a new process.
        TranslationsManager.saveAll(this.getContext());
        call.resolve();
    }

    @PluginMethod()
    public void updateLanguage(final PluginCall call) {
        // Stored without validation.
        final String language = call.getString("language");

        TranslationsManager.saveLanguage(this.getContext(), language);
        call.resolve();
    }

    @PluginMethod()
    public void updateApiUrl(final PluginCall call) {
        final String apiUrl = call.getString("url");

        if (apiUrl == null || apiUrl.isEmpty()) {
            call.reject("Invalid Api Url");
            return;
        }

        StorageService.updateApiUrl(this.getContext(), apiUrl);
        call.resolve();
    }

    @PluginMethod()
    public void updateDeviceId(final PluginCall call) {
        final String deviceId = call.getString("deviceId");

        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("Invalid device id");
            return;
        }

        StorageService.updateDeviceId(this.getContext(), deviceId);
        call.resolve();
    }

    @PluginMethod()
    public void updateSocketUrl(final PluginCall call) {
        final String socketUrl = call.getString("url");

        if (socketUrl == null || socketUrl.isEmpty()) {
            call.reject("Invalid socket URL");
            return;
        }

        StorageService.updateSocketUrl(this.getContext(), socketUrl);
        call.resolve();
    }

    @PluginMethod()
    public void clearNotifications(final PluginCall call) {
        // clearNotifications uses only the context, so these nulls are never read.
        final var notificationService = new NotificationService(
            this.getContext(),
            null,
            null,
            null,
            null,
            null
        );
        notificationService.clearNotifications();
        call.resolve();
    }

    @Override
    @PluginMethod()
    public void requestPermissions(final PluginCall call) {
        // Below API 33, posting notifications needs no runtime permission, so the call reports
        // granted without showing a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // permission is granted by default if Android version < 33
            final JSObject permissionsResultJSON = new JSObject();
            permissionsResultJSON.put(PUSH_NOTIFICATIONS, "granted");
            call.resolve(permissionsResultJSON);
            return;
        }

        if (getPermissionState(PUSH_NOTIFICATIONS) != PermissionState.GRANTED) {
            // The outcome arrives in permissionsCallback, which resolves the call.
            requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "permissionsCallback");
            return;
        }

        final JSObject permissionsResultJSON = new JSObject();
        permissionsResultJSON.put(PUSH_NOTIFICATIONS, "granted");
        call.resolve(permissionsResultJSON);
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        // Resolves the call with the current state of each declared alias.
        super.checkPermissions(call);
    }
}
