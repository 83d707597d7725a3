/*
 * Wires ActivateFragment to its layout. The constructor looks up each view by id, stores it in the
 * fragment's field and attaches click listeners that call the fragment's handlers. unbind reverses
 * all of this. The two listener views are kept here so that unbind can detach them, and a second
 * unbind is rejected.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class ActivateFragment_ViewBinding implements Unbinder {
  private ActivateFragment target;

  private View activateView;

  private View forgotPasswordView;

  /**
   * Each lookup fails with its quoted description when the id is absent from source or the view
   * has the wrong type, so the layout must contain all five ids. The activate view is looked up
   * once and reused for both its field and its listener.
   */
  public ActivateFragment_ViewBinding(final ActivateFragment target, View source) {
    this.target = target;

    View view;
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_email, "field 'mEmail'", TextView.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_password, "field 'mPassword'", TextView.class);
    view = Utils.findRequiredView(source, R.id.activateFragment_b_activate, "field 'mActivation' and method 'onActivateButtonClicked'");
    target.mActivation = Utils.castView(view, R.id.activateFragment_b_activate, "field 'mActivation'", Button.class);
    activateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onActivateButtonClicked();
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
    // Clearing target first makes a second call throw instead of touching cleared state. Removing
    // the listeners drops the anonymous classes that capture the fragment.
    ActivateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmail = null;
    target.mPassword = null;
    target.mActivation = null;
    target.mActivationProgressBar = null;

    activateView.setOnClickListener(null);
    activateView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
  }
}
