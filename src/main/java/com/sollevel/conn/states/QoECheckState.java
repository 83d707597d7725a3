/*
 * Runs a throughput or latency test after Wi-Fi login, chosen by the manager's speed test mode,
 * and turns the result into the next transition. onEnter builds a fresh SpeedTestManager and hands
 * it a callback object that holds this entry's payload. When the manager reports completion or
 * failure, the callback asks ConnectionManagerSM.checkQoEofConnection to grade the stats and
 * passes the grade to processQoE. processQoE then either suspends the network through a disconnect
 * or posts a WifiConnectedEvent carrying the mapped status code. onExit cancels the manager
 * created by the latest onEnter.
 */
package com.sollevel.conn.states;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.PingStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.extras.WifiConnectedExtras;
import com.sollevel.conn.payload.QoECheckPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The QoECheckState will kick up SpeedTestManager
 * based on the speed test setting of the user. Once the test concludes, the state machine
 * moves on to Wifi Connected state, or suspends the network if the QoE is too low.
 */

public class QoECheckState extends ConnectionState
{
    // SpeedTest
    private SpeedTestManager mSMCSpeedTest;

    public QoECheckState(ConnectionManagerSM aCsm) {
        super("QoECheckState", aCsm);
    }

    /**
     *  This functions maps the relevant enums of QoE Status Code to the publicly available status codes 
     */
    private Integer getQoEStatusCode(ConnectionManagerSM.EnumQoESCheckStatusCode statusCode)
    {
        // Good grades map to single-digit codes (ABOVE_THRESHOLD gives 1, ABOVE_CELLULAR gives 2)
        // and poor ones to codes in the twenties (LESS_THAN_THRESHOLD gives 21, LESS_THAN_CELLULAR
        // gives 22), so callers must accept a null result.
        Integer statusCodeInt = null;
        switch(statusCode)
        {
            case ABOVE_CELLULAR:
                statusCodeInt = new Integer(2);
                break;
            case ABOVE_THRESHOLD:
                statusCodeInt = new Integer(1);
                break;
            case LESS_THAN_CELLULAR:
                statusCodeInt = new Integer(22);
                break;
            case LESS_THAN_THRESHOLD:
                statusCodeInt = new Integer(21);
                break;
            case NONE:
            default:
                statusCodeInt = null; // none is a internal status, intentionally sending back NULL here
                break;
        }
        return statusCodeInt;
    }
    /**
     * This callback is used by the SpeedTestManager to deliver the result
     * of the speed during the QoE Check
     */
    private class PerformQoECheck implements SpeedTestManager.StatsCallback {

        /**
         * Payload of the onEnter call that started this test, so the grade is applied to the
         * network and connection mode that were current at that time.
         */
        QoECheckPayload mPayload;

        PerformQoECheck(QoECheckPayload payload) {
            mPayload = payload;
        }

