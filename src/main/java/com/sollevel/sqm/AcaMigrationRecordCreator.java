/*
 * Carries one ACA migration diagnostic action to the shared SQMAcaDiagHelper. For CREATE, run has
 * the helper write a record from the stored payload; for UPLOAD, it has the helper send the
 * records already stored.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigrationDiagPayload;
import com.sollevel.util.iPassThread;

public class AcaMigrationRecordCreator extends iPassThread
{
    final SQMHelper.EnumAction mAction;
    private Context mContext;
    private AcaMigrationDiagPayload mPayload;

    /**
     * Leaves mPayload null, so with CREATE the written record gets an empty payload body.
     */
    public AcaMigrationRecordCreator(SQMHelper.EnumAction action, Context context)
    {
        super("OM.AcaMigrationRecordCreator");
        mAction = action;
        mContext = context;
    }
    
    public AcaMigrationRecordCreator(SQMHelper.EnumAction action, AcaMigrationDiagPayload payload, Context context)
    {
        super("OM.AcaMigrationRecordCreator");
        mAction = action;
        mPayload = payload;
        mContext = context;        
    }

    @Override
    public void run()
    {
        // Actions other than CREATE and UPLOAD make run do nothing.
        if(mAction == SQMHelper.EnumAction.CREATE)
        {
            SQMAcaDiagHelper.getInstance(mContext).createACADiagnosticRecord(mPayload);
        }
        else if(mAction == SQMHelper.EnumAction.UPLOAD)
        {
            SQMAcaDiagHelper.getInstance(mContext).sendAcaDigRecords();
        }
    }
}
