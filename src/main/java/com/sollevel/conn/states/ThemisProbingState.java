/*
 * Connects to candidate access points one at a time to probe them, and each probe is driven by its
 * own ThemisProbeSM. onEnter subscribes to probe events and starts the first object from the
 * payload's ordered set. A THEMIS_CONTINUE_PROBING event moves to the next object, and other
 * events are forwarded to the running probe machine. Objects whose open network is absent from the
 * scan list are skipped. Running out of objects posts an AbortThemisProbeEvent with the exit-time
 * disconnect turned off. mLock and mExitingProbingState keep a probe machine from being created
 * once onExit has begun shutting down.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.payload.ThemisProbePayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.networksvc.NetworkService;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.probe.ThemisProbeObject;
import com.sollevel.themis.probe.ThemisProbeSM;
import com.sollevel.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * This is the state in which WiFi connection is attempted on probe APs
 * to complete the Themis Probe use cases
 */
public class ThemisProbingState extends ConnectionState
{
    private static final String TAG = "OM." + ThemisProbingState.class.getSimpleName();
    private WiFiNetwork mProbingNetwork;
    private ThemisAPResponse mAPResponse;
    private EnumAuthenticationMethod mProbeAuthMethod;
    private ThemisProbeSM mThemisProbeSM;
    /**
     * Created once and reused, so the same receiver is subscribed on each entry and unsubscribed
     * on each exit.
     */
    private ThemisProbeEventReceiver mProbeEventReceiver = new ThemisProbeEventReceiver();
    private ConnectionManagerSM mConSm;
    private boolean mExitingProbingState;
    /**
     * Guards mThemisProbeSM and mExitingProbingState between startProbe, which the event receiver
     * can also call, and onExit.
     */
    private final Object mLock = new Object();
    /**
     * Walks the payload's LinkedHashSet in insertion order; it is cleared to null on exit.
     */
    private Iterator<ThemisProbeObject> mProbeIterator ;
    OMAccumulator mProbingAccumulator;
    /**
     * When true, onExit removes or disables the probed network's configuration, and every exit
     * sets it back to true.
     */
    private boolean mShouldDisconnectDuringExit = true;
    public ThemisProbingState(ConnectionManagerSM aCsm)
    {
        super("ThemisProbingState", aCsm);
    }

