package com.sollevel.cnc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fendatro.smartconnect.SolleVel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInRule;

/**
 * The scheduled hello job hands its hello to the mediator, whose own thread sends it, so the job
 * tells JobScheduler it is finished and the system releases it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CncHelloSchedulerTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void helloJobIsFinishedOnceItsHelloIsHandedOn() throws Exception {
        Application app = FailedHelloLogUploadTest.startOnWifi();
        SolleVel.initialize("", app);
        CncHelloScheduler.HelloJobService job =
                Robolectric.buildService(CncHelloScheduler.HelloJobService.class).create().get();
        job.onStartJob(null);
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
