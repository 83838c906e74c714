/*
 * Extends FileProvider so a content URI can carry its own MIME type in a mimeType query parameter.
 * getType returns that value when it is present and non-empty, and otherwise defers to
 * FileProvider's normal lookup.
 */
package com.torsaro.plugins.utils;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

public class CapacitorUtilsFileProvider extends FileProvider {
    public static final String MIME_TYPE_QUERY_PARAMETER = "mimeType";

    @Override
    public @Nullable String getType(@NonNull Uri uri) {
        String requestedMimeType = uri.getQueryParameter(MIME_TYPE_QUERY_PARAMETER);
        if (requestedMimeType != null && !requestedMimeType.isEmpty()) {
            return requestedMimeType;
        }

        return super.getType(uri);
    }
}
