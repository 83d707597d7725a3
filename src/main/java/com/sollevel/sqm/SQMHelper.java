/*
 * Turns connection-progress and auth-check events into SQM record work that runs off the event
 * thread. One shared instance keeps the context. initReceiver subscribes an auth-check listener
 * and a connection-status receiver to EventCenter, and uninitReceiver removes only the
 * connection-status receiver. For Wi-Fi events, failure statuses may create FHIS and
 * false-positive records, and CONNECTED creates or uploads FHIS, ACA migration, false-positive,
 * auth-check and iSEEL diagnostic records. LOGIN_SUCCESS and DISCONNECTED set a logged-in flag
 * that CONNECTED reads, and each job is a small thread class that calls a per-type helper
 * singleton with a CREATE or UPLOAD action.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.Config;
import com.sollevel.data.UserPref;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.iPassThread;

/**
 * Class for writing typed records
 *
 */

public class SQMHelper {

    /**
     * Created lazily by getInstance; the context from the first call is kept, and contexts passed
     * on later calls are ignored.
     */
    private static SQMHelper mInstance;
    private Context mContext;
    /**
     * Static, so only the listener from the latest registerAcaMigrationListener call stays
     * subscribed.
     */
    private static ACAMigrationRecordingListener mAcaMigrationRecordListener;
    private static String TAG = "OM.SQMHelper";
    private ConnectionStatusReceiver mConnectionStatusReceiver;
    /**
     * Stops initReceiver from subscribing a second connection-status receiver; cleared again by
     * uninitReceiver.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Set by LOGIN_SUCCESS and cleared by DISCONNECTED; CONNECTED reads it to decide whether a GIS
     * connection creates an auth-check record.
     */
    private boolean mIsLoggedIn;
    private AuthCheckEventListener mAuthCheckEventListener;

    private SQMHelper(Context context) {
        mContext = context;
    }

