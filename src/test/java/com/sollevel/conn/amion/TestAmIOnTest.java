package com.sollevel.conn.amion;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.util.AppParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * TestAmIOn's verdict on the reply of the AmIOn URL: the expected text means online, any other
 * page or a redirect means a walled garden. The AmIOn host is served on this machine through an
 * HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class TestAmIOnTest {

    private static final String PROXY_PORT = "conn.test.proxy.port";
    private HttpServer server;
    private ProxySelector savedSelector;
    private volatile int replyCode;
    private volatile String replyBody;
    private Context context;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = replyBody.getBytes(StandardCharsets.UTF_8);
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
        context = RuntimeEnvironment.getApplication();
        AppParams.setcontext(context);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(savedSelector);
        server.stop(0);
    }

    private TestAmIOn.INTERNET_STATUS verdict() throws InterruptedException {
        final BlockingQueue<TestAmIOn.INTERNET_STATUS> results = new ArrayBlockingQueue<>(1);
        TestAmIOn amIOn = new TestAmIOn();
        amIOn.registerCallback(new TestAmIOn.IAmIOnCallback() {
            @Override
            public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int requestId) {
                results.add(status);
            }
        });
        amIOn.testConnection(context, 1, 10);
        return results.poll(20, TimeUnit.SECONDS);
    }

    private String expectedText() {
        return Config.getInstance(context).getAmIOnList().get(0).getResponse();
    }

    @Test
    public void replyWithTheExpectedTextIsOnline() throws Exception {
        replyCode = 200;
        replyBody = "<html><body>" + expectedText() + "</body></html>";
        assertEquals(TestAmIOn.INTERNET_STATUS.CONNECTED, verdict());
    }

    @Test
    public void otherPageIsWalledGarden() throws Exception {
        replyCode = 200;
        replyBody = "<html><body>Please log in</body></html>";
        assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, verdict());
    }

    @Test
    public void redirectIsWalledGarden() throws Exception {
        replyCode = 302;
        replyBody = "";
        assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, verdict());
    }
}
