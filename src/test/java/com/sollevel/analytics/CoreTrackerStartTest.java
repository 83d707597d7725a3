/*
 * Initializes the SDK, broadcasts a client-id event, then polls the SDK's first log file until it
 * holds both the custom-dimension text and the broadcast id, or 10 seconds pass. Each poll runs
 * the main looper, flushes the log and rereads the whole file as UTF-8, so the check also sees
 * text written by other threads.
 */
package com.sollevel.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's start starts the analytics tracker: a client id the SDK receives reaches the client
 * tracker, which writes it, as the client-id dimension, into the SDK's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreTrackerStartTest {

    @Test
    public void receivedClientIdIsTrackedInTheSdkLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SolleVel.initialize("", app);
        EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent("HFCOMPANY_00042"));

        File log = new File(app.getDir("LOG", Context.MODE_PRIVATE), Log.LOG1);
        String text = "";
        // Polls every 50 ms. The loop condition and the final assert use the same test, so a
        // timeout falls through to a failing assert rather than an exception.
        for (long end = System.currentTimeMillis() + 10000; !(text.contains("custom dimension:1") && text.contains("HFCOMPANY_00042")) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Log.flush();
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text.contains("custom dimension:1") && text.contains("HFCOMPANY_00042"));
    }
}
