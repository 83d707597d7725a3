package de.pelrenor.hotspotflat.feature.recentConnections;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.rd.PageIndicatorView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

/**
 * Pager screen with a page indicator; both views are filled by the generated binding class.
 */
public class DataUsagePagerFragment extends BaseFragment {
    @BindView(R.id.usage_view_pager)
    ViewPager mViewPager;
    @BindView(R.id.page_indicator_view)
    PageIndicatorView mIndicatorView;
}
