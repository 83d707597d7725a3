/*
 * Email-and-password login screen built on AbstractLoginFragment, supplying that base class's
 * hooks for log tag, layout, progress and failure display, and the login request. The activate
 * button checks both fields, swaps the button for a spinner and calls login(). createSubscription
 * sends the typed credentials through loginService on an io thread and hands the results to
 * loginSubscriber on the main thread. Two other links open the forgot-password and login-help
 * screens, and the soft keyboard is hidden on pause.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.forgot_password.ForgotPasswordActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActivateFreenetFragment extends AbstractLoginFragment {

    @BindView(R.id.activateFragment_tv_email)
    TextView mEmail;
    @BindView(R.id.activateFragment_tv_password)
    TextView mPassword;
    @BindView(R.id.activateFragment_b_activate)
    TextView mActivation;
    @BindView(R.id.need_help_tv)
    TextView needHelpTv;
    @BindView(R.id.activateFragment_pb)
    ProgressBar mActivationProgressBar;

    private static String TAG_LOG = ActivateFreenetFragment.class.getSimpleName();

    /**
     * Fetched anew in every onResume and used by onPause to hide the keyboard. It stays null if
     * the fragment had no activity at its first resume.
     */
    private InputMethodManager inputMethodManager;

    @Override
    String getLogTag() {
        return TAG_LOG;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_activate;
    }

    @Override
    void onPermissionGranted() {
        mActivationProgressBar.setVisibility(View.VISIBLE);
        mActivation.setVisibility(View.GONE);
    }

    @Override
    void onLoginFailed() {
        mActivationProgressBar.setVisibility(View.GONE);
        mActivation.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the progress bar's space in the layout, unlike
     * onLoginFailed.
     */
    @Override
    void onScreenResumed() {
        mActivationProgressBar.setVisibility(View.INVISIBLE);
        mActivation.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the fields at call time and binds the request to the hosting activity's lifecycle so
     * that it ends with it. Returns null when the fragment is detached. The host must be an
     * RxAppCompatActivity for the cast.
     */
    @Override
    Subscription createSubscription() {
        return getActivity() != null ? loginService.login(mEmail.getText().toString(),
                mPassword.getText().toString()).compose(((RxAppCompatActivity) getActivity()).
                bindToLifecycle()).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(loginSubscriber) : null;
    }

    @OnClick(R.id.activateFragment_b_activate)
    void onActivateBtnClick() {
        String email = this.mEmail.getText().toString();
        String password = this.mPassword.getText().toString();

        // TextUtils.isEmpty is true for null or "", so an email "a@b" with password "" only shows
        // the required-field toast. A single space counts as filled.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            mActivationProgressBar.setVisibility(View.VISIBLE);
            mActivation.setVisibility(View.GONE);
            login();
        } else {
            Toast.makeText(getContext(), getString(R.string.required_field), Toast.LENGTH_SHORT).show();
        }

    }

    @OnClick(R.id.forgot_password)
    void onForgotPasswordClick() {
        startActivity(ForgotPasswordActivity.newIntent(getContext()));
    }

    @OnClick(R.id.need_help_tv)
    void onNeedHelpClick() {
        startActivity(new Intent(getContext(), LoginHelpActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() == null) {
            return;
        }
        // Nothing is hidden when no view in the activity has focus.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        super.onResume();
    }
}
