package com.torsaro.plugins.push_notifications;

/**
 * A language code that keys the translation objects and that updateLanguage stores. EN is the
 * fallback.
 */
public enum Language {
    EN("en"),
    DE("de");

    private final String value;

    Language(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
