/*
 * Shows a full-screen onboarding pager of nine image pages that the user can skip. onCreate builds
 * the page list in display order and hands it to an OnBoardingPagerAdapter. The skip click marks
 * onboarding as completed in shared preferences and then starts the main screen.
 */
package de.pelrenor.hotspotflat.feature.onboarding;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseActivity;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingActivity extends BaseActivity {
    /**
     * Created in onCreate before any addPage call, since addPage appends to it.
     */
    private List<Fragment> pageFragments;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;

    @BindView(R.id.skip)
    TextView mSkipBtn;

    // the title is not shown yet, pages are created with an empty text
    void addPage(int title, int image) {
        pageFragments.add(OnBoardingPageFragment.newInstance("", image));
    }

    /**
     * The generated binding attaches this to the view with id skip through a debouncing listener.
     */
    @OnClick
    void onClickSkip() {
        // The flag is stored before navigating, so the completed state is saved even if the main
        // screen fails to open.
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        startActivity(MainActivity.newIntent(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using the same value as flags and mask turns fullscreen on without touching other window
        // flags.
        final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, flags);
        setContentView(R.layout.activity_onboarding);

        pageFragments = new ArrayList<>();

        // Each call appends one page, so the pager shows the pages in exactly this order.
        addPage(R.string.tutorial_part_1, R.drawable.img_tutorial_1);
        addPage(R.string.tutorial_part_2, R.drawable.img_tutorial_2);
        addPage(R.string.tutorial_part_15, R.drawable.img_tutorial_3);
        addPage(R.string.tutorial_part_5, R.drawable.img_tutorial_4);
        addPage(R.string.tutorial_part_6, R.drawable.img_tutorial_5);
        addPage(R.string.tutorial_part_9, R.drawable.img_tutorial_6);
        addPage(R.string.tutorial_part_10, R.drawable.img_tutorial_7);
        addPage(R.string.tutorial_part_11, R.drawable.img_tutorial_8);
        addPage(R.string.tutorial_part_11, R.drawable.img_tutorial_9);

        // The adapter keeps this same list, so its count is the nine pages added above.
        mViewPager.setAdapter(new OnBoardingPagerAdapter(getSupportFragmentManager(), pageFragments));
    }
}
