/*
 * Handles a failed login reported by a LoginResultPayload. On entry it checks for a possible false
 * positive, re-evaluates the state machine, broadcasts CONNECTION_FAILED, writes history, demotes
 * the network and sets the connection status. It then dispatches on the result code to a handler
 * that decides, by connection mode, whether the failure is final, broadcasts LOGIN_FAILED and may
 * post a DisconnectRequestEvent. For an auth rejection in AUTO_CONN, the disconnect is deferred: a
 * two-minute timer is started and a listener waits for user interaction, which cancels the timer.
 * onExit always unsubscribes the listener and cancels the timer, and mTimerLock guards the timer
 * field because the task runs on the Timer's own thread.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.extras.LoginFailedExtras;
import com.sollevel.conn.payload.LoginResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.OMPayload;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State that is entered when login failed from the previous login job.
 */
public class LoginFailedState extends ConnectionState
{
    private static final String TAG = "LoginFailedState";

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private static final long LOGIN_TIMEOUT = 2 * 60 * 1000;

    /**
     * Non-null only between registerNotifiedListener and unregisterNotifiedListener.
     */
    private UserNotifiedListener mNotifiedListener;
    /**
     * Written under mTimerLock, because the timeout task and the event callback may reach it from
     * other threads.
     */
    private Timer mLoginTimer;
    private final Object mTimerLock = new Object();

    /**
     * Creates a new instance of this state
     *
     * @param connectivityManager - a reference to the connectivity manager
     *                            state machine
     */
    public LoginFailedState(ConnectionManagerSM connectivityManager)
    {
        super(TAG, connectivityManager);
    }

