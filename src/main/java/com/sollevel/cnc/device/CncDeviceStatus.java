/*
 * Carries out the device-suspend, device-resume and device-deactivate CNC jobs. One instance,
 * created on the first getInstance call, subscribes to job events and registers itself as the
 * provisioning deactivate callback. When a job arrives it is reported IN_PROGRESS.
 * handleDeviceCommand then stores the new device status, calls the matching SDK or provisioning
 * action and notifies the registered ICoreCallback, and the stored status is broadcast as an
 * ACADeviceRegistrationChangedEvent. Suspend and resume are reported COMPLETED straight away;
 * deactivate is completed in OnDeviceDeactivate when provisioning reports its result.
 */
package com.sollevel.cnc.device;

import android.content.Context;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.cnc.CncJobReport;
import com.sollevel.cnc.CncMediator;
import com.sollevel.cnc.ICncLookUp;
import com.sollevel.cnc.job.DeviceDeactivateJob;
import com.sollevel.cnc.pref.CncJobPref;
import com.sollevel.cnc.pref.CncPref;
import com.sollevel.constants.CncEnumeration;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.ProvisionManager;

/**
 * Handles the device-* CNC commands (deactivate, suspend, resume). Singleton class that is registered to listen for
 * lookup and job events
 *
 */
public class CncDeviceStatus implements IDeviceDeactivateCallback {
    private final static String TAG = "SMC.CncDeviceStatus";

    private Context mContext;

    private final ApplicationPrefs mPref;

    /**
     * Set by registerCallback; while it is null, status changes are only logged as errors.
     */
    private ICoreCallback mCallBack;

    /**
     * Passed to ProvisionManager.deactivate on a device-deactivate command, so it must be set
     * beforehand through setSelectiveDelete.
     */
    private boolean mSelectiveDelete;

    // Make sure this is only instantiated once
    private static CncDeviceStatus mInstance = null;

