/*
 * Exercises the utility plugin's file and app calls through the bridge: the document-tree picker
 * and its persisted grant, copying app files into Downloads, the clipboard copy, import and delete
 * calls, and exitApp. Setup writes docs/report.pdf under the files directory and private.txt in
 * the cache; the cache file is what the refusals use as a file outside the allowed area. Downloads
 * and imports from a content row go through MediaStoreProvider, registered under the MediaStore
 * authority.
 */
package com.torsaro.plugins.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;

import com.torsaro.app.AppTestBase;
import com.torsaro.stubs.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

public class CapacitorUtilsPluginTest extends AppTestBase {
    private static final String PLUGIN = "CapacitorUtils";
    /**
     * The flags used when persisting a tree grant; releasing with the same flags drops it again.
     */
    private static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private ContentResolver resolver;
    private ClipboardManager clipboard;

    @Before
    public void setUpFiles() throws IOException {
        resolver = activity.getContentResolver();
        clipboard = activity.getSystemService(ClipboardManager.class);
        // report.pdf holds the six bytes of "report", the size the import test checks.
        new File(activity.getFilesDir(), "docs").mkdirs();
        Files.write(new File(activity.getFilesDir(), "docs/report.pdf").toPath(), "report".getBytes(UTF_8));
        // A cache file, used to show that the plugin refuses paths outside the files directory,
        // whether they are given as absolute paths or reached through "..".
        Files.write(new File(activity.getCacheDir(), "private.txt").toPath(), "cache".getBytes(UTF_8));
    }

    private JSONObject data(String method, String options) throws Exception {
        return call(PLUGIN, method, options).getJSONObject("data");
    }

