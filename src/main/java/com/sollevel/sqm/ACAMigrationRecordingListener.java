package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Writes an ACA diag record, on a worker thread, for each ACA request that is reported.
 */
class ACAMigrationRecordingListener extends OMEventReceiver<OMAcaMigrationRecordingEvent>
{
    private Context mContext;

    ACAMigrationRecordingListener(Context context)
    {
        mContext = context;
    }

    @Override
    public void onEvent(OMAcaMigrationRecordingEvent event)
    {
        new AcaMigrationRecordCreator(SQMHelper.EnumAction.CREATE, event.getPayload(), mContext).start();
    }
}
