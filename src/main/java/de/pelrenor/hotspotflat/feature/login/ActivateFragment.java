/*
 * Declares an activation screen's email and password text views, activate button and progress bar
 * as injected view fields, plus click handlers for the activate and forgot-password views.
 * ActivateFragment_ViewBinding fills the fields from the inflated layout and routes clicks on
 * those two views to the handlers.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class ActivateFragment extends BaseFragment {

    @BindView(R.id.activateFragment_tv_email) TextView mEmail;
    @BindView(R.id.activateFragment_tv_password) TextView mPassword;
    @BindView(R.id.activateFragment_b_activate) Button mActivation;
    @BindView(R.id.activateFragment_pb) ProgressBar mActivationProgressBar;


    @OnClick(R.id.activateFragment_b_activate)
    void onActivateButtonClicked() {
        // Always fails with a NullPointerException
        throw null;
    }

    @OnClick(R.id.forgot_password)
    void onForgotPasswordClick(){
        // Always fails with a NullPointerException
        throw null;
    }

}
