/*
 * Serves a fixed list of page fragments to a ViewPager. The count and items come straight from the
 * list given to the constructor, and titles are built from the index.
 */
package de.pelrenor.hotspotflat.feature.onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class OnBoardingPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    OnBoardingPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For example, position 2 yields "Title2".
        return "Title" + position;
    }
}
