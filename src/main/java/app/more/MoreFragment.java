/*
 * Shows a menu of five rows and turns taps into actions: offline maps, logout, speed test and
 * support are passed to the MoreListener given through setCallbacks, and the terms row opens the
 * terms page in a browser. onViewCreated looks up the rows and gives each a Row handler, and
 * onResume puts in the Clicked handlers every time the fragment resumes. Each handler clears its
 * own view's listener after acting, so a row reacts to one tap until the next onResume attaches a
 * handler again.
 */
package app.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.resource.LayoutIds;
import app.resource.ViewIds;

public class MoreFragment extends Fragment {

    /**
     * Must be set before the first tap on any of the four forwarding rows, since their handlers
     * call it without a null check.
     */
    MoreListener callbacks;

    LinearLayout offlineMapsContainer;
    LinearLayout logoutLayout;
    LinearLayout speedTestButton;
    LinearLayout supportButton;
    LinearLayout termsAndPrivacyLayout;


    public MoreFragment() {
        // Required empty public constructor
    }

    private void onOfflineMapsClicked(View view) {
        callbacks.onOfflineMapsPressed();
        // Clearing the listener keeps a second tap from firing the callback again until onResume
        // puts a handler back.
        view.setOnClickListener(null);
    }

    /**
     * The Row handlers act like the Clicked ones and serve only until onResume replaces them.
     */
    private void onOfflineMapsRowClicked(View view) {
        callbacks.onOfflineMapsPressed();
        view.setOnClickListener(null);
    }

    private void onLogoutClicked(View view) {
        callbacks.onLogoutPressed();
        view.setOnClickListener(null);
    }

    private void onLogoutRowClicked(View view) {
        callbacks.onLogoutPressed();
        view.setOnClickListener(null);
    }

    private void onSpeedTestClicked(View view) {
        callbacks.onSpeedTestPressed();
        view.setOnClickListener(null);
    }

    private void onSpeedTestRowClicked(View view) {
        callbacks.onSpeedTestPressed();
        view.setOnClickListener(null);
    }

    private void onSupportButtonClicked(View view) {
        callbacks.onSupportClicked();
        view.setOnClickListener(null);
    }

    private void onSupportRowClicked(View view) {
        callbacks.onSupportClicked();
        view.setOnClickListener(null);
    }

    private void onTermsClicked(View view) {
        // Without a context nothing is launched and the listener stays, so the row can be tapped
        // again.
        if (getContext() != null) {
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://eula-provider.example/android_eula")
            );

            // The view intent is started from the fragment's context, and the listener is cleared
            // only after the launch call returns.
            getContext().startActivity(browserIntent);
            view.setOnClickListener(null);
        }
    }


    private void onTermsRowClicked(View view) {
        if (getContext() != null) {
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://eula-provider.example/android_eula")
            );

            getContext().startActivity(browserIntent);
            view.setOnClickListener(null);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment MoreFragment.
     */
    public static MoreFragment newInstance() {
        // An empty argument bundle is attached, so getArguments returns non-null on the new
        // instance.
        Bundle args = new Bundle();
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragment_more, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and restores rows whose listener was cleared by a tap; it relies on
        // the views found in onViewCreated, which runs before the first onResume.
        offlineMapsContainer.setOnClickListener(this::onOfflineMapsClicked);
        logoutLayout.setOnClickListener(this::onLogoutClicked);
        speedTestButton.setOnClickListener(this::onSpeedTestClicked);
        supportButton.setOnClickListener(this::onSupportButtonClicked);
        termsAndPrivacyLayout.setOnClickListener(this::onTermsClicked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initializing views
        offlineMapsContainer = view.findViewById(ViewIds.offline_maps_container_ll);
        logoutLayout = view.findViewById(ViewIds.log_out_ll);
        speedTestButton = view.findViewById(ViewIds.speed_test_btn);
        supportButton = view.findViewById(ViewIds.support_btn);
        termsAndPrivacyLayout = view.findViewById(ViewIds.terms_and_privacy);

        // Set listeners for when the items/buttons are clicked
        offlineMapsContainer.setOnClickListener(this::onOfflineMapsRowClicked);
        logoutLayout.setOnClickListener(this::onLogoutRowClicked);
        speedTestButton.setOnClickListener(this::onSpeedTestRowClicked);
        supportButton.setOnClickListener(this::onSupportRowClicked);
        termsAndPrivacyLayout.setOnClickListener(this::onTermsRowClicked);
    }

    public void setCallbacks(MoreListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Receiver for the four menu actions that the fragment does not handle itself.
     */
    public interface MoreListener {
        void onOfflineMapsPressed();

        void onLogoutPressed();

        void onSpeedTestPressed();

        void onSupportClicked();
    }
}