    	/**
    	 * A completed test and a failed test both reach this method, and both are graded by
    	 * checkQoEofConnection from the stats object. processQoE then decides between suspending
    	 * and connecting.
    	 */
    	private void onSpeedTestCompleted(SMCSpeedTestStats result, boolean success) {
    	    WiFiNetwork network = (WiFiNetwork) mPayload.getNetwork();
    	    ConnectionManagerSM.EnumQoESCheckStatusCode status = mConnectionManagerSM.checkQoEofConnection(result);
            Log.i(TAG, "checkQoEofConnection status ", status.toString());
    	    processQoE(mPayload, status);
        } 
        /**
         * Only the upload-completed and connection-failed states end the test here. Every other
         * progress state is ignored, so intermediate notifications cause no transition.
         */
        @Override
        public void onNotify(SMCSpeedTestStats res) {
            String state = res.getState();
            if (state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) { 
                Log.i(TAG, "Speed test completed");
                onSpeedTestCompleted(res, true); 
            }
            else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                Log.i(TAG, "Speed test failed");
                onSpeedTestCompleted(res, false);
            }
        }
    }    
    

    /**
     * This callback is used by the SpeedTestManager to deliver the result
     * of the speed during the QoE Check
     */
    private class PerformLatencyQoECheck implements SpeedTestManager.LatencyCallback {

        QoECheckPayload mPayload;

        PerformLatencyQoECheck(QoECheckPayload payload) {
            mPayload = payload;
        }
        /**
         * Same grading path as the throughput callback, but fed with ping statistics from a
         * latency-only test.
         */
        private void onSpeedTestCompleted(PingStats result, boolean success) {
            WiFiNetwork network = (WiFiNetwork) mPayload.getNetwork();
            ConnectionManagerSM.EnumQoESCheckStatusCode status = mConnectionManagerSM.checkQoEofConnection(result);
            Log.i(TAG, "checkQoEofConnection status ", status.toString());
            processQoE(mPayload, status);
        }
        /**
         * Ends on the latency-completed or connection-failed state and ignores all other states.
         */
        @Override
        public void onNotify(PingStats res) {
            String state = res.getState();
            if (state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                Log.i(TAG, "Speed test completed");
                onSpeedTestCompleted(res, true);
            }
            else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                Log.i(TAG, "Speed test failed");
                onSpeedTestCompleted(res, false);
            }
        }
    }
    
    /**
     * Entering this state will Run a Speed Test & Work on the QoE Callback when the Speed Test Finishes.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();
        QoECheckPayload payload = (QoECheckPayload) super.getPayload();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        int connectionStatus = payload.getConnectionStatus();
        // A new manager is made on every entry and kept in the field so that onExit can cancel the
        // one this entry started.
        mSMCSpeedTest = new SpeedTestManager(mAppContext, false);
            
        // FULL_TEST and MINI_TEST share the throughput callback and differ only in the mode passed
        // to startTest. LATENCY_ONLY uses the ping callback, and any other mode skips testing.
        switch(mConnectionManagerSM.getSpeedTestMode())
        {
            case FULL_TEST:
                Log.i(TAG, "Starting Full Speed test for QoE");
                mSMCSpeedTest.startTest(new PerformQoECheck(payload),
                        ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                break;

            case MINI_TEST:
                Log.i(TAG, "Starting Mini Speed test for QoE");
                mSMCSpeedTest.startTest(new PerformQoECheck(payload),
                        ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                break;

            case LATENCY_ONLY:
                mSMCSpeedTest.startLatencyTest(new PerformLatencyQoECheck(payload));
                break;

            // With no test, processQoE runs at once with NONE. NONE maps to a null code and always
            // takes the connected branch, so the WifiConnectedEvent is posted before the
            // CHECKING_QOE broadcast below.
            default:
                Log.i("QoE check is not required, processing for connection");
                processQoE(payload, ConnectionManagerSM.EnumQoESCheckStatusCode.NONE);
                break;
        }
        
        super.broadcastConnectionEvent(EnumConnectionStatus.CHECKING_QOE, network, connectionStatus);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Relies on onEnter having assigned mSMCSpeedTest before the state is exited.
        this.mSMCSpeedTest.cancel();
    }

    /**
     * Suspends only when the connection was not made by the user and the grade is
     * LESS_THAN_CELLULAR or LESS_THAN_THRESHOLD. For example, an AUTO_CONN network graded
     * LESS_THAN_THRESHOLD leads to disconnect(SUSPEND, false, 21). A USER_CONN network graded
     * LESS_THAN_CELLULAR is kept, and its WifiConnectedEvent carries 22.
     */
    protected void processQoE(QoECheckPayload payload, ConnectionManagerSM.EnumQoESCheckStatusCode status) {
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        int connectionStatus = payload.getConnectionStatus();
        EnumConnectionMode connectionMode = payload.getConnectionMode();
        EnumAuthenticationMethod authMethod = payload.getAuthMethod();
        
        // The connected branch reports LOGIN_SUCCESS as the reason whatever the grade.
        EnumConnectSuccessReason aReason = EnumConnectSuccessReason.LOGIN_SUCCESS;

        Integer statusCode = this.getQoEStatusCode(status);

        // Networks that were not connected by the user are suspended when their QoE is too low.
        if ((connectionMode != EnumConnectionMode.USER_CONN) &
             (status == (ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR) |
             (status == (ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD))))
        {
            Log.i(TAG, "Disconnecting the network because of low QoE : ", network.mSsid);
            mConnectionManagerSM.disconnect(ConnectionManagerSM.Action.SUSPEND, false, statusCode);
        }
        else
        {
            // Initialize the extras
            WifiConnectedExtras extras = new WifiConnectedExtras();
            extras.setQoeActionCode(statusCode);

            // evaluate(true) runs before the event is posted, so it runs while the machine is
            // still in this state.
            mConnectionManagerSM.evaluate(true);
            StateMachineEvent aEvent = new WifiConnectedEvent(connectionStatus, connectionMode, authMethod, network, aReason, statusCode);
            aEvent.setAccumulator(mAccumulator);
            super.postEvent(aEvent);
        }
    }
}
