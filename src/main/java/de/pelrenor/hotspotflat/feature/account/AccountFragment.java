package de.pelrenor.hotspotflat.feature.account;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.OnClick;

import de.pelrenor.hotspotflat.R;

import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class AccountFragment extends BaseFragment {

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.account_webview)
    WebView webview;

    /**
     * Called from the WebView client on page start and finish. Does nothing unless the fragment is
     * added.
     */
    final void showProgress(boolean display) {

        if (isAdded()) {
            if (display)
                mProgressBar.setVisibility(View.VISIBLE);
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    @OnClick
    public void onPreviousPageClicked() {

        throw null;

    }

}
