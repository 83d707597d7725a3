/*
 * State entered after an internet check (AmIOn) fails on a Wi-Fi connection. onEnter records the
 * failure details in the accumulator and broadcasts AMION_FAILED. It then either demotes the
 * network, disconnecting it in auto-connect mode, or schedules one delayed retest. The retest runs
 * through TestAmIOnHandler: HMSG_TEST_INTERNET starts TestAmIOn, its callback posts
 * HMSG_INTERNET_SUCCESS on success, and that message posts a WifiConnectedEvent. onExit cancels
 * pending messages and drops the callback, so nothing fires after the state is left.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.AmIOnFailedPayload;
import com.sollevel.conn.payload.ConnectivityPayload;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtil;

public class AmIOnFailedState extends ConnectionState {

    private final static int PERIODIC_AMION_INTERVAL = 30000; //30 sec
    private final static int PERIODIC_AMION_ID = 119;

    /**
     * The count is incremented before each test and compared after it, so a value of 1 allows
     * exactly one retest: the first test raises mCurrentCount to 1, and a failed result then meets
     * 1 >= 1 and stops.
     */
    private final static int MAX_TRIAL_COUNT = 1;

    //handler messages
    private final static int HMSG_TEST_INTERNET = 1;
    private final static int HMSG_INTERNET_SUCCESS = 2;

    private TestAmIOn mTestAmIOn;
    private TestAmIOnHandler mAmIOnHandler;
    /**
     * Number of tests started since startPeriodicAmIOn last reset it.
     */
    private int mCurrentCount = 0;

    public AmIOnFailedState(ConnectionManagerSM connMgrSM) {

        super("AmIOnFailedState", connMgrSM);

    }

    @Override
    public void onEnter() {

        super.onEnter();

        // The same payload is cast to both ConnectivityPayload and AmIOnFailedPayload, so it must
        // satisfy both casts or a ClassCastException ends onEnter.
        ConnectivityPayload payload = (ConnectivityPayload) super.getPayload();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();

        AmIOnFailedPayload failedPayload = (AmIOnFailedPayload) super.getPayload();
        setAmIOnFailureData(wifiNetwork, connectionMode, failedPayload);

        // A timed-out check is reported with one reason code and any other failure with the other;
        // setAmIOnFailureData picks the code the same way.
        int reason = failedPayload.isTimeout() ? 19112 : 19106;

        if (failedPayload.isTimeout()) {
            broadcastConnectionEvent(EnumConnectionStatus.AMION_FAILED, wifiNetwork,
                    reason, getAssociationExtras(false));
        } else {
            broadcastConnectionEvent(EnumConnectionStatus.AMION_FAILED, wifiNetwork,
                    reason, getAssociationExtras(false));
        }

        handleAmIOnFailure(payload);
    }

    @Override
    public void onExit() {

        super.onExit();

        stopPeriodicAmIOn();
    }

    private void handleAmIOnFailure(ConnectivityPayload payload) {

        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connectionMode = payload.getConnectionMode();

        Log.i(TAG, "AmIOn failed for network: ", wifiNetwork.mSsid);

        // Networks that pass the identified-network check are demoted and never retested here; all
        // others get the delayed retest.
        if (wifiNetwork.isIpassIdentifiedNetwork()) {

            boolean shouldDisconnect = false;
            if (connectionMode == EnumConnectionMode.AUTO_CONN) {
                shouldDisconnect = true;
            }

            //always demote on AmIOn failure on ipass identified networks.
            recordConnectionEvent(wifiNetwork, ConnectionManagerSM.Action.DEMOTE);

            //disconnect if it is auto connection mode
            if (shouldDisconnect) {
                Log.i(TAG, "Initiating disconnect as connectionMode= " , connectionMode);
                // The disconnect request carries this state's accumulator on to the disconnect
                // handling.
                StateMachineEvent event = new DisconnectRequestEvent(connectionMode, (WiFiNetwork) payload.getNetwork());
                event.setAccumulator(mAccumulator);
                super.postEvent(event);
            }
        } else {

            startPeriodicAmIOn();
        }

    }

    /**
     * Resets the trial count, creates the tester and the handler once and reuses them, and
     * schedules the first test 30 seconds out rather than immediately. The handler is bound to the
     * looper of the calling thread.
     */
    protected void startPeriodicAmIOn() {

        mCurrentCount = 0;

        if (mTestAmIOn == null) {

            mTestAmIOn = new TestAmIOn();
            mTestAmIOn.registerCallback(new TestAmIOnCallback());
        }

        if (mAmIOnHandler == null) {
            mAmIOnHandler = new TestAmIOnHandler();
        }

        mAmIOnHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET, PERIODIC_AMION_INTERVAL);

        Log.i(TAG, "initiated periodic AmIOn check..." );
    }

    /**
     * Removing both message kinds and nulling the handler turns late TestAmIOn callbacks into
     * no-ops, since the callback checks mAmIOnHandler for null before posting.
     */
    private void stopPeriodicAmIOn() {

        if (mAmIOnHandler != null) {

            mAmIOnHandler.removeMessages(HMSG_TEST_INTERNET);
            mAmIOnHandler.removeMessages(HMSG_INTERNET_SUCCESS);
            mAmIOnHandler = null;
        }

        if (mTestAmIOn != null) {

            mTestAmIOn.unregistercallback();
            mTestAmIOn = null;
        }

    }

    /**
     * Treats the network as connected after a successful retest. It fills the AMION_RETRY
     * accumulator, resets the network's auth record iteration, re-evaluates the state machine and
     * posts a WifiConnectedEvent with the AM_I_ON success reason. Any exception is logged and no
     * event is posted.
     */
    private void sendConnectedEvent() {

        try {
            ConnectivityPayload payload = (ConnectivityPayload) super.getPayload();
            EnumConnectionMode connectionMode = payload.getConnectionMode();
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            EnumAuthenticationMethod authMode = network.getAccessType();

            OMAccumulator connectionAccumulator =
                    ConnectionAccumulatorHelper.getInstance(mAppContext).getAccumulator(
                            ConnectionAccumulatorHelper.AccumulatorState.AMION_RETRY);
            setupConnectionInfo(payload, connectionAccumulator);
            network.resetAuthRecordIteration();

            // OS-initiated and uninitialized connections get one reason code; every other mode
            // gets the other.
            int reason = (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED) ?
                    14407 : 23000;

            mConnectionManagerSM.evaluate(true);

            StateMachineEvent wifiConnectedEvent = new WifiConnectedEvent(reason,
                    connectionMode, authMode, network, EnumConnectSuccessReason.AM_I_ON, null);

            wifiConnectedEvent.setAccumulator(connectionAccumulator);

            super.postEvent(wifiConnectedEvent);

        } catch (Exception e) {

            Log.e(TAG, "error while sending connected event: ", e.getMessage());
        }

    }

    private void setAmIOnFailureData(WiFiNetwork network, EnumConnectionMode connectionMode,
                                     AmIOnFailedPayload failedPayload) {

        // For OS-initiated or uninitialized connections, the current session id is attached to
        // this state's accumulator and, when present, to its connectionFlow child.
        if (connectionMode == EnumConnectionMode.OS_CONN || connectionMode == EnumConnectionMode.UNINITIALIZED) {
            OMLeafAccumulator baseSessionIdLA = new OMLeafAccumulator("baseSessionId", mConnectionManagerSM.getCurrentSessionId());
            super.addLeafAccumulator(baseSessionIdLA);
            OMAccumulator connFlow = super.getAccumulator().getAccumulator("connectionFlow");
            if (connFlow != null) {
                connFlow.addLeafAccumulator(baseSessionIdLA);
            }
        }

        int reason = failedPayload.isTimeout() ? 19112 : 19106;

        setConnectionStatus(0, reason);

        // The end time is recorded twice, as formatted text and as epoch milliseconds.
        OMLeafAccumulator connectionEndTimeLA = new OMLeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime());
        super.addLeafAccumulator(connectionEndTimeLA);
        OMLeafAccumulator connectionEndTimeInMillisLA = new OMLeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
        super.addLeafAccumulator(connectionEndTimeInMillisLA);

        super.evaluatePossibleFalsePositive(network);
    }

    private void setupConnectionInfo(ConnectivityPayload connectionPayload, OMAccumulator connectionAccumulator) {

        ConnectionAccumulatorHelper helper = ConnectionAccumulatorHelper.getInstance(mAppContext);
        helper.setConnectionInfo((WiFiNetwork)connectionPayload.getNetwork(), connectionPayload.getConnectionMode(),
                mAppContext, connectionAccumulator, mConnectionManagerSM.getCurrentSessionId());
    }

    private class TestAmIOnCallback implements TestAmIOn.IAmIOnCallback {

        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS amIOn, int testId) {
            // Posting to the handler instead of calling sendConnectedEvent directly runs the
            // connected event on the handler's looper.
            if (amIOn == TestAmIOn.INTERNET_STATUS.CONNECTED) {

                Log.i(TAG, "AmIOn is true, sending connected event");

                if (mAmIOnHandler != null) {
                    mAmIOnHandler.sendEmptyMessage(HMSG_INTERNET_SUCCESS);
                }
            } else {

                // A failure below the limit schedules another test 30 seconds later; at the limit
                // the state stays idle until it exits.
                if (mCurrentCount >= MAX_TRIAL_COUNT) {
                    Log.i(TAG, "maximum AmIOn trials elapsed, will not test AmIOn further");
                } else {
                    Log.i(TAG, "AmIOn is false, will check after 30 seconds, current test counter:", mCurrentCount);
                    if (mAmIOnHandler != null) {
                        //check after 30 seconds
                        mAmIOnHandler.sendEmptyMessageDelayed(HMSG_TEST_INTERNET, PERIODIC_AMION_INTERVAL);
                    }
                }
            }
        }
    }

    private class TestAmIOnHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case HMSG_TEST_INTERNET:

                    // Counted when the test starts, before its result arrives.
                    mCurrentCount++;

                    Log.i(TAG, "testing AmIOn start...");
                    mTestAmIOn.testConnection(mAppContext, PERIODIC_AMION_ID);
                    break;

                case HMSG_INTERNET_SUCCESS:
                    sendConnectedEvent();
                    break;
            }
        }
    }
}
