/*
 * Feeds samples into UsageRepository through saveDataUsage and checks getMonthlyMobileUsage. The
 * method is expected to sum the mobile bytes of the samples that fall between the period's reset
 * day and now. setUp clears the repository before each case, so samples from an earlier case never
 * count.
 */
package de.pelrenor.hotspotflat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import android.app.Application;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsageRepositoryTest {

    /**
     * Milliseconds in a day, computed in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private UsageRepository repository;

    @Before
    public void setUp() {
        repository = new UsageRepository();
        repository.init(RuntimeEnvironment.getApplication());
        repository.clear();
    }

    /** Records a sample the way UsageService does: time, mobile bytes, other bytes. */
    private void record(long timestamp, long mobile, long other) {
        repository.saveDataUsage(timestamp, mobile, other);
    }

    /**
     * Local midnight of the given day of the month, monthsBack months before today. The day is set
     * after the month shift, so it applies to that earlier month.
     */
    private static long startOfDay(int dayOfMonth, int monthsBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -monthsBack);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void monthlyMobileUsageSumsOnlyMobileBytesSinceTheResetDay() {
        long now = System.currentTimeMillis();
        record(now - 1000, 300, 5000);
        record(now - 2000, 200, 7000);
        // the day before the period began (reset day 1 of this month)
        record(startOfDay(1, 0) - DAY, 10000, 0);
        // a sample time still to come is past the end of the period
        record(now + DAY, 4000, 0);

        // 300 + 200 = 500. The other bytes, the sample from the day before the 1st and the future
        // sample are all left out.
        assertEquals(500, repository.getMonthlyMobileUsage(1, null));
    }

    @Test
    public void resetDayStillToComeCountsFromThatDayOfLastMonth() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Skipping the case unless today is before the 28th keeps resetDay at 28 or less. Every
        // month has that day, so startOfDay never rolls over into the next month.
        assumeTrue(today < 28);
        int resetDay = today + 1;
        long now = System.currentTimeMillis();

        // Trace with today the 10th and resetDay the 11th: the period runs from the 11th of last
        // month. The sample on the 12th adds 700, the one on the 10th does not count, and the
        // recent one adds 50, giving 750.
        record(startOfDay(resetDay, 1) + DAY, 700, 0);
        record(startOfDay(resetDay, 1) - DAY, 900, 0);
        record(now - 1000, 50, 0);

        assertEquals(750, repository.getMonthlyMobileUsage(resetDay, null));
    }
}
