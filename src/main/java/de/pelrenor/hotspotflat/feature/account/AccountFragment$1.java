package de.pelrenor.hotspotflat.feature.account;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the fragment's progress bar from page start until page finish.
 */
class AccountFragment$1 extends WebViewClient {

    AccountFragment fragment;

    AccountFragment$1(AccountFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returning false lets this WebView load every link itself instead of handing it to another
     * app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        return false;

    }

    @Override
    public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {

        super.onPageStarted(view, urlNewString, bitmap);

        fragment.showProgress(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        fragment.showProgress(false);

    }

}
