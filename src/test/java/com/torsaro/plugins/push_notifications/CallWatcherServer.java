/*
 * Runs a socket.io server on the loopback address with a "/callWatcher" namespace, serving both
 * long-polling and WebSocket transports through embedded Jetty. Each client connection queues its
 * auth payload, which a test reads with awaitConnectionAuth, and endCall broadcasts a "c:e" event
 * with a call id. The constructor starts the server, so url is valid as soon as construction
 * returns; close stops Jetty first and then shuts the engine down.
 */
package com.torsaro.plugins.push_notifications;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test fixture: a socket.io server on 127.0.0.1 in the call watcher's place. It keeps each
 * connection's auth and ends calls with the "c:e" event.
 */
final class CallWatcherServer implements AutoCloseable {
    private final EngineIoServer engineIo = new EngineIoServer();
    private final SocketIoNamespace namespace = new SocketIoServer(engineIo).namespace("/callWatcher");
    private final BlockingQueue<Object> connections = new LinkedBlockingQueue<>();
    /**
     * Port 0 lets the system pick a free port; url reads the port that was actually bound.
     */
    private final Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));

    CallWatcherServer() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder polling = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(request, response);
            }
        });
        polling.setAsyncSupported(true);
        context.addServlet(polling, "/socket.io/*");
        // WebSocket upgrade requests on the same path go to a Jetty handler wrapping the same
        // engine, so both transports share one set of sessions.
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, configuration) ->
                configuration.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engineIo)));
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);
        namespace.on("connection", arguments -> connections.add(((SocketIoSocket) arguments[0]).getConnectData()));
        jetty.start();
    }

    String url() {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    JSONObject awaitConnectionAuth() throws InterruptedException {
        // Returns null when no client connects within ten seconds, so a caller's getString then
        // fails with a NullPointerException instead of hanging.
        return (JSONObject) connections.poll(10, TimeUnit.SECONDS);
    }

    /**
     * With no room given, the event reaches every connected socket, so a client ringing for a
     * different call also receives it and has to compare the callId itself.
     */
    void endCall(String callId) throws JSONException {
        namespace.broadcast(null, "c:e", new JSONObject().put("callId", callId));
    }

    @Override
    public void close() throws Exception {
        // Jetty stops first, so no new requests reach the engine while it shuts down.
        jetty.stop();
        engineIo.shutdown();
    }
}
