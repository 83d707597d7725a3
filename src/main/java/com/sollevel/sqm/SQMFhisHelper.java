/*
 * Builds FHIS login diagnostics into one shared SQMFhisRecord and uploads saved record files over
 * HTTP. Construction scans the private SQM directory and adds existing record files to
 * SQMFhisRecord's static path list. createFhisRecord fills the record from an OMAccumulator tree
 * and hands it to SQMDataCollector for writing. sendFhisRecords reads each listed file and posts
 * it with the file's list index as the request id. The inner helper gets the HTTP callback, maps
 * that id back to a path in the same list and deletes the file on HTTP 200, so the send loop and
 * the callback both depend on that list's order.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.R;
import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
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
import java.util.List;

class SQMFhisHelper
{   
    /**
     * Shared instance handed out by getInstance; it keeps the Context of whichever caller created
     * it first.
     */
    private static SQMFhisHelper mSqmFhisHelper = null;
    /**
     * A single record object reused by every createFhisRecord call; it is cleared and refilled
     * under the instance lock, then passed to the data collector.
     */
    private SQMFhisRecord mSqmSQMFhisRecord = new SQMFhisRecord();
    private Context mContext;
    private static String TAG = "OM.SQMFhisHelper";
    
    private static final String SQMDIR = "SQM";
    
    public SQMFhisHelper(Context context)
    {
        mContext = context;
        // The scan runs at construction, so record files left on disk by earlier runs are queued
        // for the next sendFhisRecords call.
        getFhisSqmFileList();
    }
    
    
    /**
     * Creates the instance on the first call only; a Context passed on any later call is ignored.
     */
    public static SQMFhisHelper getInstance(Context context)
    {
        if(mSqmFhisHelper == null)
            mSqmFhisHelper = new SQMFhisHelper(context);
        
        return mSqmFhisHelper;
    }
    
    private void setAttribute(String key, String value)
    {
        mSqmSQMFhisRecord.setAttribute(key, value);
    }

    private String getProfileIDWithVersion()
    {
        // Joins profile id and version with ".V", e.g. id "P1" and version 4 give "P1.V4".
        return Config.getInstance(mContext).getProfileID() + ".V" + Config.getInstance(mContext).getProfileVersion();
    }
    
    /**
     * Fills the shared record from the accumulator tree and writes it: extAttr1 gets the client
     * id, extAttr2 the action, extAttr4 the profile id and version, and extAttr3 either the login
     * error code from FhisLoginInfo or 22009 when the trace, Authentication, FHIS or FhisLoginInfo
     * node is missing.
     */
    public void createFhisRecord(OMAccumulator data , String sqmActionEnum)
    {
        // The lock covers clear, fill and write, because all callers share mSqmSQMFhisRecord.
        synchronized (this)
        {
            if (mSqmSQMFhisRecord != null)
            {
                // Clearing first keeps attributes from an earlier call out of this record.
                mSqmSQMFhisRecord.clear();
                
                if (data != null)
                {
                    setAttribute(SQMFhisRecord.EXTRA_ATT_1, ApplicationPrefs.getInstance(mContext).getClientID());
                    setAttribute(SQMFhisRecord.EXTRA_ATT_2, sqmActionEnum);           
                    setAttribute(SQMFhisRecord.EXTRA_ATT_4, getProfileIDWithVersion());

                    OMAccumulator networkInfo = data.getAccumulator("NetworkInfo");

                    if (networkInfo != null)
                    {
                        String ssid = networkInfo.getValue("ssid");

                        // In debug builds an empty SSID throws AssertionError and stops the app;
                        // release builds store it as is.
                        if(isDebugBuild(mContext) && StringUtil.isNullOrEmpty(ssid))
                            throw new AssertionError("Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");
                        setAttribute(SQMFhisRecord.KEY_SSID, ssid);
                        setAttribute(SQMFhisRecord.KEY_BSSID, networkInfo.getValue("accessPointMacAddress"));
                    }

                    // Without an AmIOnTrace node the login details are not read at all; only the
                    // 22009 code is set.
                    if(data.getAccumulator("AmIOnTrace") == null)
                    {
                        setAttribute(SQMFhisRecord.EXTRA_ATT_3, Integer.toString(22009));
                    }
                    else
                    {
                        OMAccumulator authAccumulator = data.getAccumulator("Authentication");
                        if(authAccumulator!= null)
                        {
                            OMAccumulator fhisAccumulator = authAccumulator.getAccumulator("FHIS");
                            if(fhisAccumulator!=null)
                            {
                                OMAccumulator fhisLogin = fhisAccumulator.getAccumulator("FhisLoginInfo");
                                if (fhisLogin != null)
                                {
                                    setAttribute(SQMFhisRecord.EXTRA_ATT_3, fhisLogin.getValue("sqmFhisErrorCode"));
                                    setAttribute(SQMFhisRecord.KEY_HTML_PAGE_SOURCE, fhisLogin.getValue("captivePageSource"));
                                    setAttribute(SQMFhisRecord.KEY_CAPTIVE_PAGE_URL, fhisLogin.getValue("probeURL"));
                                    // Replaces the BSSID taken from NetworkInfo above with the one
                                    // recorded at login.
                                    setAttribute(SQMFhisRecord.KEY_BSSID, fhisLogin.getValue("bssid"));
                                    setAttribute(SQMFhisRecord.KEY_REGEX_MATCH, fhisLogin.getValue("regexMatch"));
                                    setAttribute(SQMFhisRecord.KEY_REGEX, fhisLogin.getValue("regex"));
                                    setAttribute(SQMFhisRecord.KEY_FHIS_CONFIG, fhisLogin.getValue("fhisconfig"));
                                    // Each queue element is cast to OMLeafAccumulator and its
                                    // value joined with a leading space, e.g. values "a" and "b"
                                    // give "{ a b}", and an empty queue gives "{}".
                                    OMAccumulator actions = fhisLogin.getAccumulator("fhisActionsQueue");
                                    List<AbstractAccumulator> tempList;
                                    StringBuilder fhisActions = new StringBuilder();
                                    fhisActions.append("{");
                                    tempList = actions.getList();
                                    for(int i=0;i<tempList.size();++i)
                                    {
                                        OMLeafAccumulator leaf = (OMLeafAccumulator)tempList.get(i);
                                        fhisActions.append(" ");
                                        fhisActions.append(leaf.getValue());
                                    }
                                    fhisActions.append("}");
                                    setAttribute(SQMFhisRecord.KEY_FHIS_ACTIONS_QUEUE, fhisActions.toString());
                                }
                                else
                                {
                                    setAttribute(SQMFhisRecord.EXTRA_ATT_3, Integer.toString(22009));
                                }
                            }
                            else
                            {
                                setAttribute(SQMFhisRecord.EXTRA_ATT_3, Integer.toString(22009));
                            }

                        }
                        else
                        {
                            setAttribute(SQMFhisRecord.EXTRA_ATT_3, Integer.toString(22009));
                        }
                    }
                }
            }

            // This runs even when data is null, so a record with no attributes is still written.
            SQMDataCollector dataCollector = SQMDataCollector.getInstance(mContext);
            mSqmSQMFhisRecord.setRecType(SQMFhisRecord.DIAG);
            dataCollector.writeSQMRecord(mSqmSQMFhisRecord);
        }

    }

    
    /**
     * Returns true when the production_build resource is false; a null Context counts as not
     * debug.
     */
    public boolean isDebugBuild(Context ctx)
    {
        boolean debug = false;
        if(ctx == null)
            return debug;
        else
        {
            // The build flag is read from resources, so it depends on the build's resource values.
            debug = !ctx.getResources().getBoolean(R.bool.production_build);
        }

        return debug;
    }

    
    /**
     * Registers every file in the SQM directory whose path contains "-sqm_fhis.xml", skipping
     * ".txt" copies and paths already listed.
     */
    private void getFhisSqmFileList()
    {
        File dir = mContext.getDir(SQMDIR, Context.MODE_PRIVATE);
        // listFiles returns null when the directory cannot be read; the check below covers that
        // and an empty directory.
        File files[] = (new File(dir, "/")).listFiles();
        if(files == null || files.length == 0)
            return;
        for(int i = 0; i < files.length; i++)
        {
            String path = files[i].toString();
            if(!SQMFhisRecord.fileListContains(path))
                if (path.contains("-sqm_fhis.xml"))
                    if (path.contains("-sqm_fhis.xml.txt"))
                        continue ;
                    else
                        SQMFhisRecord.addFile(path);                
            
        }
    }

    /**
     * Reads each listed record file in order and posts its text to the configured FHIS URL; a file
     * is deleted only later, in the HTTP callback, so a failed send leaves it listed for the next
     * call.
     */
    public void sendFhisRecords()
    {
        List<String> fileList = SQMFhisRecord.getFileNameList();
        if(fileList == null || fileList.isEmpty())
            return;
        for(int i = 0; i < fileList.size(); i++)
        {
            String path = fileList.get(i);
            File file = new File(path);
            if(!file.exists())
            {
                try
                {
                    // Removing the current entry shifts later entries down one place, so the index
                    // steps back to visit the entry that moved into this slot.
                    if(fileList.remove(path))
                        i--;
                }
                catch (Exception e)
                {
                    Log.i(TAG, e.getMessage());
                }
            } else
            {                
                FileReader reader = null;
                // The buffer is sized from the file length plus 100 to avoid growing while the
                // whole file is read.
                StringBuffer sb = new StringBuffer((int)file.length() + 100);
                try
                {
                    reader = new FileReader(file);
                    char chars[] = new char[1024];
                    int count;
                    // Reads in 1024-char chunks until read returns -1 at end of file.
                    while((count = reader.read(chars)) > 0)
                        sb.append(chars, 0, count);
                    String url = Config.getInstance(mContext).getSqmFhisUrl();
                    // With no URL configured the file is read but not sent, and it stays listed.
                    if(!StringUtil.isNullOrEmpty(url))
                    {
                        Log.d(TAG, "Sending Fhis record");
                        mHttpHelper.getHttpClient().setContentType("text/xml");
                        // the list index is sent as the request id
                        mHttpHelper.sendHttpRequest(url, 1, sb.toString(), i);
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG, String.format("sendSQMRecords: fhis sqm buffer creation failed %s", ex.getMessage()));
                }
                finally
                {
                    close(reader);
                }
            }
        }

    }
    
    /**
     * Created with the instance, before the constructor body runs; its client reports results to
     * OMHttpClientHelper.httpInterfaceCallback.
     */
    OMHttpClientHelper mHttpHelper = new OMHttpClientHelper("ExampleVendorSQM");

    
    /**
     * Closes the reader if one was opened, logging rather than rethrowing an IOException so the
     * send loop continues.
     */
    private void close(FileReader reader)
    {
        if(reader != null)
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: ", e.getMessage());
            }
    } 
    
    
    /**
     * Wraps one OMHttpClient and acts as its callback, so each response reaches
     * httpInterfaceCallback.
     */
    private class OMHttpClientHelper
    implements HttpCallBack
    {
    

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        /**
         * On HTTP 200 the request id is used as an index into the shared file list to find the
         * sent file, which is then deleted; any other status is logged with the server's response
         * body.
         */
        public void httpInterfaceCallback(UserRequest userRequest)
        {
            if(mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
                try
                {
                    int requestId = userRequest.getRequestId();
                    List<String> fileList = SQMFhisRecord.getFileNameList();
                    String filePath = "";
                    // An id outside the list leaves the path empty; a File with an empty path does
                    // not exist, so only the "does not exists" message is logged.
                    if(requestId < fileList.size())
                        filePath = fileList.get(requestId);
                    File sendFile = new File(filePath);
                    if(sendFile.exists())
                    {
                        if(!sendFile.delete())
                            Log.e(TAG, String.format("Unable to delete fhis sqm diag file : %s", sendFile));
                        else
                        {                          
                            fileList.remove(sendFile);
                            Log.i(TAG, "Successfully sent  fhis SQM connection records, sent file", sendFile);
                        }
                    } else
                    {
                        Log.i(TAG, "sqm file %s does not exists ", sendFile);
                    }
                }
                catch(SecurityException e)
                {
                    Log.e(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                catch(Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
            else
            {
                Log.e(TAG, String.format("Failed to upload SQM fhis record: HTTP status=%d", Integer.valueOf(mHttpClient.getStatusCode())));
                if(mHttpClient.getResponseData() != null)
                    Log.e(TAG, mHttpClient.getResponseData());
            }
        }
   
        public void sendHttpRequest(String serverUrl, int type, String data, int idx)
        {
            mHttpClient.sendHttpRequest(serverUrl, type, data, idx);
        }
        
        public OMHttpClientHelper(String httpName)
        {
            mHttpClient = null;
            // The client is given this helper as its callback, so responses come back to
            // httpInterfaceCallback.
            mHttpClient = new OMHttpClient(this, httpName);
        }

        OMHttpClient mHttpClient;

    }

}
