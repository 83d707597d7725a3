/*
 * Parses a fixed hello JSON with CncResponseParser, turns each job entry into a job through
 * CncJobFactory, and hands the jobs to a CncSequencer. jobsOf keeps only the jobs the factory
 * returns as non-null, so the entry with an unknown command drops out. The sequencer test checks
 * lookup by command and the ASSIGNED state of taken jobs. It also checks that a second batch with
 * the same ids is ignored.
 */
package com.sollevel.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollevel.cnc.job.CncJobFactory;
import com.sollevel.cnc.job.DeviceSuspendJob;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.cnc.job.ProfileUpdateJob;
import com.sollevel.cnc.parser.CncResponseParser;
import com.sollevel.cnc.parser.ICncResponseParser;
import com.sollevel.constants.CncEnumeration;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * A hello response from the command-and-control server becomes jobs, and the jobs go to the
 * sequencer, which keeps one job per id and finds a job by its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CncJobsTest {

    /**
     * Has three job entries: two known commands with ids job-p and job-s, and reboot-planet, which
     * is expected to produce no job.
     */
    private static final String HELLO = "{\"cncToken\":\"tok\",\"messageId\":\"m-1\",\"nextPoll\":3600,"
            + "\"statusCode\":200,\"version\":1,\"jobs\":["
            + "{\"id\":\"job-p\",\"command\":\"profile-update\",\"type\":\"update\",\"data\":{\"updateUrl\":\"https://u/{company_id}\"}},"
            + "{\"id\":\"job-s\",\"command\":\"device-suspend\",\"type\":\"device\"},"
            + "{\"id\":\"job-x\",\"command\":\"reboot-planet\",\"type\":\"other\"}]}";

    private ArrayList<ICncJob> jobsOf(String hello) {
        ICncResponseParser.ICncHelloResponse response = new CncResponseParser().parseHelloResponse(hello);
        ArrayList<ICncJob> jobs = new ArrayList<ICncJob>();
        for (ICncResponseParser.ICncJobResponse jobResponse : response.getJobs()) {
            ICncJob job = CncJobFactory.getJob(jobResponse);
            // The factory gives null for a command it has no job for. Skipping nulls is why HELLO
            // yields 2 jobs, not 3.
            if (job != null)
                jobs.add(job);
        }
        return jobs;
    }

    @Test
    public void helloResponseBecomesJobsOfTheirCommands() {
        ICncResponseParser.ICncHelloResponse response = new CncResponseParser().parseHelloResponse(HELLO);
        assertEquals("tok", response.getCncToken());
        assertEquals("m-1", response.getMessageId());
        assertEquals(3600, response.getNextPoll());

        ArrayList<ICncJob> jobs = jobsOf(HELLO);
        // the unknown command gets no job
        assertEquals(2, jobs.size());
        assertTrue(jobs.get(0) instanceof ProfileUpdateJob);
        assertEquals("job-p", jobs.get(0).getJobId());
        assertEquals("profile-update", jobs.get(0).getCommand());
        assertTrue(jobs.get(1) instanceof DeviceSuspendJob);
        assertEquals("job-s", jobs.get(1).getJobId());
    }

    @Test
    public void malformedHelloGivesNoResponse() {
        // Truncated JSON must yield null rather than an exception or a partly filled response.
        assertNull(new CncResponseParser().parseHelloResponse("{\"jobs\":"));
    }

    @Test
    public void sequencerKeepsTheFirstJobOfAnIdAndFindsItByCommand() {
        CncSequencer sequencer = new CncSequencer(RuntimeEnvironment.getApplication(), null);
        // The ids are renamed so these jobs do not share ids with those built by the other job
        // test in this class.
        String hello = HELLO.replace("job-p", "seq-p").replace("job-s", "seq-s");
        ArrayList<ICncJob> first = jobsOf(hello);
        sequencer.handleJobs(first);

        ICncJob found = sequencer.performLookUp("profile-update");
        assertSame(first.get(0), found);
        assertEquals(CncEnumeration.EnumCncJobState.ASSIGNED, found.getState());

        // the same job sent again is not taken in a second time
        ArrayList<ICncJob> again = jobsOf(hello);
        sequencer.handleJobs(again);
        assertSame(first.get(0), sequencer.performLookUp("profile-update"));
        assertSame(first.get(1), sequencer.performLookUp("device-suspend"));
        // The duplicates were never taken in, so they never received a state, while performLookUp
        // still returns the first instances.
        assertNull(again.get(0).getState());
        // No handed-in job carries this command, so the lookup finds nothing.
        assertNull(sequencer.performLookUp("device-resume"));
    }
}
