/*
 * Calls each plugin method through the bridge, as the web layer would, and checks the answer
 * together with what lands in shared preferences, the notification manager and the foreground
 * flag. TRANSLATIONS is shared with the service tests: four bodies, each in English and German,
 * each with a %{first_name} placeholder. Permission prompts are answered by hand through the
 * activity's shadow, since the test plays both the web layer and the user.
 */
package com.torsaro.plugins.push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.torsaro.app.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class PushNotificationsPluginTest extends AppTestBase {
    private static final String PLUGIN = "PushNotifications";
    /**
     * Keys are camelCase here, while preferences store them in upper snake case with a language
     * suffix; for example cwcRequestBody in German becomes CWC_REQUEST_BODY_de.
     */
    static final String TRANSLATIONS = "{\"incomingCallBody\":{\"en\":\"Call for %{first_name}\",\"de\":\"Anruf für %{first_name}\"},"
            + "\"missedCallBody\":{\"en\":\"Missed call, %{first_name}\",\"de\":\"Verpasst, %{first_name}\"},"
            + "\"incomingCmailBody\":{\"en\":\"Cmail for %{first_name}\",\"de\":\"Cmail für %{first_name}\"},"
            + "\"cwcRequestBody\":{\"en\":\"Request for %{first_name}\",\"de\":\"Anfrage für %{first_name}\"}}";

    private SharedPreferences preferences(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void getTokenGivesTheOldTokenOnlyWhileTheBackendHasAnother() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        // Before any backend token is stored, getToken reports oldToken as an empty string.
        JSONObject first = call(PLUGIN, "getToken", "{}").getJSONObject("data");
        assertTrue(first.getBoolean("success"));
        assertEquals(token, first.getString("token"));
        assertEquals("", first.getString("oldToken"));

        assertTrue(call(PLUGIN, "tokenUpdatedOnBackend", "{\"token\":\"" + token + "\"}").getBoolean("success"));
        assertEquals(token, StorageService.getBackendToken(activity));
        JSONObject second = call(PLUGIN, "getToken", "{}").getJSONObject("data");
        assertEquals(token, second.getString("token"));
        // Once the backend holds the current token, oldToken is left out entirely rather than sent
        // empty.
        assertFalse(second.has("oldToken"));

        // A stored token that differs from the current one comes back as oldToken.
        StorageService.updateBackendToken(activity, "token-before");
        assertEquals("token-before", call(PLUGIN, "getToken", "{}").getJSONObject("data").getString("oldToken"));

        // A call without a token removes the BACKEND_TOKEN key instead of storing an empty value.
        call(PLUGIN, "tokenUpdatedOnBackend", "{}");
        assertFalse(preferences("TORSARO").contains("BACKEND_TOKEN"));
    }

    @Test
    public void updateTranslationsSavesAllFourAndTheyAreReadBackFilled() throws Exception {
        assertTrue(call(PLUGIN, "updateTranslations", TRANSLATIONS).getBoolean("success"));
        assertEquals("Anfrage für %{first_name}", preferences("translations").getString("CWC_REQUEST_BODY_de", null));

        // A fresh plugin state has no texts in memory and reads them from the preferences.
        TranslationsManager.MISSED_CALL_BODY.map.clear();
        HashMap<String, String> placeholders = new HashMap<>();
        placeholders.put("first_name", "Ann");
        // Worked example: the German missed-call text is "Verpasst, %{first_name}"; with
        // first_name set to Ann the placeholder is replaced, giving "Verpasst, Ann".
        assertEquals("Verpasst, Ann", TranslationsManager.MISSED_CALL_BODY.get(activity, Language.DE, placeholders));
        // A null placeholder map returns the text with its placeholder untouched.
        assertEquals("Missed call, %{first_name}", TranslationsManager.MISSED_CALL_BODY.get(activity, Language.EN, null));

        // A language without a text gives an empty body.
        preferences("translations").edit().clear().commit();
        // The in-memory map is cleared as well, or the text loaded earlier would still be found.
        TranslationsManager.CWC_REQUEST_BODY.map.clear();
        assertEquals("", TranslationsManager.CWC_REQUEST_BODY.get(activity, Language.DE, placeholders));
    }

    @Test
    public void updateLanguageStoresKnownCodesAndFallsBackToEnglish() throws Exception {
        assertTrue(call(PLUGIN, "updateLanguage", "{\"language\":\"de\"}").getBoolean("success"));
        assertEquals(Language.DE, TranslationsManager.getLanguage(activity));

        // An unknown code is not rejected; it is stored as English.
        call(PLUGIN, "updateLanguage", "{\"language\":\"xx\"}");
        assertEquals("en", preferences("translations").getString("language", null));

        // A code written to preferences directly, bypassing updateLanguage, is still read back as
        // EN when it is not a known language.
        preferences("translations").edit().putString("language", "fr").commit();
        assertEquals(Language.EN, TranslationsManager.getLanguage(activity));
    }

    @Test
    public void settingsAreStoredAndEmptyValuesRejected() throws Exception {
        // Each row holds the plugin method, the option key, a valid value, its preference key in
        // TORSARO, and the error message for a missing or empty value.
        String[][] settings = {
                {"updateApiUrl", "url", "http://127.0.0.1:8080/api/", "API_URL", "Invalid Api Url"},
                {"updateDeviceId", "deviceId", "device-1", "DEVICE_ID", "Invalid device id"},
                {"updateSocketUrl", "url", "http://127.0.0.1:8081", "SOCKET_URL", "Invalid socket URL"},
        };
        for (String[] setting : settings) {
            assertTrue(call(PLUGIN, setting[0], "{\"" + setting[1] + "\":\"" + setting[2] + "\"}").getBoolean("success"));
            assertEquals(setting[2], preferences("TORSARO").getString(setting[3], null));

            // Both a missing key and an empty string must fail with the same message and leave the
            // stored value unchanged.
            for (String options : new String[]{"{}", "{\"" + setting[1] + "\":\"\"}"}) {
                JSONObject rejected = call(PLUGIN, setting[0], options);
                assertFalse(rejected.getBoolean("success"));
                assertEquals(setting[4], rejected.getJSONObject("error").getString("message"));
            }
            assertEquals(setting[2], preferences("TORSARO").getString(setting[3], null));
        }
    }

    @Test
    public void clearNotificationsCancelsOnlyThePluginsChannels() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A channel the plugin does not own, to show that clearNotifications cancels only what was
        // posted on its two channels.
        manager.createNotificationChannel(new NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW));
        String[] channels = {"incoming_calls_v2", "msg_v2", "other"};
        for (int id = 0; id < channels.length; id++) {
            // One notification per channel, with ids 0 to 2.
            manager.notify(id, new Notification.Builder(activity, channels[id])
                    .setSmallIcon(R.drawable.ic_stat_notification).build());
        }

        assertTrue(call(PLUGIN, "clearNotifications", "{}").getBoolean("success"));

        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("other", manager.getActiveNotifications()[0].getNotification().getChannelId());
    }

    @Test
    public void requestPermissionsFollowsTheUsersChoice() throws Exception {
        // With neither a grant nor a prior denial, the state is prompt.
        assertEquals("prompt", call(PLUGIN, "checkPermissions", "{}").getJSONObject("data").getString("receive"));

        // post instead of call, because the answer arrives only after the prompt is answered.
        String denied = post(PLUGIN, "requestPermissions", "{}");
        answerPrompt(false);
        assertEquals("denied", answer(denied).getJSONObject("data").getString("receive"));

        String granted = post(PLUGIN, "requestPermissions", "{}");
        answerPrompt(true);
        assertEquals("granted", answer(granted).getJSONObject("data").getString("receive"));

        // Once granted, the answer comes at once, without a prompt.
        assertEquals("granted", call(PLUGIN, "requestPermissions", "{}").getJSONObject("data").getString("receive"));
        // No permission prompt was started for the last request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("granted", call(PLUGIN, "checkPermissions", "{}").getJSONObject("data").getString("receive"));
    }

    /** The user answers the system's permission prompt. */
    private void answerPrompt(boolean grant) {
        idle();
        // The system prompt appears as an activity started for result, carrying the requested
        // permission names.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, permissions[0]);
        // The permission is granted on the application as well as reported in the result, so later
        // permission checks agree with the answer.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void theActivitysStartAndStopSetTheForegroundFlag() {
        // The base class's setup has already started the activity, so the flag is set from the
        // outset.
        assertTrue(PushNotificationsPlugin.isAppInForeground);
        controller.pause().stop();
        assertFalse(PushNotificationsPlugin.isAppInForeground);
        controller.start();
        assertTrue(PushNotificationsPlugin.isAppInForeground);
    }
}
