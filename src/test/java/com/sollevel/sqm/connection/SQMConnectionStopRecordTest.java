/*
 * Drives the SQM connection helper with connection-progress events and then counts stage markers
 * in the files of its record queue. EventCenter and the helper are set up first. Then three
 * reports are broadcast for two session ids: S1 connects, S1 turns walled with internet lost, and
 * S2 connects. The queue directory is polled while the main looper is idled, because the record
 * files may appear only after the reports have returned. Two start records and one stop record are
 * expected.
 */
package com.sollevel.sqm.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each Wi-Fi session that the SDK reports connected gets one start record and, when it ends, one
 * stop record in the queue of SQM connection records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SQMConnectionStopRecordTest {

    @Test
    public void sessionThatLosesInternetGetsOneStopRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(context);
        SQMConnectionHelper.getInstance(context).initialize();
        WiFiNetwork cafe = new WiFiNetwork("Cafe", "aa:bb:cc:dd:ee:f0", "[ESS]", -55, 2412, "OPEN");
        // The extras flag internet loss only on the walled report; the two connected reports pass
        // null extras.
        AssociationExtras lost = new AssociationExtras();
        lost.setInternetConnectivityLost(true);

        report(EnumConnectionStatus.CONNECTED, cafe, session("S1"), null);
        report(EnumConnectionStatus.CONNECTED_WALLED, cafe, session("S1"), lost);
        report(EnumConnectionStatus.CONNECTED, cafe, session("S2"), null);

        // The queue is the connection subdirectory inside the app's private SQM directory, and
        // count reads every file in it.
        File queue = new File(context.getDir(SQMConnectionRecord.SQM_DIR, Context.MODE_PRIVATE),
                SQMConnectionRecord.SQM_CONNECTION_DIR);
        // Polls for up to 10 seconds, waiting only on the start count; once the second start is
        // found, the stop count is read as it stands at that moment.
        long deadline = System.currentTimeMillis() + 10000;
        while (count(queue, "<stage>start</stage>") < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, count(queue, "<stage>start</stage>"));
        assertEquals(1, count(queue, "<stage>stop</stage>"));
    }

    /**
     * Builds the ConnectionAccumulator tree sent with each report: a baseSessionId leaf, a
     * connectionStatusCode leaf of 0 and a NetworkInfo child holding the SSID. The test relies on
     * the session id alone to tell S1 from S2.
     */
    private static OMAccumulator session(String sessionId) {
        OMAccumulator root = new OMAccumulator("ConnectionAccumulator");
        root.addLeafAccumulator(new OMLeafAccumulator("baseSessionId", sessionId));
        root.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", "0"));
        OMAccumulator networkInfo = new OMAccumulator("NetworkInfo");
        networkInfo.addLeafAccumulator(new OMLeafAccumulator("ssid", "Cafe"));
        root.addAccumulator(networkInfo);
        return root;
    }

    /**
     * Broadcasts one progress event in user connection mode, with 0 and nulls for the remaining
     * arguments. It then idles the main looper so work posted there runs before the next report.
     */
    private static void report(EnumConnectionStatus status, WiFiNetwork network, OMAccumulator accumulator,
            Object extras) {
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(status, network,
                EnumConnectionMode.USER_CONN, 0, accumulator, null, null, extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sums every occurrence of text across all files, so two files holding one start each give 2.
     * listFiles returns null for a missing or unreadable directory; that is treated as no files
     * and gives 0.
     */
    private static int count(File queue, String text) throws Exception {
        int n = 0;
        File[] files = queue.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (int i = content.indexOf(text); i >= 0; i = content.indexOf(text, i + 1))
                n++;
        }
        return n;
    }
}
