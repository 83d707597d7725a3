/*
 * Runs a network speed test and shows its progress. The start button launches
 * BaseSpeedTestService, and resultReceiver turns each broadcast SpeedTestData into speed texts, a
 * state label, speedometer motion and finally a quality rating. The upload and finished visuals
 * are posted to the main-thread handler with a one-second delay, and onDestroy removes those
 * posts. The static lastResult and finished fields let onResume redraw the latest result after the
 * fragment is recreated. onPause drops a finished result. A true stop argument makes onResume stop
 * the service once, then clear the arguments.
 */
package com.weldezo.flow.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

import com.weldezo.flow.base.BaseFragment;
import com.weldezo.flow.speedtest.format.FormattedSpeed;
import com.weldezo.flow.speedtest.format.SpeedFormatter;
import com.weldezo.flow.speedtest.service.BaseSpeedTestService;
import com.weldezo.model.SpeedTestData;
import com.hypertrack.hyperlog.HyperLog;

import java.util.Locale;

import javax.inject.Inject;

public class SpeedTestFragment extends BaseFragment {

    /**
     * Registered in onResume and unregistered in onDestroy. Each broadcast carries the latest
     * SpeedTestData and a completion flag.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are ignored while the test is being stopped
            if (!shouldStopTest) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Both extra keys must match the ones BaseSpeedTestService.broadcastResult
                    // writes, or the result stays null and nothing is drawn.
                    lastResult = b.getParcelable("SPEED_TEST_RESULT");
                    finished = b.getBoolean("SPEED_TEST_STATUS");
                    HyperLog.d(TAG, "results are coming and is completed: " + finished);
                    // A null result is ignored inside showResults, but the completion branch below
                    // still runs.
                    showResults(lastResult);
                    if (finished) {
                        // A failed test ends here too, without showFinishedState.
                        running = false;
                        // Undoes the 0.5 dimming that startSpeedTest applies while a test runs.
                        startButton.setAlpha(1);
                        showStartButton();
                    }
                }
            }
        }
    };

    // Kept static so the last result survives the fragment being recreated
    private static boolean finished;
    /**
     * Null before any result arrives, after onPause drops a finished result, and when onResume
     * handles a stop request.
     */
    private static SpeedTestData lastResult;
    /**
     * Read from the arguments on every onResume. onStartClicked resets it to false so the receiver
     * accepts results again.
     */
    private boolean shouldStopTest;
    private static final String TAG = SpeedTestFragment.class.getSimpleName();

    /**
     * Created in onViewCreated on the main looper. It is used only for the one-second delayed
     * state changes.
     */
    private Handler handler;

    /**
     * onViewCreated assigns a fresh SpeedFormatter to this field, so the views use that instance.
     */
    @Inject
    SpeedFormatter speedFormatter;
    private SpeedTestView downloadView;
    private SpeedTestView uploadView;
    private TextView stateText;
    private TextView networkText;
    private Button startButton;
    private DashboardQualityView qualityView;
    private DashboardSpeedView speedometer;
    /**
     * Blocks a second start while a test runs. Cleared when the last result arrives.
     */
    private boolean running = false;


    private CharSequence formatSpeed(FormattedSpeed speed) {

        // For example, a FormattedSpeed of "2.5" and "Mb/s" becomes "2.5 Mb/s".
        return String.format(Locale.US, "%s %s", speed.value(), speed.description());
    }

    private void showZeroSpeeds() {
        // Formatting zero yields "0.0 b/s" in both views.
        downloadView.setSpeed(formatSpeed(speedFormatter.format(0)));
        uploadView.setSpeed(formatSpeed(speedFormatter.format(0)));
    }


    private void onStartClicked(View v) {
        // Clears any stop request left over from the arguments, so the receiver accepts results
        // from the new run.
        shouldStopTest = false;
        startSpeedTest();
    }


    /**
     * Runs one second after an UPLOAD result through the handler. It dims the download view and
     * switches the speedometer to upload colors.
     */
    private void showUploadState() {
        uploadView.setAlpha(1);
        downloadView.setAlpha(0.5f);

        stateText.setText(StringIds.upload_description);
        speedometer.changeColorToUpload();

    }

