/*
 * Connects AutoActivateFragment to its layout. The constructor assigns the help link, email hint,
 * verifying text and progress bar to the fragment and makes the help link call onNeedHelp. unbind
 * clears these fields and the one listener.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class AutoActivateFragment_ViewBinding implements Unbinder {
  private AutoActivateFragment target;

  private View needHelpView;

  /**
   * Each lookup fails with its quoted description if the id is missing, so all four ids must be in
   * source. Only the help link gets a listener; the other three are plain field lookups.
   */
  public AutoActivateFragment_ViewBinding(final AutoActivateFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.activateFragment_tv_need_help_tv, "field 'mLoginHelpTv' and method 'onNeedHelp'");
    target.mLoginHelpTv = Utils.castView(view, R.id.activateFragment_tv_need_help_tv, "field 'mLoginHelpTv'", TextView.class);
    needHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNeedHelp();
      }
    });
    target.mLinkOnEmailHint = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_link_on_email_hint, "field 'mLinkOnEmailHint'", TextView.class);
    target.verifyingAccountView = Utils.findRequiredViewAsType(source, R.id.activateFragment_tv_verifying_your_account, "field 'verifyingAccountView'", TextView.class);
    target.mActivationProgressBar = Utils.findRequiredViewAsType(source, R.id.activateFragment_pb, "field 'mActivationProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    // Nulling target first makes a repeated unbind throw. The help view's listener is removed
    // because it captures the fragment.
    AutoActivateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoginHelpTv = null;
    target.mLinkOnEmailHint = null;
    target.verifyingAccountView = null;
    target.mActivationProgressBar = null;

    needHelpView.setOnClickListener(null);
    needHelpView = null;
  }
}
