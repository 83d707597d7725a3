/*
 * Uploads queued record files to the configured connection-quality URL, one HTTP request per file.
 * uploadRecords first prunes the directory, then lists the files, sorts them by last-modified time
 * with the oldest first, and sends each in turn. It stops early once cancelUpload clears the flag.
 * The file being sent is kept in mUploadFile, a field shared with the inner HTTP helper, which
 * deletes that file only after an HTTP 200 response. A file that is not deleted stays in the
 * directory for a later pass.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Log;
import com.sollevel.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class DemeterUploader
{
    private static final String TAG = "SMC.DemeterUploader";
    private Context mContext = null;
    /**
     * Volatile so that a cancelUpload call from another thread is seen by the upload loop, which
     * checks the flag before each file.
     */
    private volatile boolean mCanUpload;
    /**
     * Set before each send and read by processResponse to decide which file to delete. Each upload
     * pass resets it to null before the loop.
     */
    private File mUploadFile = null;

    private static final int MAX_ACTIVE_RECORDS = 25;
    private static final int MAX_TOTAL_RECORDS  = 50;

    DemeterUploader(Context appCtx)
    {
        this.mContext = appCtx;
    }

    /**
     * An inner class so that processResponse can reach the outer mUploadFile. It is also the
     * callback object handed to OMHttpClient.
     */
    private class OMHttpClientHelper  implements HttpCallBack
    {
        static final int HTTP_TIMEOUT = 20;
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient =  new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        /**
         * Results are handled in processResponse, which runs right after a compressed send
         * returns, not here.
         */
        @Override
        public void httpInterfaceCallback(UserRequest usrReq)
        {

        }

        public void sendHttpRequest(String url, int requestType, String reqData, boolean isCompressed, int timeout)
        {
            boolean msgSend = mHttpClient.sendHttpRequest(url, requestType, reqData, isCompressed, HTTP_TIMEOUT);
            if (msgSend)
            {
                Log.i(TAG, "sendHttpRequest return value=", msgSend);
            }

            // Only the compressed send path reads the response, so only that path can delete the
            // uploaded file.
            if (isCompressed)
            {
                processResponse();
            }
        }

        /**
         * This overload never inspects the response and never deletes a file.
         */
        public void sendHttpRequest(String url, int requestType, String reqData)
        {
            mHttpClient.sendHttpRequest(url, requestType, reqData);
        }
        public void setPrintStackTrace(boolean printStack)
        {
            mHttpClient.printStackTrace(printStack);
        }

        public void processResponse()
        {
            // Any status other than 200 leaves the file in place, so the next upload pass sends it
            // again.
            if(mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    if(mUploadFile != null)
                    {
                        Log.d(TAG, "Successfully sent demeter  record ", mUploadFile.getName());
                        if(!mUploadFile.delete())
                        {
                            Log.e(TAG, String.format("Unable to delete %s", mUploadFile.getName()));
                        }
                    }
                }
                catch(SecurityException e)      {
                    Log.e(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Log.i(TAG, "Successfully sent demeter records");
            }
            else
            {
                Log.e(TAG, String.format("Failed to upload demeter record: HTTP status=%d", mHttpClient.getStatusCode()));
                if(mHttpClient.getResponseData() != null)
                {
                    Log.e(TAG, mHttpClient.getResponseData());
                }
            }
        }
    }

    /**
     * Worked example: 60 files, 30 active and 30 inactive. Active names are trimmed to 25 by
     * deleting the 5 that sort first. Inactive names are then capped at 50 - 25 = 25, deleting 5
     * more, for 50 in total. Nothing is pruned while the directory holds 50 files or fewer.
     */
    private void performMaintenance(File recordDir)
    {
        /*
         * Keep at most 25 active records and 50 records in total
         */
        try
        {
            if(recordDir != null && recordDir.exists() && recordDir.isDirectory())
            {
                String[] allFiles = recordDir.list();

                if(allFiles != null &&  allFiles.length > MAX_TOTAL_RECORDS)
                {
                    ArrayList<String> activeList = new ArrayList<String>();
                    ArrayList<String> inactiveList = new ArrayList<String>();

                    for(String filename : allFiles)
                    {
                        // A file counts as inactive when its name contains the RECORD_INACTIVE
                        // marker; every other file counts as active.
                        if(filename.contains(DemeterManager.RECORD_INACTIVE))
                        {
                            inactiveList.add(filename);
                        } else {
                            activeList.add(filename);
                        }
                    }

                    String [] activeRecords = activeList.toArray(new String[activeList.size()]);
                    String [] inactiveRecords = inactiveList.toArray(new String[inactiveList.size()]);

                    int activeRemaining = deleteOldestFiles(activeRecords, recordDir.getPath(), MAX_ACTIVE_RECORDS);

                    deleteOldestFiles(inactiveRecords, recordDir.getPath(), MAX_TOTAL_RECORDS - activeRemaining);
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sorts the names in place in natural string order, deletes the first arrayLen - maxetNum of
     * them, and returns how many remain. With 30 names and a limit of 25, the first 5 go and 25 is
     * returned. At or below the limit nothing is deleted and arrayLen is returned. The count drops
     * for each attempted delete, whether or not that delete succeeded.
     */
    private int deleteOldestFiles(String[] allFiles, String filePath, int maxetNum){
        int arrayLen = allFiles.length;
        int offset = arrayLen - maxetNum;

        if(arrayLen > maxetNum)
        {
            Arrays.sort(allFiles);
            String[] oldestFiles = Arrays.copyOfRange(allFiles, 0, offset);
            if(oldestFiles.length > 0)
            {
                for(int i=0;i<oldestFiles.length;i++)
                {
                    new File(filePath + File.separator+ oldestFiles[i]).delete();
                    arrayLen--;
                }
            }
        }
        return arrayLen;
    }

    /**
     * Orders files by lastModified ascending, so the oldest is uploaded first. Arrays.sort on
     * objects is stable, so files with equal times keep their listing order.
     */
    private void sortFiles(File[] allFiles)
    {
        try
        {
            Arrays.sort(allFiles, new Comparator<File>()
            {
               @Override
               public int compare(File file1, File file2) {
                  if(file1.lastModified() > file2.lastModified()) {
                     return 1;
                  } else if(file1.lastModified() < file2.lastModified()) {
                     return -1;
                  } else {
                     return 0;
                  }
               }
            });
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Wraps the whole file content in one sqmList element and posts it as text/xml to the
     * connection-quality URL, with request type 1 and compression on.
     */
    private boolean sendRecord(File fileToUpload)
    {
        boolean returnValue = false;
        try
        {
            // Files will only exist if they have been created, this is a simple sanity check
            if(!fileToUpload.exists())
            {
                return returnValue;
            }
        }
        catch(SecurityException e)
        {
            Log.e(TAG, e.getMessage());
            return returnValue;
        }

        // Build SQM records list
        long size = fileToUpload.length();
        // Capacity is the file length plus room for the two wrapper tags.
        StringBuffer buf = new StringBuffer((int) size + 100);
        buf.append("<sqmList>");
        try
        {
            FileReader reader = null;

            try
            {
                reader = new FileReader(fileToUpload);
                char[] cbuf = new char[1024];
                // FileReader.read returns -1 at end of stream, which ends the loop.
                for (int numChars; (numChars = reader.read(cbuf)) > 0;)
                {
                    buf.append(cbuf, 0, numChars);
                }
                // The closing tag is appended only after a full read. A read failure skips the
                // send and is logged below.
                buf.append("</sqmList>");
            }
            finally
            {
                close(reader);
            }

            String demeterURL = Config.getInstance(mContext).getSqmConnectionQualityUrl();
            OMHttpClientHelper httpCallBack = new OMHttpClientHelper("ExampleSQM");
            httpCallBack.getHttpClient().setContentType("text/xml");
            httpCallBack.setPrintStackTrace(false);
            httpCallBack.sendHttpRequest(demeterURL, 1, buf.toString(), true, OMHttpClientHelper.HTTP_TIMEOUT);
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }

        return returnValue;
    }

    void uploadRecords(String pckName, String sqmFilesSubDir)
    {
        try
        {
            // Set true at the start of each pass, so a cancel issued before this call does not
            // carry over.
            mCanUpload = true;
            File sqmDir = Util.getSubDirectory(mContext, pckName, sqmFilesSubDir);
            // Pruning runs before listing, so deleted files are never sent.
            performMaintenance(sqmDir);

            if (sqmDir != null && sqmDir.exists())
            {
                // Now get the files to upload
                File[] allFiles = sqmDir.listFiles();
                if (allFiles != null && allFiles.length > 0)
                {
                    // Sort the list of files - oldest first
                    sortFiles(allFiles);

                    // Upload each record and delete the file if success
                    mUploadFile = null;

                    for (File file : allFiles)
                    {
                        if (!mCanUpload)
                        {
                            Log.i(TAG, "Cancelling upload");
                            break;
                        }
                        // Subdirectories are skipped without sending.
                        if (file.isDirectory()) continue;
                        mUploadFile = file;
                        sendRecord(file);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A close failure is logged and swallowed, so it does not abort the upload.
     */
    private void close(FileReader inFileStream)
    {
        if (inFileStream != null)
        {
            try
            {
                inFileStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Takes effect at the next file boundary; a request already under way is not interrupted.
     */
    void cancelUpload()
    {
        mCanUpload = false;
    }
}