    private String read(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void requestSAFPermKeepsThePickedTreeWhichIsSAFPermGrantedFollows() throws Exception {
        Uri other = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        // No persisted grant exists yet, so the answer is false.
        assertFalse(data("isSAFPermGranted", "{}").getBoolean("success"));
        // A grant on another tree does not count; only the tree picked through requestSAFPerm
        // does.
        resolver.takePersistableUriPermission(other, READ_WRITE);
        assertFalse(data("isSAFPermGranted", "{}").getBoolean("success"));

        String cancelled = post(PLUGIN, "requestSAFPerm", "{}");
        answerPicker(Activity.RESULT_CANCELED, null);
        assertFalse(answer(cancelled).getJSONObject("data").getBoolean("success"));

        String picked = post(PLUGIN, "requestSAFPerm", "{}");
        answerPicker(Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(answer(picked).getJSONObject("data").getBoolean("success"));
        assertTrue(data("isSAFPermGranted", "{}").getBoolean("success"));

        // Releasing the grant makes the check false again, so the check needs both the kept tree
        // and a live persisted grant on it.
        resolver.releasePersistableUriPermission(tree, READ_WRITE);
        assertFalse(data("isSAFPermGranted", "{}").getBoolean("success"));
    }

    /** The user answers the document-tree picker. */
    private void answerPicker(int resultCode, Intent result) {
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, resultCode, result);
    }

    @Test
    public void downloadFilesCopiesEachAppFileIntoDownloads() throws Exception {
        // The provider registered under the MediaStore authority receives the inserts, so the
        // Downloads rows can be read back.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String report = new File(activity.getFilesDir(), "docs/report.pdf").getPath();
        JSONObject answer = data("downloadFiles", "{\"files\":["
                + "{\"filePath\":\"docs/report.pdf\",\"fileName\":\"Report.pdf\",\"mimeType\":\"application/pdf\"},"
                + "{\"filePath\":\"file://" + report + "\",\"fileName\":\"Copy.pdf\",\"mimeType\":\"application/pdf\"}]}");

        assertEquals("Download", answer.getString("folderName"));
        for (int id = 1; id <= 2; id++) {
            assertTrue(answer.getJSONArray("results").getJSONObject(id - 1).getBoolean("success"));
            // The rows get ids 1 and 2 in insert order, matching the order of the files array.
            Uri download = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
            assertEquals("report", read(download));
            assertEquals("application/pdf", resolver.getType(download));
            try (Cursor row = resolver.query(download, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(id == 1 ? "Report.pdf" : "Copy.pdf", row.getString(0));
                // IS_PENDING is back to 0 once each copy is complete.
                assertEquals(0, row.getInt(1));
            }
        }
    }

    @Test
    public void downloadFilesGivesEachRefusedFileItsOwnFailure() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String cacheFile = new File(activity.getCacheDir(), "private.txt").getPath();
        // Five refusals in order: no path, no name, a missing source, an absolute cache path, and
        // a relative path climbing out into the cache.
        JSONArray results = data("downloadFiles", "{\"files\":[{\"fileName\":\"a\"}, {\"filePath\":\"docs/report.pdf\"},"
                + "{\"filePath\":\"missing.pdf\",\"fileName\":\"a\"}, {\"filePath\":\"" + cacheFile + "\",\"fileName\":\"a\"},"
                + "{\"filePath\":\"../cache/private.txt\",\"fileName\":\"a\"}]}").getJSONArray("results");

        String[] reasons = {"File path is required", "File name is required.", "Source file not found: missing.pdf",
                "Only app-private files are supported", "Only app-private files are supported"};
        // Each entry gets its own result; one failure does not stop the rest.
        assertEquals(reasons.length, results.length());
        for (int i = 0; i < reasons.length; i++) {
            assertFalse(results.getJSONObject(i).getBoolean("success"));
            assertEquals(reasons[i], results.getJSONObject(i).getString("reason"));
        }
        // An empty list answers with an empty results array, not with an error.
        assertEquals("{\"results\":[]}", data("downloadFiles", "{\"files\":[]}").toString());
    }

    /**
     * One test for the three clipboard calls: FileProvider keeps its roots for the process, and
     * Robolectric gives each test another files directory.
     */
    @Test
    public void aFileCopiedToTheClipboardIsImportedIntoTheCacheAndDeletedFromThere() throws Exception {
        assertEquals("Clipboard is empty", data("importCurrentClipboardFile", "{}").getString("reason"));
        String cacheFile = new File(activity.getCacheDir(), "private.txt").getPath();
        // A blank MIME type counts as missing; a padded one is trimmed, as the successful copy
        // below shows.
        assertEquals("MIME type is required", data("copyFileToSystemClipboard",
                "{\"filePath\":\"docs/report.pdf\",\"fileName\":\"a\",\"mimeType\":\" \"}").getString("reason"));
        assertEquals("Only app-private files are supported", data("copyFileToSystemClipboard",
                "{\"filePath\":\"" + cacheFile + "\",\"fileName\":\"a\",\"mimeType\":\"text/plain\"}").getString("reason"));

        assertTrue(data("copyFileToSystemClipboard",
                "{\"filePath\":\"docs/report.pdf\",\"fileName\":\"Report.pdf\",\"mimeType\":\" application/pdf \"}").getBoolean("success"));
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("Report.pdf", clip.getDescription().getLabel().toString());
        // The clip carries a content URI from the plugin's FileProvider rather than a file path.
        Uri uri = clip.getItemAt(0).getUri();
        assertEquals("com.torsaro.app.capacitorutils.fileprovider", uri.getAuthority());
        assertEquals("application/pdf", resolver.getType(uri));
        assertEquals("report", read(uri));

        JSONObject imported = data("importCurrentClipboardFile", "{}");
        assertEquals("Report.pdf", imported.getString("fileName"));
        assertEquals("application/pdf", imported.getString("mimeType"));
        // 6 is the byte length of "report".
        assertEquals(6, imported.getInt("size"));
        File file = new File(Uri.parse(imported.getString("filePath")).getPath());
        // Imports land in a clipboard-imports folder inside the cache.
        assertEquals(new File(activity.getCacheDir(), "clipboard-imports"), file.getParentFile());
        assertEquals("report", new String(Files.readAllBytes(file.toPath()), UTF_8));

        String delete = "{\"filePath\":\"" + imported.getString("filePath") + "\"}";
        assertTrue(data("deleteClipboardImport", delete).getBoolean("success"));
        assertFalse(file.exists());
        assertTrue("a file already gone counts as deleted", data("deleteClipboardImport", delete).getBoolean("success"));
        // Deletion is limited to that folder, and the refused cache file must still exist
        // afterwards.
        assertEquals("Only clipboard import files can be deleted",
                data("deleteClipboardImport", "{\"filePath\":\"" + cacheFile + "\"}").getString("reason"));
        assertTrue(new File(cacheFile).exists());
    }

    @Test
    public void anImportWithoutTheProvidersNameAndTypeTakesThemFromTheClip() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A row inserted without values has neither a display name nor a MIME type from the
        // provider.
        Uri nameless = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(nameless)) {
            out.write("notes".getBytes(UTF_8));
        }

        // The clip's label and MIME type fill in what the provider lacks.
        clipboard.setPrimaryClip(new ClipData("notes.txt", new String[]{"text/plain"}, new ClipData.Item(nameless)));
        JSONObject labelled = data("importCurrentClipboardFile", "{}");
        assertEquals("notes.txt", labelled.getString("fileName"));
        assertEquals("text/plain", labelled.getString("mimeType"));

        // With neither the provider nor the clip naming the file, the name becomes "1", the row id
        // at the end of its URI, and the type becomes application/octet-stream.
        clipboard.setPrimaryClip(new ClipData("", new String[0], new ClipData.Item(nameless)));
        JSONObject bare = data("importCurrentClipboardFile", "{}");
        assertEquals("1", bare.getString("fileName"));
        assertEquals("application/octet-stream", bare.getString("mimeType"));
        // 5 is the byte length of "notes".
        assertEquals(5, bare.getInt("size"));
    }

    @Test
    public void exitAppFinishesTheActivityAndRemovesItsTask() throws Exception {
        // An app task whose id matches the activity's task, so exitApp can find it and remove it.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo taskInfo = new ActivityManager.RecentTaskInfo();
        taskInfo.id = activity.getTaskId();
        shadowOf(task).setTaskInfo(taskInfo);
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));

        // Only posted, because the checks concern the activity, the task and the process rather
        // than an answer.
        post(PLUGIN, "exitApp", "{}");
        idle();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(task).isFinishedAndRemoved());
        // ShadowProcess records the kill of the test's own process instead of ending it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
