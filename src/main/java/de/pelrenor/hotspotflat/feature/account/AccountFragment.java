/*
 * Holds an account screen built around a web view and a progress bar that should show while a page
 * loads. The nested web view client holds a reference to its fragment, calling showProgress(true)
 * when a page starts and showProgress(false) when it finishes. The view fields are filled by the
 * matching view binding class once the base fragment binds the created view.
 */
package de.pelrenor.hotspotflat.feature.account;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
     * Does nothing unless the fragment is attached, so a load callback that arrives after
     * detaching does not touch the progress bar, whose field the binding nulls when the view is
     * destroyed.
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

    static class ProgressWebViewClient extends WebViewClient {

        AccountFragment fragment;

        /**
         * Keeps the fragment so page load events can drive its progress bar; the client adds no
         * other state.
         */
        ProgressWebViewClient(AccountFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Returning false lets the web view load every requested URL itself, so navigation
            // stays inside this screen.
            return false;

        }

        @Override
        public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {

            super.onPageStarted(view, urlNewString, bitmap);

            // The base class handling runs first, then the bar is shown for the new load.
            fragment.showProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            fragment.showProgress(false);

        }

    }

}
