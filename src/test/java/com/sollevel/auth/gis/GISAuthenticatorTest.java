/*
 * Runs a real GISAuthenticator against a local com.sun HttpServer acting as the hotspot gateway,
 * starting each login from a prepared HttpResponse that holds the gateway page. Results come back
 * as OMAuthenticatorEvents collected by a subscriber. Each test waits for the first event, then
 * polls the authenticator's current state by name. setUp starts the server before baseUrl is
 * known, and the handlers read baseUrl only when a request arrives. tearDown uninitializes the
 * authenticator before stopping the server.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.AppParams;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The GIS authenticator's run through its states: the gateway's redirect reply is looked up, the
 * credentials are posted to the login URL it names, and the gateway's authentication reply ends
 * in success or failure, reported to the connection manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GISAuthenticatorTest {

    private HttpServer gateway;
    private String baseUrl;
    private GISAuthenticator authenticator;
    /**
     * Filled by the subscriber registered in setUp. Tests read only its first entry, and JUnit's
     * new instance per test gives each test a fresh list.
     */
    private final List<AuthNotification> notifications = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A gateway that accepts the user "good@example.com" and rejects every other.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/login", exchange -> {
            String body = read(exchange.getRequestBody());
            // The credential post is URL-encoded, so the '@' arrives as %40. The accepted user
            // gets ResponseCode 50 plus a LogoffURL under baseUrl; any other user gets 100 and no
            // LogoffURL.
            boolean accepted = body.contains("UserName=good%40example.com");
            String reply = "<html><!--<WISPAccessGatewayParam><AuthenticationReply>"
                    + "<MessageType>120</MessageType><ResponseCode>" + (accepted ? 50 : 100) + "</ResponseCode>"
                    + (accepted ? "<LogoffURL>" + baseUrl + "/logoff</LogoffURL>" : "")
                    + "</AuthenticationReply></WISPAccessGatewayParam>--></html>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A portal page whose meta refresh leads back to itself.
        gateway.createContext("/wait", exchange -> {
            byte[] bytes = metaRefresh(baseUrl + "/wait").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        gateway.start();
        // Port 0 let the system pick the port, which is known only after binding. That is why the
        // handlers build URLs from this field at request time.
        baseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort();

        // What the SDK's initialization hands the static helpers.
        Context context = RuntimeEnvironment.getApplication();
        AppParams.setcontext(context);
        EventCenter.getInstance().initialize(context);
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, new OMEventReceiver<OMAuthenticatorEvent>() {
            @Override
            public void onEvent(OMAuthenticatorEvent event) {
                notifications.add(event.getAuthNotification());
            }
        });

        authenticator = new GISAuthenticator(context);
        authenticator.setAccumulator(new OMAccumulator("Authentication"));
        authenticator.setConnectionFlowAccumulator(new OMAccumulator("LoginInfo"));
        authenticator.setAllowedInSecureLogin(true);
        authenticator.initialize();
    }

    @After
    public void tearDown() {
        authenticator.uninitialize();
        gateway.stop(0);
    }

    @Test
    public void acceptedCredentialsEndInSuccess() throws Exception {
        authenticator.setUserCreds("good@example.com", "secret", false);
        // The redirect reply names baseUrl/login as LoginURL with ResponseCode 0. The accepted
        // post returns 50, which the test expects to surface as 17050, with the logoff and login
        // URLs kept on the authenticator.
        authenticator.login(loginInfo(redirectReply(0)));

        AuthNotification notification = awaitNotification();
        assertEquals(17050, notification.getResponseCode());
        assertEquals(baseUrl + "/logoff", authenticator.getLogOffURL());
        assertEquals(baseUrl + "/login", authenticator.getLoginUrl());
        assertEquals("DoneAuthenticatingState", awaitState("DoneAuthenticatingState"));
    }

    @Test
    public void rejectedCredentialsEndInFailure() throws Exception {
        authenticator.setUserCreds("bad@example.com", "secret", false);
        authenticator.login(loginInfo(redirectReply(0)));

        // The gateway's 100 is expected to reach the subscriber as 17100, in a GisAuthNotification
        // whose NAI string is the posted user name.
        GisAuthNotification notification = (GisAuthNotification) awaitNotification();
        assertEquals(17100, notification.getResponseCode());
        assertEquals("bad@example.com", notification.getNAIString());
        assertEquals("IdleState", awaitState("IdleState"));
    }

    @Test
    public void gatewayWithoutAuthenticationServerFailsTheLookup() throws Exception {
        authenticator.setUserCreds("good@example.com", "secret", false);
        // Here the redirect reply itself carries ResponseCode 105, and the lookup is expected to
        // end with 17105 and a return to IdleState.
        authenticator.login(loginInfo(redirectReply(105)));

        AuthNotification notification = awaitNotification();
        assertEquals(17105, notification.getResponseCode());
        assertEquals("IdleState", awaitState("IdleState"));
    }

    @Test
    public void portalRefreshingToItselfFailsTheLookup() throws Exception {
        authenticator.setUserCreds("good@example.com", "secret", false);
        // The starting page is a meta refresh to /wait, and /wait refreshes to itself again. The
        // authenticator is expected to give up on this loop with 17502.
        authenticator.login(loginInfo(metaRefresh(baseUrl + "/wait")));

        AuthNotification notification = awaitNotification();
        assertEquals(17502, notification.getResponseCode());
        assertEquals("IdleState", awaitState("IdleState"));
    }

    private static String metaRefresh(String url) {
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + url + "\"></head>"
                + "<body>Please wait</body></html>";
    }

    private String redirectReply(int responseCode) {
        return "<html><body><!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<WISPAccessGatewayParam><Redirect>"
                + "<AccessProcedure>1.0</AccessProcedure><AccessLocation>cafe-1</AccessLocation>"
                + "<LocationName>Cafe</LocationName><LoginURL>" + baseUrl + "/login</LoginURL>"
                + "<AbortLoginURL>" + baseUrl + "/abort</AbortLoginURL>"
                + "<MessageType>100</MessageType><ResponseCode>" + responseCode + "</ResponseCode>"
                + "</Redirect></WISPAccessGatewayParam>--></body></html>";
    }

    private GisLoginInfo loginInfo(String gatewayPage) {
        // The response is recorded as coming from baseUrl/start with status 200, and its body is
        // the given gateway page.
        HttpResponse response = new HttpResponse(baseUrl + "/start");
        response.setResponseCode(200);
        response.setResponseBody(gatewayPage);
        return new GisLoginInfo("Cafe", response, "", null, null, new ArrayList<>());
    }

    private AuthNotification awaitNotification() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds. Each pass runs the main looper so work queued there can
        // progress, then sleeps 20 ms.
        while (notifications.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The ternary avoids an IndexOutOfBoundsException when nothing arrived, so the failure
        // message names the missing notification instead.
        assertNotNull("no notification from the authenticator", notifications.isEmpty() ? null : notifications.get(0));
        return notifications.get(0);
    }

    private String awaitState(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // Polls every 10 ms for at most 2 seconds without running the main looper. It returns the
        // state actually reached, so a mismatch shows in the caller's assertEquals.
        while (!name.equals(authenticator.getCurrentState().getName()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return authenticator.getCurrentState().getName();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Stops when read returns -1 at the end of the request body. A blocking read into this
        // non-empty buffer does not return 0, so the loop ends only at end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
