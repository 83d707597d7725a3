package com.weldezo.flow.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import app.resource.Color;
import app.resource.StringIds;
import app.resource.ViewIds;

import com.weldezo.flow.speedtest.service.BaseSpeedTestService;

import de.pelrenor.hotspotflat.feature.speed_test.SpeedTestActivity;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * Start on the speed test screen measures latency, download and upload against the servers of the
 * bundled profile (the stand-in) and shows the figures with their units and the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void startMeasuresAgainstTheProfileServersAndShowsTheFigures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView state = activity.findViewById(ViewIds.text_state_speed_test);
        String finished = app.getString(StringIds.finished_test_description);

        activity.findViewById(ViewIds.btnStartTest).performClick();
        Robolectric.buildIntentService(BaseSpeedTestService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // ping takes about ten seconds, the download and upload a few more
        long end = System.currentTimeMillis() + 60_000;
        while (!finished.contentEquals(state.getText()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(finished, state.getText().toString());
        for (int id : new int[] {ViewIds.txtDownload, ViewIds.txtUpload}) {
            String speed = ((TextView) activity.findViewById(id).findViewById(ViewIds.txtSpeed)).getText().toString();
            assertTrue(speed, speed.matches("\\d+\\.\\d [kMGT]?b/s") && !speed.startsWith("0.0 "));
        }
        // a loopback connection rates best: the whole chain up to the player icon lights up
        ImageView player = activity.findViewById(ViewIds.st_player);
        assertEquals(new PorterDuffColorFilter(app.getColor(Color.colorAccent), PorterDuff.Mode.SRC_ATOP),
                player.getColorFilter());

        activity.findViewById(ViewIds.btnStartTest).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
