package com.sollevel.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonArray;
import com.sollevel.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;

/**
 * The logs uploaded after a refused hello carry both troubleshoot logs, the current one and the
 * one it rotated out before, each under its own name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TroubleshootLogUploadTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void bothTroubleshootLogsAreUploaded() throws Exception {
        Application app = FailedHelloLogUploadTest.startOnWifi();
        // the troubleshoot log has rotated once: the current one and the older one
        File logDir = app.getDir("LOG", Context.MODE_PRIVATE);
        Files.write(new File(logDir, Log.TROUBLESHOOT1).toPath(), "{\"ts\":\"current\"}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logDir, Log.TROUBLESHOOT2).toPath(), "{\"ts\":\"older\"}\n".getBytes(StandardCharsets.UTF_8));

        JsonArray uploads = FailedHelloLogUploadTest.uploadLogsOfRefusedHello(app);
        assertEquals(1, uploads.size());
        String entries = uploads.get(0).getAsJsonObject().get("entries").toString();
        assertTrue(entries, entries.contains("other/troubleshoot1.json"));
        assertTrue(entries, entries.contains("other/troubleshoot2.json"));
    }
}
