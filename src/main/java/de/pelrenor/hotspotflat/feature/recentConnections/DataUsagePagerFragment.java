/*
 * Shows two swipeable pages, a usage page and then a recent-connections page, in a ViewPager whose
 * current position is mirrored by a page indicator. The pager and indicator fields must be bound
 * from the inflated layout before onViewCreated uses them, because the adapter and the indicator
 * are wired up there.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.rd.PageIndicatorView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.feature.usage.UsageFragment;

public class DataUsagePagerFragment extends BaseFragment {
    @BindView(R.id.usage_view_pager)
    ViewPager mViewPager;
    @BindView(R.id.page_indicator_view)
    PageIndicatorView mIndicatorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_usage_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The usage meter first, then the recent connections.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // The page count is fixed, and getItem maps position 0 to the usage page and every
                // other index to the recent-connections page, so raising this count means
                // extending getItem as well.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when the child fragment manager does not
                // already hold the page's fragment, so building new instances here does not
                // recreate live pages.
                return position == 0 ? new UsageFragment() : new RecentConnectionsFragment();
            }
        });
        // This is attached after setAdapter so the indicator can read the pager's page count of
        // two.
        mIndicatorView.setViewPager(mViewPager);
    }
}
