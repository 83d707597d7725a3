package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager.AcaMigrationResponse;

/**
 * Tells listeners how an ACA request the user waits on has ended.
 */
public class OMAcaMigrationResponseEvent extends OMEvent {

    private AcaMigrationResponse mAcaMigrationResponse;

    public OMAcaMigrationResponseEvent(AcaMigrationResponse acaMigrationResponse) {
        mAcaMigrationResponse = acaMigrationResponse;
    }

    public AcaMigrationResponse getAcaMigrationResponse() {
        return mAcaMigrationResponse;
    }
}
