/*
 * Base for objects that listen for provisioning results through a ProvisionReceiver; register
 * gives this object to the receiver as its callback and stores the caller's callback, and
 * unregister clears both.
 */
package com.sollevel.update;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receiver.ProvisionReceiver;

public class OMObject implements ProvisionReceiver.Callback {

    protected ProvisionReceiver mReceiver = new ProvisionReceiver();
    
    private ProvisionReceiver.Callback mCallback;
    
    /**
     * True only when the state is PROVISION_COMPLETED and the result is SUCCESS; any other pairing
     * counts as unsuccessful.
     */
    protected boolean isProvisionSuccessful(ProvisionManager.ProvisionOperationState operationState, ProvisionManager.ProvisionResult provisionResult) {
        return (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && provisionResult == ProvisionManager.ProvisionResult.SUCCESS);
    }
    
    @Override
    public void onProvisionCallback(OMProvisionEvent omProvisionEvt) {
        
    }

    public void register(ProvisionReceiver.Callback callback) {
        // A null callback is ignored, so any earlier registration stays in place.
        if (callback != null) {
            mCallback = callback;
            mReceiver.register(this);
        }
    }
    
    public void unregister() {
        mCallback = null;
        mReceiver.unregister();
    }
}