    /**
     * Handle login failed result - ACA auth rejected
     * 
     * @param network the wifi network
     * @param loginResult login fail result
     * @param eMode the connection mode
     */
    private void handleACAAuthRejected(WiFiNetwork network, int loginResult, 
            EnumConnectionMode eMode, boolean isAutoAssigned, LoginFailedExtras extras)
    {
        // OS_CONN marks the failure final and does not disconnect. USER_CONN broadcasts without
        // the final flag and disconnects unless an inflight configuration is available. Every
        // other mode broadcasts and disconnects at once.
        switch (eMode) {
        case OS_CONN:
            extras.setFinalState(true);
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            break;
        case USER_CONN:
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);

            // Re-reads the same payload that processLoginFailed received, to get its inflight
            // service.
            LoginResultPayload payload = (LoginResultPayload) getPayload();
            boolean isInflightAvailable = isInflightConfigAvailable(payload.getInflightService());
            if (isInflightAvailable) {
                // no disconnect request is sent
                break;
            }
            sendDisconnectRequestEvent(network, eMode);
            break;
        default:
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            sendDisconnectRequestEvent(network, eMode);
            break;
        }
    }

    /**
     *  Handle login failed result - Auth rejected
     * 
     * @param network the wifi network
     * @param loginResult login fail result
     * @param eMode the connection mode
     */
    private void handleAuthRejected(WiFiNetwork network, int loginResult, 
            EnumConnectionMode eMode, boolean isAutoAssigned, LoginFailedExtras extras)
    {
        // AUTO_CONN has no break: it subscribes for user interaction and starts a timer that will
        // disconnect, then falls into the OS_CONN and USER_CONN path to mark the failure final and
        // broadcast. The disconnect is deferred to the timer, while the default branch disconnects
        // immediately and does not set the final flag.
        switch (eMode) {
        case AUTO_CONN:
            // listen to user interaction event
            registerNotifiedListener();
            startLoginTimer(true);
        case OS_CONN:
        case USER_CONN:
            extras.setFinalState(true);
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            break;
        default:
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            sendDisconnectRequestEvent(network, eMode);            
            break;
        }
    }

    /**
     * Handle login failed result - black list current venue
     * 
     * @param network the wifi network
     * @param loginResult login fail result
     * @param eMode the connection mode
     */
    private void handleBlackListedNetwork(WiFiNetwork network, int loginResult, 
            EnumConnectionMode eMode, LoginFailedExtras extras)
    {
        Log.i(TAG, "Blacklisting network : ", network.toString(), " authMethod = ", network.getAuthMethod());
        
        // The personal directory record is loaded before the ranking change, and
        // updateConnectingNetwork then hands the changed network to the state machine.
        network.loadPersonalDirectoryRecord(mAppContext);
        network.setThemisRankingStatus(100);
        mConnectionManagerSM.updateConnectingNetwork(network);
        
        Log.i(TAG, "Successfully blacklisted network : ", network.toString(), " authMethod = ", network.getAuthMethod());
        extras.setFinalState(true);
        broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);

        // Only AUTO_CONN disconnects after blacklisting; every other mode stays on the network.
        switch (eMode) {
        case AUTO_CONN:
            sendDisconnectRequestEvent(network, eMode);
            break;
        default:
            break;
        }
    }

    /**
     * Handle regular login failed result
     * 
     * @param network the wifi network
     * @param loginResult login fail result
     * @param eMode the connection mode
     */
    private void handleLoginFailed(WiFiNetwork network, int loginResult, EnumConnectionMode eMode,
            boolean isAutoAssigned, LoginFailedExtras extras)
    {
        // Every mode marks the failure final; only modes other than OS_CONN and USER_CONN also
        // disconnect.
        switch (eMode) {
        case OS_CONN:
        case USER_CONN:
            extras.setFinalState(true);
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            break;
        default:
            extras.setFinalState(true);
            broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, loginResult, extras);
            sendDisconnectRequestEvent(network, eMode);            
            break;
        }
    }
    
    /**
     * Callback when the login timer timed out.
     *
     * @param shouldDisconnectAfterTimeout  if <code>true</code>, send {@link DisconnectRequestEvent}
     *                                      once the login timer timed out.
     *                                      otherwise, remain in <code>LoginFailedState</code>.
     */
    private void onLoginTimeOut(boolean shouldDisconnectAfterTimeout) {
        // Runs on the Timer thread; the catch keeps any exception from escaping the TimerTask,
        // where it would stop the Timer thread.
        try {
            unregisterNotifiedListener();

            // The payload is read when the timer fires, not when it was started.
            LoginResultPayload payload = (LoginResultPayload) super.getPayload();
            WiFiNetwork failedNetwork = (WiFiNetwork) payload.getNetwork();
            Log.i(TAG, String.format("Login timer timed out.. ShouldDisconnectAfterTimeout = %s",
                    shouldDisconnectAfterTimeout));
            if (shouldDisconnectAfterTimeout) {
                sendDisconnectRequestEvent(failedNetwork, payload.getConnectionMode());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * process result of a failed login
     * @param payload the login result payload
     */
    private void processLoginFailed(LoginResultPayload payload)
    {
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        int loginResult = payload.getLoginResult();
        EnumConnectionMode eMode = payload.getConnectionMode();

        // check whether this failure may be a false positive
        super.evaluatePossibleFalsePositive(network);
        // The argument false is passed to the state machine's evaluate after the false-positive
        // check.
        mConnectionManagerSM.evaluate(false);

        // Matches the two codes that the switch below sends to the auth-rejected handlers.
        boolean isAuthRejected = (loginResult == 17100
                || loginResult == 17505);

        List<Integer> controlAdditionalErrors = payload.getFailoverErrorList();
        boolean isCredFromApi = payload.IsCredFromApi();
        // Credentials count as auto-assigned only when the user preference is set and the
        // credentials did not come from the API. For example, preference true and credentials from
        // the API gives false.
        boolean isAutoAssigned = UserPref.getInstance(mAppContext).isAutoAssignedCredentials()
                && !isCredFromApi;
        LoginFailedExtras extras = new LoginFailedExtras(isAuthRejected, isAutoAssigned,
                controlAdditionalErrors);
        // CONNECTION_FAILED is broadcast for every result before the handler's LOGIN_FAILED
        // broadcast.
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, loginResult);
        insertHistory(network.getThemisLocation(),
                mConnectionManagerSM.getLocation(), network.getAccessType(), loginResult,
                network.getSSID());
        ConnectionState.recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);
        super.setConnectionStatus(0, loginResult);

        // Handler exceptions are logged so that onEnter still returns normally.
        try {
            switch (loginResult) {
            case 17100: 
                handleAuthRejected(network, loginResult, eMode, isAutoAssigned, extras);
                break;

            case 17505:
                handleACAAuthRejected(network, loginResult, eMode, isAutoAssigned, extras);
                break;

            case 17103:
            case 17105:
            case 17300:
            case 18100:
            case 27100:
            case 27101:
            case 27012:
            case 27013:
            case 27014:
                // For these codes only the GIS, DS and FHIS2 access types are blacklisted. Any
                // other access type falls through to the default handling.
                if (network.getAccessType() == EnumAuthenticationMethod.GIS
                     || network.getAccessType() == EnumAuthenticationMethod.DS
                     || network.getAccessType() == EnumAuthenticationMethod.FHIS2) {
                    handleBlackListedNetwork(network, loginResult, eMode, extras);
                    break;
                }
            default:
                handleLoginFailed(network, loginResult, eMode, isAutoAssigned, extras);
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Subscribe a {@link OMUserNotifiedEvent} to listen to user interaction.
     */
    private void registerNotifiedListener() {
        try {
            // Dropping an earlier listener first keeps at most one subscription alive.
            if (mNotifiedListener != null) {
                EventCenter.getInstance().unsubscribe(mNotifiedListener);
            }
            mNotifiedListener = new UserNotifiedListener();
            EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, mNotifiedListener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Reset and cancel {@link #mLoginTimer}.
     */
    private void resetTimer() {
        // Cancelling stops the pending timeout, and setting the field to null makes repeated calls
        // from startLoginTimer and onExit harmless.
        try {
            synchronized (mTimerLock) {
                if (mLoginTimer != null) {
                    mLoginTimer.cancel();
                    mLoginTimer.purge();
                    mLoginTimer = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sending a {@link DisconnectRequestEvent}
     *
     * @param network failed venue
     * @param connectionMode current connection mode
     */
    private void sendDisconnectRequestEvent(WiFiNetwork network, EnumConnectionMode connectionMode)
    {
        StateMachineEvent disconnectRequest = new DisconnectRequestEvent(connectionMode, network);
        disconnectRequest.setAccumulator(mAccumulator);
        super.postEvent(disconnectRequest);
    }

    /**
     * Start a login timer.
     *
     * @param shouldDisconnectAfterTimeout if <code>true</code>, send {@link DisconnectRequestEvent}
     *                                     once the login timer timed out.
     *                                     otherwise, remain in <code>LoginFailedState</code>.
     */
    private void startLoginTimer(final boolean shouldDisconnectAfterTimeout) {
        try {
            // Resetting first ensures that at most one timeout is pending.
            resetTimer();

            Log.i(TAG, String.format("Starting login timer for %s ms", LOGIN_TIMEOUT));
            synchronized (mTimerLock) {
                // A fresh Timer is needed each time, because a cancelled java.util.Timer cannot
                // schedule new tasks.
                mLoginTimer = new Timer();
                // The task runs once, on the Timer's background thread, after LOGIN_TIMEOUT
                // milliseconds.
                mLoginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onLoginTimeOut(shouldDisconnectAfterTimeout);
                    }
                }, LOGIN_TIMEOUT);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void onEnter()
    {
        super.onEnter();
        Log.d(TAG, getName(), " enter");
        OMPayload payload = super.getPayload();
        // Payloads of any other type are ignored, so nothing is broadcast or posted.
        if (payload instanceof LoginResultPayload) {
            processLoginFailed((LoginResultPayload) payload);
        }
    }

    /**
     * Unsubscribe the {@link #mNotifiedListener}.
     */
    private void unregisterNotifiedListener() {
        try {
            if (mNotifiedListener != null) {
                EventCenter.getInstance().unsubscribe(mNotifiedListener);
            }
            // Cleared even when the listener was already null, which lets onExit and
            // onLoginTimeOut both call this safely.
            mNotifiedListener = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onExit() {
        // Cleanup on exit keeps a pending timeout from posting a disconnect after the state has
        // been left.
        super.onExit();
        unregisterNotifiedListener();
        resetTimer();
    }

    /**
     * An {@link OMEventReceiver} for {@link OMUserNotifiedEvent}.
     */
    private class UserNotifiedListener extends OMEventReceiver<OMUserNotifiedEvent> {
        /**
         * User interaction cancels the deferred disconnect: the listener unsubscribes itself and
         * the timer is cancelled, so in AUTO_CONN the network stays connected.
         */
        @Override
        public void onEvent(OMUserNotifiedEvent omUserNotifiedEvent) {
            EventCenter.getInstance().unsubscribe(mNotifiedListener);
            Log.i(TAG, "Received user interaction event. Cancelling timer");
            resetTimer();
        }
    }
}
