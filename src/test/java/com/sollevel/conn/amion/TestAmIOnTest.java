/*
 * Checks how TestAmIOn judges the page fetched from the AmIOn URL. Each test starts an AmIOnHost,
 * whose default proxy selector sends the request to a local server, then sets that server's reply
 * and reads the single status that TestAmIOn reports. The expected text embedded in a larger HTML
 * page counts as online, and both another page and a 302 count as a walled garden.
 */
package com.sollevel.conn.amion;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.AmIOnHost;
import com.sollevel.data.Config;
import com.sollevel.util.AppParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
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

    private AmIOnHost host;
    private Context context;

    @Before
    public void setUp() throws IOException {
        host = new AmIOnHost();
        context = RuntimeEnvironment.getApplication();
        AppParams.setcontext(context);
    }

    @After
    public void tearDown() {
        // Stopping the host restores the proxy selector saved when it was built, so later tests do
        // not go through this test's server.
        host.stop();
    }

    private TestAmIOn.INTERNET_STATUS verdict() throws InterruptedException {
        // With capacity 1, a second callback would make add throw. poll returns null after 20
        // seconds without a callback, so a missing verdict fails the assertion as null.
        final BlockingQueue<TestAmIOn.INTERNET_STATUS> results = new ArrayBlockingQueue<>(1);
        TestAmIOn amIOn = new TestAmIOn();
        amIOn.registerCallback(new TestAmIOn.IAmIOnCallback() {
            @Override
            public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int requestId) {
                // The request id is ignored, because each test makes only one request.
                results.add(status);
            }
        });
        amIOn.testConnection(context, 1, 10);
        return results.poll(20, TimeUnit.SECONDS);
    }

    private String expectedText() {
        // The first AmIOn entry's expected response, which the online case wraps in markup so the
        // check must find it inside the body.
        return Config.getInstance(context).getAmIOnList().get(0).getResponse();
    }

    @Test
    public void replyWithTheExpectedTextIsOnline() throws Exception {
        host.reply(200, "<html><body>" + expectedText() + "</body></html>");
        assertEquals(TestAmIOn.INTERNET_STATUS.CONNECTED, verdict());
    }

    @Test
    public void otherPageIsWalledGarden() throws Exception {
        host.reply(200, "<html><body>Please log in</body></html>");
        assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, verdict());
    }

    @Test
    public void redirectIsWalledGarden() throws Exception {
        // For a 302, AmIOnHost adds a Location header pointing to a portal page, and the body
        // stays empty.
        host.reply(302, "");
        assertEquals(TestAmIOn.INTERNET_STATUS.WALLED_GARDEN, verdict());
    }
}
