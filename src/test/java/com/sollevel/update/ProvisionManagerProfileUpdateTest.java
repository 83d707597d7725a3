/*
 * Serves an empty update response from a local HTTP server, marks the app activated, brings
 * ProvisionManager online and broadcasts a profile-update job whose URL points at that server.
 * Every OMProvisionEvent is kept, not only completed ones, so the test also confirms that the
 * single event is the completed up-to-date result. The one request URL is checked for the company
 * id in place of the {company_id} placeholder and for the zip and configuration version
 * parameters.
 */
package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.cnc.job.CncJobFactory;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.parser.CncResponseParser;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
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
 * A profile-update job from command-and-control makes ProvisionManager ask the update server for
 * the profile's resources; when the server lists none, the profile is reported up to date.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ProvisionManagerProfileUpdateTest {

    private HttpServer server;
    /**
     * Copy-on-write lists, because the handler thread and event receivers add to them while the
     * test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<OMProvisionEvent> results = new CopyOnWriteArrayList<OMProvisionEvent>();

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void profileUpdateWithNothingNewEndsUpToDate() throws Exception {
        // stand-in for the update server: no resource is newer than the device's
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A Job with an empty Description lists no resources, which the test expects to end as
            // PROFILE_UP_TO_DATE.
            byte[] body = "<UpdateResponse><Job Description=\"\"></Job></UpdateResponse>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        // The activated state is set to 2 before ProvisionManager is created.
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, new OMEventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                results.add(event);
            }
        });

        ProvisionManager.getInstance(context);
        // An ONLINE wifi connectivity event is broadcast before the job so the manager has seen
        // the device online.
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));
        idle();

        String hello = "{\"cncToken\":\"tok\",\"messageId\":\"m-1\",\"jobs\":[{\"id\":\"job-1\",\"command\":\"profile-update\","
                + "\"data\":{\"updateUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/update/{company_id}\"}}]}";
        ICncJob job = CncJobFactory.getJob(new CncResponseParser().parseHelloResponse(hello).getJobs()[0]);
        EventCenter.getInstance().broadcast(new OMCncJobEvent(job, OMCncJobEvent.EnumCncEventType.job_available));

        // Polls up to 15 seconds and stops at the first event of any kind, so the counts below
        // cover only events up to that moment.
        long until = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < until) {
            idle();
            Thread.sleep(50);
        }

        assertEquals(1, requests.size());
        String url = requests.get(0);
        assertTrue(url, url.startsWith("/update/" + Config.getInstance(context).getCompanyID()));
        // The query must carry acceptszip=true and cv set from the ipass_configuration_version
        // string resource.
        assertTrue(url, url.contains("acceptszip=true&cv=" + context.getString(com.sollevel.R.string.ipass_configuration_version)));

        assertEquals(1, results.size());
        OMProvisionEvent result = results.get(0);
        assertNotNull(result);
        assertEquals(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED, result.getOperationState());
        assertEquals(ProvisionManager.ProvisionResult.PROFILE_UP_TO_DATE, result.getResult());
    }

    /**
     * Runs every task queued on Robolectric's main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
