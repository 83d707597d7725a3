/*
 * Runs a local HTTP server with a finder path and a login path, gives their URLs to the SDK
 * through a service-config job, then calls doProvision with a profile id. Each request is recorded
 * as one line of text, and each PROVISION_COMPLETED event is kept. The tests can then check the
 * order and bodies of the requests and that exactly one result arrived. startServer has to run
 * before doProvision because it sets up the event center, the subscription, the online state and
 * the URLs.
 */
package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.cnc.job.CncJobFactory;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.parser.CncResponseParser;
import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Activation by profile id: ProvisionManager looks the profile up with the profile finder and,
 * when the lookup asks for it, activates with the pin at the activation login; a refusal ends the
 * activation as an invalid pin.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ProvisionManagerActivationTest {

    private HttpServer server;
    /**
     * Copy-on-write lists, because the server's handler threads and event receivers add to them
     * while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<OMProvisionEvent> results = new CopyOnWriteArrayList<OMProvisionEvent>();

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void pinRefusedAtTheActivationLoginEndsAsInvalidPin() throws Exception {
        // stand-in for the profile finder and the activation login: every request is forbidden
        startServer(403, "");

        // Provisions profile HF-PROFILE with pin 1234, with the remaining options null or false
        // and activation mode NONE.
        ProvisionManager.getInstance(RuntimeEnvironment.getApplication()).doProvision("HF-PROFILE", "1234", null, false, null, false, ActivationMode.NONE);
        waitForResult();

        // One finder lookup and then one login. The extra wait in waitForResult gives any later
        // request time to be counted here.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /finder"));
        // The login body sends the profile id with a .V0 suffix and the pin as form fields.
        assertEquals("POST /login profileid=HF-PROFILE.V0&pin=1234", requests.get(1));
        assertEquals(1, results.size());
        assertEquals(ProvisionManager.ProvisionResult.INVALID_PIN, results.get(0).getResult());
    }

    @Test
    public void profileIdWithoutPinTriesTheActivationLoginWithAnEmptyPin() throws Exception {
        // the profile finder lists no resources for the profile, the activation login refuses
        startServer(401, "<UpdateResponse><Job Description=\"\"></Job></UpdateResponse>");

        // Same call with a null pin.
        ProvisionManager.getInstance(RuntimeEnvironment.getApplication()).doProvision("HF-PROFILE", null, null, false, null, false, ActivationMode.NONE);
        waitForResult();

        assertEquals(2, requests.size());
        // The null pin is expected to go out as an empty pin field.
        assertEquals("POST /login profileid=HF-PROFILE.V0&pin=", requests.get(1));
        assertEquals(1, results.size());
        assertEquals(ProvisionManager.ProvisionResult.INVALID_PIN, results.get(0).getResult());
    }

    /**
     * The login path always returns loginStatus with no body. The finder path returns 403 with no
     * body when finderResponse is empty, and 200 with that text otherwise.
     */
    private void startServer(final int loginStatus, final String finderResponse) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/finder", exchange -> {
            requests.add("GET " + exchange.getRequestURI());
            byte[] body = finderResponse.getBytes(StandardCharsets.UTF_8);
            // With HttpServer, a length of -1 means no body and 0 would mean chunked, so an empty
            // reply uses -1.
            exchange.sendResponseHeaders(finderResponse.isEmpty() ? 403 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/login", exchange -> {
            // The form body is read in full and recorded with the path.
            requests.add("POST /login " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(loginStatus, -1);
            exchange.close();
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        // ServiceConfig.getInstance is called only to create that singleton before the
        // service-config job is broadcast.
        EventCenter.getInstance().initialize(context);
        ServiceConfig.getInstance(context);
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, new OMEventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
                    results.add(event);
            }
        });
        // ProvisionManager is created before the online event and the job are broadcast.
        ProvisionManager.getInstance(context);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));

        // the service-config job of command and control names the profile finder and the login
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One service-config job whose data map sets url.profileFinder and url.activationLogin to
        // the local port. It is parsed by CncResponseParser and built by CncJobFactory before
        // being broadcast as available.
        String hello = "{\"cncToken\":\"tok\",\"messageId\":\"m-1\",\"jobs\":[{\"id\":\"job-1\",\"command\":\"service-config\","
                + "\"data\":{\"url.profileFinder\":\"" + base + "/finder\",\"url.activationLogin\":\"" + base + "/login\"}}]}";
        ICncJob job = CncJobFactory.getJob(new CncResponseParser().parseHelloResponse(hello).getJobs()[0]);
        EventCenter.getInstance().broadcast(new OMCncJobEvent(job, OMCncJobEvent.EnumCncEventType.job_available));
        idle();
    }

    /**
     * Polls up to 10 seconds, idling the main looper, for a completed result. If none arrives it
     * returns with results empty, and the size assertions then report it.
     */
    private void waitForResult() throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < until) {
            idle();
            Thread.sleep(50);
        }
        // time for any request that would follow the result
        Thread.sleep(500);
        idle();
    }

    /**
     * Runs every task queued on Robolectric's main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
