/*
 * Runs an activation and turns the numeric messages it produces into calls on a client listener.
 * The constructor builds a CredentialActivator from the config and sets the shared activation type
 * to "email". A call to activate stores the listener and creates a new handler and a new
 * CncActivationMgr. Depending on the stored activated state, it either runs the activator at once
 * with a null job or asks CncActivationMgr to start. Messages then arrive at the handler, which
 * reports progress, success or failure to the listener, sends job reports, or runs the activator
 * on a job it is given.
 */
package com.fendatro.smartconnect.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.ActivationConfig;
import com.sollevel.cnc.activation.CncActivationMgr;
import com.sollevel.cnc.job.ActivationJob;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Log;

public final class ActivationController {

    /**
     * Callbacks are made from ActivationHandler, so they run on the thread that called activate.
     */
    public interface ActivationListener {
        void onSuccess();

        void onFail(int errorCode, String errorMsg);

        void onPostProgress();
    }

    private final Activator activator;
    private final static String TAG = "SMCActivation";
    private ActivationListener listener;
    /**
     * Static, so getActivationType works without an instance, and each new controller overwrites
     * it.
     */
    private static String activationType = "";
    private ActivationHandler handler;

    public ActivationController(ActivationConfig config) throws SMCException {
        activator = new CredentialActivator(config);
        activationType = "email";
    }

    /**
     * Created with no Looper argument inside activate, so it handles messages on the calling
     * thread's Looper.
     */
    private class ActivationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Stays "FAIL" for the general failure group; only case 201 replaces it before
            // logging.
            String jobType = "FAIL";
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                case 7:
                    // Notify activation postprogress to client
                    listener.onPostProgress();
                    return;
                // The listener hears of success before the job report is sent, and msg.obj must be
                // a String or null here.
                case 4:
                    Log.i(TAG, "Activation is completed");
                    listener.onSuccess();
                    activationMgr.sendJobReport(true, (String) msg.obj);
                    return;
                case -2:
                case -1:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                case 207:
                case 208:
                case 209:
                case 210:
                case 211:
                    com.sollevel.jsonlog.activation.Log.collectLog(jobType);
                    com.sollevel.jsonlog.activation.Log.resetTransactionId();
                    listener.onFail(msg.what, (String) msg.obj);
                    activationMgr.sendJobReport(false, (String) msg.obj);
                    return;
                case 6:
                    com.sollevel.jsonlog.activation.Log.collectLog("SUCCESS");
                    com.sollevel.jsonlog.activation.Log.resetTransactionId();
                    return;
                // msg.obj must be an ActivationJob. It goes back to the activator with this same
                // handler, so that activation's messages also return here.
                case 8:
                    ActivationJob job = (ActivationJob) msg.obj;
                    activateJob(job);
                    return;
                case 201:
                    jobType = "USER_SUSPENDED";
                    com.sollevel.jsonlog.activation.Log.collectLog(jobType);
                    com.sollevel.jsonlog.activation.Log.resetTransactionId();
                    listener.onFail(msg.what, (String) msg.obj);
                    activationMgr.sendJobReport(false, (String) msg.obj);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Assigned only in activate, which must run before the handler sends any job report.
     */
    private CncActivationMgr activationMgr;

    private void activateJob(ActivationJob job) {
        activator.activate(handler, job);
    }

    public static String getActivationType() {
        return activationType;
    }

    public void activate(ActivationListener listener) throws SMCException {
        Log.i(TAG, "starting activation");

        // Check valid listener and activator
        if (listener == null || activator == null) {
            throw new SMCException("Invaild Activation listener/constructor");
        }
        this.listener = listener;
        // A fresh handler and manager on each call, so messages always reach the latest listener.
        handler = new ActivationHandler();
        activationMgr = new CncActivationMgr();
        com.sollevel.jsonlog.activation.Log.incrementCounter();
        // Activated states 2 and 3 skip the CnC activation and run the job directly
        int activatedState = ApplicationPrefs.getInstance(SolleVel.getApplicationContext()).getAppActivatedState();
        if (activatedState == 2 || activatedState == 3) {
            activateJob(null);
        } else {
            activationMgr.activate(handler);
        }
    }

}
