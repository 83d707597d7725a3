/*
 * Login screen that signs in without typed credentials, using a reference key read from
 * UserSession in onCreate. On resume it calls login() when a key exists, and createSubscription
 * sends that key to loginService.autoLogin. A missing key or a failed login swaps the progress
 * display for a help link and an email hint. The help link clears the stored key and opens
 * LoginHelpActivity.
 */
package de.pelrenor.hotspotflat.feature.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AutoActivateFragment extends AbstractLoginFragment {

    @BindView(R.id.activateFragment_tv_need_help_tv)
    TextView mLoginHelpTv;

    @BindView(R.id.activateFragment_tv_link_on_email_hint)
    TextView mLinkOnEmailHint;
    @BindView(R.id.activateFragment_tv_verifying_your_account)
    TextView verifyingAccountView;

    @BindView(R.id.activateFragment_pb)
    ProgressBar mActivationProgressBar;

    private LoginListener loginDistributor;
    /**
     * Null or empty when no key was stored. It is read only in onCreate, so a key stored later is
     * seen only by a new fragment instance.
     */
    private String referenceKey;

    private static String TAG_LOG = AutoActivateFragment.class.getSimpleName();

    @Override
    String getLogTag() {
        return TAG_LOG;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_auto_activate;
    }

    /**
     * Left empty because this screen has no button to swap for the progress bar.
     */
    @Override
    void onPermissionGranted() {
    }

    @Override
    void onLoginFailed() {
        showLoginHelp();
    }

    @Override
    void onScreenResumed() {
        // An empty key such as "" goes straight to the help view without any request.
        if (!TextUtils.isEmpty(referenceKey)) {
            login();
        } else {
            showLoginHelp();
        }
    }

    @Override
    Subscription createSubscription() {
        // The cast requires an attached RxAppCompatActivity host. The request runs on an io
        // thread, and results reach loginSubscriber on the main thread.
        return loginService.autoLogin(referenceKey).compose(((RxAppCompatActivity) getActivity()).bindToLifecycle()).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(loginSubscriber);
    }

    /**
     * INVISIBLE keeps the space of the progress bar and verifying text, so the help link and hint
     * appear without the layout shifting.
     */
    private void showLoginHelp() {
        mActivationProgressBar.setVisibility(View.INVISIBLE);
        verifyingAccountView.setVisibility(View.INVISIBLE);
        mLoginHelpTv.setVisibility(View.VISIBLE);
        mLinkOnEmailHint.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.activateFragment_tv_need_help_tv)
    void onNeedHelp() {
        IPassApplication.getSharedPref().removeUserReferenceKey();
        startActivity(new Intent(getContext(), LoginHelpActivity.class));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement LoginListener; otherwise attaching fails with a
            // ClassCastException carrying a fixed message.
            loginDistributor = (LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Context should implement LoginDistributor interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        referenceKey = UserSession.getUserReferenceKey();
    }
}
