/*
 * Sends the advertising-ID record once the app is online and has a client ID. initialize sets up
 * the shared instance: it creates the AidRecordCreator, reads the current connection and client-ID
 * state, and listens both for connection results and for a local broadcast announcing a client ID.
 * These triggers, and an activated online start, call submitAdIdRecord. That method fetches the
 * advertising ID and device record on a new thread and passes them to AidRecordCreator.submit.
 */
package com.sollevel.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.advertising.AdvertisingIdFetcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.R;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.iPassThread;

import org.json.JSONObject;

import app.advertising.ContextHolder;

public class AidRecordManager
{
    private static final long ONE_HOUR_INTERVAL = 60 * 60 * 1000;
    private static final long ONE_DAY_INTERVAL = 24 * ONE_HOUR_INTERVAL;
    /**
     * In milliseconds: 3,600,000 per hour, 86,400,000 per day and 604,800,000 per week.
     */
    private static final long ONE_WEEK_INTERVAL = 7 * ONE_DAY_INTERVAL;
    private static String TAG = "Example.AidRecordManager";
    private static AidRecordManager mAidRecordManager;
    private static Context sContext;
    private AidRecordCreator mAidRecordCreator;
    private boolean mIsOnline;
    private boolean mIsValidClientId;

    /**
     * Returns null when the disable_demeter resource is true, so callers must check for null;
     * otherwise the instance is created lazily without locking. Every call replaces sContext with
     * the given context, even when null is returned.
     */
    public static AidRecordManager getInstance(Context context)
    {
        sContext = context;

        if (sContext.getResources().getBoolean(R.bool.disable_demeter))
        {
            Log.i("demeter is disabled, so not starting Aid thread");
            return null;
        }
        if (mAidRecordManager == null)
        {
            mAidRecordManager = new AidRecordManager();
        }
        return mAidRecordManager;
    }

    private AidRecordManager()
    {
        // do nothing
    }

    /**
     * Must run before a connection event or client-ID broadcast leads to a submit, because
     * mAidRecordCreator is created here and used by submitAdIdRecord's thread.
     */
    public void initialize()
    {
        String feedUrl = Config.getInstance(sContext).getAidFeedUrl();
        mAidRecordCreator = new AidRecordCreator(sContext, feedUrl);
        // Online when either an MDS connection or Wi-Fi is up at start; later connection events
        // update the flag.
        mIsOnline = MdsUtil.isMdsConnected(sContext) || WifiUtil.getsInstance(sContext).isConnected();
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultEventReceiver());
        registerClientIdIntent();
        String clientId = ApplicationPrefs.getInstance(sContext).getClientID();
        // A missing client ID or the value "00000" counts as invalid, so connection events do not
        // submit until the client-ID broadcast arrives.
        if (clientId == null || clientId.compareTo("00000") == 0)
        {
            mIsValidClientId = false;
        }
        else
        {
            mIsValidClientId = true;
        }
        /**
         * check if AID record is to be sent only for activated app
         */
        if (ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 1)
        {
            if (mIsOnline)
            {
                submitAdIdRecord();
            }
            else
            {
                Log.i(TAG, "not connected, pending submit ");
            }
        }
    }

    private void registerClientIdIntent()
    {
        Log.i(TAG, "registering for client id intent");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
        LocalBroadcastManager.getInstance(sContext).registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
                                                 {
                                                     @Override
                                                     public void onReceive(Context context, Intent intent)
                                                     {
                                                         String action = intent.getAction();
                                                         // The broadcast marks the client ID valid and
                                                         // submits at once, without checking mIsOnline or the
                                                         // activated state.
                                                         if (action != null && action.equals("com.iPass.OpenMobile.ClientIDReceived"))
                                                         {
                                                             Log.i(TAG, "creating record on client id received ");
                                                             mIsValidClientId = true;
                                                             submitAdIdRecord();
                                                         }
                                                     }
                                                 };

    private void submitAdIdRecord()
    {
        // Each call starts its own thread, which keeps the fetch and upload off the caller's
        // thread; repeated triggers start repeated uploads.
        iPassThread aidThread = new iPassThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdvertisingIdFetcher aidFetcher = AdvertisingIdFetcher.getInstance(new ContextHolder()
                {
                    @Override
                    public Object getContext()
                    {
                        return sContext;
                    }
                });

                if (null == aidFetcher)
                {
                    return;
                }
                // Passes one week in milliseconds. If no fetcher or no ID info is returned,
                // nothing is submitted.
                AdvertisingIdFetcher.AdvertisingIdInfo aadIdInfo = aidFetcher.getAdvertisingIdInfo(ONE_WEEK_INTERVAL);
                if (aadIdInfo != null)
                {
                    String clientId = ApplicationPrefs.getInstance(sContext).getClientID();
                    JSONObject deviceJSONRecord = DemeterManager.getInstance(sContext).getDeviceRecord().getJSONObject();
                    JsonParser parser = new JsonParser();
                    // The device record is an org.json object but the creator takes a Gson
                    // JsonObject, so it is serialized to text and parsed back.
                    JsonObject data = (JsonObject) parser.parse(deviceJSONRecord.toString());
                    mAidRecordCreator.submit(aadIdInfo.getId(), aadIdInfo.isLimitAdTrackingEnabled(), clientId, data);
                }

            }
        }, "Example.AidRecordUpload");

        aidThread.start();
    }

    private class ConnectionResultEventReceiver extends OMEventReceiver<OMConnectionResultEvent>
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            EnumConnectionStatus status = event.getStatus();
            // Only CONNECTED with a valid client ID submits. DISCONNECTED or CONNECTION_FAILED
            // just clears mIsOnline, and other statuses change nothing.
            if (status == EnumConnectionStatus.CONNECTED)
            {
                mIsOnline = true;
                if (mIsValidClientId)
                {
                    submitAdIdRecord();
                }
                else
                {
                    Log.e(TAG, "valid client id not available to post record");
                }

            }
            else if (status == EnumConnectionStatus.DISCONNECTED || status == EnumConnectionStatus.CONNECTION_FAILED)
            {
                mIsOnline = false;
            }
        }
    }

}
