package com.sollevel.cnc.update;

import android.content.Context;

import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.ICncLookUp;
import com.sollevel.cnc.job.ICncJob;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.StringUtil;

/**
 * CNC Update Manager Class
 */
public class CncUpdateMgr
{
    /**
     * Declared state is shared by both inner handlers below: a job starts only while
     * mUpdateInProgress is false, and its completion report is sent only while mSendUpdateJobAck
     * is true.
     */
    private static final String TAG = "SMC." + CncUpdateMgr.class.getSimpleName();

    private Context mContext;
    private ICncJob mUpdateJob;
    private ICncJob mPendingUpdateJob; //update job received while another update is in progress
    /**
     * Set by doUpdate and cleared only when a non-start-up PROVISION_COMPLETED callback is
     * handled. While true, newly arriving update jobs are parked in mPendingUpdateJob instead of
     * being started.
     */
    private boolean mUpdateInProgress;
    /**
     * Gates the COMPLETED job report in onProvisionCallback, so a provisioning completion that
     * this manager did not start produces no report.
     */
    private boolean mSendUpdateJobAck;

    /**
     * Constructor that takes in the Context
     *
     * @param context : Context associated with the app
     */
    public CncUpdateMgr(Context context)
    {
        mContext = context;
        // Both handlers stay registered for the lifetime of this manager and drive all state
        // changes on the fields above.
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, new OMCncJobEventReceiver());
        new ProvisionCallbackHandler().register();
    }

    /**
     * Call provision manager's doUpdate or doUpdateImmediate based
     * on deferredUpdate.
     * @param deferredUpdate : true for deferred update, false for immediate
     */
    private void doUpdate(boolean deferredUpdate)
    {
        // Deferred goes through doUpdate, immediate through doUpdateImmediate. In both cases the
        // flags below are raised after the request is issued.
        if (deferredUpdate)
        {
            ProvisionManager.getInstance(mContext).doUpdate();
        }
        else
        {
            ProvisionManager.getInstance(mContext).doUpdateImmediate();
        }

        // These two flags are cleared together, and only in onProvisionCallback once a completion
        // has been reported.
        mUpdateInProgress = true;
        mSendUpdateJobAck = true;
    }

    /**
     * Perform a lookup
     * @param lookUpCommand: look up command passed to the CNC Mediator
     * @param clientInitiated
     * @return ICncLookUp
     */
    private ICncLookUp performLookUp(String lookUpCommand, boolean clientInitiated)
    {
        return CncMediator.getInstance(mContext).performJobLookUp(lookUpCommand, clientInitiated);
    }

    /**
     * Call lower layer CNC Mediator to perform look up and get job
     * @return ProvisionStatus
     */
    public ProvisionManager.ProvisionStatus doUpdateImmediate()
    {
        // Result mapping: a job from the lookup gives UPDATE_IS_AVAILABLE, no job but still
        // looking gives STATUS_UPDATE_IN_PROGRESS, and a null lookup or anything else gives
        // STATUS_NOT_POSSIBLE.
        ProvisionManager.ProvisionStatus status = ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE;

        // The same "user-initiated-update" string is compared in onEvent to choose an immediate
        // update and to fake a completion when no job exists. All three must match.
        ICncLookUp lookUp = performLookUp("user-initiated-update", true);
        if (lookUp != null)
        {
            if (lookUp.getLookUpJob() != null)
            {
                // Only records the job so that a later completion callback can report on it.
                // Provisioning is not started here.
                mUpdateJob = lookUp.getLookUpJob();
                if (mUpdateJob != null)
                    status = ProvisionManager.ProvisionStatus.UPDATE_IS_AVAILABLE;
            }
            else if (lookUp.isLooking())
                status = ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        }
        return status;
    }

    /**
     * Returns the update job
     * @return ICncJob
     */
    public ICncJob getUpdateJob()
    {
        return mUpdateJob;
    }

    /**
     * Inner class to handle Callback on Profile Provisioning
     */
    private class ProvisionCallbackHandler implements ProvisionReceiver.Callback
    {
        ProvisionReceiver mReceiver = new ProvisionReceiver();

        private void register()
        {
            mReceiver.register(this);
        }

        private void unregister()
        {
            mReceiver.unregister();
        }

        /**
         * Method to process provision callback and inform the server about
         * the status of the update that it received
         * @param omProvProfileStateChangedEvent provision callback event
         */
        @Override
        public void onProvisionCallback(OMProvisionEvent omProvProfileStateChangedEvent)
        {
            synchronized (CncUpdateMgr.this)
            {
                ProvisionManager.ProvisionOperationState state = omProvProfileStateChangedEvent.getOperationState();
                ProvisionManager.ProvisionResult result = omProvProfileStateChangedEvent.getResult();
                boolean isStartUp = omProvProfileStateChangedEvent.isStartUp();

                // Only send job report on update completion
                if (mUpdateJob != null)
                {
                    // Start-up provisioning events never produce a job report, even when a job is
                    // held.
                    if (!isStartUp)
                    {
                        //send Job report if job report ack flag is on
                        if (mSendUpdateJobAck)
                        {
                            if (state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
                            {
                                boolean isJobSuccess = false;
                                // Only SUCCESS and PROFILE_UP_TO_DATE count as success. Every
                                // other result is still reported as COMPLETED, with failure and
                                // the result name as text.
                                switch (result)
                                {
                                    case SUCCESS:
                                    case PROFILE_UP_TO_DATE:
                                        isJobSuccess = true;
                                        break;
                                }
                                // Total CNC Job Life Cycle is over for this Update Job
                                CncJobReport.sendJobReport(mUpdateJob.getJobId(),
                                        CncEnumeration.EnumCncJobState.COMPLETED,
                                        isJobSuccess, result.toString());

                                //now reset the update job
                                mUpdateJob = null;
                                // Must be cleared before the pending job is broadcast, because the
                                // job-event handler only starts a job while mUpdateInProgress is
                                // false. Otherwise the job would just be parked again.
                                mSendUpdateJobAck = false; //reset to initial state now that we have done ACK
                                mUpdateInProgress = false;

                                // If an update job arrived while the previous one was
                                // still being processed, process it now.
                                if (mPendingUpdateJob != null) {
                                    // Broadcast event so that any listener with OMCncJobEvent will
                                    // be notified that a job is available.
                                    OMCncJobEvent jobEvent = new OMCncJobEvent(mPendingUpdateJob,
                                            OMCncJobEvent.EnumCncEventType.job_available);
                                    // Only one job is ever parked, so if several arrive during an
                                    // update, only the last one is replayed here.
                                    EventCenter.getInstance().broadcast(jobEvent);
                                    // Clean up the pendingUpdateJob
                                    mPendingUpdateJob = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver class is used only for processing Update job.
     * This job should be either "directory-update" or
     * "profile-update" commands.
     */
    private class OMCncJobEventReceiver extends OMEventReceiver<OMCncJobEvent>
    {
        /**
         * Called from EventCenter to handle an OMCncJobEvent
         * @param event : OMCncJobEvent event passed
         */
        @Override
        public void onEvent(OMCncJobEvent event)
        {
            synchronized (CncUpdateMgr.this)
            {
                if (event != null)
                {
                    // Only job_available and job_not_available are handled. For job_available,
                    // commands other than "profile-update" and "directory-update" are ignored.
                    switch (event.getType())
                    {
                        // JOB AVAILABLE (even if there was no server prompt -
                        // this case can occur on client initiated update
                        // where the lookup fetched an updated CNC profile)
                        case job_available:
                            // Filter and process update job here
                            if (event.getJob().getCommand().equals("profile-update") ||
                                    event.getJob().getCommand().equals("directory-update"))
                            {
                                Log.i(TAG, "Update job received for command", event.getJob().getCommand());
                                // While an update is running, the new job is parked without an
                                // IN_PROGRESS ack. The ack is sent when it is replayed after
                                // completion.
                                if (!mUpdateInProgress)
                                {
                                    mUpdateJob = event.getJob();
                                    // The IN_PROGRESS ack goes out before provisioning starts. The
                                    // matching COMPLETED report comes from onProvisionCallback.
                                    if (mUpdateJob != null)
                                    {
                                        //Send ack if we have received CNC profile update request
                                        CncJobReport.sendJobReport(mUpdateJob.getJobId(),
                                                CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");

                                        // An immediate update happens only for a user-initiated
                                        // lookup. A null, empty or any other lookup command leads
                                        // to a deferred update.
                                        String lookUpCommand = event.getLookUpCommand();
                                        //Do immediate update if the job was initiated by the client.
                                        if (!StringUtil.isNullOrEmpty(lookUpCommand) &&
                                                lookUpCommand.equals("user-initiated-update"))
                                            doUpdate(false);
                                        else
                                            doUpdate(true);
                                    }
                                }
                                else
                                {
                                    // This will happen if Provisioning is already
                                    // processing a job and then we receive
                                    // another update job.
                                    mPendingUpdateJob = event.getJob();
                                }
                            }
                            break;
                        case job_not_available:
                            if ("user-initiated-update".equals(event.getLookUpCommand()))
                            {
                                // A user-initiated lookup that found no job is reported as a
                                // successful PROFILE_UP_TO_DATE completion through the normal
                                // callback path. That report is sent only if mUpdateJob is still
                                // set when the callback arrives.
                                mSendUpdateJobAck = true;
                                //fake a callback so that jobreport can be sent
                                ProvisionManager.getInstance(mContext).sendProvisionIntent(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                                        ProvisionManager.ProvisionResult.PROFILE_UP_TO_DATE);
                            }
                            break;
                    }
                }
            }
        }
    }
}
