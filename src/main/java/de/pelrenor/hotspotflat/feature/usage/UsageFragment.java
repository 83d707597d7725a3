/*
 * Shows this month's mobile data use against the user's limit, the days left until the reset day,
 * and a bar chart of mobile use over a chosen period. onViewCreated fetches the shared settings
 * and usage repository that every later step reads, so it must run before onResume. Each onResume
 * rereads the monthly total, limit and reset day and then redraws the chart by calling
 * onPeriodClicked with the remembered period. A tap on a period label goes to onPeriodClicked as
 * well, through UsageFragment_ViewBinding.
 */
package de.pelrenor.hotspotflat.feature.usage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.data.AppSettings;
import de.pelrenor.hotspotflat.data.UsageRepository;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.feature.usage_settings.UsageSettingsActivity;
import de.pelrenor.hotspotflat.model.DataUsage;
import de.pelrenor.hotspotflat.util.UsageUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UsageFragment extends BaseFragment {

    /**
     * Per period, in the order of mPeriodViews: what one bar of the chart spans, and how many bars.
     */
    private static final int[] PERIOD_UNITS = {Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.MONTH};
    /**
     * Bar counts for 7 days, 4 weeks, 3 months and 6 months; the last two both use MONTH and
     * differ only in count, so both arrays must stay in step with the order of mPeriodViews.
     */
    private static final int[] PERIOD_BARS = {7, 4, 3, 6};

    private AppSettings sharedPrefs;
    private UsageRepository dataManager;
    /**
     * Index into PERIOD_UNITS, PERIOD_BARS and mPeriodViews; it starts at 0, so the first chart
     * shown is the 7-day one, and it survives between resumes.
     */
    private int mPeriod;

    @BindView(R.id.usage_wrapper) RelativeLayout mUsageWrapper;
    @BindView(R.id.usage_meter) View mUsageMeter;
    @BindView(R.id.tv_total_used) TextView mUsedData;
    @BindView(R.id.tv_total_data) TextView mDataAmount;
    @BindView(R.id.tv_date) TextView mTvDate;
    @BindView(R.id.tv_days_left) TextView mTvDaysLeft;
    @BindView(R.id.chart_view) BarChart mBarChart;
    @BindViews({R.id.tv_usage_7d, R.id.tv_usage_4w, R.id.tv_usage_3m, R.id.tv_usage_6m}) List<TextView> mPeriodViews;

    @OnClick({R.id.tv_usage_7d, R.id.tv_usage_4w, R.id.tv_usage_3m, R.id.tv_usage_6m})
    public void onPeriodClicked(TextView periodView) {
        // The position of the tapped label in mPeriodViews picks the unit and the bar count.
        mPeriod = mPeriodViews.indexOf(periodView);
        for (TextView view : mPeriodViews) {
            view.setTextColor(view == periodView ? UsageUtils.getColor(R.color.colorAccent) : Color.GRAY);
        }

        // One bar per day, week or month, the last one ending now.
        Calendar calendar = Calendar.getInstance();
        // Steps back by the whole span first, e.g. 4 weeks for the 4-week view; each pass then
        // moves forward one unit, so bar 0 covers weeks 4 to 3 ago and bar 3 ends at the current
        // time.
        calendar.add(PERIOD_UNITS[mPeriod], -PERIOD_BARS[mPeriod]);
        List<BarEntry> entries = new ArrayList<>();
        long total = 0;
        for (int bar = 0; bar < PERIOD_BARS[mPeriod]; bar++) {
            Date from = calendar.getTime();
            calendar.add(PERIOD_UNITS[mPeriod], 1);
            long used = 0;
            // getPeriodUsage includes both bounds, so a bar ends just before the next one begins.
            for (DataUsage usage : dataManager.getPeriodUsage(from, new Date(calendar.getTimeInMillis() - 1), null)) {
                used += usage.getMobileUsage();
            }
            total += used;
            // x is the bar's position, y the bar's usage in megabytes.
            entries.add(new BarEntry(bar, UsageUtils.byteToMB(used)));
        }
        // The legend label joins the period's own text with the summed total of all bars.
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.usage_period_total, periodView.getText(), formatBytes(total)));
        dataSet.setColor(UsageUtils.getColor(R.color.colorAccent));
        mBarChart.setData(new BarData(dataSet));
        mBarChart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPrefs = IPassApplication.getSharedPref();
        dataManager = IPassApplication.getDataManager();
        // The meter leads to the settings of the limit it is measured against.
        mUsageWrapper.setOnClickListener(v -> startActivity(new Intent(getActivity(), UsageSettingsActivity.class)));
        // Scaling from a pivot at x = 0 makes the meter fill from its left edge instead of
        // shrinking toward its centre.
        mUsageMeter.setPivotX(0);
    }

    /**
     * Read again on each return, as the settings screen may have changed the limit or the reset
     * day.
     */
    @Override
    public void onResume() {
        super.onResume();
        long used = dataManager.getMonthlyMobileUsage(sharedPrefs.getResetDayOfMonth(), null);
        long limit = sharedPrefs.getUsageLimit();
        mUsedData.setText(formatBytes(used));
        mDataAmount.setText(getString(R.string.usage_of_limit, formatBytes(limit)));
        // The ratio is capped at 1, so use beyond the limit shows a full meter rather than one
        // wider than its track.
        mUsageMeter.setScaleX(Math.min(1F, used / (float) limit));

        // Days left are counted from today at 00:00 to the next reset day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar reset = UsageUtils.getNextResetDay(sharedPrefs.getResetDayOfMonth());
        // Dividing by the milliseconds in one day and rounding absorbs days of 23 or 25 hours; 25
        // hours gives 1.04, which rounds to 1.
        int daysLeft = Math.round((reset.getTimeInMillis() - today.getTimeInMillis()) / 86400000F);
        mTvDate.setText(getString(R.string.usage_reset_date, DateFormat.getDateInstance().format(reset.getTime())));
        mTvDaysLeft.setText(getResources().getQuantityString(R.plurals.usage_days_left, daysLeft, daysLeft));

        // Redraws the chart for the period that was last selected, with the settings just read.
        onPeriodClicked(mPeriodViews.get(mPeriod));
    }

    /**
     * Chooses GB or MB by UsageUtils.isGB and shows two decimals in the device's locale.
     */
    private static String formatBytes(long bytes) {
        return UsageUtils.isGB(bytes)
                ? String.format(Locale.getDefault(), "%.2f GB", UsageUtils.convertBytesToGb(bytes))
                : String.format(Locale.getDefault(), "%.2f MB", UsageUtils.byteToMB(bytes));
    }
}
