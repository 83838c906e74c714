/*
 * Exposes the CapacitorUtils plugin methods to the web layer. Storage-access permission calls are
 * delegated to SAFManager. File download, clipboard copy, clipboard import and import deletion
 * each build a FileManager for the request and resolve the call with its result object. The
 * constructor publishes the newest instance in a static field that SAFManager reads, so SAFManager
 * methods rely on a plugin having been constructed first.
 */
package com.torsaro.plugins.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CapacitorUtils")
public class CapacitorUtilsPlugin extends Plugin {

    /**
     * Set by the constructor to the most recently created plugin; SAFManager reads it to reach the
     * context and to start the picker activity.
     */
    public static CapacitorUtilsPlugin instance;

    private CapacitorUtils implementation = new CapacitorUtils();

    public CapacitorUtilsPlugin() {
        instance = this;
    }

    @PluginMethod
    public void isSAFPermGranted(PluginCall call) {
        SAFManager.isPermGranted(call);
    }

    /**
     * Receives the folder-picker result started by SAFManager.requestPerm, which names this method
     * as its callback.
     */
    @ActivityCallback
    private void onSAFActivityResult(PluginCall call, ActivityResult result) {
        SAFManager.onActivityResult(call, result);
    }

    @PluginMethod
    public void requestSAFPerm(PluginCall call) {
        SAFManager.requestPerm(call);
    }

    /**
     * Entries are processed independently: a failing entry adds a failure object and the loop
     * continues, so results holds one element per input entry, in input order.
     */
    @PluginMethod
    public void downloadFiles(PluginCall call) {
        JSONArray files = call.getArray("files");
        // An absent or empty files array resolves with an empty results list and, unlike the
        // normal path, with no folderName.
        if (files == null || files.length() == 0) {
            JSObject result = new JSObject();
            result.put("results", new JSArray());
            call.resolve(result);
            return;
        }

        JSArray results = new JSArray();

        for (int i = 0; i < files.length(); i++) {
            try {
                JSONObject fileToDownload = files.getJSONObject(i);

                // A null fallback lets FileManager.downloadFile report a missing path or name as a
                // failure result instead of throwing here.
                String filePath = fileToDownload.optString("filePath", null);
                String fileName = fileToDownload.optString("fileName", null);
                String mimeType = fileToDownload.optString("mimeType", null);
                FileManager fileManager = new FileManager(getContext(), filePath, fileName, mimeType);
                results.put(fileManager.downloadFile());
            } catch (Exception e) {
                results.put(FileManager.buildResult(false, "Error processing file: " + e.getMessage()));
            }
        }

        JSObject result = new JSObject();
        result.put("results", results);
        result.put("folderName", Environment.DIRECTORY_DOWNLOADS);
        call.resolve(result);
    }

    @PluginMethod
    public void copyFileToSystemClipboard(PluginCall call) {
        String filePath = call.getString("filePath");
        String fileName = call.getString("fileName");
        String mimeType = call.getString("mimeType");
        FileManager fileManager = new FileManager(getContext(), filePath, fileName, mimeType);
        call.resolve(fileManager.copyFileToClipboard());
    }

    @PluginMethod
    public void importCurrentClipboardFile(PluginCall call) {
        // Importing reads only the clipboard, so path, name and type are passed as null.
        FileManager fileManager = new FileManager(getContext(), null, null, null);
        call.resolve(fileManager.importCurrentClipboardFile());
    }

    @PluginMethod
    public void deleteClipboardImport(PluginCall call) {
        String filePath = call.getString("filePath");
        FileManager fileManager = new FileManager(getContext(), null, null, null);
        call.resolve(fileManager.deleteClipboardImport(filePath));
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // Removes this activity's task, then finishes any app task whose id matches it, then kills
        // the process.
        Activity activity = getActivity();
        activity.finishAndRemoveTask();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            int taskId = activity.getTaskId();
            for (ActivityManager.AppTask appTask : activityManager.getAppTasks()) {
                if (appTask.getTaskInfo().id == taskId) {
                    appTask.finishAndRemoveTask();
                }
            }
        }
        Process.killProcess(Process.myPid());
        call.resolve();
    }
}
