/*
 * Follows the client id from a provisioned SDK to the SQM client record. Before command and
 * control has given a dialer-id address, asking for the client id returns the default. A hello
 * sent to the local service yields a service-config job, which is broadcast and fills in that
 * address. The next ask then fetches a real id, and the test polls the SQM client record until it
 * contains that id. The main looper is idled throughout so the SDK's broadcasts and posted work
 * run.
 */
package com.sollevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sollevel.cnc.job.CncJobFactory;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.parser.CncResponseParser;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.update.ClientInitializer;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AppParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * An activated SDK without a client id asks for one before command-and-control has sent the
 * dialer-id address; once the service-config job brings it, the next ask fetches the id from the
 * dialer-id service, and the SQM client record with that id is posted.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ClientIdRetrievalTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    /**
     * Writes a body only when one is given, and setDoOutput must come before the output stream is
     * opened. getInputStream throws on an error status, which the caller treats as a failure.
     */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Idles the main looper every 50 ms until the condition holds or 10 seconds pass. It does not
     * assert; the caller's next assertion reports a timeout.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientIdAskedBeforeTheServiceConfigIsFetchedOnceItArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppParams.setcontext(app);
        EventCenter.getInstance().initialize(app);
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        prefs.setActivatedState(2);
        // provisioned: the client's managers start and the client record asks for the client id
        ClientInitializer.getInstance(app, null);
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, false, true));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialer-id address is known yet, so the client id is still the default.
        assertEquals(ApplicationPrefs.DEFAULT_DIALER_ID, prefs.getClientID());

        // the service-config job of command and control's answer to a hello
        String hello = http("POST", "/cnc/hello", "{\"installerId\":\"install-1\",\"status\":\"active\"}");
        // Only the first job of the hello answer is used, and it must be the service-config job.
        ICncJob job = CncJobFactory.getJob(new CncResponseParser().parseHelloResponse(hello).getJobs()[0]);
        assertEquals("service-config", job.getCommand());
        EventCenter.getInstance().broadcast(new OMCncJobEvent(job, OMCncJobEvent.EnumCncEventType.job_available));
        idleUntil(() -> !Config.getInstance(app).getDialerIdUrl().isEmpty());

        // The result is ignored: this call starts the fetch now that the dialer-id address is set.
        prefs.getClientID();
        idleUntil(() -> !prefs.isDefaultClientId());
        String clientId = prefs.getClientID();
        // Letters and digits followed by an underscore and five digits, such as abc123_04567.
        assertTrue(clientId, clientId.matches("[A-Za-z0-9]*_\\d{5}"));
        // A one-element array, so the lambda can keep the last body it fetched for the failure
        // message.
        String[] records = {""};
        idleUntil(() -> {
            try {
                return (records[0] = http("GET", "/telemetry/sqm/client", null)).contains(clientId);
            } catch (Exception e) {
                // A failed request counts as not yet, so polling goes on.
                return false;
            }
        });
        // Requires the id to be the whole text of the clientId element, not just any match in the
        // record.
        assertTrue(records[0], records[0].contains(">" + clientId + "</clientId>"));
    }
}
