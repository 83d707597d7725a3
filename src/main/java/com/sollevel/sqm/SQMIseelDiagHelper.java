/*
 * Writes iSEEL diagnostic records and uploads them to the connection-quality server as one XML
 * document. createRecord fills the single shared SQMIseelDiagRecord with profile, client, session,
 * status and NAI values, then hands it to SQMDataCollector. sendDiagRecords renames the record
 * file to a separate sending file so new records can keep building up, wraps the contents in the
 * record's header and footer, and posts them. The HTTP callback deletes the sending file only on a
 * 200 response, so the next call resends it before renaming any newer record file.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

public class SQMIseelDiagHelper {
    private static String TAG = "OM.SQMIseelDiagHelper";
    private static SQMIseelDiagHelper mInstance;
    private Context mContext;
    /**
     * The same object is reused for every created record and supplies both file names used when
     * sending.
     */
    private SQMIseelDiagRecord mIseelDiagRecord = new SQMIseelDiagRecord();

    public SQMIseelDiagHelper(Context context) {
        mContext = context;
    }

    /**
     * Synchronized, so concurrent first calls still share one helper and one record object.
     */
    public static synchronized SQMIseelDiagHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQMIseelDiagHelper(context);
        }
        return mInstance;
    }

    public void createRecord(String status, String nai) {
        try {
            Config config = Config.getInstance(mContext);
            // For a profile ID " P1 " and version "5", this gives "P1.V5". A null from either
            // getter throws, is caught below, and no record is written.
            String nativeProfileId = String.format("%s.V%s", config.getProfileID().trim(),
                    config.getProfileVersion().trim());
            String clientId = ApplicationPrefs.getInstance(mContext).getClientID();
            String sessionId = ConnectionManagerSM.getInstance(mContext).getCurrentSessionId();
            mIseelDiagRecord.setAttribute("extAttr1", nativeProfileId);
            mIseelDiagRecord.setAttribute("extAttr2", clientId);
            mIseelDiagRecord.setAttribute("extAttr3", sessionId);
            mIseelDiagRecord.setAttribute("extAttr4", status);
            mIseelDiagRecord.setNAIString(nai);
            mIseelDiagRecord.setRecType("diag");
            // Any failure while building or writing the record is logged and dropped; callers get
            // no error back.
            SQMDataCollector.getInstance(mContext).writeSQMRecord(mIseelDiagRecord);
        } catch (Exception e) {
            Log.e(TAG, "exception while creating iSeel diag record");
            Log.e(TAG, e);
        }
    }

    public void sendDiagRecords() {
        File sourceSQMFile = new File(mIseelDiagRecord.getFileName(mContext));
        File targetSQMFile = new File(mIseelDiagRecord.getSendFileName(mContext));
        // The rename happens under the lock so two concurrent sends cannot both move the record
        // file. Reading and posting happen outside the lock.
        synchronized (this) {
            try {
                // If the target file already exists, send that one first.
                // If it doesn't then rename source file to target file
                if (!targetSQMFile.exists()) {
                    // With no sending file and no record file there is nothing to upload.
                    if (!sourceSQMFile.exists()) // don't have anything
                    {
                        return;
                    }
                    // if target doesn't exist and source exists, then let's rename it so
                    // we can go on adding more records while uploading
                    sourceSQMFile.renameTo(targetSQMFile);
                }
            } catch (SecurityException ex) {
                Log.e(TAG, String.format("ISEEL sendDiagRecord: rename failed %s", ex.getMessage()));
                return;
            }
        }
        // A 400000-byte file is over the 350000 limit and is deleted without sending; an empty
        // file is deleted the same way.
        long size = targetSQMFile.length();
        // 350K sure is too big, then don't even send it
        if (size > 350000 || size == 0) {
            targetSQMFile.delete();
            Log.e(TAG, "SQM ISEEL diag file is too large, ignoring iseel sendDiagRecord() and deleting existing contents");
            return;
        }
        StringBuffer buffer = null;
        FileReader fr = null;
        int amt;
        try {
            // The extra 100 characters leave room for the header and footer around the file
            // contents.
            buffer = new StringBuffer((int) targetSQMFile.length() + 100);
            buffer.append(mIseelDiagRecord.getXMLHeader());
            fr = new FileReader(targetSQMFile);
            char cb[] = new char[1024];
            // Reads in 1024-char chunks until read returns -1.
            while ((amt = fr.read(cb)) > 0) {
                buffer.append(cb, 0, amt);
            }
            buffer.append(mIseelDiagRecord.getXMLFooter());
            String destinationServer = Config.getInstance(mContext).getSqmConnectionQualityUrl();
            // With no server URL nothing is posted, and the sending file stays for the next call.
            if (!StringUtil.isNullOrEmpty(destinationServer)) {
                // send HTTP post to ConnectionQuality server.
                Log.d(TAG, "Sending iSEEL response diagnostic records");
                // A new callback helper is made for each upload; its callback decides whether the
                // sending file is deleted.
                OMHttpClientHelper httpClientHelper = new OMHttpClientHelper("iPassSQM");
                OMHttpClient httpClient = httpClientHelper.getHttpClient();
                httpClient.setContentType("text/xml");
                httpClientHelper.sendHttpRequest(destinationServer, 1, buffer.toString());
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", ex.getMessage()));
            return;
        } finally {
            // The reader is closed on both the normal path and the exception path.
            close(fr);
        }
    }

    private void close(FileReader fr) {
        if (fr != null) {
            try {
                fr.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Connects an OMHttpClient to this helper's sending file: the client reports its response
     * through httpInterfaceCallback.
     */
    private class OMHttpClientHelper implements HttpCallBack {
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String clientType) {
            mHttpClient = new OMHttpClient(this, clientType);
        }

        /**
         * Returns HttpClient
         */
        public OMHttpClient getHttpClient() {
            return mHttpClient;
        }

        @Override
        public void httpInterfaceCallback(UserRequest request) {
            // Only HTTP 200 deletes the sending file; any other status keeps it to be resent on
            // the next sendDiagRecords call.
            if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    File f = new File(mIseelDiagRecord.getSendFileName(mContext));
                    if (!f.delete()) {
                        Log.e(TAG, String.format("Unable to delete %s", mIseelDiagRecord.getSendFileName(mContext)));
                    }
                } catch (SecurityException ex) {
                    Log.e(TAG, String.format("SecurityException %s", ex.getMessage()));
                }
                Log.i(TAG, "Successfully sent iSEEL diag records");
            } else {
                Log.e(TAG, String.format("Failed to upload SQM iSEEL diag records: HTTP status=%d",
                        mHttpClient.getStatusCode()));
                if (mHttpClient.getResponseData() != null) {
                    Log.e(TAG, mHttpClient.getResponseData());
                }

            }
        }

        /**
         * Sends an http request to the server.
         */
        public void sendHttpRequest(String server, int method, String payload) {
            mHttpClient.sendHttpRequest(server, method, payload);
        }
    }
}
