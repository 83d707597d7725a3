/*
 * Handles the state entered when a network request is blocked. On entry it registers a local
 * receiver for the deferred job action, then branches on power state: dozing schedules a job that
 * needs any network and records code 19109, standby records 19110, and otherwise an AmIOn test
 * event is posted at once with no status broadcast. In both power-saving branches a blocked status
 * is broadcast with the code and association extras carrying the power save flag. The receiver
 * asks the connection manager to retry with the payload's mode and unregisters itself, and onExit
 * unregisters it as well.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.TimeUtil;

/**
 * The Lollipop target matches the JobScheduler and JobInfo calls in scheduleAmIOnJob.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestBlockedState extends ConnectionState
{
    public NetworkRequestBlockedState(ConnectionManagerSM sm)
    {
        super("NetworkRequestBlockedState", sm);
    }

    /**
     * The payload is read when the broadcast arrives, not at registration, and is cast to
     * TestAmIOnPayload.
     */
    private BroadcastReceiver jobCompletedListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityPayload payload = (TestAmIOnPayload) getPayload();
            EnumConnectionMode mode = payload.getConnectionMode();

            // The retry uses the connection mode of the payload that was current when the job
            // finished.
            ConnectionManagerSM.getInstance(mAppContext).retryConnection(mode);
            //We got the broadcast, we are done here...
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(this);
        }
    };

    private void addAuthAccumulator(WiFiNetwork network){
        // Doze gives 19109 and standby 19110; the same code goes to the auth accumulator and to
        // this state's own status.
        int statusCode = 19109;
        if(isStandBy()) statusCode = 19110;

        // Each end-time leaf is built once and added to the auth accumulator, when there is one,
        // and to this state's accumulator.
        OMLeafAccumulator connectionEndTime = new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime());
        OMLeafAccumulator connectionEndTimeMillis = new OMLeafAccumulator("ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis()));
        OMAccumulator authenticationInfoAccumulator = setupAuthenticationAccumulator(
                network.getCurrentAuthRecord(), "", mConnectionManagerSM.getCurrentSessionId());

        // A null auth accumulator skips only its own updates; the state-level status and end times
        // are still recorded.
        if (authenticationInfoAccumulator != null) {
            setConnectionStatus(authenticationInfoAccumulator, 0, statusCode);
            authenticationInfoAccumulator.addLeafAccumulator(connectionEndTime);
            authenticationInfoAccumulator.addLeafAccumulator(connectionEndTimeMillis);
        }
        setConnectionStatus(0, statusCode);

        super.addLeafAccumulator(connectionEndTime);
        super.addLeafAccumulator(connectionEndTimeMillis);
    }

    private void postAmIOnEvent(){
        Log.i(TAG, "postAmIOnEvent");
        TestAmIOnPayload testAmIOnPayload = (TestAmIOnPayload) getPayload();
        EnumConnectionMode mode = testAmIOnPayload.getConnectionMode();

        WiFiNetwork network = (WiFiNetwork) testAmIOnPayload.getNetwork();
        TestAmIOnEvent evt = new TestAmIOnEvent(testAmIOnPayload.getAmIOnUrlList(), mode, network);

        evt.setAccumulator(getAccumulator());
        super.postEvent(evt);
    }

    private void scheduleAmIOnJob(){
        JobScheduler jobScheduler = (JobScheduler) mAppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 9107 targets DeferredJobService, and NETWORK_TYPE_ANY holds the job until some
        // network is available; scheduling again with the same id replaces a pending job.
        JobInfo.Builder builder =  new JobInfo.Builder(9107,
                new ComponentName(mAppContext.getPackageName(), DeferredJobService.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // JobScheduler.schedule returns 0 on failure, so a missing scheduler service is logged as
        // "fail" as well.
        int result = 0;
        if(jobScheduler != null) result = jobScheduler.schedule(builder.build());
        Log.i(TAG, "job schedule status:", result == 0 ? "fail": "success");
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        boolean isDeviceIdle = DozeUtil.isPowerSavingModeEnabled(mAppContext);
        AssociationExtras extras = getAssociationExtras(false);
        extras.setPowerSaveMode(isDeviceIdle);

        //register listener for job completion
        IntentFilter deferredJobIntentFilter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        // The receiver is registered on every entry before branching, so even the path that posts
        // an AmIOn event at once holds it until onExit.
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(jobCompletedListener, deferredJobIntentFilter);

        ConnectivityPayload payload = (TestAmIOnPayload) getPayload();
        payload.getConnectionMode();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        EnumConnectionStatus conn_status = EnumConnectionStatus.NETWORK_REQUEST_BLOCKED;
        int connection_status_code;

        // Doze is tested first, so a device reporting both doze and standby takes the doze branch
        // and gets the scheduled job.
        if(isDozing())
        {
            scheduleAmIOnJob();
            addAuthAccumulator(network);
            connection_status_code = 19109;
        } else if(isStandBy())
        {
            addAuthAccumulator(network);
            connection_status_code = 19110;
        } else {
            // The normal path returns before the broadcast, so no blocked status is sent outside
            // power-saving states.
            postAmIOnEvent();
            return;
        }

        broadcastConnectionEvent(conn_status, network, connection_status_code, extras);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        // Unregistering here also covers entries where the deferred job broadcast never arrived.
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(jobCompletedListener);
    }

}
