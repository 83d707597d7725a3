package com.sollevel.events;

import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;

/**
 * Reports a provisioning operation and its result.
 */
public class OMProvisionEvent extends OMEvent {

    private final ProvisionOperationState mOperationState;
    private final ProvisionResult mResult;
    private final boolean mPersistentWifiScan;
    private final boolean mIsStartUp;

    /**
     * @param persistentWifiScan the profile asks for auto connect, so Wi-Fi scans keep running
     * @param isStartUp the existing data was loaded at start-up, not newly provisioned
     */
    public OMProvisionEvent(ProvisionOperationState operationState, ProvisionResult result,
            boolean persistentWifiScan, boolean isStartUp) {
        mOperationState = operationState;
        mResult = result;
        mPersistentWifiScan = persistentWifiScan;
        mIsStartUp = isStartUp;
    }

    public ProvisionOperationState getOperationState() {
        return mOperationState;
    }

    public ProvisionResult getResult() {
        return mResult;
    }

    public boolean isPersistentWifiScan() {
        return mPersistentWifiScan;
    }

    public boolean isStartUp() {
        return mIsStartUp;
    }
}
