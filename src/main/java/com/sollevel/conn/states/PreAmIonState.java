/*
 * Runs inflight service checks for the payload's auth services before handing off to the AmIOn
 * test. On entry it broadcasts a pre-AmIOn status; in doze or standby it posts a network access
 * suspended event instead of checking. Otherwise it walks the auth service list one entry at a
 * time through a shared iterator, applies each service's auth method to the network, and starts a
 * checker whose results come back through a callback. Those results decide between posting a
 * TestAmIOn event, posting a service wait event, or moving on to the next auth service. A fresh
 * callback is created on entry and cleared on exit, and results from any other callback instance
 * are ignored.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.extras.InflightNetworkFailureExtras;
import com.sollevel.conn.payload.ServiceCheckPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.InflightArchitecture;
import com.sollevel.conn.util.inflight.InflightCheckResult;
import com.sollevel.conn.util.inflight.InflightServiceCheck;
import com.sollevel.conn.util.inflight.InflightServiceFactory;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtil;

import java.util.Iterator;

/**
 * PreAmIonState runs the inflight service checks for the auth services of the
 * payload before the AmIOn test is started. In doze or standby the network
 * access is reported as suspended instead.
 *
 * Available Payload: {ServiceCheckPayload}
 *      - {AuthService}             auth services
 *      - {EnumConnectionMode}      connection intent (temp, live, etc)
 *      - {WiFiNetwork}             Network
 */
public class PreAmIonState extends ConnectionState
{
    private static final String TAG = "PreAmIonState";

    private InflightServiceCheck mInflightServiceChecker;
    /**
     * Iterator over the current payload's auth services; reset on each entry and advanced by the
     * UNKNOWN result and the OLD architecture branch.
     */
    private Iterator<AuthService> mAuthServiceIterator;
    /**
     * Identity of the live callback; results delivered through any other instance are dropped.
     */
    private InflightServiceCheckCallback mInflightServiceCheckCallback;
    /**
     * The auth service under test, passed on with the AmIOn and service wait events; it stays null
     * when the payload has no auth services.
     */
    private AuthService mAuthService;

    public PreAmIonState(ConnectionManagerSM sm)
    {
        super("PreAmIonState", sm);
    }

    private void applyPolicyAuthMethod(WiFiNetwork wiFiNetwork, String authMethod) {
        // A null or empty method leaves the network unchanged and skips the accumulator update.
        if(!StringUtil.isNullOrEmpty(authMethod)) {
            Log.i(TAG, String.format("Applying %s from policy to %s that has %s authMethod",
                    authMethod, wiFiNetwork.getSSID(), wiFiNetwork.getAuthMethod()));

            wiFiNetwork.applyPolicyAuthMethod(authMethod);
            // The network fields are re-initialised after the method changes and the policy flag
            // set before the auth info is recorded again in the connection flow and NetworkInfo
            // accumulators.
            wiFiNetwork.initNetworkFields();
            wiFiNetwork.setPolicyAuthApplied(true);
            ConnectionAccumulatorHelper.getInstance(mAppContext).
                    updateAuthMethodInfo(wiFiNetwork, getConnectionFlowAccumulator(getAccumulator()),
                    mAccumulator.getAccumulator("NetworkInfo"));
        }
    }

    private InflightNetworkFailureExtras getExtras(int inflightServiceStatusCode){
        // -1 means the service wait event gets null extras; a health check error maps to failure
        // status 0, an internet check error to 1, and any other code gives extras with no status
        // set.
        if(inflightServiceStatusCode == -1){
            return null;
        }else{
            InflightNetworkFailureExtras extras = new InflightNetworkFailureExtras();
            switch(inflightServiceStatusCode){
                case InflightServiceCheck.HEALTH_CHECK_ERROR:
                    extras.setServiceFailureStatus(0);
                    break;
                case InflightServiceCheck.INTERNET_CHECK_ERROR:
                    extras.setServiceFailureStatus(1);
            }
            return extras;
        }
    }

    private void postAmIOnEvent() {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        WiFiNetwork ntwk = (WiFiNetwork) payload.getNetwork();
        TestAmIOnEvent evt = new TestAmIOnEvent(payload.getAmIOnEntries(), payload.getConnectionMode(), ntwk);
        evt.setAccumulator(super.getAccumulator());
        evt.setAuthService(mAuthService);
        super.postEvent(evt);
    }

    private void postNetworkAccessSuspended(ServiceCheckPayload payload, WiFiNetwork network) {
        Log.i(TAG, "Posting network suspended event");
        StateMachineEvent evt = new NetworkAccessSuspendedEvent(payload.getAmIOnEntries(), payload.getConnectionMode(),network);
        evt.setAccumulator(mAccumulator);
        super.postEvent(evt);
    }

    private void postServiceWait(AuthService authService, int failReason, int connectionStatusCode){
        ServiceCheckPayload payload = (ServiceCheckPayload) getPayload();
        ServiceWaitEvent nse = new ServiceWaitEvent(payload.getConnectionMode(),
                payload.getNetwork(), payload.isRetry(), connectionStatusCode,
                authService, getExtras(failReason));
        nse.setAccumulator(super.getAccumulator());
        super.postEvent(nse);
    }

