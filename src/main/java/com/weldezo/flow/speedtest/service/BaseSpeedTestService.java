/*
 * Background service that runs a full speed test and relays every progress update as a broadcast.
 * onHandleIntent starts the test with this service as the stats callback. Each onNotify turns the
 * stats into SpeedTestData and broadcasts it with a completion flag. Once the failure or
 * completion state is seen, it cancels the manager.
 */
package com.weldezo.flow.speedtest.service;

import android.app.IntentService;
import android.content.Intent;

import com.weldezo.model.SpeedTestData;
import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestManager;

public class BaseSpeedTestService extends IntentService implements SpeedTestManager.StatsCallback {
    private static final String TAG = BaseSpeedTestService.class.getSimpleName();
    private SpeedTestManager speedTester;
    /**
     * The broadcast action is the service's package name, and SpeedTestFragment filters on this
     * same value.
     */
    public static final String broadcastAction = BaseSpeedTestService.class.getPackage().getName();


    public BaseSpeedTestService() {
        super(TAG);

        // The manager is created in the constructor, so one manager serves every intent this
        // service instance handles.
        speedTester = new SpeedTestManager(this, true);
    }

    private void broadcastResult(SpeedTestData speedTestData, boolean completed) {
        Intent i = new Intent(broadcastAction);
        // The fragment's receiver reads these extra keys, so any renaming must happen on both
        // sides.
        i.putExtra("SPEED_TEST_RESULT", speedTestData);
        i.putExtra("SPEED_TEST_STATUS", completed);
        sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, and updates come back through onNotify.
        speedTester.startTest(this, ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
    }

    @Override
    public void onNotify(SMCSpeedTestStats speedTestStats) {
        final String failure = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
        final String complete = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
        boolean failed = failure.equals(speedTestStats.getState());
        HyperLog.d(TAG, "status is failed: " + failed);
        // A failed run counts as completed. SpeedTestData has no mapping for the failure action,
        // so such a result arrives with the LATENCY state.
        boolean completed = failed || complete.equals(speedTestStats.getState());

        SpeedTestData speedTestData = SpeedTestData.from(speedTestStats);
        broadcastResult(speedTestData, completed);
        if (completed) {
            speedTester.cancel();
        }
    }
}
