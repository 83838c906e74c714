/*
 * Moves files between app storage and shared locations and reports each outcome as a
 * success/reason object built by buildResult. downloadFile copies a file under the app's files
 * directory into the public Downloads collection through MediaStore. copyFileToClipboard puts a
 * provider content URI for such a file on the clipboard. importCurrentClipboardFile copies the
 * first content URI on the clipboard into a uniquely named file under cache/clipboard-imports, and
 * deleteClipboardImport removes only files inside that directory. Instances are built per request
 * and hold that request's path, name and MIME type.
 */
package com.torsaro.plugins.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// noinspection ResultOfMethodCallIgnored
public class FileManager {
    /**
     * Buffer size of 8 KiB, shared by both stream copies.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
    /**
     * Appended to the package name to form the FileProvider authority; it must match the authority
     * the provider is registered under, or getUriForFile fails.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".capacitorutils.fileprovider";

    private final Context context;
    private final String filePath;
    private final String fileName;
    private final String mimeType;

    public FileManager(final Context context, final String filePath, final String fileName, final String mimeType) {
        this.context = context;
        this.filePath = filePath;
        this.fileName = fileName;
        // A null MIME type becomes an empty string, which copyFileToClipboard rejects as blank and
        // downloadFile passes to MediaStore unchanged.
        this.mimeType = mimeType != null ? mimeType : "";
    }

    /**
     * Every result carries success and reason; reason is the empty string on success.
     */
    public static JSObject buildResult(boolean success, String reason) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("reason", reason);
        return result;
    }

    public JSObject downloadFile() {
        if (filePath == null) {
            return buildResult(false, "File path is required");
        }

        if (fileName == null) {
            return buildResult(false, "File name is required.");
        }

        String cleanPath;

        if (filePath.startsWith("file://")) {
            cleanPath = filePath.substring(7);
        } else {
            cleanPath = filePath;
        }

        // The path is tried as given first, then relative to the files directory: "docs/a.pdf"
        // resolves to filesDir/docs/a.pdf when it does not exist relative to the working
        // directory.
        File internalFile = new File(cleanPath);
        if (!internalFile.exists()) {
            internalFile = new File(context.getFilesDir(), cleanPath);

            if (!internalFile.exists()) {
                return buildResult(false, "Source file not found: " + cleanPath);
            }
        }

        // Canonicalising resolves ".." segments and symbolic links before the prefix check, so
        // filesDir/../other is rejected even though its raw text starts with the files directory.
        try {
            internalFile = internalFile.getCanonicalFile();
            final String appFilesDirectory = context.getFilesDir().getCanonicalFile().getPath();
            final String canonicalPath = internalFile.getPath();

            // Appending the separator keeps a sibling such as "files2" from passing as a child of
            // "files"; the directory itself is accepted.
            if (!canonicalPath.equals(appFilesDirectory) && !canonicalPath.startsWith(appFilesDirectory + File.separator)) {
                return buildResult(false, "Only app-private files are supported");
            }
        } catch (final Exception e) {
            return buildResult(false, "Error saving file: " + e.getMessage());
        }

        final ContentResolver contentResolver;
        final ContentValues contentValues;
        final Uri downloadUri;

        try {
            contentResolver = context.getContentResolver();
            contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps until the
            // copy finishes and the flag is cleared.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            downloadUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        } catch (final Exception e) {
            return buildResult(false, "Error saving file: " + e.getMessage());
        }

        // insert can return null without throwing; no record exists then, so nothing needs
        // deleting.
        if (downloadUri == null) {
            return buildResult(false, "Failed to create new MediaStore record");
        }

        try (InputStream in = new FileInputStream(internalFile);
             OutputStream out = contentResolver.openOutputStream(downloadUri)) {

            // The MediaStore record already exists at this point, so the failure paths in this
            // block delete it before returning.
            if (out == null) {
                contentResolver.delete(downloadUri, null, null);
                return buildResult(false, "Failed to open output stream");
            }

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } catch (final Exception e) {
            // If the cleanup delete itself throws, its message is returned in place of the copy
            // error.
            try {
                contentResolver.delete(downloadUri, null, null);
            } catch (final Exception deleteError) {
                return buildResult(false, "Error saving file: " + deleteError.getMessage());
            }
            return buildResult(false, "Error copying file: " + e.getMessage());
        }

        // Clearing IS_PENDING publishes the finished file; if this update throws, the entry stays
        // in place and a failure is returned.
        try {
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(downloadUri, contentValues, null, null);

            return buildResult(true, "");
        } catch (final Exception e) {
            return buildResult(false, "Error saving file: " + e.getMessage());
        }
    }

    public JSObject copyFileToClipboard() {
        if (filePath == null || filePath.trim().isEmpty()) {
            return buildResult(false, "File path is required");
        }

        if (fileName == null || fileName.trim().isEmpty()) {
            return buildResult(false, "File name is required");
        }

        if (mimeType == null || mimeType.trim().isEmpty()) {
            return buildResult(false, "MIME type is required");
        }

        // Content URIs are rejected before any lookup, because only filesystem paths can be
        // checked against the files directory.
        if (filePath.startsWith("content://")) {
            return buildResult(false, "Content URI paths are not supported");
        }

        String cleanPath;

        if (filePath.startsWith("file://")) {
            cleanPath = filePath.substring(7);
        } else {
            cleanPath = filePath;
        }

        final String cleanMimeType = mimeType.trim();

        try {
            File internalFile = new File(cleanPath);

            // Uses the same lookup order as downloadFile: the path as given, then relative to the
            // files directory.
            if (!internalFile.exists()) {
                internalFile = new File(context.getFilesDir(), cleanPath);
            }

            if (!internalFile.exists()) {
                return buildResult(false, "Source file not found: " + cleanPath);
            }

            if (!internalFile.isFile()) {
                return buildResult(false, "Source path is not a file: " + cleanPath);
            }

            if (!internalFile.canRead()) {
                return buildResult(false, "Source file is not readable: " + cleanPath);
            }

            // Canonical path check, as in downloadFile, so links or ".." cannot point the
            // clipboard URI outside the files directory.
            final File canonicalFile = internalFile.getCanonicalFile();
            final String appFilesDirectory = context.getFilesDir().getCanonicalFile().getPath();
            final String canonicalPath = canonicalFile.getPath();

            if (!canonicalPath.equals(appFilesDirectory) && !canonicalPath.startsWith(appFilesDirectory + File.separator)) {
                return buildResult(false, "Only app-private files are supported");
            }

            final String authority = context.getPackageName() + FILE_PROVIDER_SUFFIX;
            // The display-name overload makes the provider report fileName as the URI's name
            // instead of the on-disk name.
            Uri providerUri = FileProvider.getUriForFile(context, authority, canonicalFile, fileName);
            // CapacitorUtilsFileProvider.getType returns this query parameter, so apps reading the
            // URI see the caller's type rather than one guessed from the extension.
            final Uri fileUri = providerUri.buildUpon()
                    .appendQueryParameter(CapacitorUtilsFileProvider.MIME_TYPE_QUERY_PARAMETER, cleanMimeType)
                    .build();

            final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return buildResult(false, "Clipboard service is unavailable");
            }

            // The clip label is fileName and its description lists only the trimmed MIME type;
            // resolveClipboardFileName can read this label back when a provider gives no display
            // name.
            final ClipData clip = new ClipData(fileName, new String[]{cleanMimeType}, new ClipData.Item(fileUri));
            clipboardManager.setPrimaryClip(clip);

            return buildResult(true, "");
        } catch (final Exception e) {
            return buildResult(false, "Error copying file reference: " + e.getMessage());
        }
    }

    private JSObject importClipboardUri(String clipboardUri) {
        if (clipboardUri == null || clipboardUri.trim().isEmpty()) {
            return buildResult(false, "Clipboard URI is required");
        }

        final Uri sourceUri = Uri.parse(clipboardUri);
        final String scheme = sourceUri.getScheme();

        // equalsIgnoreCase also fails for a null scheme, so URIs without a scheme are rejected
        // here.
        if (!"content".equalsIgnoreCase(scheme)) {
            return buildResult(false, "Only content URIs are supported");
        }

        final ContentResolver contentResolver;
        final String resolvedFileName;
        final String resolvedMimeType;
        final File targetDirectory;
        final File targetFile;
        final InputStream input;

        try {
            contentResolver = context.getContentResolver();
            // Name and type are resolved before copying, from the provider first and then from the
            // current clip.
            resolvedFileName = resolveClipboardFileName(sourceUri);
            resolvedMimeType = resolveClipboardMimeType(contentResolver, sourceUri);
            targetDirectory = new File(context.getCacheDir(), "clipboard-imports");
            // Fails only if the directory is missing and mkdirs cannot create it.
            if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
                return buildResult(false, "Failed to create clipboard import directory");
            }
            // A random UUID name keeps repeated imports of the same source from overwriting each
            // other; the original name is returned separately.
            targetFile = new File(targetDirectory, UUID.randomUUID().toString());
            input = contentResolver.openInputStream(sourceUri);
        } catch (final Exception e) {
            return buildResult(false, "Error importing clipboard file: " + e.getMessage());
        }

        // Wrapping input in try-with-resources closes it on every path. FileOutputStream has
        // already created the target, so a null input deletes it.
        try (InputStream in = input; OutputStream out = new FileOutputStream(targetFile)) {
            if (in == null) {
                targetFile.delete();
                return buildResult(false, "Failed to open clipboard URI");
            }

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } catch (final Exception e) {
            // A partial copy is deleted, so a failed import leaves no file behind.
            targetFile.delete();
            return buildResult(false, "Error importing clipboard file: " + e.getMessage());
        }

        try {
            final JSObject result = buildResult(true, "");
            result.put("filePath", Uri.fromFile(targetFile).toString());
            result.put("fileName", resolvedFileName);
            result.put("mimeType", resolvedMimeType);
            // size is the byte length of the copy on disk.
            result.put("size", targetFile.length());
            return result;
        } catch (final Exception e) {
            return buildResult(false, "Error importing clipboard file: " + e.getMessage());
        }
    }

    public JSObject importCurrentClipboardFile() {
        final ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return buildResult(false, "Clipboard service is unavailable");
        }

        if (!clipboardManager.hasPrimaryClip()) {
            return buildResult(false, "Clipboard is empty");
        }

        final ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return buildResult(false, "Clipboard is empty");
        }

        for (int i = 0; i < clip.getItemCount(); i++) {
            final Uri itemUri = clip.getItemAt(i).getUri();
            if (itemUri != null && "content".equalsIgnoreCase(itemUri.getScheme())) {
                return importClipboardUri(itemUri.toString());
            }
        }

        return buildResult(false, "Clipboard does not contain a supported content URI");
    }

    public JSObject deleteClipboardImport(String clipboardImportPath) {
        if (clipboardImportPath == null || clipboardImportPath.trim().isEmpty()) {
            return buildResult(false, "Clipboard import file path is required");
        }

        try {
            String targetPath = clipboardImportPath;
            if (targetPath.startsWith("file://")) {
                targetPath = Uri.parse(targetPath).getPath();
            }

            if (targetPath == null || targetPath.isEmpty()) {
                return buildResult(false, "Clipboard import file path is invalid");
            }

            // Both paths are canonicalised so ".." or links cannot reach outside the import
            // directory. Unlike the files-directory checks, the directory itself is not accepted,
            // only entries beneath it.
            final File importDirectory = new File(context.getCacheDir(), "clipboard-imports").getCanonicalFile();
            final File target = new File(targetPath).getCanonicalFile();
            final String importDirectoryPath = importDirectory.getPath();
            final String targetPathCanonical = target.getPath();

            if (!targetPathCanonical.startsWith(importDirectoryPath + File.separator)) {
                return buildResult(false, "Only clipboard import files can be deleted");
            }

            // A path that is already gone counts as success, so deleting the same import twice
            // returns success both times.
            if (!target.exists()) {
                return buildResult(true, "");
            }

            if (!target.isFile()) {
                return buildResult(false, "Clipboard import path is not a file");
            }

            if (!target.delete()) {
                return buildResult(false, "Failed to delete clipboard import file");
            }

            return buildResult(true, "");
        } catch (final Exception e) {
            return buildResult(false, "Error deleting clipboard import file: " + e.getMessage());
        }
    }

    /**
     * Chooses a name in order: the provider's DISPLAY_NAME column, then the current clip's label
     * if the clip contains this URI, then the URI's last path segment, and finally
     * "clipboard-file".
     */
    private String resolveClipboardFileName(Uri sourceUri) {
        ContentResolver contentResolver = context.getContentResolver();

        try (Cursor cursor = contentResolver.query(
                sourceUri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayNameIndex >= 0) {
                    String displayName = cursor.getString(displayNameIndex);
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        return displayName;
                    }
                }
            }
        } catch (Exception ignored) {
            // fall back to the clipboard label or the URI path
        }

        // Reached when the query throws or yields no usable name.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    // The label belongs to the whole clip, so any item matching this URI makes the
                    // label the name.
                    if (sourceUri.equals(clip.getItemAt(i).getUri())) {
                        ClipDescription description = clip.getDescription();
                        CharSequence label = description != null ? description.getLabel() : null;
                        if (label != null && label.length() > 0) {
                            return label.toString();
                        }
                    }
                }
            }
        }

        String lastPathSegment = sourceUri.getLastPathSegment();
        return lastPathSegment != null && !lastPathSegment.isEmpty() ? lastPathSegment : "clipboard-file";
    }

    /**
     * Uses the provider's reported type, then the clip description's first MIME type if the clip
     * contains this URI, and otherwise "application/octet-stream".
     */
    private String resolveClipboardMimeType(ContentResolver contentResolver, Uri sourceUri) {
        String mimeType = contentResolver.getType(sourceUri);
        if (mimeType != null && !mimeType.isEmpty()) {
            return mimeType;
        }

        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null) {
                ClipDescription description = clip.getDescription();
                if (description != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        // The description's first type is used whichever item matched, because
                        // ClipDescription holds types for the whole clip.
                        if (sourceUri.equals(clip.getItemAt(i).getUri()) && description.getMimeTypeCount() > 0) {
                            return description.getMimeType(0);
                        }
                    }
                }
            }
        }

        return "application/octet-stream";
    }
}
