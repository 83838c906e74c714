/*
 * Holds one translatable string per Language. assignFields fills it from a JS object, and save
 * persists it to the "translations" preferences under the prefix plus the language code. get
 * serves the in-memory value, reloads every language from preferences when the requested one is
 * missing or empty, and fills %{key} placeholders.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

public class TranslationItem {

    /**
     * Separates items that share the preferences file: each key is prefix + language.getValue().
     */
    private final String prefix;
    public Map<Language, String> map = new HashMap<>();

    public TranslationItem(final String prefix) {
        this.prefix = prefix;
    }

    public void assignFields(final JSObject translationObj) {
        for(final var language: Language.values()) {
            // A language absent from the object maps to null; save then removes that language's
            // stored key, because putString with null removes the key.
            final var translation = translationObj.getString(language.getValue());
            this.map.put(language, translation);
        }
    }



    public String get(
        final Context context,
        final Language language,
        final HashMap<String, String> placeholderMap
    ) {
        String translation = this.map.get(language);

        // The reload replaces every language entry, and keys never stored become "", so after it
        // get returns "" rather than null for an unset language.
        if (translation == null || translation.isEmpty()) {
            this.getFromPreferences(context);
        }

        translation = this.map.get(language);

        if (translation == null) {
            return "";
        }

        if (placeholderMap == null) {
            return translation;
        }

        String finalResult = translation;
        // Each "%{key}" occurrence is replaced literally. Example: "%{first_name} called" with
        // first_name → "Sam" gives "Sam called"; placeholders without an entry stay as written.
        for (Map.Entry<String, String> entry : placeholderMap.entrySet()) {

            finalResult = finalResult.replace(
                "%{" + entry.getKey() + "}",
                entry.getValue()
            );
        }
        return finalResult;
    }

    public void save(final Context context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "translations",
                    Context.MODE_PRIVATE
            );
        final SharedPreferences.Editor editor = prefs.edit();
        for(final var language: Language.values()) {
            final var translation = this.map.get(language);
            editor.putString(this.prefix + language.getValue(), translation);
        }
        editor.apply();
    }

    /**
     * Keys that were never stored load as "", so every language gets a non-null entry.
     */
    public void getFromPreferences(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
            "translations",
            Context.MODE_PRIVATE
        );
        for(final var language: Language.values()) {
            final var translation = prefs.getString(this.prefix + language.getValue(), "");
            this.map.put(language, translation);
        }
    }
}
