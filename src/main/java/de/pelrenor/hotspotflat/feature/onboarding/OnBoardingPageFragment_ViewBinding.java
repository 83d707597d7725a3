/*
 * Assigns OnBoardingPageFragment's text and image fields from the given root view, failing when
 * either id is missing. unbind nulls those fields.
 */
package de.pelrenor.hotspotflat.feature.onboarding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class OnBoardingPageFragment_ViewBinding implements Unbinder {
  private OnBoardingPageFragment target;

  public OnBoardingPageFragment_ViewBinding(OnBoardingPageFragment target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
  }

  @Override
  public void unbind() {
    OnBoardingPageFragment target = this.target;
    // A second unbind throws because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.image = null;
  }
}
