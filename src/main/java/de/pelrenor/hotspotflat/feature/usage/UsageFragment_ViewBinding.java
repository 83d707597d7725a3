/*
 * Links UsageFragment's annotated fields to the views of its inflated layout by id and sends taps
 * on the four period labels to onPeriodClicked. The constructor needs the inflated view hierarchy
 * as its source, and it assigns the fields directly into the fragment. unbind undoes all of it and
 * may run only once per instance.
 */
package de.pelrenor.hotspotflat.feature.usage;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.BarChart;

import de.pelrenor.hotspotflat.R;

public class UsageFragment_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run; a second unbind is detected by this.
     */
    private UsageFragment target;

    /**
     * The four label views are kept so that unbind can take their click listeners off again.
     */
    private View period7dView;
    private View period4wView;
    private View period3mView;
    private View period6mView;

    public UsageFragment_ViewBinding(final UsageFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with a message naming the field when the id is missing or the
        // view is of the wrong type.
        target.mUsageWrapper = Utils.findRequiredViewAsType(source, R.id.usage_wrapper, "field 'mUsageWrapper'", RelativeLayout.class);
        target.mUsageMeter = Utils.findRequiredView(source, R.id.usage_meter, "field 'mUsageMeter'");
        target.mUsedData = Utils.findRequiredViewAsType(source, R.id.tv_total_used, "field 'mUsedData'", TextView.class);
        target.mDataAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_data, "field 'mDataAmount'", TextView.class);
        target.mTvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'mTvDate'", TextView.class);
        target.mTvDaysLeft = Utils.findRequiredViewAsType(source, R.id.tv_days_left, "field 'mTvDaysLeft'", TextView.class);
        target.mBarChart = Utils.findRequiredViewAsType(source, R.id.chart_view, "field 'mBarChart'", BarChart.class);
        view = Utils.findRequiredView(source, R.id.tv_usage_7d, "method 'onPeriodClicked'");
        period7dView = view;
        // The debouncing listener suppresses rapid repeated clicks, so one fast double tap does
        // not rebuild the chart twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The clicked View is cast to the TextView that onPeriodClicked takes, and the
                // failure message names both methods if it is not one.
                target.onPeriodClicked(Utils.castParam(p0, "doClick", 0, "onPeriodClicked", 0, TextView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_usage_4w, "method 'onPeriodClicked'");
        period4wView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPeriodClicked(Utils.castParam(p0, "doClick", 0, "onPeriodClicked", 0, TextView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_usage_3m, "method 'onPeriodClicked'");
        period3mView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPeriodClicked(Utils.castParam(p0, "doClick", 0, "onPeriodClicked", 0, TextView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_usage_6m, "method 'onPeriodClicked'");
        period6mView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPeriodClicked(Utils.castParam(p0, "doClick", 0, "onPeriodClicked", 0, TextView.class));
            }
        });
        // The list keeps the order 7d, 4w, 3m, 6m, which UsageFragment's period arrays rely on; as
        // every lookup is required, none of the four entries is dropped as null.
        target.mPeriodViews = Utils.listFilteringNull(
                Utils.findRequiredViewAsType(source, R.id.tv_usage_7d, "field 'mPeriodViews'", TextView.class), 
                Utils.findRequiredViewAsType(source, R.id.tv_usage_4w, "field 'mPeriodViews'", TextView.class), 
                Utils.findRequiredViewAsType(source, R.id.tv_usage_3m, "field 'mPeriodViews'", TextView.class), 
                Utils.findRequiredViewAsType(source, R.id.tv_usage_6m, "field 'mPeriodViews'", TextView.class));
    }

    @Override
    public void unbind() {
        UsageFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later call to unbind throw.
        this.target = null;

        target.mUsageWrapper = null;
        target.mUsageMeter = null;
        target.mUsedData = null;
        target.mDataAmount = null;
        target.mTvDate = null;
        target.mTvDaysLeft = null;
        target.mBarChart = null;
        target.mPeriodViews = null;

        // Removing the listeners lets the views no longer hold the anonymous listeners, which in
        // turn refer to the fragment.
        period7dView.setOnClickListener(null);
        period7dView = null;
        period4wView.setOnClickListener(null);
        period4wView = null;
        period3mView.setOnClickListener(null);
        period3mView = null;
        period6mView.setOnClickListener(null);
        period6mView = null;
    }
}
