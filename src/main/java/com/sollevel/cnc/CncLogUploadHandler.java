package com.sollevel.cnc;

import android.content.Context;

import com.sollevel.cnc.serviceconfig.ServiceConfig;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.jsonlog.cnc.Log;
import com.sollevel.util.StringUtil;

/**
 * Turns a C&C log request into a broadcast event; the upload itself happens elsewhere.
 */
public class CncLogUploadHandler {
    private static final String TAG = "SMC.CncLogUploadHandler";
    private Context mContext;
    
    CncLogUploadHandler(Context context){
        mContext = context;
    }
    /**Broadcasts an OMForceCollectLogsEvent to start the log upload.
     * 
     * @param failureType, the failure type.
     * @param subject, the upload log subject
     * @param message, the upload log content
     * @param customerId, the customer Id.
     */
    void uploadLogs(String failureType, String subject, String message, String customerId){
        Log.i(TAG, "uploading cnc logs for failure type: ", failureType);

        // The upload is flagged automatic only when getKronosRestApQueryUrl returns a non-empty
        // value; otherwise it is flagged not automatic.
        boolean automaticUploadLog = !StringUtil.isNullOrEmpty(ServiceConfig.getInstance(mContext).getKronosRestApQueryUrl());

        OMForceCollectLogsEvent logEvent = new OMForceCollectLogsEvent(null, "cnc", failureType, customerId, subject, automaticUploadLog, message);

        EventCenter.getInstance().broadcast(logEvent);
    }
}
