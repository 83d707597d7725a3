package com.sollevel.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Usid;

/**
 * Basic idea is sessionID is a prefix + Dialer ID (client id) + Dialer Counter.
 * The dialer counter is stored in the default shared preferences and encoded with Usid.
 * Used for EAP authentication as well as dynamic password authentication.
 */

class SessionIdMgr {
    private static final String TAG = "OM.SessionIdMgr";
    public static final String DIALER_COUNTER = "dialerCounter";
    private String mSessionId;
    /**
     * Static, so every instance shares the context of the most recently constructed one.
     * getDialerCounterNumeric reads through it and needs a constructor to have run first.
     */
    private static Context mContext;
    private String mDialerCounter;
    private String mDialerID;
    /**
     * Static, so the receiver is registered once per process. Only the first instance's receiver
     * gets the client id intent.
     */
    private static boolean mIsClientIdIntentRegistered = false;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.i(TAG, "no action specified in the intent");
            } else {
                Log.i(TAG, "Received intent " + action);
                if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
                    // registerDS runs before the session id is rebuilt with the new client id and
                    // no network record.
                    ConnectionManagerSM.getInstance(mContext).registerDS();
                    updateClientId();
                }
            }
        }
    };

    /**
     * Constructor for the class
     *
     * @param context application context
     */
    SessionIdMgr(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSessionId = makeSessionId(mContext, prefs, null);
        // Until the client id intent arrives, the id uses whatever client id ApplicationPrefs
        // already holds.
        registerClientIdIntent();
    }

    /**
     * Returns the stored dialer counter, encoded with Usid.
     *
     * @param settings preferences holding the dialer counter
     * @return encoded dialer counter
     */
    private String getDialerCounter(SharedPreferences settings) {
        // The counter reads as 0 when nothing has been stored yet. The encoded string forms the
        // tail of every session id.
        return (Usid.getEncodedCounter(settings.getLong(DIALER_COUNTER, 0), 3));
    }

    public static long getDialerCounterNumeric() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(DIALER_COUNTER, 0);
    }

    /**
     * Appends only for a dynamic-password record and returns whether it did, so retVal stays empty
     * on false.
     */
    private boolean getDynamicPwdEnabledSessionID(AuthNetworkRecord nwrec, StringBuilder retVal) {
        boolean isSucess = false;
        if ((nwrec != null) && (nwrec.getNwPasswordMode() == IpassNwRecord.EnumNwPasswordMode.DynPwd)) {
            if (!StringUtil.isNullOrEmpty(UserPref.getInstance(mContext).getSessionIdentifierPrefix()))
                retVal.append(UserPref.getInstance(mContext).getSessionIdentifierPrefix() + mDialerID + mDialerCounter);
            else
                retVal.append("0D" + mDialerID + mDialerCounter);
            isSucess = true;
        }
        return isSucess;
    }

    private boolean getISEELEnabledSessionID(Context c, AuthNetworkRecord nwrec, StringBuilder retVal) {
        boolean isSucess = false;
        if ((nwrec != null) && (nwrec.canDoISEELAuth(c))) {
            Config config = Config.getInstance(c);
            retVal.append(config.getISEELKeyVersion() + config.getISEELAlgorithm() + mDialerID + mDialerCounter);
            isSucess = true;
        }
        return isSucess;
    }

    /**
     * Applies only when a record exists and has network USID turned off.
     */
    private boolean getUSIDDisabledSessionID(AuthNetworkRecord nwrec, StringBuilder retVal) {
        boolean isSucess = false;
        if ((nwrec != null) && !nwrec.getNetworkUSIDEnabled()) {
            retVal.append("0Q" + mDialerID + mDialerCounter);    // send Q in case of NwUsid Disabled
            isSucess = true;
        }
        return isSucess;
    }

    /**
     * Generate a new SessionID
     *
     * @return current session id
     */
    synchronized String increment(AuthNetworkRecord nwrec) {
        mSessionId = incSessionId(nwrec);
        Log.i(TAG, "SessionId: ", mSessionId);
        return mSessionId;
    }

    /**
     * Generate a new sessionID
     *
     * @return new session id
     */
    private String incSessionId(AuthNetworkRecord nwrec) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int state = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        // The dialer counter is only incremented in app activated states 2 and 3.
        if ((state == 2) || (state == 3)) {
            incrementDialerCounter(prefs);
        }
        return makeSessionId(mContext, prefs, nwrec);
    }

    /**
     * get the stored session id
     *
     * @return stored session id
     */
    String getCurrentSessionId() {
        return mSessionId;
    }

    /**
     * increment dialer counter and commit
     *
     * @param prefs preferences holding the dialer counter
     */
    private void incrementDialerCounter(SharedPreferences prefs) {
        // A missing counter reads as 0, so the first increment stores 1. commit writes
        // synchronously, so makeSessionId reads the new value right after.
        long counter = prefs.getLong(DIALER_COUNTER, 0);

        SharedPreferences.Editor settingsEditor = prefs.edit();
        settingsEditor.putLong(DIALER_COUNTER, counter + 1);
        settingsEditor.commit();
    }

    /**
     * Builds the session id: a prefix followed by the dialer id and the encoded dialer counter.
     * The default prefix is 0U.
     */
    private String makeSessionId(Context c, SharedPreferences prefs, AuthNetworkRecord nwrec) {

        // Side effect: refreshes mDialerID and mDialerCounter, which getDialerId and
        // getDialerCounter return.
        mDialerID = ApplicationPrefs.getInstance(c).getClientID();
        mDialerCounter = getDialerCounter(prefs);
        String prefix = "0U" + mDialerID + mDialerCounter;

        StringBuilder retVal = new StringBuilder();

		/*
         * The following block code handles the cases where we need another prefix:
		 * 1. DPWD --> session identifier prefix or 0D
		 * 2. ISEEL --> ISEEL key version + algorithm
		 * 3. USIDEnabled (NwAuthSupport) is false --> 0Q
		 */
        if (getDynamicPwdEnabledSessionID(nwrec, retVal)
                || getISEELEnabledSessionID(c, nwrec, retVal)
                || getUSIDDisabledSessionID(nwrec, retVal)) {
            prefix = retVal.toString();
        } else if (nwrec == null) {
            // Without a network record, use the session identifier prefix, if any,
            // or 0D when dynamic password authentication is possible.
            String sessionIdentifierPrefix = UserPref.getInstance(mContext).getSessionIdentifierPrefix();
            if (!StringUtil.isNullOrEmpty(sessionIdentifierPrefix))
                retVal.append(sessionIdentifierPrefix);
            else if (UserPref.getInstance(c).canDoDynamicPasswordAuth())
                retVal.append("0D");
            else
                return prefix;

            retVal.append(mDialerID + mDialerCounter);
            prefix = retVal.toString();
        }
        return prefix;
    }

    String getDialerId() {
        return mDialerID;
    }

    String getDialerCounter() {
        return mDialerCounter;
    }

    /**
     * Generate a new EAP sessionID
     * EAP Session ID with prefix  = 0X
     *
     * @return EAP session id
     */
    String getEAPSessionID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDialerID = ApplicationPrefs.getInstance(mContext).getClientID();
        mDialerCounter = getDialerCounter(prefs);
        // The counter is not incremented here. The current one is reused, and this EAP id replaces
        // mSessionId.
        String prefix = "0X" + mDialerID + mDialerCounter;
        mSessionId = prefix;
        return prefix;
    }

    /**
     * Registers for the client id received intent. Once it arrives, the sessionId is updated
     * to include the clientId.
     */
    void registerClientIdIntent() {

        if (!mIsClientIdIntentRegistered) {
            Log.i(TAG, "registering for client id intent");
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);
            mIsClientIdIntentRegistered = true;
        }
    }

    /**
     * unregisters for the client id received intent
     */
    void unregisterClientIdIntent() {
        if (mIsClientIdIntentRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        }
        // The flag is reset even when nothing was registered, so a later registerClientIdIntent
        // registers again.
        mIsClientIdIntentRegistered = false;
    }

    //update the sessionId once the client id is received
    public synchronized void updateClientId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSessionId = makeSessionId(mContext, prefs, null);
        Log.i(TAG, "Updated client id...");
    }

    /**
     * Rebuilds from the current counter without incrementing it, under the same lock as increment.
     */
    synchronized String updateSessionId(Context c, AuthNetworkRecord nwrec) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSessionId = makeSessionId(c, prefs, nwrec);

        return mSessionId;
    }
}
