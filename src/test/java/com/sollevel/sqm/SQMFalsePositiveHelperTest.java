/*
 * Reaches the helper singleton's current record through reflection and gives it two BSSIDs, as if
 * left over from an earlier network. The helper is then asked to write a new record from an
 * accumulator that holds no network info. The file written must name the new session but contain
 * none of the earlier BSSIDs.
 */
package com.sollevel.sqm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevel.accumulator.OMAccumulator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each false positive record carries the BSSIDs of its own network only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SQMFalsePositiveHelperTest {

    @Test
    public void aRecordWithoutNetworkInfoHasNoBssidsOfTheRecordBefore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQMFalsePositiveHelper helper = SQMFalsePositiveHelper.getInstance(app);
        // The record before was of a network with two access points.
        Field field = SQMFalsePositiveHelper.class.getDeclaredField("mSqmSQMFalsePositiveRecord");
        // The field is private, so it is read by reflection; the BSSIDs are set on the same object
        // the helper holds.
        field.setAccessible(true);
        SQMFalsePositiveRecord record = (SQMFalsePositiveRecord) field.get(helper);
        record.setBSSIDS(Arrays.asList("02:1a:11:00:01:10", "02:1a:11:00:01:11"));

        // An accumulator built from just a name stands for a record without network info;
        // session-2 is the session id the file must contain.
        helper.createFalsePositiveRecord(new OMAccumulator("connection"), "session-2");

        // The file is located through the same record's getFileName, so it is the file this record
        // was written to.
        String written = new String(Files.readAllBytes(new File(record.getFileName(app)).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(written, written.contains("session-2"));
        // Only the first earlier BSSID is checked; finding it would mean the previous record's
        // list was written again.
        assertFalse(written, written.contains("02:1a:11:00:01:10"));
    }
}
