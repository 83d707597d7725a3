/*
 * Drives FHISWebViewActivity under Robolectric by calling its WebViewClient's onPageFinished
 * directly and reading the last JavaScript the shadow web view evaluated. Two tests build a
 * three-action FhisData whose first action is tied to the portal URL and whose response chooses
 * between a success action and a failure action. The third test points the activity at a local
 * socket server that answers only after 2 seconds. Every test then waits with idleUntilFinishing,
 * because the page source is fetched on another thread.
 */
package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sollevel.R;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The portal pages of a matched hotspot, as FHISLookupState hands them to the web view: after
 * each action the loaded page picks the next action by the action's response regex.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FHISWebViewActivityTest {

    @Test
    public void pageThatMissesTheResponseRegexRunsTheFailureAction() throws Exception {
        FHISWebViewActivity activity = startWithActionMatchedBy("url");
        WebView webView = activity.findViewById(R.id.webkit);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);

        // The first load matches the "portal" regex and starts action 1. The second URL lacks
        // "welcome", so with a "url" response type the failure id 3 is chosen, and its script,
        // wrapped in a document-ready call, is the last one evaluated.
        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/portal");
        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/portal?error=1");
        idleUntilFinishing(activity);

        assertEquals("$(document).ready(function() { $('#retry').click();});",
                shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void pageWhoseSourceCannotBeFetchedMissesAContentRegex() throws Exception {
        FHISWebViewActivity activity = startWithActionMatchedBy("content");
        WebView webView = activity.findViewById(R.id.webkit);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);

        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/portal");
        // This URL does contain "welcome", so a URL check would pick action 2. With a "content"
        // response type the page source is matched instead, and the expected action 3 means the
        // fetch from this address must not yield that text.
        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/welcome");
        idleUntilFinishing(activity);

        assertEquals("$(document).ready(function() { $('#retry').click();});",
                shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void pageFromASlowServerIsHandledWithoutHoldingTheUiThread() throws Exception {
        // Uses an ephemeral loopback port with a backlog of 1; the server thread below accepts
        // exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread slowServer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Consumes request lines up to the blank line that ends the headers, then
                    // waits 2000 ms before answering. That is twice the 1000 ms limit asserted
                    // below, so a fetch done inside onPageFinished would fail the timing check.
                    while (!request.readLine().isEmpty()) { }
                    Thread.sleep(2000);
                    // Content-Length 4 is the byte length of the body "open".
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\nopen"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            slowServer.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/portal";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHISWebViewActivity.class)
                    .putExtra("ssid", "CafeWiFi")
                    .putExtra("lastUrl", url)
                    .putExtra("submitFirstForm", true);
            FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, intent).create().get();
            WebView webView = activity.findViewById(R.id.webkit);

            long start = System.currentTimeMillis();
            // Only this call is timed. The fetch and the choice of script must finish afterwards,
            // and idleUntilFinishing waits for them.
            Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            long held = System.currentTimeMillis() - start;
            idleUntilFinishing(activity);

            assertTrue("onPageFinished held the UI thread for " + held + " ms", held < 1000);
            assertEquals("$(document).ready(function() { $('form:first').submit();});",
                    Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    /** Action 1 is followed by 2 if its response matches "welcome" by the given response type, else by 3. */
    private static FHISWebViewActivity startWithActionMatchedBy(String responseType) {
        FhisData data = new FhisData();
        data.addActionData("1", new FhisAction("js", "$('#accept').click();",
                new FhisActionResponse(responseType, "welcome", "2", "3"), "", ""));
        data.addActionData("2", new FhisAction("js", "$('#done').click();", null, "", ""));
        data.addActionData("3", new FhisAction("js", "$('#retry').click();", null, "", ""));
        // The "regex" and "regexActionId" extras bind the portal URL pattern to action 1.
        // "lastUrl" is the same address the tests then report as finished first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHISWebViewActivity.class)
                .putExtra("ssid", "CafeWiFi")
                .putExtra("lastUrl", "http://127.0.0.1:9/portal")
                .putExtra("regex", "portal")
                .putExtra("regexActionId", "1")
                .putExtra("jsFhisData", data);
        return Robolectric.buildActivity(FHISWebViewActivity.class, intent).create().get();
    }

    /** Runs the main looper, in real time too (the page source is fetched on another thread), until the activity finishes. */
    private static void idleUntilFinishing(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Capped at 10 seconds, so an activity that never finishes ends the wait and lets the
        // assertion report the last script instead of hanging the run.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
