/*
 * Keeps the plugin's backend settings (backend token, API URL, socket URL and device id) as
 * strings in one SharedPreferences file. Every setter opens the file, writes one key and commits
 * with apply, which updates memory at once and writes to disk in the background. Every getter
 * opens the file again, so a read right after a write sees the new value. Plugin methods and
 * TokenService write these values; TokenService reads the token and the device id.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the "TORSARO" preferences file. Getters return "" when a value is unset, and
 * storing null removes the key, so getters never return null.
 */
public class StorageService {

    private static final String GENERAL_NAME = "TORSARO";

    // KEYS
    private static final String BACKEND_TOKEN_KEY = "BACKEND_TOKEN";

    private static final String API_URL_KEY = "API_URL";

    private static final String SOCKET_URL_KEY = "SOCKET_URL";

    private static final String DEVICE_ID_KEY = "DEVICE_ID";

    /** BACKEND TOKEN **/
    public static void updateBackendToken(Context ctx, String token) {
        // Holds the token that the backend has acknowledged; TokenService compares each fresh FCM
        // token with it.
        SharedPreferences prefs = ctx
            .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BACKEND_TOKEN_KEY, token);
        editor.apply();
    }

    public static String getBackendToken(Context ctx) {
        SharedPreferences prefs = ctx
            .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        // The "" default means no token has been acknowledged yet. It differs from any fetched
        // token, so the first fetch reports "" as the old token.
        return prefs.getString(BACKEND_TOKEN_KEY, "");
    }

    /** API_URL **/
    public static void updateApiUrl(Context ctx, String apiUrl) {
        // The plugin rejects null and empty URLs before it calls this.
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(API_URL_KEY, apiUrl);
        editor.apply();
    }

    public static String getApiUrl(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        return prefs.getString(API_URL_KEY, "");
    }

    /** SOCKET_URL **/
    public static void updateSocketUrl(Context ctx, String socketUrl) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SOCKET_URL_KEY, socketUrl);
        editor.apply();
    }
    /**
     * Returns "" until updateSocketUrl has first been called.
     */
    public static String getSocketUrl(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SOCKET_URL_KEY, "");
    }

    /** DEVICE_ID **/
    public static void updateDeviceId(Context ctx, String deviceId) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_ID_KEY, deviceId);
        editor.apply();
    }
    /**
     * Read by TokenService before each token upload; returns "" until the plugin stores a device
     * id.
     */
    public static String getDeviceId(Context ctx) {
        SharedPreferences prefs = ctx
                .getSharedPreferences(GENERAL_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DEVICE_ID_KEY, "");
    }


}
