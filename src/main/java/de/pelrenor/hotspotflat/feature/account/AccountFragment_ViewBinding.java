/*
 * Connects the account fragment to its layout: the constructor looks up the progress bar and web
 * view by ID and writes them into the fragment's fields, and registers a debounced click listener
 * on the back image that calls onPreviousPageClicked. unbind undoes all of this and may run only
 * once per binding.
 */
package de.pelrenor.hotspotflat.feature.account;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class AccountFragment_ViewBinding implements Unbinder {
    private AccountFragment fragment;
    private View backButton;

    public AccountFragment_ViewBinding(final AccountFragment fragment, View source) {
        this.fragment = fragment;
        fragment.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        fragment.webview = Utils.findRequiredViewAsType(source, R.id.account_webview, "field 'webview'", WebView.class);

        // The back view is kept in a field so unbind can remove its listener later.
        backButton = Utils.findRequiredView(source, R.id.back_iv, "method 'onPreviousPageClicked'");
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                fragment.onPreviousPageClicked();
            }
        });
    }

    @Override
    public void unbind() {
        AccountFragment fragment = this.fragment;
        // A null fragment means unbind already ran, so a second call fails instead of clearing
        // twice.
        if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
        this.fragment = null;
        fragment.mProgressBar = null;
        fragment.webview = null;

        // Detaching the listener drops the anonymous class that captures the fragment, so the view
        // no longer keeps it reachable.
        backButton.setOnClickListener(null);
        backButton = null;
    }
}