    /**
     * The text color is read in onViewCreated and the stop flag in onResume, under the same keys
     * written here.
     */
    public static SpeedTestFragment newInstance(int textColor, boolean shouldStop) {
        Bundle args = new Bundle();
        args.putInt("TEXT_COLOR_KEY", textColor);
        args.putBoolean("SHOULD_STOP_TEST_KEY", shouldStop);
        SpeedTestFragment fragment = new SpeedTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs one second after a FINISHED result. Like the receiver's completion branch, it clears
     * running and restores the button's opacity.
     */
    private void showFinishedState() {
        uploadView.setAlpha(1);
        downloadView.setAlpha(1);
        stateText.setText(StringIds.finished_test_description);
        speedometer.changeColorToDownload();
        running = false;
        startButton.setAlpha(1);
    }


    /**
     * Does nothing while a run is active. The views are reset before the activity check, so a
     * detached fragment gets reset views but no service start, and running stays false.
     */
    private void startSpeedTest() {

        if (!running) {
            showZeroSpeeds();
            resetViews();
            speedometer.setSpeed(0, false);
            startButton.setText(StringIds.restart_test);
            if (getActivity() == null) return;
            Intent speedTestIntent = new Intent(getActivity(), BaseSpeedTestService.class);
            getActivity().startService(speedTestIntent);
            // Set only after startService has been called. It is cleared when a completed result
            // arrives or when showFinishedState runs.
            running = true;
            startButton.setAlpha(0.5f);
        }
    }

    private void registerResultReceiver() {
        if (getContext() == null || resultReceiver == null) return;
        // Only broadcasts whose action equals the service's package name reach the receiver.
        getContext().registerReceiver(resultReceiver, new IntentFilter(BaseSpeedTestService.broadcastAction));
    }


    private void showStartButton() {
        startButton.setText(StringIds.start_test);
    }

    private void resetViews() {
        speedometer.resetView();
        qualityView.resetView();
        stateText.setText(StringIds.connecting_description);
    }

    private void applyTextColor(int textColor) {
        downloadView.setTextColor(textColor);
        uploadView.setTextColor(textColor);
    }

    /**
     * Both rates are reformatted on every call. The state then decides which view is highlighted
     * and which rate drives the speedometer.
     */
    private void showResults(SpeedTestData data) {
        if (data == null) return;
        downloadView.setSpeed(formatSpeed(speedFormatter.format(data.downloadRate())));
        uploadView.setSpeed(formatSpeed(speedFormatter.format((data.uploadRate()))));

        switch (data.state()) {
            case DOWNLOAD:
                stateText.setText(StringIds.download_description);
                uploadView.setAlpha(0.5f);
                downloadView.setAlpha(1);
                speedometer.changeColorToDownload();
                speedometer.setSpeed(data.downloadRate(), true);
                break;
            case UPLOAD:
                // The speedometer moves at once, while the label and view alphas change a second
                // later. Posts still pending at onDestroy are removed.
                handler.postDelayed(() -> showUploadState(), 1000);
                speedometer.setSpeed(data.uploadRate(), true);
                break;
            case FINISHED:
                // The needle drops to zero immediately, and the quality rating is shown from the
                // same result.
                handler.postDelayed(() -> showFinishedState(), 1000);
                speedometer.setSpeed(0, true);
                qualityView.setSpeedQuality(data.speedQuality());
                break;
            // LATENCY results change only the speed texts and leave the label and speedometer as
            // they were.
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_speed, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops pending delayed updates so they cannot touch the views after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is only logged.
        try {
            if (getContext() == null || resultReceiver == null) return;
            getContext().unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
            HyperLog.d(TAG, "exception: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a completed result is discarded, so a returning user sees zeros. A result from a
        // run still in progress is kept and redrawn by onResume.
        if (finished) {
            lastResult = null;
            finished = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the arguments set by newInstance being present.
        shouldStopTest = getArguments().getBoolean("SHOULD_STOP_TEST_KEY");
        registerResultReceiver();
        if (shouldStopTest) {
            lastResult = null;
            stopSpeedTest();
            showZeroSpeeds();
            // After clearing, the next onResume reads the default of false, so a stop request acts
            // only once.
            getArguments().clear();
        } else if (lastResult != null) {
            // Redraws the stored result, for example after a rotation during a test.
            showResults(lastResult);
        } else {
            showZeroSpeeds();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        speedFormatter = new SpeedFormatter();
        downloadView = view.findViewById(ViewIds.txtDownload);
        uploadView = view.findViewById(ViewIds.txtUpload);
        stateText = view.findViewById(ViewIds.text_state_speed_test);
        networkText = view.findViewById(ViewIds.speed_test_connected_network_text);
        startButton = view.findViewById(ViewIds.btnStartTest);
        speedometer = view.findViewById(ViewIds.velocimeter);
        qualityView = view.findViewById(ViewIds.quality);

        uploadView.setArrowImage(false);


        // Shows the SSID from the Wi-Fi manager's current connection info as the network label.
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        networkText.setText(ssid);

        final int textColor = getArguments().getInt("TEXT_COLOR_KEY");
        applyTextColor(textColor);
        stateText.setText(getText(StringIds.start_test_desc));


        startButton.setOnClickListener(this::onStartClicked);


    }

    /**
     * Returns silently when the fragment is detached. Otherwise it stops the service and resets
     * the button label to "start".
     */
    public void stopSpeedTest() {
        if (getActivity() == null) return;
        Intent stopIntent = new Intent(getActivity(), BaseSpeedTestService.class);
        getActivity().stopService(stopIntent);
        showStartButton();

    }
}
