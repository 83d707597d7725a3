package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * Carries the request and response details of one ACA request, to be written as an ACA diag
 * record.
 */
public class OMAcaMigrationRecordingEvent extends OMEvent
{
    private AcaMigrationDiagPayload mPayload;

    public OMAcaMigrationRecordingEvent(AcaMigrationDiagPayload payload)
    {
        mPayload = payload;
    }

    public AcaMigrationDiagPayload getPayload()
    {
        return mPayload;
    }
}
