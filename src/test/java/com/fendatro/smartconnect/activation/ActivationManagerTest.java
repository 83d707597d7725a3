/*
 * Starts a local JDK HttpServer once for the class and, before each test, points the activation
 * URL in the "service_config_pref" preferences at it. Each test sets the body the server will
 * return, then calls activateCredential with a main-looper Handler that records a copy of every
 * message. activate() waits until a message with a negative what arrives, and the test checks the
 * code and object of the last message. The server also keeps the request body, so the credentials
 * that were sent can be checked.
 */
package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * How ActivationManager answers the activation server's reply: the messages it sends to the
 * handler given with the credentials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivationManagerTest {

    // One server for the class: ActivationManager and the service config it reads the URL from
    // are kept for the process once created.
    private static HttpServer server;
    /**
     * Written and read across the server thread and the test thread, hence volatile. reply must be
     * set before activate runs, because the server handler calls reply.getBytes.
     */
    private static volatile String reply;
    private static volatile String requestBody;
    /**
     * JUnit creates a new test instance per test, so each test starts with an empty list.
     */
    private final List<Message> messages = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/activate", exchange -> {
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before activateCredential reads the
        // config.
        context.getSharedPreferences("service_config_pref", 0).edit()
                .putString("sdk_activation_url",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/activate")
                .commit();
    }

    private void activate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a dispatched Message once handleMessage returns, so a copy
                // is kept for the assertions.
                Message copy = new Message();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        };
        ActivationManager.getInstance(context)
                .activateCredential(null, new ActivationConfig("jane", "secret", "example.com"), handler);
        // Idles the main looper so the handler receives queued messages, sleeping 50 ms between
        // rounds. It stops at the first negative what or after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !hasFinalMessage()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * In these tests a negative what marks the final message: -1 carries a status sent by the
     * server, -2 an unknown error.
     */
    private boolean hasFinalMessage() {
        for (Message m : messages)
            if (m.what < 0)
                return true;
        return false;
    }

    @Test
    public void rejectedReplyFailsWithTheServerStatus() throws Exception {
        reply = "{\"status\":\"INVALID_CREDENTIALS\"}";
        activate();

        // The first message has what 1 and comes before the final result.
        assertEquals(1, messages.get(0).what);
        Message last = messages.get(messages.size() - 1);
        assertEquals(-1, last.what);
        // The status string from the reply is passed through as the message object.
        assertEquals("INVALID_CREDENTIALS", last.obj);
        // the credentials went out as user@domain
        assertTrue(requestBody, requestBody.contains("jane@example.com"));
    }

    @Test
    public void unreadableReplyFailsAsUnknownError() throws Exception {
        // A body that is not JSON at all ends in the same -2 result as a JSON body without a
        // status.
        reply = "<html>gateway error</html>";
        activate();

        Message last = messages.get(messages.size() - 1);
        assertEquals(-2, last.what);
        assertEquals("UNKNOWN_ERROR", last.obj);
    }

    @Test
    public void replyWithoutStatusFailsAsUnknownError() throws Exception {
        reply = "{\"message\":\"service unavailable\"}";
        activate();

        Message last = messages.get(messages.size() - 1);
        assertEquals(-2, last.what);
        assertEquals("UNKNOWN_ERROR", last.obj);
    }
}
