/*
 * Writes and uploads ACA migration diagnostic records through one lazily created shared instance.
 * createACADiagnosticRecord fills identity attributes and the payload into a new SQMAcaDiagRecord
 * and hands it to SQMDataCollector. sendAcaDigRecords moves the live file aside to a sending file,
 * wraps its contents in sqmList tags and posts them. The HTTP callback deletes the sending file
 * only after a 200 reply, so a failed upload is resent on the next call. mSQMAcaRecord is shared
 * state that each create or send replaces.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.AcaMigrationDiagPayload;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

class SQMAcaDiagHelper
{
    private static String TAG = "OM.SQMAcaDiagnosticHelper";

    private SQMAcaDiagRecord mSQMAcaRecord;
    private Context mContext;

    private static SQMAcaDiagHelper mInstance = null;

    public static final String EXTRA_ATT_1 = "extAttr1";
    public static final String EXTRA_ATT_2 = "extAttr2";
    public static final String EXTRA_ATT_3 = "extAttr3";
    
    private class OMHttpClientHelper implements HttpCallBack
    {
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        @Override
        public void httpInterfaceCallback(UserRequest httpData)
        {
            // The callback reads mSQMAcaRecord only for the sending-file path, which is the same
            // for every record instance, so a record created after the upload began does not
            // change which file is deleted.
            if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
            {

                try
                {
                    File fileToDelete = new File(mSQMAcaRecord.getSendFileName(mContext));
                    if (!fileToDelete.delete())
                    {
                        Log.e(TAG, String.format("Unable to delete %s",
                                mSQMAcaRecord.getSendFileName(mContext)));
                    }
                }
                catch (SecurityException exc)
                {
                    Log.e(TAG, String.format("SecurityException %s", exc.getMessage()));
                }

                Log.i(TAG, "Successfully sent aca diag records");
            }
            else
            {
                // On failure the sending file is left in place, and the next sendAcaDigRecords
                // finds it and uploads it again before touching the live file.
                Log.e(TAG, String.format(
                        "Failed to upload SQM aca diag records: HTTP status=%d", mHttpClient
                                .getStatusCode()));

                if (mHttpClient.getResponseData() != null)
                {
                    Log.e(TAG, mHttpClient.getResponseData());
                }
            }

        }

        public void sendHttpRequest(String url, int type, String request)
        {
            mHttpClient.sendHttpRequest(url, type, request);
        }
    }

    public SQMAcaDiagHelper(Context context)
    {
        mContext = context;
    }

    /**
     * Closes a reader if one was opened; a close failure is logged and swallowed so the finally
     * block cannot throw.
     */
    private void close(FileReader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * The first caller's context is kept, and contexts passed on later calls are ignored.
     */
    public static SQMAcaDiagHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new SQMAcaDiagHelper(context);
        }

        return mInstance;
    }
    
    private void setAttribute(String aKey, String aValue)
    {
        mSQMAcaRecord.setAttribute(aKey, aValue);
    }    

    /**
     * Does nothing until getInstance has created the shared instance.
     */
    public void createACADiagnosticRecord(AcaMigrationDiagPayload payload)
    {
        if (mInstance != null)
        {
            mSQMAcaRecord = new SQMAcaDiagRecord();
            Config config = Config.getInstance(mContext);
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(mContext);
            // Only activated state 2 lets profile and client-ID values be used; any other state
            // falls back to the defaults below.
            boolean isActivated = appPrefs.getAppActivatedState() == 2;
            String profileId = config.getProfileID();
            String profileVersion = config.getProfileVersion();
            String extAtt1 = "0.V0";
            
            // Both profile fields must be non-empty. For example, profile id " 42 " and version
            // "3" give "42.V3"; otherwise extAttr1 stays "0.V0".
            if (isActivated && (!StringUtil.isNullOrEmpty(profileId)) && (!StringUtil.isNullOrEmpty(profileVersion)))
            {
                extAtt1 = profileId.trim() + ".V" + profileVersion.trim();
            }
            
            setAttribute(EXTRA_ATT_1, extAtt1);
            String securedGuid = appPrefs.getClientID();
            String sessionID = ConnectionManagerSM.getInstance(mContext).getCurrentSessionId();
            // When not activated or the client ID is 00000, extAttr2 takes the secured device ID
            // and extAttr3 stays unset, so the session ID is sent only alongside a client ID.
            if (isActivated && !securedGuid.equals("00000"))
            {
                setAttribute(EXTRA_ATT_2, securedGuid);
                setAttribute(EXTRA_ATT_3, sessionID);
            }
            else
            {
                setAttribute(EXTRA_ATT_2, DeviceInfo.getSecuredDeviceId(mContext));
            }

            mSQMAcaRecord.setPayload(payload);
            SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
            mSQMAcaRecord.setRecType("diag");
            dataCollector.writeSQMRecord(mSQMAcaRecord);          

        }

    }

    /**
     * Uploads all stored records as one XML document; the new record instance here only supplies
     * the live and sending file paths.
     */
    public void sendAcaDigRecords()
    {

        mSQMAcaRecord = new SQMAcaDiagRecord();

        File sqmFile = new File(mSQMAcaRecord.getFileName(mContext));
        File sqmSendFile = new File(mSQMAcaRecord.getSendFileName(mContext));

        synchronized (this)
        {
            try
            {
                // An existing sending file means an earlier upload was never confirmed, so it is
                // resent as is and the live file is left alone. Otherwise the live file is renamed
                // to become the sending file, and with neither file present there is nothing to
                // send.
                if (!sqmSendFile.exists())
                {
                    if (sqmFile.exists())
                    {
                        sqmFile.renameTo(sqmSendFile);
                    }
                    else
                        return;
                }
            }
            catch (SecurityException secExc)
            {
                Log.e(TAG, String.format("sendAcaDigRecords: rename failed %s", secExc.getMessage()));
                return;
            }
        }

        long sendFileLength = sqmSendFile.length();
        // A sending file larger than 350000 bytes, or an empty one, is deleted rather than sent,
        // so it cannot block later uploads.
        if ((sendFileLength > 350000) || (sendFileLength == 0))
        {

            // something wrong, deleting all contents
            sqmSendFile.delete();
            Log.e(TAG,
                    "SQM file is too large, ignoring sendAcaDigRecords() and deleting existing contents");
            return;
        }
        // Capacity is the file length plus room for the sqmList header and footer.
        StringBuffer sendBuffer = new StringBuffer((int) sqmSendFile.length() + 100);
        sendBuffer.append(mSQMAcaRecord.getXMLHeader());

        FileReader reader = null;
        try
        {
            reader = new FileReader(sqmSendFile);
            int nBytes;
            char[] buf = new char[1024];
            while ((nBytes = reader.read(buf)) > 0)
            {
                sendBuffer.append(buf, 0, nBytes);
            }

            sendBuffer.append(mSQMAcaRecord.getXMLFooter());
            
            String url = Config.getInstance(mContext).getSqmConnectionQualityUrl();
            // With no upload URL configured nothing is sent, and the sending file stays for a
            // later attempt.
            if (!StringUtil.isNullOrEmpty(url))
            {
                Log.d(TAG, "Sending ACA migration diagnostic records");
            
                OMHttpClientHelper httpClientHelper = new OMHttpClientHelper("iPassSQM");
                OMHttpClient httpClient = httpClientHelper.getHttpClient();
                httpClient.setContentType("text/xml");
                httpClientHelper.sendHttpRequest(url, 1, sendBuffer.toString());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }
        finally
        {
            close(reader);
        }
    }
}
