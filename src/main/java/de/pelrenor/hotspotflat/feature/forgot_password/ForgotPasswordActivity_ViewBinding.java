/*
 * Binds the forgot password screen's five views into the activity's fields by ID and type, and
 * clears them again on unbind. The one-argument constructor searches from the window's decor view,
 * so the whole window is the lookup root.
 */
package de.pelrenor.hotspotflat.feature.forgot_password;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import de.pelrenor.hotspotflat.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
	private ForgotPasswordActivity target;

	public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target, View source) {
		this.target = target;

		// Each lookup requires the view to exist with the given type; the text names the field for
		// the failure message.
		target.mEmailLayout = Utils.findRequiredViewAsType(source, R.id.layout_email, "field 'mEmailLayout'", TextInputLayout.class);
		target.mEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmail'", TextView.class);
		target.mNewPasswordButton = Utils.findRequiredViewAsType(source, R.id.send_new_pass, "field 'mNewPasswordButton'", Button.class);
		target.mNeedHelpTv = Utils.findRequiredViewAsType(source, R.id.need_help_tv_forgot_password, "field 'mNeedHelpTv'", TextView.class);
		target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgress'", ProgressBar.class);
	}

	@Override
	public void unbind() {
		ForgotPasswordActivity target = this.target;
		// A null target means the bindings were already cleared, so a second unbind fails.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mEmailLayout = null;
		target.mEmail = null;
		target.mNewPasswordButton = null;
		target.mNeedHelpTv = null;
		target.mProgress = null;
	}
}
