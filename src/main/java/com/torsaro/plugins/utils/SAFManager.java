/*
 * Keeps a single persisted document-tree grant for the plugin. requestPerm opens the system folder
 * picker, starting at a fixed folder on primary storage. The plugin's onSAFActivityResult passes
 * the result to onActivityResult, which on success takes read/write access, releases every other
 * persisted grant and stores the chosen tree URI. isPermGranted reports true only while that
 * stored URI is still among the persisted grants. Each method reaches the plugin through
 * CapacitorUtilsPlugin.instance and reports a success flag through respond.
 */
package com.torsaro.plugins.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

public class SAFManager {

    /**
     * isPermGranted reads the tree URI that onActivityResultSuccess writes under this file and
     * key.
     */
    private static final String SHARED_PREFERENCES_NAME = "saf_manager";
    private static final String SHARED_PREFERENCES_TREE_URI_KEY = "tree_uri";

    public static void isPermGranted(PluginCall call) {

        CapacitorUtilsPlugin plugin = CapacitorUtilsPlugin.instance;

        List<UriPermission> urisPermitted = plugin.getContext().getContentResolver().getPersistedUriPermissions();

        // With no persisted grants at all, any stored URI is stale, so the preferences are not
        // consulted.
        if (urisPermitted.isEmpty()) {
            respond(call, false);
            return;
        }

        SharedPreferences sharedPreferences = plugin.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        String treeUriStr = sharedPreferences.getString(SHARED_PREFERENCES_TREE_URI_KEY, null);

        if (treeUriStr == null) {
            respond(call, false);
            return;
        }

        Uri treeUri = Uri.parse(treeUriStr);

        // Matching the stored URI, instead of accepting any grant, ignores grants this class did
        // not record.
        for (UriPermission uriPermission : urisPermitted) {

            if (uriPermission.getUri().equals(treeUri)) {
                respond(call, true);
                return;
            }

        }

        respond(call, false);

    }

    public static void requestPerm(PluginCall call) {

        CapacitorUtilsPlugin plugin = CapacitorUtilsPlugin.instance;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        Uri defaultUri = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Documents/TORSARO");

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultUri);

        // The callback name must match the @ActivityCallback method on the plugin, which forwards
        // the result to onActivityResult.
        plugin.startActivityForResult(call, intent, "onSAFActivityResult");
    }

    public static void onActivityResult(PluginCall call, ActivityResult result) {

        switch (result.getResultCode()) {
            case Activity.RESULT_OK: {
                onActivityResultSuccess(call, result);
                break;
            }
            case Activity.RESULT_CANCELED: {
                respond(call, false);
                break;
            }

        }

    }

    private static void onActivityResultSuccess(PluginCall call, ActivityResult result) {

        CapacitorUtilsPlugin plugin = CapacitorUtilsPlugin.instance;

        Intent data = result.getData();

        if (data == null || data.getData() == null) {
            respond(call, false);
            return;
        }

        Uri uri = data.getData();

        // Taking the persistable grant keeps access across restarts. It is taken before the
        // release loop so the loop finds it and spares it by equality.
        plugin.getContext().getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Only one grant is kept: those taken for earlier picks are released once the new one is held.
        for (UriPermission uriPermission : plugin.getContext().getContentResolver().getPersistedUriPermissions()) {
            if (!uriPermission.getUri().equals(uri)) {
                plugin.getContext().getContentResolver().releasePersistableUriPermission(
                        uriPermission.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        SharedPreferences sharedPreferences = plugin.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Written only after the grant is held, so a later isPermGranted finds the URI among the
        // persisted grants.
        sharedPreferences.edit().putString(SHARED_PREFERENCES_TREE_URI_KEY, uri.toString()).apply();

        respond(call, true);

    }

    /**
     * Failures also resolve rather than reject, so callers must check the success flag.
     */
    public static void respond(PluginCall call, boolean success) {
        JSObject result = new JSObject();
        result.put("success", success);
        call.resolve(result);
    }

}
