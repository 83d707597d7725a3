/*
 * Drives a single device-activate request and reports each outcome to the caller's Handler as a
 * message code. activate looks the job up through the CNC mediator. If the job is already known,
 * it is posted at once with code 8. If the lookup is still running, code 7 is posted, and the
 * subscribed job-event receiver later posts the job or a failure with code -2. Posting the job or
 * a failure unsubscribes the receiver. sendJobReport then completes the delivered job once.
 */
package com.sollevel.cnc.activation;

import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.ICncLookUp;
import com.sollevel.cnc.job.ActivationJob;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Manager class for CNC Activation.
 */
public class CncActivationMgr {
    private static final String TAG = "SMC.CncActivationMgr";
    private Handler mHandler;
    /**
     * Created at field initialisation so the constructor can subscribe it; the same instance is
     * needed later to unsubscribe.
     */
    private CncJobEventReceiver mCncJobEventReceiver = new CncJobEventReceiver();
    /**
     * Set when the activation job is delivered and cleared by sendJobReport; null means no report
     * is pending.
     */
    private ActivationJob mActivationJob;

    public CncActivationMgr() {
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, mCncJobEventReceiver);
    }

    /**
     * Requests CNC service to activate.
     *
     * @param handler
     */
    public void activate(Handler handler) {
        // Stored before the lookup because every outcome posts to this handler, including outcomes
        // the receiver delivers later.
        this.mHandler = handler;
        ICncLookUp returnLookUp = performLookUp();

        /**
         * Job created on look up request.
         * We can proceed with activation.
         */
        if (returnLookUp != null && returnLookUp.getLookUpJob() != null) {
            mActivationJob = (ActivationJob) returnLookUp.getLookUpJob();
            performActivation();
        } else if (returnLookUp != null && returnLookUp.isLooking()) {
            /** Wait till job is available. */
            Message msg = new Message();
            // Code 7 means wait; the receiver later posts either the job (8) or a failure (-2).
            msg.what = 7;
            mHandler.sendMessage(msg);
        } else { // Something went wrong.
            // Reached when the lookup threw, so performLookUp returned null, or when it returned
            // neither a job nor a running lookup.
            handleFailure();
        }
    }

    /**
     * @return ICncLookUp
     */
    private ICncLookUp performLookUp() {
        ICncLookUp returnObj = null;
        try {
            CncMediator mediator = (CncMediator) CncMediator.getInstance(SolleVel.getApplicationContext());
            returnObj = mediator.performJobLookUp("device-activate", true);
        } catch (SMCException ex) {
            // An SMCException from getting the mediator or from the lookup leaves returnObj null,
            // which activate treats as failure.
            Log.e(TAG, ex.getMessage());
        }
        return returnObj;
    }

    private void performActivation() {
        Message msg = new Message();
        msg.what = 8;
        msg.obj = mActivationJob;
        mHandler.sendMessage(msg);
        // Unsubscribing after posting stops any later job event from delivering a second
        // activation job.
        unregister();
    }

    private void unregister() {
        EventCenter.getInstance().unsubscribe(mCncJobEventReceiver);
    }

    private void handleFailure() {
        Message msg = new Message();
        msg.what = -2;
        msg.obj = "UNKNOWN_ERROR";
        mHandler.sendMessage(msg);
        unregister();
    }

    /**
     * Callback method for job report response.
     *
     * @param success
     * @param errorCode
     */
    public void sendJobReport(boolean success, String errorCode) {
        // Nothing is reported before a job was delivered; clearing the field afterwards makes a
        // repeated call a no-op.
        if (mActivationJob != null) {
            CncJobReport.sendJobReport(mActivationJob.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED, success,
                    errorCode);
            mActivationJob = null;
        }
    }

    private class CncJobEventReceiver extends OMEventReceiver<OMCncJobEvent> {
        @Override
        public void onEvent(OMCncJobEvent event) {
            synchronized (this) {
                if (event != null) {
                    switch (event.getType()) {
                        case job_available:
                            // Jobs already IN_PROGRESS are skipped, so only a job not yet being
                            // worked on is delivered.
                            if (event.getJob().getCommand().equals("device-activate")
                                    && event.getJob().getState() != CncEnumeration.EnumCncJobState.IN_PROGRESS) {
                                mActivationJob = (ActivationJob) event.getJob();
                                performActivation();
                            }
                            break;

                        case job_not_available:
                            // Only a failed lookup for device-activate ends this activation;
                            // failed lookups for other commands are ignored.
                            if (event.getLookUpCommand().equals("device-activate")) {
                                handleFailure();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
