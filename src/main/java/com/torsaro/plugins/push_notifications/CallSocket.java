/*
 * Watches one call for its end over a socket.io connection to the "/callWatcher" namespace on the
 * stored socket server. It signs in with the ticket, call id and device id, and runs the given
 * callback when a "c:e" event names the same call. At most one socket is held at a time: watch
 * always calls stop first, and stop drops the reference.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class CallSocket {
    private static final String CALL_END_EVENT = "c:e";
    private static final String CALL_NAMESPACE = "/callWatcher";

    private final Context context;
    private Socket socket;

    CallSocket(Context context) {
        // Keeps the application context rather than the caller's, so a Service or Activity passed
        // in is not held by this object.
        this.context = context.getApplicationContext();
    }

    /**
     * Precondition: socketTicket must be non-null, since isEmpty is called on it directly; callId
     * may be anything and is compared against the event payload later.
     */
    void watch(String callId, String socketTicket, Runnable onEnded) {
        stop();
        String socketServer = StorageService.getSocketUrl(context);
        String deviceId = StorageService.getDeviceId(context);

        // The earlier socket is already stopped at this point, so an empty server, ticket or
        // device id leaves nothing watching and onEnded is never run.
        if (socketServer.isEmpty() || socketTicket.isEmpty() || deviceId.isEmpty()) {
            return;
        }

        Map<String, String> auth = new HashMap<>();
        auth.put("ticket", socketTicket);
        auth.put("callId", callId);
        auth.put("deviceId", deviceId);

        IO.Options options = new IO.Options();
        options.auth = auth;
        // forceNew gives this watch its own connection instead of a cached one for the same URL,
        // so disconnecting in stop affects only this socket.
        options.forceNew = true;

        try {
            socket = IO.socket(socketServer + CALL_NAMESPACE, options);
        } catch (URISyntaxException error) {
            Log.e("PushNotifications", "Call socket URL is invalid", error);
            return;
        }

        // The listener runs on the socket client's event thread, so onEnded runs there too and not
        // on the main thread.
        socket.on(CALL_END_EVENT, arguments -> {
            if (arguments.length == 0) {
                return;
            }
            Object argument = arguments[0];
            // Only the first argument is read; an event is ignored unless it is a JSON object
            // whose callId equals the watched id.
            if (argument instanceof JSONObject payload && callId.equals(payload.optString("callId"))) {
                onEnded.run();
            }
        });
        // The listener is registered before connect, so an end event that arrives right after
        // connecting is not missed.
        socket.connect();
    }

    /**
     * Safe to call repeatedly: once the socket is nulled, a later call returns at once.
     */
    void stop() {
        if (socket == null) {
            return;
        }
        socket.disconnect();
        socket = null;
    }
}
