/*
 * Hosts DataUsagePagerFragment in a plain FragmentActivity after storing mobile usage at four
 * ages, then reads the month total, the meter scale and the bar chart's label for each period
 * button. The limit and the reset day are set first, so the month starts at today's midnight.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.data.UsageRepository;

/**
 * The usage page: the month's mobile usage against the limit, and the chart of each period.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsagePagerFragmentTest {

    /**
     * One day in milliseconds, 86,400,000, used to place readings days in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private View open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, and the idle after it runs anything its views
        // posted.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DataUsagePagerFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }

    private static String chartLabel(View screen) {
        BarDataSet bars = ((BarChart) screen.findViewById(R.id.chart_view)).getData().getDataSets().get(0);
        // Reports the first data set's bar count and label, for example "7 bars, Mobile data, 7
        // days: 2.00 MB".
        return bars.getValues().size() + " bars, " + bars.getLabel();
    }

    @Test
    public void usagePageShowsTheMonthAgainstTheLimitAndEachPeriodItsTotal() {
        AppSettings prefs = IPassApplication.getSharedPref();
        prefs.setUsageLimit(5L * 1048576);
        // The reset day is today's day of the month, so the current month begins at today's
        // midnight.
        prefs.setResetDayOfMonth(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        UsageRepository usage = IPassApplication.getDataManager();
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Usage at the very moment of the reset belongs to the new month.
        usage.saveDataUsage(midnight.getTimeInMillis(), 2 * 1048576, 0);
        // Ten days ago falls outside both the month and the 7-day chart, but inside 4 weeks.
        usage.saveDataUsage(now - 10 * DAY, 3 * 1048576, 0);
        usage.saveDataUsage(now - 50 * DAY, 4 * 1048576, 0);
        usage.saveDataUsage(now - 120 * DAY, 5 * 1048576, 0);

        View screen = open();
        // Only the midnight reading is in this month, so the total is 2 MiB, shown as 2.00 MB.
        assertEquals("2.00 MB", ((TextView) screen.findViewById(R.id.tv_total_used)).getText().toString());
        assertEquals("of 5.00 MB", ((TextView) screen.findViewById(R.id.tv_total_data)).getText().toString());
        // The meter scale is used over limit: 2 MiB of 5 MiB gives 0.4.
        assertEquals(0.4F, screen.findViewById(R.id.usage_meter).getScaleX(), 0.001F);
        assertEquals("7 bars, Mobile data, 7 days: 2.00 MB", chartLabel(screen));
        screen.findViewById(R.id.tv_usage_4w).performClick();
        // Four weeks add the reading from 10 days ago (2 + 3 = 5.00 MB). Three months add the one
        // from 50 days ago (9.00 MB), and six months the one from 120 days ago (14.00 MB).
        assertEquals("4 bars, Mobile data, 4 weeks: 5.00 MB", chartLabel(screen));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tv_usage_3m).performClick();
        assertEquals("3 bars, Mobile data, 3 months: 9.00 MB", chartLabel(screen));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tv_usage_6m).performClick();
        assertEquals("6 bars, Mobile data, 6 months: 14.00 MB", chartLabel(screen));
    }
}
