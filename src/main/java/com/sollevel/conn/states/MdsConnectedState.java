/*
 * Handles the mobile data connected state. On entry it lets the accumulator helper react, fills
 * the accumulator with user, client and mobile network details, sets connection status 1 with code
 * 14407, broadcasts a connected status and an ONLINE "mobile" connectivity event, and on SDKs
 * above Lollipop broadcasts a probe eligible event with true. Exit mirrors this by sending the
 * probe eligible event with false under the same SDK check before the helper's exit hook runs.
 */
package com.sollevel.conn.states;

import android.os.Build;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.mds.payload.MdsNetworkPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil;

/**
 * MdsConnectedState indicates that CM is connected over Mobile.
 *
 * Example Payload: {MdsNetworkPayload}
 *      - {MdsNetwork}        network
 *
 */
public class MdsConnectedState extends ConnectionState {

    public MdsConnectedState(ConnectionManagerSM sm) {
        super("MdsConnectedState", sm);
	}

    /**
     * Sends the flag through the shared event center; entry passes true and exit passes false.
     */
    private void broadcastIdleEvent(boolean isOnline){
        OMProbeEligibleEvent evt = new OMProbeEligibleEvent(isOnline);
        EventCenter.getInstance().broadcast(evt);
    }

    private void setMdsAccumulatorInfo(MdsNetwork mdsNetwork)
    {
        UserPref userPref = UserPref.getInstance(mAppContext);
        ApplicationPrefs appPref = ApplicationPrefs.getInstance(mAppContext);
        String username = userPref.getUserName();
        String domain = userPref.getDomain();
        String userId = username;

        // The domain suffix is added only when the domain is non-empty, e.g. user "user" with
        // domain "corp" gives "user@corp", while an empty domain leaves "user".
        if (domain.length() > 0) {
            userId = username + "@" + domain;
        }
        OMAccumulator mdsAccumulator = mAccumulator;
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("userId", userId));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("clientId", appPref.getClientID()));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("timestamp", userPref.getClientIDTimestamp()));
        // Status "1" and code 14407 match the values onEnter passes to setConnectionStatus.
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatus", "1"));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("connectionStatusCode", String.valueOf(14407)));
        // With no network only the user, client and status leaves are recorded; the country,
        // operator, network type and roaming leaves need it.
        if (mdsNetwork == null) {
            return;
        }
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("country", mdsNetwork.getNetworkCountryIso()));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("networkId", mdsNetwork.getSimOperator()));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("networkName", mdsNetwork.getSimOperatorName()));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("networkType", StringUtil.networkType2String(mdsNetwork.getMdsNetworkType())));
        mdsAccumulator.addLeafAccumulator(new OMLeafAccumulator("roamingIndicator", Boolean.toString(mdsNetwork.isRoaming())));
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // A missing payload leaves the network null, and every later step of entry still runs with
        // that null network.
        ConnectivityPayload payload = (MdsNetworkPayload) getPayload();
        MdsNetwork result_ntwk = null;
        if(payload != null) {
            result_ntwk = (MdsNetwork) payload.getNetwork();
        }

        ConnectionAccumulatorHelper.getInstance(mAppContext).onMdsConnectedState(getAccumulator());
        setMdsAccumulatorInfo(result_ntwk);

        super.setConnectionStatus(1,14407);
        broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, result_ntwk);

        // announce mobile connectivity, then the idle related event on newer SDKs
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(
                EnumConnectionState.ONLINE, "mobile"));

        // The strict greater-than means Lollipop itself gets no probe eligible event.
        if(DeviceInfo.getAndroidSdkVersion()> Build.VERSION_CODES.LOLLIPOP)
            broadcastIdleEvent(true);
    }

    @Override
    public void onExit()
    {
        // Same SDK test as onEnter, so the false event goes out only where the true one did.
        if(DeviceInfo.getAndroidSdkVersion()> Build.VERSION_CODES.LOLLIPOP)
            broadcastIdleEvent(false);
        ConnectionAccumulatorHelper.getInstance(mAppContext).onMdsExitState();
        super.onExit();
    }

}