    /**
     * No locking here, so the first caller's context wins.
     */
    public static SQMHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQMHelper(context);
        }
        return mInstance;
    }

    /**
     * Unsubscribes any earlier listener before subscribing the new one, so calling this twice
     * still leaves one subscriber.
     */
    public static void registerAcaMigrationListener(Context context) {
        if (SQMHelper.mAcaMigrationRecordListener != null) {
            EventCenter.getInstance().unsubscribe(SQMHelper.mAcaMigrationRecordListener);
        }
        SQMHelper.mAcaMigrationRecordListener = new ACAMigrationRecordingListener(context);
        EventCenter.getInstance().subscribe(OMAcaMigrationRecordingEvent.class, SQMHelper.mAcaMigrationRecordListener);
    }

    /**
     * The auth-check listener is replaced on every call, even when the connection receiver is
     * already registered; a repeat call only logs an error for the receiver and keeps the existing
     * one.
     */
    public void initReceiver() {
        registerAuthCheckEventListener();
        if (!mIsReceiverRegistered) {
            mConnectionStatusReceiver = new ConnectionStatusReceiver();
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionStatusReceiver);
            mIsReceiverRegistered = true;
        } else {
            Log.e(TAG, "Receiver is already registered");
        }
    }

    /**
     * Removes the previous listener first, so repeated calls never leave two listeners creating
     * duplicate auth-check records.
     */
    void registerAuthCheckEventListener() {
        if (mAuthCheckEventListener != null) {
            EventCenter.getInstance().unsubscribe(mAuthCheckEventListener);
        }
        mAuthCheckEventListener = new AuthCheckEventListener();
        EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, mAuthCheckEventListener);
    }

    /**
     * Removes only the connection-status receiver; the auth-check listener stays subscribed. Does
     * nothing if initReceiver has not registered the receiver.
     */
    public void uninitReceiver() {
        if (mIsReceiverRegistered) {
            EventCenter.getInstance().unsubscribe(mConnectionStatusReceiver);
            mConnectionStatusReceiver = null;
            mIsReceiverRegistered = false;
        }
    }

    /**
     * CREATE writes one new record and UPLOAD sends the stored ones; each job class below checks
     * which one it got.
     */
    enum EnumAction {
        CREATE,
        UPLOAD
    }

    public enum SQMRecordType {
        CANCEL,
        SUCCESS,
        FAILURE,
        STOP
    }

    /**
     * Reacts only to UPLOAD, so constructing it with CREATE does nothing. Unlike the FHIS and
     * false-positive jobs, run has no try/catch around the helper call.
     */
    private class ISEELDiagRecordSender extends iPassThread {
        final EnumAction mAction;

        public ISEELDiagRecordSender(EnumAction action) {
            super("OM.ISEELDiagRecordSender");
            mAction = action;
        }

        @Override
        public void run() {
            if (mAction == EnumAction.UPLOAD)
                SQMIseelDiagHelper.getInstance(mContext).sendDiagRecords();
        }
    }

    /**
     * The accumulator and session id are used only for CREATE; UPLOAD ignores them.
     */
    private class FhisRecordCreator extends iPassThread {
        final EnumAction action;
        final OMAccumulator accumulator;
        final String mSessionId;

        public FhisRecordCreator(EnumAction action, OMAccumulator accumulator, String sessionId) {
            super("OM.FhisRecordCreator");
            this.action = action;
            this.accumulator = accumulator;
            this.mSessionId = sessionId;
        }

        private void writeRecords() {
            if (action == EnumAction.CREATE)
                SQMFhisHelper.getInstance(mContext).createFhisRecord(accumulator, mSessionId);
            else if (action == EnumAction.UPLOAD) {
                SQMFhisHelper.getInstance(mContext).sendFhisRecords();
            }
        }

        @Override
        public void run() {
            // Any exception from the helper is logged here, so it does not escape run.
            try {
                writeRecords();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Same structure as FhisRecordCreator, but it delegates to the false-positive helper.
     */
    private class FalsePositiveRecordCreator extends iPassThread {
        final EnumAction action;
        final OMAccumulator accumulator;
        final String mSessionId;

        public FalsePositiveRecordCreator(EnumAction action, OMAccumulator accumulator, String sessionId) {
            super("OM.FPRecordCreator");
            this.action = action;
            this.accumulator = accumulator;
            this.mSessionId = sessionId;
        }

        private void writeRecords() {
            if (action == EnumAction.CREATE) {
                SQMFalsePositiveHelper.getInstance(mContext).createFalsePositiveRecord(accumulator, mSessionId);
            } else if (action == EnumAction.UPLOAD) {
                SQMFalsePositiveHelper.getInstance(mContext).sendFalsePositiveRecords();
            }
        }

        @Override
        public void run() {
            try {
                writeRecords();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Uses the context it is given; every caller in this class passes mContext.
     */
    private class AuthCheckRecordCreator extends iPassThread {
        final EnumAction action;
        final Context context;

        public AuthCheckRecordCreator(EnumAction action, Context context) {
            super("OM.AuthCheckRecordCreator");
            this.action = action;
            this.context = context;
        }

        @Override
        public void run() {
            if (action == EnumAction.CREATE) {
                SQMAuthCheckHelper.getInstance(context).createAuthCheckRecord();
            } else if (action == EnumAction.UPLOAD) {
                SQMAuthCheckHelper.getInstance(context).sendAuthCheckRecord();
            }
        }
    }

    private class AuthCheckEventListener extends OMEventReceiver<OMAuthCheckedEvent> {
        /**
         * Invoked when an OMAuthCheckedEvent is broadcast; creates an auth check record.
         *
         * @param event the event that was broadcasted.
         */
        @Override
        public void onEvent(OMAuthCheckedEvent event) {
            // A record is created for every auth-checked event, whatever the connection state.
            new AuthCheckRecordCreator(EnumAction.CREATE, mContext).start();
        }
    }

    /**
     * SQMConnectionStatusReceiver listens for Connection events and writes SQM records.
     */
    private class ConnectionStatusReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        /**
         * Only Wi-Fi events do anything. The network is cast to WiFiNetwork, and a failed cast is
         * caught and logged in onEvent.
         */
        private void handleConnectionEvents(OMConnectionProgressEvent event) {
            EnumConnectionStatus status = event.getStatus();
            EnumOMNetworkType networkType = event.getNetworkType();
            Enum connectionMode = event.getConnectionMode();
            OMAccumulator accumulator = event.getAccumulator();
            if (networkType.equals(EnumOMNetworkType.WIFI)) {
                WiFiNetwork currentWifiNw = (WiFiNetwork) event.getNetwork();
                switch (status) {
                // All five failure statuses share the checks below and differ only in the OS_CONN
                // test.
                case ASSOCIATION_FAILED:
                case LOGIN_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case AMION_FAILED:
                    // User-probe connections skip every failure record, including FHIS and
                    // false-positive records.
                    if (currentWifiNw.isUserProbeEnabled()) {
                        Log.i(TAG, "UserProbe connection found not creating SQM record");
                        break;
                    }
                    // With OS_CONN mode, ASSOCIATION_FAILED stops here, but LOGIN_FAILED continues
                    // to the record checks.
                    if (connectionMode == EnumConnectionMode.OS_CONN
                            && status != EnumConnectionStatus.LOGIN_FAILED) {
                        Log.i(TAG, "Not creating SQM Records for " + status.toString() + " since connection mode is " + connectionMode.toString());
                        break;
                    }
                    // Only non-exclusive FHIS networks broadcast the analytics event and create an
                    // FHIS record; other access types skip to the false-positive check.
                    if (currentWifiNw.getAccessType().equals(EnumAuthenticationMethod.FHIS)
                            && currentWifiNw.isExclusive() == false) {
                        //FHIS connection unsuccessful; broadcast the connection analytics event.
                        OMConnectionAnalyticsEvent analyticsEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticType.FHIS, accumulator);
                        EventCenter.getInstance().broadcast(analyticsEvent);
                        new FhisRecordCreator(EnumAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                    }
                    // The flag is cleared right after the job starts, so later failures create no
                    // false-positive record until something sets the flag again.
                    if (currentWifiNw.getSendFalsePositiveRecord()) {
                        new FalsePositiveRecordCreator(EnumAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                        currentWifiNw.setSendFalsePositiveRecord(false);
                    }
                    break;
                case DISCONNECTED:
                    mIsLoggedIn = false;
                    break;
                // An FHIS network whose event status code is 14407 gets no analytics event or FHIS
                // record, but still gets all the uploads below.
                case CONNECTED:
                    if (currentWifiNw.getAccessType().equals(EnumAuthenticationMethod.FHIS)
                            && event.getStatusCode() != 14407) {
                        if (currentWifiNw.isExclusive() == false) {
                            //FHIS connection successful, broadcast connection analytics event
                            OMConnectionAnalyticsEvent analyticsEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticType.FHIS, accumulator);
                            EventCenter.getInstance().broadcast(analyticsEvent);
                            new FhisRecordCreator(EnumAction.CREATE, accumulator, event.getCurrentSessionId()).start();
                        }
                    }
                    // These uploads start on every Wi-Fi CONNECTED. The jobs run separately, so
                    // nothing orders the FHIS create above before this upload.
                    new FhisRecordCreator(EnumAction.UPLOAD, accumulator, event.getCurrentSessionId()).start();
                    new AcaMigrationRecordCreator(EnumAction.UPLOAD, mContext).start();
                    new FalsePositiveRecordCreator(EnumAction.UPLOAD, accumulator, event.getCurrentSessionId()).start();
                    // Auth-check work runs only when credential checking is enabled and dynamic
                    // password auth is not available.
                    if((Config.getInstance(mContext).isCheckCredEnabled()) && !((UserPref.getInstance(mContext)).canDoDynamicPasswordAuth())) {
                        // A record is created only for a GIS login whose stored result is not yet
                        // AUTHENTICATED. The result is saved first, so later CONNECTED events skip
                        // the create, while the upload still runs every time.
                        if ((currentWifiNw.getAccessType().equals(EnumAuthenticationMethod.GIS))
                            && (mIsLoggedIn)
                            && (!(UserPref.getInstance(mContext).getAuthCheckResult()).equals("AUTHENTICATED"))) {
                            UserPref.getInstance(mContext).setAuthCheckResult("AUTHENTICATED");
                            new AuthCheckRecordCreator(EnumAction.CREATE, mContext).start();
                            }
                            new AuthCheckRecordCreator(EnumAction.UPLOAD, mContext).start();
                    }
                    // The iSEEL diagnostic upload starts on every Wi-Fi CONNECTED, whatever the
                    // access type.
                    new ISEELDiagRecordSender(EnumAction.UPLOAD).start();
                    break;
                case LOGIN_SUCCESS:
                    mIsLoggedIn = true;
                    break;
                default:
                    break;
                }
            }
        }

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Catches anything thrown while handling the event, such as a ClassCastException from
            // the WiFiNetwork cast, so the error is logged instead of reaching EventCenter.
            try {
                handleConnectionEvents(event);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
    }
}
