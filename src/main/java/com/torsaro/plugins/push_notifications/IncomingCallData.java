/*
 * Immutable, Serializable record of an incoming call's body, call id, caller first name and socket
 * ticket. It is made only through its Builder. The constructor replaces every null with the
 * matching DEFAULT_ constant, so no getter returns null. Being Serializable lets it travel as an
 * Intent extra.
 */
package com.torsaro.plugins.push_notifications;

import java.io.Serializable;

public class IncomingCallData implements Serializable {
    /**
     * Fallbacks for fields left unset or set to null on the Builder; all four are empty strings.
     */
    public static final String DEFAULT_BODY = "";
    public static final String DEFAULT_CALL_ID = "";
    public static final String DEFAULT_FROM_FIRST_NAME = "";
    public static final String DEFAULT_SOCKET_TICKET = "";

    private final String body;
    private final String callId;
    private final String fromFirstName;
    private final String socketTicket;

    /**
     * Example: new Builder().callId("42").build() yields getCallId() "42" while getBody(),
     * getFromFirstName() and getSocketTicket() all return "".
     */
    private IncomingCallData(Builder builder) {
        this.body = builder.body != null ? builder.body : DEFAULT_BODY;
        this.callId = builder.callId != null ? builder.callId : DEFAULT_CALL_ID;
        this.fromFirstName = builder.fromFirstName != null ? builder.fromFirstName : DEFAULT_FROM_FIRST_NAME;
        this.socketTicket = builder.socketTicket != null ? builder.socketTicket : DEFAULT_SOCKET_TICKET;
    }

    public String getBody() {
        return body;
    }

    public String getCallId() {
        return callId;
    }

    public String getFromFirstName() {
        return fromFirstName;
    }

    public String getSocketTicket() {
        return socketTicket;
    }

    /**
     * Mutable and unchecked: each setter overwrites the previous value and returns the same
     * builder for chaining.
     */
    public static class Builder {
        private String body;
        private String callId;
        private String fromFirstName;
        private String socketTicket;

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder fromFirstName(String fromFirstName) {
            this.fromFirstName = fromFirstName;
            return this;
        }

        public Builder socketTicket(String socketTicket) {
            this.socketTicket = socketTicket;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several objects.
         */
        public IncomingCallData build() {
            return new IncomingCallData(this);
        }
    }
}