    private class ThemisProbeEventReceiver extends OMEventReceiver<ThemisProbeEvent>
    {
        @Override
        public void onEvent (ThemisProbeEvent aEvent)
        {

            EnumConnectionStatus status = aEvent.getStatus();
            // Advancing goes through the scan-list check in startProbe, so several absent networks
            // in a row are skipped within one call chain.
            if(status == EnumConnectionStatus.THEMIS_CONTINUE_PROBING) {
                if (mProbeIterator != null && mProbeIterator.hasNext()) {
                    startProbe(mProbeIterator.next());
                } else {
                    mShouldDisconnectDuringExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }
            } else {
                // Any other status is forwarded to the live probe machine, and LINK_CONNECTED
                // first broadcasts ASSOCIATED.
                if (status == EnumConnectionStatus.LINK_CONNECTED) {
                    broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED);
                }
                if (mThemisProbeSM != null && mThemisProbeSM.isAlive()) {
                    mThemisProbeSM.postThemisProbeEvent(aEvent);
                }
            }
        }
    }

    public WiFiNetwork getProbingNetwork()
    {
        return mProbingNetwork;
    }

    private void broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType completionType)
    {
        OMThemisProbeEvent aEvent = new OMThemisProbeEvent(mProbingNetwork, mProbeAuthMethod, mProbingAccumulator);
        aEvent.setThemisAPResponse(mAPResponse);
        aEvent.setCompletionType(completionType);
        EventCenter.getInstance().broadcast(aEvent);
    }

    /*
     * Check whether the target Network is available in ScanList based on SSID
     */
    private boolean isNetworkPresentInScanlist(WiFiNetwork targetNetwork) {
        // A match needs an open network with the same SSID and a non-empty BSSID. For example, an
        // entry found by SSID but with an empty BSSID counts as absent.
        NetworkService mNetworkService = NetworkService.getInstance(mAppContext);
        WiFiNetwork probeNewtork = mNetworkService.getNetwork(targetNetwork.getSSID(), "Open");
        if( probeNewtork == null || StringUtil.isNullOrEmpty(probeNewtork.getBSSID())) {
            return false;
        }
		return true;
    }

    private void startProbe(ThemisProbeObject obj) {
        WiFiNetwork network = obj.getWiFiNetwork();
        EnumAuthenticationMethod authMethod = obj.getAuthMethod();
        ThemisAPResponse themisAPResponse = obj.getThemisAPResponse();
        startProbe(network, authMethod, themisAPResponse);
    }

    private void startProbe(WiFiNetwork probeNetwork, EnumAuthenticationMethod aAuthMethod, ThemisAPResponse aResp)
    {
        // Skipping recurses through startProbe(ThemisProbeObject), so call depth grows by one for
        // each absent network in a row.
        if(!isNetworkPresentInScanlist(probeNetwork)) {
            // target Network not existing in scan-list ..
            if (mProbeIterator != null && mProbeIterator.hasNext()) {
                startProbe(mProbeIterator.next());
                return;
            } else {
                mShouldDisconnectDuringExit = false;
                ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                return;
            }
        }
        // These fields and the new accumulator are set before the lock, so the STARTED and
        // ASSOCIATED broadcasts and the new probe machine use this probe's values.
        mProbingNetwork = probeNetwork;
        mProbeAuthMethod = aAuthMethod;
        mAPResponse = aResp;
        mProbingAccumulator = new OMAccumulator("ThemisProbingInfo");
        ConnectionAccumulatorHelper.getInstance(mAppContext).setConnectionInfo(mProbingNetwork,
                EnumConnectionMode.THEMIS_PROBE,
                mAppContext,
                mProbingAccumulator,
                mConnectionManagerSM.getCurrentSessionId());


        // The previous probe machine is shut down under mLock, as is creating a new one, so
        // exit cannot clear it in between.
        synchronized(mLock)
        {
            // Only one probe machine runs at a time, because the previous probe's machine is shut
            // down before the next one is created.
            if( mThemisProbeSM != null )
            {
                mThemisProbeSM.shutdown();
                mThemisProbeSM = null;
            }

            // Once onExit has set the flag, no new machine is created and no connection is
            // started, although the previous machine was already shut down above.
            if( mExitingProbingState )
                return;
            mThemisProbeSM = new ThemisProbeSM(mAppContext, mProbingNetwork, mProbingAccumulator, aAuthMethod);
            mThemisProbeSM.start();

            // Every probe connection uses this fixed Credentials object, whatever the network.
            Credentials cred = new Credentials("",
                                               "dummy",
                                               "dummy",
                                               "dummy",
                                               false);

            Log.i(TAG, "Initiating connection for Themis probe on :", mProbingNetwork.getSSID());
            mConSm.getWifiSM().connect(mProbingNetwork, cred);
            broadcastThemisProbeEvent(OMThemisProbeEvent.ProbeCompletionType.STARTED);
        }
    }

    public boolean canProcessDisconnect() {
        // True only while a probe machine exists and reports that it started the current
        // disconnect.
        return ( mThemisProbeSM != null && mThemisProbeSM.isDisconnectInitiatedByProbe());
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Fetched on entry because startProbe uses it to start the Wi-Fi connection.
        mConSm = ConnectionManagerSM.getInstance(mAppContext);
        mExitingProbingState = false;
        // Both flags are reset on entry, so an exit from an earlier visit does not block probing
        // on this one.
        mShouldDisconnectDuringExit = true;
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, mProbeEventReceiver);
        ThemisProbePayload currentPayload = (ThemisProbePayload) super.getPayload();
        /*
         * The payload may have a set of probable networks, we need to one by one iterate to probe
         */
        LinkedHashSet<ThemisProbeObject> aSet = currentPayload.getProbeObjects();
        // A null or empty set starts nothing, and the state waits for an outside event.
        if ( aSet != null )
        {
            mProbeIterator = aSet.iterator(); // Set an iterator on the object set.
            if (mProbeIterator.hasNext())
            {
                startProbe(mProbeIterator.next());
            }
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        mProbeIterator = null;

        // Skipped after the probe list has run out, or after shouldDisconnect(false) has been
        // called.
        if(mShouldDisconnectDuringExit) {
            ConnectionManagerSM.getInstance(mAppContext).getWifiSM().removeNetworkConfigOrDisable(mProbingNetwork);
        }

        mShouldDisconnectDuringExit = true;

        EventCenter.getInstance().unsubscribe(mProbeEventReceiver);

        // Because the flag is set under the lock, a startProbe that reaches its locked block
        // afterwards returns without creating a machine.
        synchronized(mLock)
        {
            mExitingProbingState = true;
            if(  mThemisProbeSM != null)
            {
                mThemisProbeSM.shutdown();
                mThemisProbeSM = null;
            }
        }
    }

    public void setAbortingThemisProbe() {
        // Forwards the abort only to a live probe machine; with none running, the call does
        // nothing.
        if (mThemisProbeSM != null && mThemisProbeSM.isAlive()) {
            mThemisProbeSM.setAbortingThemisProbe();
        }
    }

    public void shouldDisconnect(boolean disconnect) {
        // The value is read by the next onExit and then reset to true.
        mShouldDisconnectDuringExit = disconnect;
    }
}