    private void processArchitecture(InflightArchitecture architecture){
        Log.i(TAG, String.format("Architecture = %s", architecture.toString()));
        // Only the OLD architecture moves to the next auth service and reruns the check, and it
        // still falls back to AmIOn when the list is exhausted; every other architecture goes
        // straight to AmIOn.
        switch(architecture) {
            case OLD:
                if (mAuthServiceIterator.hasNext()) {
                    mAuthService = mAuthServiceIterator.next();
                    Log.i(TAG, "Next authService = ", mAuthService.authMethod);
                    startInflightServiceTest();
                }else{
                    Log.e(TAG, "Incorrect configuration present. Please check CMPolicy");
                    postAmIOnEvent();
                }
                break;
            default:
                postAmIOnEvent();
                break;
        }

    }

    private void processServiceStatus(InflightCheckResult result, int failReason, int connectionStatusCode) {
        Log.i(TAG, "InflightService available = ", result);
        // SUCCESS goes to AmIOn, FAILURE waits on the current service, and UNKNOWN tries the next
        // service, waiting on the last one tried once the list runs out; e.g. with services A and
        // B, UNKNOWN for both gives a wait event for B.
        switch (result){
            case SUCCESS:
                postAmIOnEvent();
                break;
            case FAILURE:
                postServiceWait(mAuthService, failReason, connectionStatusCode);
                break;
            case UNKNOWN:
                //check if more authservices are present
                if (mAuthServiceIterator.hasNext()) {
                    mAuthService = mAuthServiceIterator.next();
                    Log.i(TAG, "Next authService = ", mAuthService.authMethod);
                    startInflightServiceTest();
                }else{
                    postServiceWait(mAuthService, failReason, connectionStatusCode);
                }
        }
    }

    private void startInflightServiceTest() {
        ServiceCheckPayload payload = (ServiceCheckPayload) super.getPayload();
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        // Networks without authentication support skip the check and go straight to AmIOn, as does
        // a factory that returns no checker.
        if (network.supportsAuthentication()) {
            //Apply the authentication method on the network
            applyPolicyAuthMethod(network, mAuthService.authMethod);
            // The checker type follows the access type of the network's auth method, read after
            // the policy method has been applied.
            mInflightServiceChecker = InflightServiceFactory.createInflightServiceInstance(
                    NetworkUtil.getAccessType(network.getAuthMethod()),
                    mAuthService, mAppContext);
            if (mInflightServiceChecker != null) {
                Log.i(TAG,"Starting InflightService test");
                // The callback is set before the check starts so its results reach this state; the
                // field is overwritten on each new service.
                mInflightServiceChecker.setServiceStatusCallback(mInflightServiceCheckCallback);
                mInflightServiceChecker.checkInflightStatus();
                mInflightServiceChecker.getFlightInformation();
            }else{
                Log.e(TAG, "inflight service check not present ");
                postAmIOnEvent();
            }
        }
        else {
            postAmIOnEvent();
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        ServiceCheckPayload payload = (ServiceCheckPayload) getPayload();
        // A null payload stops entry before the status broadcast, so nothing is posted.
        if (payload == null) {
            Log.e(TAG, "received null payload - failure to start Service check");
            return;
        }

        // broadcast the pre-AmIOn status to whoever is listening
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AMION, payload.getNetwork());

        WiFiNetwork wiFiNetwork = (WiFiNetwork) payload.getNetwork();

        // Iterate the AuthServices of the payload
        mAuthServiceIterator = payload.getAuthServices().iterator();
        // In doze or standby no service check runs and no callback is created for this entry.
        boolean powerSaveMode = isDozing() || isStandBy();
        if(powerSaveMode) {
            postNetworkAccessSuspended(payload, wiFiNetwork);
        } else {
            if (mAuthServiceIterator.hasNext()) {
                mAuthService = mAuthServiceIterator.next();
                // A new callback on each entry makes results from an earlier entry's checker fail
                // the identity check.
                mInflightServiceCheckCallback = new InflightServiceCheckCallback();
                startInflightServiceTest();
            } else {
                //There is no auth service. Start the am-i-on test directly
                postAmIOnEvent();
            }
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Clearing the callback causes every later result from a checker that is still running to
        // be ignored.
        mInflightServiceCheckCallback = null;
    }

    private class InflightServiceCheckCallback implements InflightServiceCheck.IInflightServiceStatus {

        @Override
        public void onServiceStatus(InflightCheckResult result, int failureReason, int connectionStatusCode) {
            // The same stale-callback guard opens each callback method.
            if (mInflightServiceCheckCallback != this) return;
            processServiceStatus(result, failureReason, connectionStatusCode);
        }

        @Override
        public void onArchitectureStatus(InflightArchitecture architecture){
            if (mInflightServiceCheckCallback != this) return;
            processArchitecture(architecture);
        }

        @Override
        public void onParseException(){
            if (mInflightServiceCheckCallback != this) return;
            ServiceCheckPayload payload = (ServiceCheckPayload) getPayload();
            boolean isRetry = payload.isRetry();
            // A parse exception broadcasts a service check exception status only on the first
            // attempt, and it posts no event in either case.
            if (!isRetry) {
                Log.i(TAG, "onParseException");
                broadcastConnectionEvent(EnumConnectionStatus.SERVICE_CHECK_EXCEPTION, payload.getNetwork());
            }
        }
    }
}
