/*
 * Defines four shared translation items, each built from a key prefix, and stores the chosen
 * language in the "translations" preferences file. saveLanguage stores the value of the Language
 * whose value matches the input. getLanguage maps the stored string back the same way, falling
 * back to EN, so it never returns null.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Objects;

public class TranslationsManager {
    public static final TranslationItem INCOMING_CALL_BODY =
            new TranslationItem("INCOMING_CALL_BODY_");
    public static final TranslationItem MISSED_CALL_BODY =
            new TranslationItem("MISSED_CALL_BODY_");
    public static final TranslationItem INCOMING_CMAIL_BODY =
            new TranslationItem("INCOMING_CMAIL_BODY_");
    public static final TranslationItem CWC_REQUEST_BODY =
            new TranslationItem("CWC_REQUEST_BODY_");

    public static void saveAll(Context context) {
        INCOMING_CALL_BODY.save(context);
        MISSED_CALL_BODY.save(context);
        INCOMING_CMAIL_BODY.save(context);
        CWC_REQUEST_BODY.save(context);
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("translations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Input matching no Language value, null included, is stored as EN's value, so this method
        // only ever writes a known value.
        editor.putString("language", Arrays.stream(Language.values()).filter((it) -> Objects.equals(it.getValue(), language)).findFirst().orElse(Language.EN).getValue());
        editor.apply();
    }

    public static Language getLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("translations", Context.MODE_PRIVATE);
        String storedLanguage = sharedPreferences.getString("language", Language.EN.getValue());
        // A missing key yields EN's value and therefore EN, and any unrecognised stored string
        // also falls back to EN.
        return Arrays.stream(Language.values()).filter((it) -> Objects.equals(it.getValue(), storedLanguage)).findFirst().orElse(Language.EN);
    }

}
