/*
 * Builds an advertising-ID record from the ad ID, its limit-ad-tracking flag, a client ID, device
 * JSON and the current time, and posts it as JSON to the feed URL without blocking. The result
 * arrives in onResponse: on success the stored pending record is cleared, and on failure the
 * current record is saved to ApplicationPrefs. Both preference updates are posted to a main-looper
 * handler, so they run on the main thread.
 */
package com.sollevel.aid;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.net.http.AsyncHttpCallback;
import com.sollevel.net.http.HttpFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.Log;

public class AidRecordCreator implements AsyncHttpCallback
{
    private Context mContext;
    private final static String ADID = "adid";
    private static final String ADID_RECORD_VERSION = "1.0";
    private final static String TAG = "Example.AidRecordCreator";
    private static final int AID_RECORD_REQUEST_ID = 1;
    private static final int AID_RECORD_POST_TIMEOUT = 20;
    private String mAidFeedUrl;
    /**
     * holds AID record JSON String
     */
    private String mAidRecordJson;
    Handler mUiThreadHandler;

    public AidRecordCreator(Context context, String aidFeedUrl)
    {
        mContext = context;
        mAidFeedUrl = aidFeedUrl;
        // Built on the context's main looper, so clearRecord and saveRecord do their preference
        // work on the main thread whatever thread calls onResponse.
        mUiThreadHandler = new Handler(mContext.getMainLooper());
    }

    private void clearRecord()
    {
        // clear saved record from preferences
        mUiThreadHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                ApplicationPrefs.getInstance(mContext).clearAidRecord();
                mAidRecordJson = null;
            }
        });
    }

    protected String create(String adId, boolean limitAdTracking, String clientId, JsonObject deviceJsonObj)
    {
        AidRecord record = new AidRecord();
        record.dv = deviceJsonObj;
        // Milliseconds since the epoch, taken when the record is built.
        record.t = System.currentTimeMillis();
        record.id = adId;
        record.lat = limitAdTracking;
        record.ty = ADID;
        record.ver = ADID_RECORD_VERSION;
        record.cid = clientId;
        return record.toString();
    }

    private void postAdIDRecord(String postBody)
    {
        Log.i(TAG, "postAdIDRecord called");
        HttpFactory.getIpassHttpClientBuilder()
                .setConnectionTimeout(AID_RECORD_POST_TIMEOUT)
                .setReadTimeout(AID_RECORD_POST_TIMEOUT)
                .setFollowRedirects(true).createIpassHttpClient()
                .postAsync(AID_RECORD_REQUEST_ID, mAidFeedUrl, postBody, "application/json; charset=utf-8", "ExampleAgent", null, this);

    }

    @Override
    public void onResponse(HttpResponse httpResponse)
    {
        if (httpResponse.isSuccess())
        {
            Log.i(TAG, "Successfully posted ad ID record", httpResponse.getResponseBody());
            clearRecord();
        }
        else
        {
            Log.e(TAG, "failed to send ad ID record");
            saveRecord();
        }
    }

    private void saveRecord()
    {
        mUiThreadHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // mAidRecordJson is read when the runnable runs, not when it is posted, so a
                // submit made in between changes what is saved.
                ApplicationPrefs.getInstance(mContext).savePendingAidRecord(mAidRecordJson);
            }
        });

    }

    public void submit(String adId, boolean limitAdTracking, String clientId, JsonObject deviceJsonObj)
    {
        Log.d(TAG, "submit called");
        if (mAidFeedUrl != null)
        {
            // create a new record for posting
            String newRecord = create(adId, limitAdTracking, clientId, deviceJsonObj);
            // Stored so that a failed post can save this record as pending.
            mAidRecordJson = newRecord;
            // The record saved by an earlier failed post is looked up only when create yields
            // null; otherwise the new record is sent.
            if (newRecord == null)
            {
                // check if there is a pending record
                newRecord = ApplicationPrefs.getInstance(mContext).getPendingAdIdRecord();
                if (newRecord == null)
                {
                    Log.v(TAG, "record not available to submit");
                    return;
                }
            }
            postAdIDRecord(newRecord);
        }
        else
        {
            Log.e(TAG, "feed url not available");
        }
    }
}