    private CncDeviceStatus(Context context) {
        mContext = context;
        mPref = ApplicationPrefs.getInstance(context);

        // Register to listen for CNC events
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, new OMCncJobEventReceiver());
        // Registers for the deactivation result so that OnDeviceDeactivate can complete the
        // pending deactivate job.
        ProvisionManager.getInstance(mContext).setDeviceDeactivateCallBack(this);
    }

    public static synchronized CncDeviceStatus getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CncDeviceStatus(context);
        }

        return mInstance;
    }

    /**
     * Notifies the registered callback that SMC's registration state has changed.
     * @param deviceRegStatus
     * @param postFeedback
     */
    private void handleDeviceRegistrationStatusChange(int deviceRegStatus, boolean postFeedback) {
        if (mCallBack != null) {
            mCallBack.handleDeviceRegistrationStatusChange(deviceRegStatus, postFeedback);
        } else {
            Log.e(TAG, "launchAcaSuspendedActivity : Callback is null!");
        }
    }

    @Override
    public void OnDeviceDeactivate(boolean success) {
        // The deactivate job is not kept by this class, so it is looked up again here to get its
        // ID and state.
        ICncLookUp returnLookUp = CncMediator.getInstance(mContext).performJobLookUp("device-deactivate", false);

        if (returnLookUp != null && returnLookUp.getLookUpJob() != null) {
            DeviceDeactivateJob deactivateCommandJob = (DeviceDeactivateJob) returnLookUp.getLookUpJob();

            // Send result of job
            if (deactivateCommandJob.getState() == CncEnumeration.EnumCncJobState.IN_PROGRESS) {
                CncJobReport.sendJobReport(deactivateCommandJob.getJobId(), CncEnumeration.EnumCncJobState.COMPLETED,
                        success, "");
            }
        }
    }

    /**
     * Handles CNC commands of type device-*
     *
     * @param command
     * @return {@code true} if the command has been handled otherwise {@code false}
     */
    boolean handleDeviceCommand(String command) {
        // Stays false for unknown commands, which still notify the callback with the stored status
        // and postFeedback false.
        boolean handled = false;
        try {
            int status;

            switch (command) {
                case "device-suspend":
                    // Status values written to preferences: 3 for suspend, 1 for resume, 2 for
                    // deactivate.
                    status = 3;
                    mPref.setDeviceStatus(status);
                    // The status is saved before this call, so if it throws SMCException the new
                    // status stays stored, handled stays false and the callback is not notified.
                    SolleVel.suspend();
                    handled = true;
                    break;

                case "device-resume":
                    status = 1;
                    mPref.setDeviceStatus(status);
                    SolleVel.resume();
                    handled = true;
                    break;

                case "device-deactivate":
                    // send force collect disconnected logs event
                    OMForceCollectLogsEvent forceLogs = new OMForceCollectLogsEvent(null, "activation",
                            "DEVICE_UNREGISTERED");
                    // The log collection event is broadcast before the status changes and
                    // deactivation starts.
                    EventCenter.getInstance().broadcast(forceLogs);

                    status = 2;
                    mPref.setDeviceStatus(status);
                    ProvisionManager.getInstance(mContext).deactivate(mSelectiveDelete);
                    handled = true;
                    break;

                default:
                    break;
            }

            // Runs after every command that does not throw, unknown ones included, with the
            // handled flag as postFeedback.
            handleDeviceRegistrationStatusChange(mPref.getDeviceStatus(), handled);
        } catch (SMCException e) {
            Log.e(TAG, e.getMessage());
        }

        return handled;
    }

    public void performDeviceStatusCheck() {
        // Only starts the lookup; the result arrives later as a job event, and a failed
        // device-resume lookup rebroadcasts the current status.
        CncMediator.getInstance(mContext).performJobLookUp("device-resume", true);
    }

    /**
     * Registers the callback notified of device registration status changes.
     *
     * @param callback
     */
    public void registerCallback(ICoreCallback callback) {
        mCallBack = callback;
    }

    public void setSelectiveDelete(boolean selectiveDelete) {
        mSelectiveDelete = selectiveDelete;
    }

    /**
     * This class receives CNC job available and job not available events.
     */
    private class OMCncJobEventReceiver extends OMEventReceiver<OMCncJobEvent> {
        @Override
        public void onEvent(OMCncJobEvent event) {
            // Locks on this receiver instance, so its own events are handled one at a time.
            synchronized (this) {
                if (event != null) {
                    switch (event.getType()) {
                        case job_available: {

                            switch (event.getJob().getCommand()) {
                                case "device-deactivate":
                                    Log.i(TAG, "Deactivate command received");
                                    // Deactivate is only marked IN_PROGRESS here; COMPLETED is
                                    // sent later from OnDeviceDeactivate.
                                    CncJobReport.sendJobReport(event.getJob().getJobId(),
                                            CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");

                                    // Save token
                                    CncJobPref.getInstance(mContext).saveCncToken(
                                            CncPref.getInstance(mContext).getCncToken());
                                    handleDeviceCommand(event.getJob().getCommand());
                                    break;

                                case "device-suspend":
                                case "device-resume":
                                    Log.i(TAG, "Received Device command:", event.getJob().getCommand());
                                    CncJobReport.sendJobReport(event.getJob().getJobId(),
                                            CncEnumeration.EnumCncJobState.IN_PROGRESS, false, "");
                                    // The return value becomes the success flag of the COMPLETED
                                    // report; an SMCException inside handleDeviceCommand yields
                                    // false.
                                    boolean handled = handleDeviceCommand(event.getJob().getCommand());
                                    CncJobReport.sendJobReport(event.getJob().getJobId(),
                                            CncEnumeration.EnumCncJobState.COMPLETED, handled, "");
                                    break;

                                default:
                                    break;

                            }
                            // Broadcast for every available job, including commands not handled
                            // here, carrying the status currently stored in preferences.
                            EventCenter.getInstance().broadcast(
                                    new ACADeviceRegistrationChangedEvent(mPref.getDeviceStatus()));
                            break;
                        }

                        case job_not_available: {
                            String jobCommand = event.getLookUpCommand();
                            // Failed lookups for resume or suspend still broadcast the stored
                            // status, so listeners get an answer; other commands are ignored.
                            if (jobCommand.equals("device-resume") || jobCommand.equals("device-suspend")) {
                                EventCenter.getInstance().broadcast(
                                        new ACADeviceRegistrationChangedEvent(mPref.getDeviceStatus()));
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
