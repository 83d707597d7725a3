/*
 * Connects ActivateFreenetFragment to its layout. The constructor assigns the email, password,
 * activate, help and progress views to the fragment's fields. It wires three click targets to
 * onActivateBtnClick, onNeedHelpClick and onForgotPasswordClick. unbind clears the fields and
 * listeners, and can run only once.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class ActivateFreenetFragment_ViewBinding implements Unbinder {
  private ActivateFreenetFragment target;

  private View activateView;

  private View needHelpView;

  private View forgotPasswordView;

  /**
   * Every id must exist in source, or the lookup fails with the quoted field and method
   * description. The activate view is cast to TextView here, matching the field type. The
   * forgot-password view is bound only for its click and has no field in the fragment.
   */
  public ActivateFreenetFragment_ViewBinding(final ActivateFreenetFragment target, View source) {
    this.target = target;

    View view;
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_email, "field 'mEmail'", TextView.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_password, "field 'mPassword'", TextView.class);
    view = Utils.findRequiredView(source, R.id.activateFragment_b_activate, "field 'mActivation' and method 'onActivateBtnClick'");
    target.mActivation = Utils.castView(view, R.id.activateFragment_b_activate, "field 'mActivation'", TextView.class);
    activateView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a double tap
    // calls onActivateBtnClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActivateBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.need_help_tv, "field 'needHelpTv' and method 'onNeedHelpClick'");
    target.needHelpTv = Utils.castView(view, R.id.need_help_tv, "field 'needHelpTv'", TextView.class);
    needHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNeedHelpClick();
      }
    });
    target.mActivationProgressBar = Utils.findRequiredViewAsType(source, R.id.activateFragment_pb, "field 'mActivationProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.forgot_password, "method 'onForgotPasswordClick'");
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    // A null target means unbind already ran, so a second call throws. All three listeners are
    // removed because each anonymous listener holds the fragment.
    ActivateFreenetFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmail = null;
    target.mPassword = null;
    target.mActivation = null;
    target.needHelpTv = null;
    target.mActivationProgressBar = null;

    activateView.setOnClickListener(null);
    activateView = null;
    needHelpView.setOnClickListener(null);
    needHelpView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
  }
}
