/*
 * Lists the four "type" strings a push payload may carry; each constant holds the exact wire
 * string that getValue returns.
 */
package com.torsaro.plugins.push_notifications;

/**
 * The "type" field of a push payload.
 */
public enum NotificationType {
    INCOMING_CALL("incoming_call"),
    CALL_MISSED("call_missed"),
    CMAIL("cmail"),
    CWC_REQUEST("cwc_request");

    private final String value;

    NotificationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
