/*
 * Creates Demeter records and hands them to the SQM data collector for writing. Each call builds a
 * DemeterRecord from the payload, fills extAttr1 with the configured profile id and version, and
 * fills extAttr2 with the client id. The longer overload also sets the connectivity model, the
 * suspension state and the connection initiator. The constructor sets the record class's static
 * test-mode flag, so the last recorder built decides that flag for all records.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQMRecord.SQM_ERR_CODE;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;

class DemeterRecorder
{
    private static String    TAG                   = "OM.DemeterRecorder";
    protected static File    mDemeterDir           = null;
    protected static String  mFileName             = null;
    private  Context         mContext               = null;

    /**
     * The context kept here is only used to read the client id. The per-call context is used for
     * config, the activation state and the collector.
     */
    DemeterRecorder(boolean isTestMode, Context appCtx)
    {
        DemeterRecord.setTestMode(isTestMode);
        mContext = appCtx;
    }

    public void createRecordFile(Context appCtx, String recType, String payload)
    {
        // Holding the instance lock means record creation and writing go through one recorder at a
        // time.
        synchronized (this)
        {
            Log.d(TAG, "createRecordFile for", recType, "type");

            DemeterRecord newRecord = new DemeterRecord(payload);
            Config config = Config.getInstance(appCtx);

            String profileID = config.getProfileID();
            String profileVersion = config.getProfileVersion();
            String profileAndVersion = "";
            if (!StringUtil.isNullOrEmpty(profileID))
            {
                // Example: profile id " P1 " with version "3" gives "P1.V3", and with an empty
                // version it gives "P1.V0". An empty profile id leaves the value empty, which
                // formatting then omits.
                profileAndVersion = new StringBuilder(profileID.trim()).append(".V").
                        append((StringUtil.isNullOrEmpty(profileVersion) ? "0" : profileVersion.trim())).toString();
            }
            String clientID = ApplicationPrefs.getInstance(mContext).getClientID();
            newRecord.setRecType(recType);
            newRecord.setAttribute("extAttr1", profileAndVersion); // profile id & version
            newRecord.setAttribute("extAttr2", clientID);
            // The returned error code is only logged and not passed back to the caller.
            SQM_ERR_CODE result = SQMDataCollector.getInstance(appCtx).writeSQMRecord(newRecord);
            Log.d(TAG, "WriteSQMRecord returned:" + result);
        }
    }

    public void createRecordFile(Context appCtx, String recType, String payload, String connectivityModel, String connectionModeInitiator)
    {
        synchronized (this)
        {
            Log.d(TAG, "createRecordFile for", recType, "type");

            DemeterRecord newRecord = new DemeterRecord(payload);
            Config config = Config.getInstance(appCtx);

            String profileID = config.getProfileID();
            String profileVersion = config.getProfileVersion();
            String profileAndVersion = "";
            if (!StringUtil.isNullOrEmpty(profileID))
            {
                profileAndVersion = new StringBuilder(profileID.trim()).append(".V").
                        append((StringUtil.isNullOrEmpty(profileVersion) ? "0" : profileVersion.trim())).toString();
            }

            ApplicationPrefs prefs = ApplicationPrefs.getInstance(appCtx);
            String clientID = ApplicationPrefs.getInstance(mContext).getClientID();
            newRecord.setRecType(recType);
            newRecord.setAttribute("extAttr1", profileAndVersion); // profile id & version
            newRecord.setAttribute("extAttr2", clientID);

            // An empty connectivity model or initiator is still stored but dropped when the record
            // is formatted.
            newRecord.setAttribute("extAttr3", connectivityModel);

            // Marks the record when the app activation state is suspended
            if (prefs.getAppActivatedState() == 3) {
               newRecord.setAttribute("extAttr4", "suspended");
            }

            newRecord.setAttribute("extAttr5", connectionModeInitiator);
            SQM_ERR_CODE result = SQMDataCollector.getInstance(appCtx).writeSQMRecord(newRecord);
            Log.d(TAG, "WriteSQMRecord returned:" + result);
        }
    }
}
