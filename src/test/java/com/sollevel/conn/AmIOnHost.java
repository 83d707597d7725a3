package com.sollevel.conn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * The AmIOn host for tests, served on this machine: set as the HTTP proxy, it answers every plain
 * HTTP request with the reply last set; a 302 points to a portal page.
 */
public final class AmIOnHost {

    private static final String PROXY_PORT = "conn.test.proxy.port";
    private final HttpServer server;
    private final ProxySelector savedSelector;
    private volatile int replyCode;
    private volatile String replyBody;

    public AmIOnHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            if (replyCode == 302)
                exchange.getResponseHeaders().add("Location", "http://portal.invalid/login");
            exchange.sendResponseHeaders(replyCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The HTTP client keeps the selector it first saw, so the selector reads the port of the
        // current test's server from a system property.
        System.setProperty(PROXY_PORT, String.valueOf(server.getAddress().getPort()));
        savedSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", Integer.getInteger(PROXY_PORT))));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public void reply(int code, String body) {
        replyCode = code;
        replyBody = body;
    }

    public void stop() {
        ProxySelector.setDefault(savedSelector);
        server.stop(0);
    }
}
