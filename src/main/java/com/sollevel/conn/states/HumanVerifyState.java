/*
 * Runs the captcha step of a login: on entry it subscribes for HumanVerifyEvent results and
 * launches the captcha activity for the payload's Wi-Fi network. A success result posts a
 * LoginEvent. A failure, a timeout result, the state's own timeout or a missing activity all
 * broadcast a captcha status and post a LoginFailedEvent with reason 26006 (failed) or 26007
 * (timeout). The subscription made in onEnter is removed in onExit.
 */
package com.sollevel.conn.states;

import android.content.Intent;
import android.util.Log;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.receiver.OMEventReceiver;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class HumanVerifyState extends ConnectionState {

    private static String TAG = "SMC.HumanVerifyState";
    /**
     * Created anew on each entry and unsubscribed on exit.
     */
    private CaptchaResultReceiver mCaptchaResultReceiver;
    /**
     * Set in onEnter from the network's access type. Failure events sent later reuse it.
     */
    private EnumAuthenticationMethod mAuthMethod;


    public HumanVerifyState(ConnectionManagerSM connectionManagerSM) {
        super("HumanVerifyState", connectionManagerSM);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // Subscribes before the activity is launched, so a result published back as a
        // HumanVerifyEvent is not missed.
        mCaptchaResultReceiver = new CaptchaResultReceiver();
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, mCaptchaResultReceiver);

        // Assumes a LoginPayload carrying a WiFiNetwork. Any other payload fails the cast.
        LoginPayload payload = (LoginPayload) getPayload();
        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        mAuthMethod = wifiNetwork.getAccessType();

        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        // Checks whether any activity resolves the launch action before starting one, so a missing
        // captcha component leads to a login failure instead of an exception.
        boolean isCaptchaActivityAvailable = mAppContext.getPackageManager()
                .resolveActivity(intent, 0) != null;
        if(isCaptchaActivityAvailable) {

            intent.setClass(mAppContext, CaptchaActivity.class);

            intent.putExtra(CaptchaActivity.NETWORK_NAME_EXTRA, wifiNetwork.getSSID());
            intent.putExtra(CaptchaActivity.CALLBACK_EXTRA, new CaptchaCallbackListener());
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity, and CLEAR_TOP reuses an existing captcha screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // launch the captcha activity
            mAppContext.startActivity(intent);
        } else {
            Log.i(TAG, "captcha activity not present, aborting login");

            // With no activity, the attempt fails at once with the same code as a failed captcha.
            EnumConnectionMode mode = payload.getConnectionMode();
            broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, wifiNetwork);
            sendLoginFailedEvent(26006, mode, wifiNetwork,
                    isCredsFromApi(payload));
        }

    }


    /**
     * False when the payload has no credentials.
     */
    private boolean isCredsFromApi(LoginPayload lp) {
        boolean isCredsFromApi = false;
        Credentials creds = lp.getCredentials();
        if (creds != null) {
            isCredsFromApi = creds.isCredentialsFromAPI();
        }
        return isCredsFromApi;
    }

    @Override
    public void onExit() {
        super.onExit();

        // Stops result delivery once the machine leaves this state, so late results cannot post
        // events from a stale state.
        EventCenter.getInstance().unsubscribe(mCaptchaResultReceiver);
    }

    /**
     * Fires when the user never answers. It reports a captcha timeout, just like a TIMEOUT result
     * from the activity.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();

        Log.i(TAG, "Captcha Timeout occurred");

        LoginPayload loginPayload = (LoginPayload)getPayload();

        WiFiNetwork network = (WiFiNetwork)loginPayload.getNetwork();
        EnumConnectionMode mode = loginPayload.getConnectionMode();
        broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, network);
        sendLoginFailedEvent(26007, mode, network, isCredsFromApi(loginPayload));
    }


    private void sendLoginFailedEvent(int reason, EnumConnectionMode mode, WiFiNetwork network,
                                      boolean isCredsFromAPI) {
        // Records status 0 with the reason on the accumulator before the failure event is posted,
        // so the event carries the updated values.
        setConnectionStatus(0, reason);
        LoginFailedEvent loginFailedEvent = new LoginFailedEvent(reason, mAuthMethod, mode,
                network, null, isCredsFromAPI);

        loginFailedEvent.setAccumulator(mAccumulator);
        postEvent(loginFailedEvent);
    }


    /**
     * Each result reads the current payload at delivery time. A result other than SUCCESS, FAILED
     * or TIMEOUT does nothing.
     */
    private class CaptchaResultReceiver extends OMEventReceiver<HumanVerifyEvent> {
        @Override
        public void onEvent(HumanVerifyEvent msg) {
            LoginPayload payload = (LoginPayload) getPayload();
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            EnumConnectionMode mode = payload.getConnectionMode();
            OnCaptchaResultCallback.Result result = msg.getResult();

            if (result == OnCaptchaResultCallback.Result.SUCCESS) {
                Log.i(TAG, "received captcha success");
                // Success hands the login on with the payload's AmIOn result and the same
                // accumulator.
                LoginEvent le = new LoginEvent(mode, network, payload.getAmIOnResult());
                le.setAccumulator(mAccumulator);
                postEvent(le);
            } else if (result == OnCaptchaResultCallback.Result.FAILED) {
                Log.i(TAG, "received, captcha failed");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_FAILED, network);
                sendLoginFailedEvent(26006, mode, network,
                        isCredsFromApi(payload));
            } else if (result == OnCaptchaResultCallback.Result.TIMEOUT) {
                Log.i(TAG, "received, captcha timeout");
                broadcastConnectionEvent(EnumConnectionStatus.CAPTCHA_TIMEOUT, network);
                sendLoginFailedEvent(26007, mode, network,
                        isCredsFromApi(payload));
            }
        }
    }
}
