/*
 * Uploads queued connection-quality records. uploadRecords starts a background task that lists a
 * queued subdirectory, sorts its files oldest first and sends each file's text as an XML body over
 * HTTP. Before each send the task stores the file in mUploadFile, and the HTTP helper's response
 * handling deletes that file only on an HTTP 200 reply, so records that fail stay queued for a
 * later pass. stopUpload cancels a running task, which then stops before the next file.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.os.AsyncTask;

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
import java.util.Arrays;
import java.util.Comparator;

class SQMConnectionUploader
{
  private static final String TAG = "SMC.SQMUploader";

  /**
   * Shared between the upload task and the response handler; it must point at the file just sent
   * when processResponse runs.
   */
  private File mUploadFile = null;
  private UploadTask mUploadTask = null;
  private Context mContext;

  SQMConnectionUploader(Context context)
  {
    mContext = context;
  }

  /**
   * Closing errors are only logged, so this can be called on both the success and failure paths
   * without further handling.
   */
  private void close(FileReader fr)
  {
    try
    {
      if (fr != null)
      {
        fr.close();
      }
    }
    catch (IOException ioe)
    {
      Log.e(TAG, "IOException: ", ioe.getMessage());
    }
  }

  /**
   * Reads the whole file into memory and posts it synchronously on the calling background thread;
   * deletion on success happens inside the helper, not here. A missing or inaccessible file is
   * skipped without sending.
   */
  private boolean sendConnectionRecord(File file)
  {
    boolean exists;
    try
    {
      exists = file.exists();
    }
    catch (SecurityException se)
    {
      Log.e(TAG, se.getMessage());
      return false;
    }
    if (!exists)
    {
      return false;
    }
    // Capacity is estimated from the byte length plus slack, e.g. a 900-byte file starts at 1000
    // chars; the builder still grows if needed.
    StringBuilder sqmMessage = new StringBuilder(100+(int)file.length());
    FileReader fr = null;
    try
    {
      fr = new FileReader(file);

      char[] buf = new char[1024];
      int read;
      while ((read=fr.read(buf)) > 0)
      {
        sqmMessage.append(buf, 0, read);
      }
      close(fr);
    
      String url = Config.getInstance(mContext).getSqmConnectionUrl();

      OMHttpClientHelper httpClient = new OMHttpClientHelper("ExampleSQM");
      httpClient.getHttpClient().setContentType("text/xml");
      httpClient.setPrintStackTrace(false);
      // method 1 sends the record body
      httpClient.sendHttpRequest(url, 1, sqmMessage.toString(), true);

    }
    catch (Exception e)
    {
      Log.e(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
      close(fr);
    }
    return false;
  }

  private void sortFiles(File [] fileList)
  {
    try
    {
      // Ascending by modification time, so the oldest record is uploaded first; e.g. times 300,
      // 100, 200 sort to 100, 200, 300, and equal times compare as 0.
      Arrays.sort(fileList, new Comparator<File>()
      {
        public int compare(File f1, File f2)
        {
          return f1.lastModified() > f2.lastModified() ? 1 :
                 f1.lastModified() < f2.lastModified() ? -1 : 0;
        }
      });

    }
    catch (Exception e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  void stopUpload()
  {
    // Only a running task is cancelled; cancel(true) may interrupt the thread, and the loop also
    // checks isCancelled before each file.
    if ((mUploadTask != null) && (mUploadTask.getStatus() == AsyncTask.Status.RUNNING))
    {
      mUploadTask.cancel(true);
    }
  }

  void uploadRecords()
  {
    // A call while a pass is running is ignored, so only one task walks the queue at a time; a
    // finished task is replaced because an AsyncTask can execute only once.
    if ((mUploadTask == null) || (mUploadTask.getStatus() != AsyncTask.Status.RUNNING))
    {
      Log.i(TAG, "Starting SQM connection record upload");
      mUploadTask = new UploadTask(mContext);
      mUploadTask.execute("SQM", "Queued/SQMConnection");
    }
  }

  private class OMHttpClientHelper implements HttpCallBack
  {
    static final int HTTP_TIMEOUT = 20;

    OMHttpClient mHttpClient = null;

    public OMHttpClientHelper(String userAgent)
    {
      mHttpClient = new OMHttpClient(this, userAgent);
    }

    public OMHttpClient getHttpClient()
    {
      return mHttpClient;
    }

    public void httpInterfaceCallback(UserRequest status)
    {
    }

    /**
     * Runs after a request that asked for the response body. On 200 the current mUploadFile is
     * deleted; any other status is logged with the response text and the file is kept for a retry.
     */
    void processResponse()
    {
      if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
      {
        try
        {
          if (mUploadFile != null)
          {
            if (!mUploadFile.delete())
            {
              Log.e(TAG, String.format("Unable to delete %s", mUploadFile.getName()));
            }
          }
        }
        catch (SecurityException se) 
        {
          Log.e(TAG, String.format("SecurityException %s", se.getMessage()));
        }
        return;
      }
      Log.e(TAG, String.format("Failed to upload SQM connection record: HTTP status=%d", mHttpClient.getStatusCode()));

      if (mHttpClient.getResponseData() != null)
      {
        Log.e(TAG, mHttpClient.getResponseData());
      }
    }

    public void sendHttpRequest(String url, int method, String request)
    {
      mHttpClient.sendHttpRequest(url, method, request);
    }

    public void sendHttpRequest(String url, int method, String request, boolean receiveHttpResponseBody)
    {
      mHttpClient.sendHttpRequest(url, method, request, receiveHttpResponseBody, HTTP_TIMEOUT);
      // Status and body are read right after the client call returns, so each response is handled
      // before the next file is sent.
      if (receiveHttpResponseBody)
      {
        this.processResponse();
      }
    }

    public void setPrintStackTrace(boolean print)
    {
      mHttpClient.printStackTrace(print);
    }
  }

  private class UploadTask extends AsyncTask <String, Void, Void>
  {
    private Context mContext;

    UploadTask(Context context)
    {
      mContext = context;
    }

    /**
     * Expects exactly two parameters, the root and subdirectory names passed to
     * Util.getSubDirectory; any other count returns without work.
     */
    protected Void doInBackground(String ... params)
    {
      if (params.length != 2)
      {
        return null;
      }
      String rootDirectoryName = params[0];
      String subDirectoryName = params[1];

      File directory;
      try
      {
        directory = Util.getSubDirectory(mContext, rootDirectoryName, subDirectoryName);

        if ((directory == null) || !directory.exists())
        {
          return null;
        }

        File[] files = directory.listFiles();
        if ((files == null) || (files.length <= 0))
        {
          return null;
        }
        sortFiles(files);
        // Cleared so a file from an earlier pass cannot be deleted by this pass's responses.
        mUploadFile = null;

        for (File file: files)
        {
          if (isCancelled())
          {
            Log.i(TAG, "Stopping SQM connection record upload");
            break;
          }

          // Subdirectories are skipped; mUploadFile is set before the send so processResponse
          // deletes this file on success.
          if (!file.isDirectory())
          {
            mUploadFile = file;
            sendConnectionRecord(file);
          }
        }
        if (!isCancelled())
        {
          Log.i(TAG, "SQM connection record upload complete");
        }
      }
      catch (Exception e)
      {
        // Any exception ends the whole pass; files not yet sent remain for the next call to
        // uploadRecords.
        Log.e(TAG, e.getMessage());
      }
      return null;
    }
  }
}
