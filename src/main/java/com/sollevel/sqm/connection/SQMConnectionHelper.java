/*
 * Turns Wi-Fi connection progress into SQM start and stop records on its own handler thread.
 * Event-center callbacks copy each progress event and post it to the thread, so onEvent handles
 * progress events, counter ticks and record migration one at a time. A CONNECTED event writes a
 * start record, saves a provisional stop record in preferences, and starts a 15-second tick that
 * rewrites that saved record with fresh byte counts. A disconnect writes the final stop record and
 * clears the saved one. Any saved stop record that was never written is written before the next
 * start record.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.cmpolicy.WifiSessionLimit;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.extras.AssociationExtras;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.usageV2.WifiUsageCounter;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassHandlerThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class SQMConnectionHelper extends iPassHandlerThread {
    private static final String TAG = "SMC.SQMConnectionHelper";
    /**
     * Delay between counter ticks in milliseconds: 15000 ms is 15 seconds.
     */
    private static final int COUNTER_INCREMENT_DELAY = 15000;
    private static SQMConnectionHelper mInstance;
    private Context mContext;
    private ConnectionProgressReceiver mConnectionProgressReceiver;
    private SQMConnectionUploader mSQMConnectionUploader;
    private OMAccumulator mAccumulator;
    private WiFiNetwork mNetwork;
    /**
     * True while a start record still awaits its stop record. CONNECTED is ignored while it is
     * set, and DISCONNECTED writes a stop record only when it is set.
     */
    private boolean mCreateStopRecordNext = false;
    /**
     * Set by DISCONNECTING and read on the next DISCONNECTED or RE_LOGIN to pick disconnect reason
     * 1, then reset there.
     */
    private boolean mIsClientInitiatedDisconnect = false;

    // location info
    private String mLocation;
    /**
     * Either GPS or Other, taken from the provider of the last location event. Null until the
     * first event arrives.
     */
    private String mLocationSource;
    private LocationEventReceiver mLocationEventReceiver;
    /**
     * Byte counter for the open session. RECEIVED_IP or CONNECTED creates it, and a disconnect or
     * lost connectivity drops it.
     */
    private WifiUsageCounter mUsageCounter;

    private SQMConnectionHelper(Context context) {
        super(TAG);
        super.setEventLoggingEnabled(false);
        mContext = context;
        mSQMConnectionUploader = new SQMConnectionUploader(mContext);
        mLocationEventReceiver = new LocationEventReceiver();
        // request location update
        EventCenter.getInstance().subscribe(OMLocationEvent.class, mLocationEventReceiver);
        // The thread starts here, so migrateRecords can post work at once, but progress events
        // only arrive after initialize subscribes.
        super.start();
    }

    /**
     * Writes a stop record that was saved earlier and not yet written, then removes it from
     * preferences so it is not written a second time.
     */
    private void createPendingSQMStopRecord() {
        // check for any pending stop record and create the same
        String stopRec = SQMConnectionPrefs.getSQMStopRecord(mContext);
        if (!StringUtil.isNullOrEmpty(stopRec)) {
            Log.i(TAG, "Creating pending stop record");
            SQMConnectionRecordWriter writer = new SQMConnectionRecordWriter(mContext);
            writer.createWifiStopRecord(stopRec);
            SQMConnectionPrefs.clearSQMStopRecord(mContext);
        }
    }

    /**
     * The pending stop record is flushed first, so an older session's stop is written before this
     * new start record.
     */
    private void createStartRecord(OMAccumulator accumulator, WiFiNetwork network, SQMHelper.SQMRecordType recordType) {
        createPendingSQMStopRecord();
        SQMConnectionRecordWriter writer = new SQMConnectionRecordWriter(mContext);
        writer.createWifiStartRecord(accumulator, network, recordType, mLocation, mLocationSource);
    }

    /**
     * Synchronized, so only one instance is built; the context from the first call is kept for the
     * whole lifetime.
     */
    public static synchronized SQMConnectionHelper getInstance(Context context) {
        if (mInstance == null)
            mInstance = new SQMConnectionHelper(context);
        return mInstance;
    }

    private void handleConnectionProgressEvent(ConnectionProgressEvent conEvent) {
        // A new progress event cancels any pending tick and forgets the accumulator, so a tick
        // from an earlier state cannot refresh the stop record. CONNECTED and CONNECTED_WALLED
        // post a new tick.
        if (super.hasDelayedEvent()) {
            super.removeDelayedEvent();
            mAccumulator = null;
        }

        EnumConnectionStatus currentStatus = conEvent.mCurrentStatus;
        EnumOMNetworkType networkType = conEvent.mNetworkType;
        EnumConnectionMode conMode = conEvent.mConnectionMode;
        int statusCode = conEvent.mStatusCode;
        OMAccumulator accumulator = conEvent.mAccumulator;
        Object extras = conEvent.mExtras;

        // While the app is suspended, only CONNECTED and DISCONNECTED pass, so a session can still
        // open and close its records.
        if (isSuspended() && !isConnectedOrDisconnected(currentStatus))
            return;

        if (networkType.equals(EnumOMNetworkType.WIFI)) {
            WiFiNetwork network = (WiFiNetwork)conEvent.mNetwork;
            switch (currentStatus) {
                case ASSOCIATION_FAILED:
                case LOGIN_FAILED:
                case IP_CONFIG_FAILED:
                case CERTIFICATE_EXPIRED:
                case AMION_FAILED:
                    if (network.isUserProbeEnabled()) {
                        Log.i(TAG, "UserProbe connection found. Not creating SQM record");
                        return;
                    }
                    // In OS_CONN mode only LOGIN_FAILED yields a failure record. The other failure
                    // states return here without writing one.
                    if (conMode == EnumConnectionMode.OS_CONN
                            && currentStatus != EnumConnectionStatus.LOGIN_FAILED) {
                        Log.i(TAG, "Not creating SQM Records for " + currentStatus.toString()
                                + " since connection mode is " + conMode.toString());
                        return;
                    }
                    Log.i(TAG, "creating SQM record for state: ", currentStatus.toString());
                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                    mCreateStopRecordNext = false;
                    break;
                // Unlike the failure states above, this state skips the user-probe and
                // connection-mode checks and always writes a failure record.
                case PRE_AUTH_RESULT_ACTION:
                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                    mCreateStopRecordNext = false;
                    break;
                case NETWORK_REQUEST_BLOCKED:
                    Log.i(TAG, "creating SQM record for state: ", currentStatus.toString());
                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                    mCreateStopRecordNext = false;
                    break;
                case CONNECTED_WALLED:

                    // With AssociationExtras the event never writes a start record. If
                    // connectivity was lost, the open session is closed with stop reason -1500 and
                    // the current byte counts, and the saved stop record is cleared.
                    if (extras instanceof AssociationExtras) {
                        if (((AssociationExtras)extras).isInternetConnectivityLost()) {
                            if (mUsageCounter != null) {
                                mUsageCounter.updateIncremental();
                                SQMConnectionRecordWriter recordWriter
                                    = new SQMConnectionRecordWriter(mContext);
                                recordWriter.createWifiStopRecord(-1500,
                                        accumulator, network, mUsageCounter.getBytesTx(), mUsageCounter.getBytesRx());
                                SQMConnectionPrefs.clearSQMStopRecord(mContext);
                            }
                            mCreateStopRecordNext = false; // don't create another stop record
                            mUsageCounter = null;
                        }
                        return;
                    }

                    // A walled connection on a network that isIpassIdentifiedNetwork rejects,
                    // outside OS_CONN mode, gets a failure start record but still counts as open.
                    // mCreateStopRecordNext is set, so a later disconnect writes a stop record if
                    // a usage counter exists.
                    if (!network.isIpassIdentifiedNetwork() && conMode != EnumConnectionMode.OS_CONN) {
                        if (network.isUserProbeEnabled()) {
                            Log.i(TAG, "UserProbe connection found not creating SQM record");
                            return;
                        }
                        createStartRecord(accumulator, network, SQMHelper.SQMRecordType.FAILURE);
                        mAccumulator = accumulator;
                        mCreateStopRecordNext = true;
                        super.postDelayedEvent(new CounterIncrementEvent(), COUNTER_INCREMENT_DELAY);
                    }
                    break;
                case CONNECTED:
                    // A CONNECTED event after a session has already opened, for example after
                    // CONNECTED_WALLED, is ignored, so each start has at most one stop.
                    if (mCreateStopRecordNext) {
                        Log.i(TAG, "Cannot create start record as stop record is next");
                        return;
                    }
                    // Keeps the accumulator and network for handleCounterIncrement, which needs
                    // both along with the usage counter.
                    mAccumulator = accumulator; // Update accumulator for latest
                    mNetwork = network;
                    mCreateStopRecordNext = true;
                    Log.i(TAG, "creating SQM record for state: ", currentStatus.toString());

                    createStartRecord(accumulator, network, SQMHelper.SQMRecordType.SUCCESS);
                    // Queued records are uploaded on every successful connect. DISCONNECTED,
                    // RE_LOGIN and an MDS connect stop the upload.
                    mSQMConnectionUploader.uploadRecords();

                    // increment every 15 seconds with incremental counter.
                    // write stop record as often as possible in between these updates.
                    SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(mContext);
                    // A stop record with reason 1 and zero bytes is saved at once, so a session
                    // that never reaches DISCONNECTED still gets its stop record later from
                    // createPendingSQMStopRecord.
                    String stopRecord = recordWriter.getWifiStopRecord(1,
                            accumulator, network, 0.0, 0.0);
                    SQMConnectionPrefs.saveSQMStopRecord(stopRecord, mContext);
                    if (mUsageCounter == null)
                        // mUsageCounter could exists if associated and reconnecting.
                        mUsageCounter = new WifiUsageCounter(mContext);
                    super.postDelayedEvent(new CounterIncrementEvent(), COUNTER_INCREMENT_DELAY);
                    break;
                case RECEIVED_IP:
                    // start a new WifiUsageCounter.
                    mUsageCounter = new WifiUsageCounter(mContext);
                    break;
                case CONNECTION_CANCELLED:
                    if (network.isUserProbeEnabled()) {
                        Log.i(TAG, "UserProbe connection found. Not creating SQM record");
                        return;
                    }
                    // Only status code 23003 produces a cancel record. Any other cancellation
                    // leaves no record.
                    if (statusCode == 23003) {
                        createStartRecord(accumulator, network, SQMHelper.SQMRecordType.CANCEL);
                        mCreateStopRecordNext = false;
                    }
                    break;
                case DISCONNECTING:
                    mIsClientInitiatedDisconnect = true;
                    break;
                case RE_LOGIN:
                case DISCONNECTED:
                    mSQMConnectionUploader.stopUpload();
                    // Reason 5 when the Wi-Fi session limit has ended the session, otherwise 1
                    // after a DISCONNECTING, otherwise 0. For example, if both the limit and a
                    // DISCONNECTING apply, the reason is 5.
                    int disconnectReasonCode = 0;
                    if (WifiSessionLimit.getInstance(mContext).isSessionEnded())
                        disconnectReasonCode = 5;
                    else if (mIsClientInitiatedDisconnect)
                        disconnectReasonCode = 1;

                    mIsClientInitiatedDisconnect = false;
                    mAccumulator = null;
                    mNetwork = null;
                    // The final stop record uses this event's accumulator and network, not the
                    // stored ones, with the byte totals just refreshed. It replaces the
                    // provisional record, which is then cleared.
                    if (mCreateStopRecordNext && mUsageCounter != null) {
                        mUsageCounter.updateIncremental();
                        Log.i(TAG, "creating SQM record for state: ", currentStatus.toString());
                        SQMConnectionRecordWriter stopRecordWriter = new SQMConnectionRecordWriter(mContext);
                        stopRecordWriter.createWifiStopRecord(disconnectReasonCode, accumulator, network, mUsageCounter.getBytesTx(), mUsageCounter.getBytesRx());
                        SQMConnectionPrefs.clearSQMStopRecord(mContext);
                    }
                    // Reset even when no stop record was written, so the next CONNECTED can open a
                    // new session.
                    mCreateStopRecordNext = false;
                    mUsageCounter = null;
                    break;
            }
        } else if (networkType.equals(EnumOMNetworkType.MDS)) {
            switch (currentStatus) {
                // An MDS connection stops any running upload. Other MDS states are ignored.
                case CONNECTED:
                    mSQMConnectionUploader.stopUpload();
                    break;
            }
        }
    }

    /**
     * Each tick refreshes the byte counts, overwrites the saved stop record with reason 1 and the
     * new totals, and schedules the next tick. The ticks stop once a progress event clears
     * mAccumulator, or if the writer returns an empty record.
     */
    private void handleCounterIncrement() {
        if (mAccumulator != null && mNetwork != null && mUsageCounter != null) {
            mUsageCounter.updateIncremental();
            SQMConnectionRecordWriter recordWriter = new SQMConnectionRecordWriter(mContext);
            String stopRecord = recordWriter.getWifiStopRecord(1,
                    mAccumulator, mNetwork, mUsageCounter.getBytesTx(), mUsageCounter.getBytesRx());
            if (!StringUtil.isNullOrEmpty(stopRecord)) {
                SQMConnectionPrefs.clearSQMStopRecord(mContext);
                SQMConnectionPrefs.saveSQMStopRecord(stopRecord, mContext);
                super.postDelayedEvent(new CounterIncrementEvent(), COUNTER_INCREMENT_DELAY);
            }
        }
    }

    private boolean isConnectedOrDisconnected(EnumConnectionStatus status) {
        return status == EnumConnectionStatus.CONNECTED || status == EnumConnectionStatus.DISCONNECTED;
    }
    
    private boolean isSuspended() {
        return ApplicationPrefs.getInstance(mContext).isSuspended();
    }

    /**
     * Moves the old single SQM log file into a new, uniquely named queue file, wrapped in the
     * connection-list XML header and footer. An empty file, or one over 750000 bytes, is deleted
     * without copying. Exceptions are only logged.
     */
    private void migrateRecord() {
    	try {
    			SQMConnectionRecord sqmConnectionRecord = new SQMWifiConnectionRecord();
    			File oldRecord = new File(sqmConnectionRecord.getSQMLogFileName(mContext));
				String queueFileName = sqmConnectionRecord.getFileName(mContext);
    			File newRecord = new File(queueFileName);
    			if (oldRecord.exists()){
    				Log.i(TAG,"SQM Migrating File "+oldRecord.getName()+" To "+queueFileName);
    				long length = oldRecord.length();
    				if(length <= 750000L && length != 0){
	    				FileReader reader = new FileReader(oldRecord);
	    		        BufferedWriter writer = new BufferedWriter(new FileWriter(newRecord, true));
	    		        //read the data
	    		        StringBuilder buffer = new StringBuilder((int)oldRecord.length() + 100);
	    		        buffer.append(sqmConnectionRecord.getXMLHeader());
	    		        char chars[] = new char[1024];
	    		        int count;
	    		        while ((count = reader.read(chars)) > 0) {
	    		        	buffer.append(chars,0,count);
	    		        }
	                    buffer.append(sqmConnectionRecord.getXMLFooter());
	
	                    writer.write(buffer.toString());
	                    writer.flush();
	                    writer.close();
	                    reader.close();
	                    oldRecord.delete();
    				}else{
    					oldRecord.delete();
    					Log.e(TAG,oldRecord.getName() + " SQM file  is too large, ignoring  and deleting existing contents");
    				}
    			}

    	} catch (Exception e) {
    		Log.e(TAG,e.getMessage());
    	}
    }
    
    private void unregisterConnectionProgressReceiver() {
        if (mConnectionProgressReceiver != null) {
            EventCenter.getInstance().unsubscribe(mConnectionProgressReceiver);
            mConnectionProgressReceiver = null;
        }
    }

    public void initialize() {
        // Any earlier receiver is unsubscribed first, so calling initialize twice does not handle
        // each progress event twice.
        unregisterConnectionProgressReceiver();
        mConnectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectionProgressReceiver);
    }

    public void migrateRecords() {
    	// The migration runs on the helper's thread, not on the caller's.
    	super.postEvent(new MigrateRecordEvent());
    }


    @Override
    protected void onEvent(AbstractEvent event) {
        if (event instanceof ConnectionProgressEvent) {
            handleConnectionProgressEvent((ConnectionProgressEvent)event);
        } else if (event instanceof CounterIncrementEvent) {
            handleCounterIncrement();
        } else if(event instanceof MigrateRecordEvent){
        	migrateRecord();
        }
    }

    /**
     * Stops progress handling and cancels a pending tick. The location subscription and the thread
     * itself stay active.
     */
    public void uninitialize() {
        unregisterConnectionProgressReceiver();
        super.removeDelayedEvent();
    }

    private class MigrateRecordEvent extends AbstractEvent {
        MigrateRecordEvent() {
            super("MigrateRecordEvent");
        }
    }
    
    private class CounterIncrementEvent extends AbstractEvent {
        CounterIncrementEvent() {
            super("CounterIncrementEvent");
        }
    }

    /**
     * A copy of the event-center event's values, taken when it is delivered, for the helper's
     * thread to process.
     */
    private class ConnectionProgressEvent extends AbstractEvent {
        private final EnumConnectionStatus mCurrentStatus;
        private final EnumOMNetworkType mNetworkType;
        private final EnumConnectionMode mConnectionMode;
        private final BaseNetwork mNetwork;
        private final int mStatusCode;
        private final OMAccumulator mAccumulator;
        private final Object mExtras;

        private ConnectionProgressEvent(EnumConnectionStatus currentStatus, EnumOMNetworkType networkType, EnumConnectionMode connectionMode,
                BaseNetwork network, int statusCode, OMAccumulator accumulator, Object extras) {
            super("ConnectionProgressEvent");
            mCurrentStatus = currentStatus;
            mNetworkType = networkType;
            mConnectionMode = connectionMode;
            mNetwork = network;
            mStatusCode = statusCode;
            mAccumulator = accumulator;
            mExtras = extras;
        }
    }

    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {

        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            ConnectionProgressEvent conEvent = new ConnectionProgressEvent(event.getStatus(), event.getNetworkType(), event.getConnectionMode(),
                    event.getNetwork(), event.getStatusCode(), event.getAccumulator(), event.getExtras());
            // Handing the event to the helper's queue keeps record writing off the event center's
            // calling thread.
            SQMConnectionHelper.super.postEvent(conEvent);
        }

    }

    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent> {

        @Override
        public void onEvent(OMLocationEvent locEvent) {
            // Yes,we blindly take the last location event and use that for sqm.
            mLocationSource = StringUtil.isNullOrEmpty(locEvent.getProvider()) ||
            !locEvent.getProvider().equalsIgnoreCase("GPS") ? "Other" : "GPS" ;
            // Stored as latitude, comma, longitude, for example 37.5,-122.1.
            mLocation = locEvent.getLat() + "," + locEvent.getLong();
        }

    }
}
