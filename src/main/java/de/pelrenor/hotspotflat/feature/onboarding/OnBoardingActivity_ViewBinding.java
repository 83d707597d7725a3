/*
 * Wires OnBoardingActivity's view fields and skip click. The constructor finds the pager and skip
 * views in the source view and fails if either is missing. It also installs a debounced listener
 * that calls onClickSkip. unbind clears all of these exactly once.
 */
package de.pelrenor.hotspotflat.feature.onboarding;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class OnBoardingActivity_ViewBinding implements Unbinder {
  private OnBoardingActivity target;

  /**
   * Kept so that unbind can detach the click listener later.
   */
  private View skipView;

  public OnBoardingActivity_ViewBinding(OnBoardingActivity target) {
    // Looks views up from the window's decor view, so it only works after the content view has
    // been set.
    this(target, target.getWindow().getDecorView());
  }

  public OnBoardingActivity_ViewBinding(final OnBoardingActivity target, View source) {
    this.target = target;

    View view;
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    // One lookup serves both the field and the click binding.
    view = Utils.findRequiredView(source, R.id.skip, "field 'mSkipBtn' and method 'onClickSkip'");
    target.mSkipBtn = Utils.castView(view, R.id.skip, "field 'mSkipBtn'", TextView.class);
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSkip();
      }
    });
  }

  @Override
  public void unbind() {
    OnBoardingActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mSkipBtn = null;

    skipView.setOnClickListener(null);
    skipView = null;
  }
}
