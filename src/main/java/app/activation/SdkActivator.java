/*
 * Drives the SolleVel SDK's activation and suspension from the app side. handleActivation checks
 * on an I/O thread whether SolleVel is already activated. Only if it is not does it call activate
 * on the injected ActivationService, and that call runs on the main thread. The outcome arrives
 * separately as a local broadcast, which the receiver registered by setupActivationResultReceiver
 * turns into log entries, so that receiver should be registered before activation starts.
 * switchSdkStateIfNeeded suspends or resumes the SDK from the current permission state.
 */
package app.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.activation2.ActivationService;

import com.hypertrack.hyperlog.HyperLog;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.trello.rxlifecycle.LifecycleProvider;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@Singleton
public class SdkActivator {
    private final ActivationService sdk;
    private static String logTag = "a";

    @Inject
    public SdkActivator(ActivationService sdk) {
        this.sdk = sdk;
    }

    public <V> void handleActivation(LifecycleProvider<V> lifecycle, final String id, final String token ) {
        // The stream ends when the given lifecycle ends, so activation is not attempted after its
        // owner is gone.
        Observable
                .fromCallable(new Callable<ActivationService>() {
                    @Override
                    public ActivationService call() throws Exception {
                        return sdk;
                    }
                })
                .compose(lifecycle.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(new Func1<ActivationService, Boolean>() {
                    @Override
                    public Boolean call(ActivationService activationService) {
                        try {
                            // Passes the service on only when it is not yet activated; if the
                            // check throws, the item is dropped too, so activate is skipped and
                            // the stream completes without error.
                            return !SolleVel.isActivated();
                        } catch (SMCException e) {
                            return Boolean.valueOf(false);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<ActivationService>() {
                            @Override
                            public void call(ActivationService sdk) {
                                try {
                                    // Runs on the main thread because of observeOn; its
                                    // SMCException is printed here and never reaches the error
                                    // handler below.
                                    sdk.activate(id, token);
                                } catch (SMCException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Receives errors raised by the earlier stream steps, not the
                                // SMCException already caught around activate.
                                HyperLog.d(logTag, " Error while activating sdk : " + throwable.getMessage());
                                throwable.printStackTrace();
                            }
                        }
                );
    }

    public void setupActivationResultReceiver(Context context) {
        ActivationResultReceiver activationResultReceiver = new ActivationResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Activation.result");
        // Each call registers a new receiver instance, so after repeated calls each result
        // broadcast is logged once per registration.
        LocalBroadcastManager.getInstance(context).registerReceiver(activationResultReceiver, intentFilter);
    }

    private class ActivationResultReceiver extends BroadcastReceiver {
        private ActivationResultReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing result extra reads as 0, which matches neither branch and logs
                // nothing; -1 is a failure with error details, 1 is success.
                Integer result = Integer.valueOf(intent.getIntExtra("result", 0));
                if (result.intValue() == -1) {
                    int errorNumber = intent.getIntExtra("error", 0);
                    String errorMessage = intent.getStringExtra("error_msg");
                    HyperLog.e(logTag, "Activation Failed -> Error number : " + errorNumber + " Error message : " + errorMessage);
                } else if (result.intValue() == 1) {
                    HyperLog.i(logTag, "Activation successful");
                }
            }
        }
    }

    public void switchSdkStateIfNeeded(boolean wifiPermissionDenied, boolean locationPermissionsDenied) {
        try {
            // A denial of either permission suspends the SDK; resume happens only when both are
            // granted and the SDK reports it is suspended, otherwise nothing changes.
            if (wifiPermissionDenied || locationPermissionsDenied) {
                SolleVel.suspend();
            } else if (SolleVel.isSuspended()) {
                SolleVel.resume();
            }
        } catch (SMCException e) {
            HyperLog.e(logTag, "Error while suspending SDK", e);
        }
    }
}
