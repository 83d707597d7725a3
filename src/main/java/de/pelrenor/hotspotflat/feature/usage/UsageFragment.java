package de.pelrenor.hotspotflat.feature.usage;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

import java.util.List;

/**
 * Usage screen whose views are injected by UsageFragment_ViewBinding when the fragment binds.
 */
public class UsageFragment extends BaseFragment {

    @BindView(R.id.usage_wrapper) RelativeLayout mUsageWrapper;
    @BindView(R.id.usage_meter) View mUsageMeter;
    @BindView(R.id.tv_total_used) TextView mUsedData;
    @BindView(R.id.tv_total_data) TextView mDataAmount;
    @BindView(R.id.tv_date) TextView mTvDate;
    @BindView(R.id.tv_days_left) TextView mTvDaysLeft;
    @BindView(R.id.chart_view) BarChart mBarChart;
    /**
     * List order follows the id order: 7 days, 4 weeks, 3 months, 6 months.
     */
    @BindViews({R.id.tv_usage_7d, R.id.tv_usage_4w, R.id.tv_usage_3m, R.id.tv_usage_6m}) List<TextView> mPeriodViews;

    /**
     * All four period labels share this handler; the binding casts the clicked view to TextView
     * before calling it.
     */
    @OnClick({R.id.tv_usage_7d, R.id.tv_usage_4w, R.id.tv_usage_3m, R.id.tv_usage_6m})
    public void onPeriodClicked(TextView periodView) {

    }
}
