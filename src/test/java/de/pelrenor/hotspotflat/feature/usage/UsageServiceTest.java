/*
 * Runs UsageService with RxJava's computation scheduler swapped for a TestScheduler. Each call to
 * minute sets the mobile receive counter and then moves time on by one minute, so the service
 * reads the counters at that point. setUp installs the hook before any service is created, and
 * tearDown removes it. The first case follows the monthly mobile usage across the alert limit and
 * the reset alarm. The second checks the traffic stored as Wi-Fi usage, which is total minus
 * mobile.
 */
package de.pelrenor.hotspotflat.feature.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.model.DataUsage;
import de.pelrenor.hotspotflat.receivers.UsageResetReceiver;
import de.pelrenor.hotspotflat.util.UsageUtils;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The service's minute readings of the traffic counters, the limit alert and the monthly reset,
 * with the minutes on a test scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageServiceTest {

    private final TestScheduler minutes = new TestScheduler();
    private Application app;
    private AppSettings prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Installed before the service is built, so any timer the service starts on the
        // computation scheduler advances only when minute is called.
        RxJavaHooks.setOnComputationScheduler(scheduler -> minutes);
        app = RuntimeEnvironment.getApplication();
        prefs = IPassApplication.getSharedPref();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Removes the hook so later tests get the normal computation scheduler.
        RxJavaHooks.reset();
    }

    /** The phone's mobile counter reads the given bytes when the next minute comes. */
    private void minute(int mobileBytes) {
        ShadowTrafficStats.setMobileRxBytes(mobileBytes);
        minutes.advanceTimeBy(1, TimeUnit.MINUTES);
    }

    @Test
    public void mobileUsagePastTheLimitAlertsOnceUntilTheResetAlarm() {
        prefs.setLoggedIn(true);
        // A limit of 5 MiB, which is 5,242,880 bytes.
        prefs.setUsageLimit(5L * 1048576);
        prefs.setShowUsageAlert(true);
        UsageUtils.configureResetAlarm(app, prefs.getResetDayOfMonth());
        Robolectric.buildService(UsageService.class).create().startCommand(0, 1);

        minute(10_000_000);
        // The first reading is the starting point. The second adds 13,000,000 − 10,000,000 =
        // 3,000,000, below the limit, so no alert appears.
        minute(13_000_000);
        assertEquals(3_000_000, IPassApplication.getDataManager().getMonthlyMobileUsage(prefs.getResetDayOfMonth(), null));
        assertEquals(0, shadowOf(notifications).size());

        // 16,000,000 brings the month to 6,000,000, past 5,242,880, which gives one notification.
        minute(16_000_000);
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        // The month total of 9,000,000 is still past the limit, but the alert was already given,
        // so nothing appears after cancelAll.
        minute(19_000_000);
        assertEquals(0, shadowOf(notifications).size());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only the alarm aimed at UsageResetReceiver is fired, and any other scheduled alarm
            // is left alone.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(UsageResetReceiver.class.getName())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // Lets the receiver's work on the main looper finish before the next reading.
        shadowOf(Looper.getMainLooper()).idle();
        minute(20_000_000);
        // After the reset, the next reading brings the alert back, so the once-only rule holds
        // only until the reset.
        assertEquals(1, shadowOf(notifications).size());
        // the next reset is armed again
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(UsageResetReceiver.class.getName())));
    }

    @Test
    public void otherTrafficIsRecordedWhileTheMobileCounterReadsNonzero() {
        long start = System.currentTimeMillis();
        Robolectric.buildService(UsageService.class).create().startCommand(0, 1);
        // The transmit counters are zeroed, so only received bytes enter the sums.
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);

        ShadowTrafficStats.setTotalRxBytes(3_000_000);
        // First reading: other traffic is 3,000,000 − 1,000,000 = 2,000,000, which is the starting
        // point.
        minute(1_000_000);
        ShadowTrafficStats.setTotalRxBytes(5_500_000);
        // Second reading: 5,500,000 − 1,500,000 = 4,000,000, so 2,000,000 more other bytes are
        // stored, while the mobile counter grew by 500,000.
        minute(1_500_000);

        long other = 0;
        // Sums the Wi-Fi usage of every record from the test's start until now.
        for (DataUsage usage : IPassApplication.getDataManager().getPeriodUsage(new Date(start), new Date(), null)) {
            other += usage.getWifiUsage();
        }
        assertEquals(2_000_000, other);
    }
}
